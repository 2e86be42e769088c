// Stand-in for the Sina weibo SDK's RequestListener: the answer to one weibo request.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {

	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
