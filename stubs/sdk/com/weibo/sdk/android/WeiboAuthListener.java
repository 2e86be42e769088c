// Stand-in for the Sina weibo SDK's WeiboAuthListener: the outcome of a sign-in.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
