// Stand-in for the Baidu map SDK's MKMapViewListener: told when the map has moved and when a
// point of interest is clicked.
package com.baidu.mapapi.map;

public interface MKMapViewListener {

	void onMapMoveFinish();

	void onClickMapPoi(MapPoi poi);
}
