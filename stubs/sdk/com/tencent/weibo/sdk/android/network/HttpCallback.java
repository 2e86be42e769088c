// Stand-in for the Tencent weibo SDK's HttpCallback: the answer to one request, a ModelResult.
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

	void onResult(Object result);
}
