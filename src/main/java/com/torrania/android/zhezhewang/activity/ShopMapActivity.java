/*
 * Shows one shop on a Baidu map, centred on the latitude and longitude passed as string extras and
 * zoomed to level 14. A single marker item sits in a ShopOverlay. Tapping the overlay renders a
 * layout holding the shop name into a bitmap and shows it as a popup at the shop point; tapping
 * the popup hides it. Activity lifecycle events are forwarded to the MapView. Closing by the back
 * image or the back key plays a slide-out animation.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ShopMapActivity extends Activity {
	
	public static final String SHOPNAME = "shopname";
	public static final String LATITUDE = "latitude";
	public static final String LONGTITUDE = "longtitude";
	
	private MapView mMapView;
	private String mShopName;
	private Resources mRes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_map);
		mRes = getResources();
		ImageView back = (ImageView) findViewById(R.id.backShopMap);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		mMapView = (MapView) findViewById(R.id.shopMap);
		MapController mapController = mMapView.getController();
		mapController.setZoom(14);
		mapController.enableClick(true);
		mMapView.displayZoomControls(true);
		
		Intent intent = getIntent();
		String longtitude = intent.getStringExtra(LONGTITUDE);
		String latitude = intent.getStringExtra(LATITUDE);
		mShopName = intent.getStringExtra(SHOPNAME);
		
		MKMapViewListener mapListener = new MKMapViewListener() {
			@Override
			public void onMapMoveFinish() {
				
			}
			
			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
				
			}
		};
		// Registers a listener with empty callbacks, using the map manager held by the application
		// object.
		mMapView.regMapViewListener(ZhekouApp.getInstance().mBMapManager, mapListener);
		
		// Both coordinate extras must be present and numeric, or parseDouble throws and onCreate
		// ends there. GeoPoint takes integer microdegrees, latitude first.
		GeoPoint point = new GeoPoint(getMired(Double.parseDouble(latitude)), getMired(Double.parseDouble(longtitude)));
		OverlayItem item = new OverlayItem(point, mShopName, mShopName);
		item.setMarker(getResources().getDrawable(R.drawable.icon_marka));
		// ic_launcher is only the overlay's default marker; the item above sets its own marker.
		ShopOverlay shopOverlay = new ShopOverlay(getResources().getDrawable(R.drawable.ic_launcher), this,point);
		shopOverlay.addItem(item);
		mMapView.getOverlays().add(shopOverlay);
		mMapView.refresh();
		// Centring happens after the overlay is added and the map is refreshed.
		mMapView.getController().setCenter(point);
		
		
	}
	
	// degrees to microdegrees
	private int getMired(double deg) {
		// The cast truncates toward zero; for example, 31.5 becomes 31500000.
		int d = (int) (Math.pow(10, 6) * deg);
		return d;
	}
	
	@Override
	protected void onPause() {
		// The map view is paused and resumed before the activity's own callbacks, and destroyed
		// before super in onDestroy.
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view saves and restores its own state in the same bundle as the activity.
		mMapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
	
	/**
	 * An overlay backed by mGeoList. After every add or remove, populate() makes the base class
	 * read size() and createItem() again, so those two must reflect the list.
	 */
	class ShopOverlay extends ItemizedOverlay<OverlayItem> {
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Context mContext = null;
		private PopupOverlay pop = null;
		public ShopOverlay(Drawable marker, Context context,GeoPoint point) {
			super(marker);
			mContext = context;
			
			// The popup is tied to mMapView and hides itself when clicked.
			pop = new PopupOverlay(mMapView, new PopupClickListener() {
				@Override
				public void onClickedPopup() {
					pop.hidePop();
				}
			});
			
			// 现在所有 item 准备完毕，可以使用它们。
			populate();
		}

		@Override
		protected boolean onTap(int i) {
			super.onTap(i);
			return false;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// The popup is always placed at the first item's point, so the list must hold an item
			// when the overlay is tapped. The marker bitmap is rebuilt from the dimension
			// resources on every tap.
			int width = mRes.getDimensionPixelOffset(R.dimen.shopMarkWidth);
			int height = mRes.getDimensionPixelOffset(R.dimen.shopMarkHeight);
			Bitmap bitmap = getShopMarkDrawable(width, height, mShopName);
			pop.showPopup(bitmap, mGeoList.get(0).getPoint(), 32);
			super.onTap(pt, mapView);
			return false;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		public void addItem(OverlayItem item) {
			mGeoList.add(item);
			populate();
		}

		public void removeItem(int index) {
			mGeoList.remove(index);
			populate();
		}

	}
	
	/**
	 * Renders the shop_mark layout into a width by height ARGB bitmap. The name is set, the view
	 * is measured to exactly the bitmap size and laid out at 0,0, and then its drawing cache is
	 * drawn onto the bitmap.
	 */
	private Bitmap getShopMarkDrawable(int width, int height, String shopName){
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View shopMarkView = inflater.inflate(R.layout.shop_mark, null);
		TextView shopNameView = (TextView) shopMarkView.findViewById(R.id.shopNameMark);
		shopNameView.setText(shopName);
		shopMarkView.setDrawingCacheEnabled(true);
		shopMarkView.measure(
				View.MeasureSpec.makeMeasureSpec(canvas.getWidth(),View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(canvas.getHeight(),View.MeasureSpec.EXACTLY));
		shopMarkView.layout(0, 0,
				shopMarkView.getMeasuredWidth(),
				shopMarkView.getMeasuredHeight());
		Paint paint = new Paint();
		canvas.drawBitmap(shopMarkView.getDrawingCache(), 0, 0, paint);
		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back key down the activity finishes with the slide animation. The event is still
		// passed to super, and super's result is returned.
		if(keyCode == KeyEvent.KEYCODE_BACK // 监听按键
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
}
