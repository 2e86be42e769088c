// Stand-in for the Baidu mobstat SDK's StatService: statistics are not collected, so each
// screen's resume and pause do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
