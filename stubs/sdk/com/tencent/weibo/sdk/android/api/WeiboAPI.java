// Stand-in for the Tencent weibo SDK's WeiboAPI: posts a weibo. With a token that has not
// expired the post is accepted and kept in the static last* fields, so a test can read what the
// app sent, and the callback gets a successful ModelResult; otherwise it gets an expired one.
// Answers come on the main looper.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

public class WeiboAPI {

	public static String lastContent;
	public static Bitmap lastPic;
	public static String lastPicUrl;

	private final AccountModel mAccount;

	public WeiboAPI(AccountModel account) {
		mAccount = account;
	}

	public void addWeibo(Context context, String content, String format, double lon, double lat,
			int syncflag, int compatibleflag, HttpCallback callback, Object type, int resultType) {
		post(context, content, null, null, callback);
	}

	public void addPic(Context context, String content, String format, double lon, double lat,
			Bitmap pic, int syncflag, int compatibleflag, HttpCallback callback, Object type,
			int resultType) {
		post(context, content, pic, null, callback);
	}

	public void addPicUrl(Context context, String content, String format, double lon, double lat,
			String picUrl, int syncflag, int compatibleflag, HttpCallback callback, Object type,
			int resultType) {
		post(context, content, null, picUrl, callback);
	}

	/**
	 * True when there is no stored token or its time is up (AUTHORIZETIME plus EXPIRES_IN, both
	 * in seconds).
	 */
	public boolean isAuthorizeExpired(Context context) {
		try {
			return TextUtils.isEmpty(Util.getSharePersistent(context, "ACCESS_TOKEN"))
					|| System.currentTimeMillis() / 1000 >= Long.parseLong(Util.getSharePersistent(context,
							"AUTHORIZETIME")) + Long.parseLong(Util.getSharePersistent(context, "EXPIRES_IN"));
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private void post(Context context, String content, Bitmap pic, String picUrl,
			final HttpCallback callback) {
		final ModelResult result;
		if (TextUtils.isEmpty(mAccount.getAccessToken()) || isAuthorizeExpired(context)) {
			result = new ModelResult(false, true, "授权已过期，请重新授权");
		} else {
			lastContent = content;
			lastPic = pic;
			lastPicUrl = picUrl;
			result = new ModelResult(true, false, null);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
