// Stand-in for the Tencent weibo SDK's Util: the SDK's own preferences (the stored authorisation)
// and its configuration (the app key, numeric, and secret).
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

public class Util {

	private static final String PREFS = "tencent_weibo_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored value, or "" if none. */
	public static String getSharePersistent(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void saveSharePersistent(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void clearSharePersistent(Context context) {
		prefs(context).edit().clear().commit();
	}

	public static Properties getConfig() {
		Properties config = new Properties();
		// These values are fixed in this stub, while the SDK's getConfig loads the key and secret
		// from its bundled configuration.
		config.setProperty("APP_KEY", "801000001");
		config.setProperty("APP_KEY_SEC", "stand-in-app-secret");
		return config;
	}
}
