// Stand-in for the Sina weibo SDK's SsoHandler (single sign-on through the weibo client). There
// is no client to hand over to, so it signs in as Weibo.authorize does; no activity is started,
// so there is no result for authorizeCallBack to finish.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	private final Activity mActivity;
	private final Weibo mWeibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeibo.authorize(mActivity, listener);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
