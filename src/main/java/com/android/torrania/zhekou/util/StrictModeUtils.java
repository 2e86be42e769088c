/*
 * Installs StrictMode thread and VM policies that detect every kind of violation the platform
 * supports.
 */
package com.android.torrania.zhekou.util;

import android.os.StrictMode;

import com.torrania.android.zhezhewang.activity.BuildConfig;

/**
 * Turns on StrictMode in debug builds. Violations are only logged, so nothing is killed.
 */
public class StrictModeUtils {

	/**
	 * The thread policy covers only the calling thread, and both policies apply only from this
	 * call onward.
	 */
	public static void enableStrictMode() {
		if (BuildConfig.DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}
	}
}
