// Stand-in for the Baidu map SDK's BMapManager: the application-wide map engine that a MapView
// registers its listener with. The stand-in map needs no engine, so it only holds the context.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private final Context mContext;

	public BMapManager(Context context) {
		mContext = context;
	}
}
