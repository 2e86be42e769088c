// Stand-in for the Sina weibo SDK's StatusesAPI: posts a status. A post with a valid token (and,
// for upload, an existing picture file) is accepted and kept in the static last* fields, so a
// test can read what the app sent; the listener gets the new status as JSON. Answers come on the
// main looper.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

public class StatusesAPI {

	public static String lastContent;
	public static String lastPicPath;
	public static String lastLat;
	public static String lastLon;
	private static int sPosts;

	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		post(content, null, lat, lon, listener);
	}

	public void upload(String content, String picPath, String lat, String lon, RequestListener listener) {
		post(content, picPath, lat, lon, listener);
	}

	private void post(final String content, final String picPath, final String lat, final String lon,
			final RequestListener listener) {
		// Listeners run on the main looper here, unlike the SDK, which calls them on the worker
		// thread that ran the request.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || !mToken.isSessionValid()) {
					listener.onError(new WeiboException("invalid_access_token"));
				} else if (picPath != null && !new File(picPath).isFile()) {
					listener.onIOException(new FileNotFoundException(picPath));
				} else {
					lastContent = content;
					lastPicPath = picPath;
					lastLat = lat;
					lastLon = lon;
					String status;
					try {
						status = new JSONObject().put("id", ++sPosts).put("text", content)
								.put("pic", picPath).toString();
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					listener.onComplete(status);
				}
			}
		});
	}
}
