// Stand-in for the Baidu map SDK's Overlay: what a MapView's getOverlays() holds. A tap on the
// map away from any marker reaches each overlay's onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Adds the views this overlay shows to the map; called by MapView.refresh(). */
	void show(MapView mapView) {
	}
}
