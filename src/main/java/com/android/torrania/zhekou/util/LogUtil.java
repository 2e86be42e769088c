/*
 * Wraps Log.d behind BuildConfig.DEBUG, so call sites need no check of their own.
 */
package com.android.torrania.zhekou.util;

import android.util.Log;

import com.torrania.android.zhezhewang.activity.BuildConfig;

/**
 * Debug logging that is silent in release builds.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
