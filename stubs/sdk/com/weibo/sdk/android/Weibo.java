// Stand-in for the Sina weibo SDK's Weibo: sign-in completes, on the main looper, with a new
// stand-in token, as the sign-in page would answer it (uid, access_token, expires_in, userName),
// so the app's own binding code runs.
package com.weibo.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Weibo {

	/** Seconds a stand-in token lasts. */
	private static final long EXPIRES_IN = 7 * 24 * 3600;

	private static Weibo sInstance;

	private final String mAppKey;
	private final String mRedirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		mAppKey = appKey;
		mRedirectUrl = redirectUrl;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sInstance == null) {
			sInstance = new Weibo(appKey, redirectUrl);
		}
		return sInstance;
	}

	public void authorize(Activity activity, final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		String uid = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 10000000000L));
		values.putString("uid", uid);
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		values.putString("userName", "weibo_" + uid);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
