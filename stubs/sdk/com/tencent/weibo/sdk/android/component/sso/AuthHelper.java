// Stand-in for the Tencent weibo SDK's AuthHelper (authorisation through the weibo client):
// auth() passes, on the main looper, with a new stand-in token and account name, so the app's
// own binding code runs.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AuthHelper {

	private static OnAuthListener sListener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		sListener = listener;
	}

	public static void auth(Context context, String extra) {
		final OnAuthListener listener = sListener;
		if (listener == null) {
			return;
		}
		// This stub always passes, while the SDK calls onWeiBoNotInstalled when the weibo client
		// is missing.
		final WeiboToken token = new WeiboToken();
		token.accessToken = UUID.randomUUID().toString().replace("-", "");
		token.expiresIn = 7 * 24 * 3600;
		token.openID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthPassed("qq_" + token.openID.substring(0, 8).toLowerCase(), token);
			}
		});
	}
}
