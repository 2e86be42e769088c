// Stand-in for the Baidu map SDK's MapView: a plain view (no tiles) that holds its controller
// state (centre, zoom) and its overlays. refresh() shows each overlay's markers as child views
// placed by their points around the centre; a marker or popup takes its own click, and a tap
// elsewhere on the map reaches every overlay's onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final List<View> mMarkers = new ArrayList<View>();
	private MKMapViewListener mListener;
	private LinearLayout mZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		}
	}

	public MapController getController() {
		return mController;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mListener = listener;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/** Shows the overlays as they are now: the old markers go, each overlay adds its own. */
	public void refresh() {
		for (View marker : mMarkers) {
			removeView(marker);
		}
		mMarkers.clear();
		for (Overlay overlay : mOverlays) {
			overlay.show(this);
		}
	}

	/** Markers stay below the popup and the zoom controls. */
	void addMarker(View marker, GeoPoint point) {
		addView(marker, mMarkers.size(), new Pin(point, 0));
		mMarkers.add(marker);
	}

	void moved() {
		if (mListener != null) {
			mListener.onMapMoveFinish();
		}
	}

	public void displayZoomControls(boolean show) {
		if (mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
		if (show) {
			mZoomControls = new LinearLayout(getContext());
			mZoomControls.addView(zoomButton("+", 1));
			mZoomControls.addView(zoomButton("-", -1));
			addView(mZoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		}
	}

	private Button zoomButton(String text, final int step) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.setZoom(mController.zoom + step);
			}
		});
		return button;
	}

	/** Nothing is drawn in the background, so there is nothing to pause. */
	public void onPause() {
	}

	/**
	 * There is nothing to resume either, unlike the SDK's MapView, which restarts its map drawing
	 * here.
	 */
	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapview_lat", mController.centre.getLatitudeE6());
		outState.putInt("mapview_lon", mController.centre.getLongitudeE6());
		outState.putInt("mapview_zoom", mController.zoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("mapview_zoom")) {
			mController.setZoom(savedInstanceState.getInt("mapview_zoom"));
			mController.setCenter(new GeoPoint(savedInstanceState.getInt("mapview_lat"),
					savedInstanceState.getInt("mapview_lon")));
		}
	}

	public void destroy() {
		mOverlays.clear();
		mMarkers.clear();
		removeAllViews();
	}

	/** Pixels per microdegree: the world's 360 degrees span 256 * 2^zoom pixels. */
	private double scale() {
		return 256 * Math.pow(2, mController.zoom) / 360e6;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mController.clickEnabled) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint centre = mController.centre;
			GeoPoint point = new GeoPoint(
					centre.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2) / scale()),
					centre.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2) / scale()));
			for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
				overlay.onTap(point, this);
			}
		}
		return true;
	}

	/** Each marker or popup stands centred above its point, raised by its offset. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		GeoPoint centre = mController.centre;
		double scale = scale();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof Pin) {
				Pin pin = (Pin) child.getLayoutParams();
				int x = getWidth() / 2 + (int) Math.round(
						(pin.point.getLongitudeE6() - (long) centre.getLongitudeE6()) * scale);
				int y = getHeight() / 2 - pin.yOffset - (int) Math.round(
						(pin.point.getLatitudeE6() - (long) centre.getLatitudeE6()) * scale);
				int w = child.getMeasuredWidth();
				child.layout(x - w / 2, y - child.getMeasuredHeight(), x - w / 2 + w, y);
			}
		}
	}

	/** Where a marker or popup stands on the map. */
	static class Pin extends FrameLayout.LayoutParams {
		final GeoPoint point;
		final int yOffset;

		Pin(GeoPoint point, int yOffset) {
			super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.point = point;
			this.yOffset = yOffset;
		}
	}
}
