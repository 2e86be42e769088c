// Stand-in for the Baidu map SDK's OverlayItem: one marker of an ItemizedOverlay.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	Drawable getMarker() {
		return mMarker;
	}

	String getTitle() {
		return mTitle;
	}
}
