// Stand-in for the Baidu map SDK's MapController: holds the map's centre, zoom level and whether
// taps are taken, and lays the map out again when they change.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mMapView;
	GeoPoint centre = new GeoPoint(0, 0);
	int zoom = 12;
	boolean clickEnabled;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		mMapView.requestLayout();
	}

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setCenter(GeoPoint point) {
		centre = point;
		mMapView.requestLayout();
		mMapView.moved();
	}
}
