/*
 * Saves, clears and restores a weibo Oauth2AccessToken through one private preferences file,
 * storing only the token string and its expiry time.
 */
package com.android.torrania.zhekou.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Sina weibo access token, with the time it expires, in its own SharedPreferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		// commit writes synchronously, so a read right after sees the new values.
		editor.commit();
	}

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Removes every key in this file, so the next read gives an empty token with an expiry of
		// 0.
		pref.edit().clear().commit();
	}

	/**
	 * With nothing kept, the token is empty and so not valid.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken(pref.getString("token", ""), "0");
		// The expiry comes from the stored value, or 0 when none was kept.
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		return token;
	}
}
