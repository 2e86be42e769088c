// Stand-in for the Baidu map SDK's ItemizedOverlay: markers read through size() and createItem()
// when populate() runs, shown on refresh() as child views of the map. A tap on marker i reaches
// onTap(GeoPoint, MapView) with its point, whose default passes it on to onTap(i).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<T extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final List<T> mItems = new ArrayList<T>();
	private int mTapped = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract T createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (mTapped >= 0) {
			return onTap(mTapped);
		}
		return false;
	}

	@Override
	void show(final MapView mapView) {
		for (int i = 0; i < mItems.size(); i++) {
			OverlayItem item = mItems.get(i);
			ImageView marker = new ImageView(mapView.getContext());
			marker.setImageDrawable(item.getMarker() != null ? item.getMarker() : mDefaultMarker);
			marker.setContentDescription(item.getTitle());
			final int index = i;
			marker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTapped = index;
					try {
						onTap(mItems.get(index).getPoint(), mapView);
					} finally {
						mTapped = -1;
					}
				}
			});
			mapView.addMarker(marker, item.getPoint());
		}
	}
}
