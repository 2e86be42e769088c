// Stand-in for the Baidu map SDK's PopupOverlay: showPopup puts the bitmap on the map as a child
// view above the point (raised by yOffset pixels); tapping it reaches the PopupClickListener.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {

	private final MapView mMapView;
	private final ImageView mView;

	public PopupOverlay(MapView mapView, final PopupClickListener listener) {
		mMapView = mapView;
		mView = new ImageView(mapView.getContext());
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickedPopup();
			}
		});
	}

	public void showPopup(Bitmap bitmap, GeoPoint point, int yOffset) {
		hidePop();
		mView.setImageBitmap(bitmap);
		mMapView.addView(mView, new MapView.Pin(point, yOffset));
	}

	public void hidePop() {
		mMapView.removeView(mView);
	}
}
