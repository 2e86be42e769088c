/*
 * Shows shops as markers on a Baidu MapView, with one extra marker for the current position, and
 * opens a popup with a shop's name, discount and logo when its marker is tapped. setShops replaces
 * mShops and addShops appends to it. Both clear mGeoList and rebuild it from mShops, then add the
 * position item last, so overlay index i is mShops.get(i) and index mShops.size() is the position.
 * ShopOverlay reads mGeoList and mShops directly. A shop tap inflates a popup view, and
 * GetShopLogoBitmapTask downloads the logo, renders that view to a bitmap and shows it at the
 * marker. Pause, resume, save and destroy are forwarded to the MapView.
 */
package com.android.torrania.zhekou.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.GetShopTask;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.torrania.android.zhezhewang.activity.R;

import java.util.ArrayList;
import java.util.List;

public class NearbyMapFragment extends Fragment {

	/**
	 * Shops in marker order; entry i pairs with overlay item i in mGeoList.
	 */
	private List<Shop> mShops = new ArrayList<Shop>();

	/**
	 * Holds one item per shop followed by the position item; ShopOverlay's size and createItem
	 * read this list.
	 */
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();

	private MapView mMap;
	
	private LocationData mLocData = null;
	
	/**
	 * Degrees last passed to setCenter (0 until then); drawMarks places the position marker at
	 * mLat and mLon.
	 */
	private double mLat;
	
	private double mLon;
	
	private Resources mRes;

	public static final String SHOPS = "shops";

	public static final String LONGTITUDE = "longtitude";

	public static final String LATITUDE = "latitude";

	public static NearbyMapFragment getInstance() {
		NearbyMapFragment f = new NearbyMapFragment();

		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);

		// mMap is assigned in onCreateView, which runs before onActivityCreated, so it is set
		// here.
		MapController mapController = mMap.getController();
		mapController.setZoom(16);
		mapController.enableClick(true);

		
		//监听器
		 MKMapViewListener mapListener = new MKMapViewListener() {
	        public void onMapMoveFinish() {
	        }
	        public void onClickMapPoi(MapPoi mapPoiInfo) {
	        }
	    };
	    mMap.regMapViewListener(ZhekouApp.getInstance().mBMapManager, mapListener);
	      
		mMap.refresh();
	}

	/**
	 * Appends to mGeoList without clearing it, so callers clear it first; otherwise old items stay
	 * and indices drift away from mShops. Double.parseDouble throws on a latitude or longitude
	 * that is null or not numeric.
	 */
	private void drawMarks(List<Shop> shops) {
		for (Shop shop : shops) {
			// GeoPoint takes latitude first, in whole microdegrees.
			GeoPoint point = new GeoPoint(getMired(Double.parseDouble(shop
					.getLatitude())), getMired(Double.parseDouble(shop
					.getLongitude())));
			OverlayItem overlayItem = new OverlayItem(point, shop.getName(),
					shop.getName());

			// Each of the five kind codes gets its own icon; any other code uses the same icon as
			// 1001.
			switch (shop.getMainkind()) {
			case 1001:
				overlayItem.setMarker(getResources().getDrawable(
						R.drawable.icon_nearby_food));
				break;
			case 1002:
				overlayItem.setMarker(getResources().getDrawable(
						R.drawable.icon_nearby_entertain));
				break;
			case 1003:
				overlayItem.setMarker(getResources().getDrawable(
						R.drawable.icon_nearby_shopping));
				break;
			case 1004:
				overlayItem.setMarker(getResources().getDrawable(
						R.drawable.icon_nearby_trip));
				break;
			case 1005:
				overlayItem.setMarker(getResources().getDrawable(
						R.drawable.icon_nearby_photo));
				break;
			default:
				overlayItem.setMarker(getResources().getDrawable(
						R.drawable.icon_nearby_food));
				break;
			}

			mMap.getOverlays().clear();
			mGeoList.add(overlayItem);
		}

		// Has no title and is added after all shops, at index mShops.size(), which onTap treats as
		// the user's position.
		GeoPoint point = new GeoPoint(getMired(mLat), getMired(mLon));
		OverlayItem overlayItem = new OverlayItem(point, null, null);
		overlayItem.setMarker(getResources().getDrawable(R.drawable.icon_marker));
		mGeoList.add(overlayItem);
		
		// The default marker is null because every item set its own marker above. The constructor
		// calls populate, so mGeoList must be complete before this line.
		ShopOverlay overlay = new ShopOverlay(null, getActivity());
		mMap.getOverlays().clear();
		mMap.getOverlays().add(overlay);

		mMap.refresh();
	}
	
	/**
	 * Moves the map at once, but the position marker only moves on the next drawMarks.
	 */
	public void setCenter(double lat, double lon){
		mLat = lat;
		mLon = lon;
		GeoPoint point = new GeoPoint(getMired(mLat), getMired(mLon));
		mMap.getController().setCenter(point);
	}
	

	/**
	 * Scales degrees by 10^6 and truncates toward zero; 30.5 becomes 30500000.
	 */
	private int getMired(double lonOrLat) {
		return (int) (Math.pow(10, 6) * lonOrLat);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached so ShopOverlay and the logo task can read dimensions and colors.
		mRes = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.nearby_map, container, false);

		mMap = (MapView) v.findViewById(R.id.nearbyShopMap);

		return v;
	}

	/**
	 * Duplicate shops are kept, and each one gets its own marker.
	 */
	public void addShops(List<Shop> shops) {
		mShops.addAll(shops);
		// marks are rebuilt from all shops, so overlay items must match mShops by index
		mGeoList.clear();
		drawMarks(mShops);
	}

	/**
	 * With an empty list, the map ends up showing only the position marker.
	 */
	public void setShops(List<Shop> shops) {
		mShops.clear();
		mShops.addAll(shops);
		mGeoList.clear();
		mMap.getOverlays().clear();
		mMap.refresh();
		drawMarks(mShops);
	}

	/**
	 * The MapView needs the fragment's lifecycle passed on to it; each call here is made before
	 * the matching super call.
	 */
	@Override
	public void onPause() {
		mMap.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMap.onResume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMap.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		mMap.destroy();
		super.onDestroy();
	}

	/**
	 * Adapts mGeoList to the map and keeps the popup and the last tapped shop, which the popup
	 * click uses.
	 */
	class ShopOverlay extends ItemizedOverlay<OverlayItem> {

		//名字显示的文字长度限制 超出部分将会由省略号代替
		private static final int SHOPNAME_TEXTLIMIT = 12;
		private static final int DISCOUNTNAME_TEXTLIMIT = 15;
		
		private Context mContext = null;

		private Shop mSelectedShop;

		private PopupOverlay pop = null;

		public ShopOverlay(Drawable marker, Context context) {
			super(marker);
			this.mContext = context;

			// The popup only appears after a shop tap has set mSelectedShop, so a click here loads
			// that shop's details through GetShopTask.
			pop = new PopupOverlay(mMap, new PopupClickListener() {

				@Override
				public void onClickedPopup() {
					GetShopTask getShop = new GetShopTask(getActivity());

					getShop.execute(mSelectedShop.getId());
				}
			});
			// Makes the overlay read size and createItem; any later change to mGeoList needs
			// populate again, as addItem and removeItem do.
			populate();
		}

		/**
		 * Maps the tapped index back to mShops. With 3 shops, indices 0 to 2 select a shop and
		 * index 3 is the position marker, which only shows a toast.
		 */
		@Override
		protected boolean onTap(int i) {

			if (i < mShops.size()) {
				mSelectedShop = mShops.get(i);

				drawShopMark(i, mSelectedShop);
			} else if (i == mShops.size()) {
				Toast.makeText(getActivity(), "我的位置", 100).show();
			}

			super.onTap(i);

			return false;
		}

		
		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (pop != null) {
				pop.hidePop();
			}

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

		@SuppressWarnings("unused")
		public void addItem(OverlayItem item) {
			mGeoList.add(item);
			populate();
		}

		@SuppressWarnings("unused")
		public void removeItem(int index) {
			mGeoList.remove(index);
			populate();
		}

		/**
		 * Builds the popup content. A name over 12 characters keeps its first 11 plus "...", so a
		 * 15-character name becomes 14 characters; discounts are cut the same way at 15. An empty
		 * or null discount hides both ticket views, and a vip value of 0 picks the plain ticket
		 * icon and color.
		 */
		private void drawShopMark(int index, Shop shop) {

			if (shop != null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
						(
								Context.LAYOUT_INFLATER_SERVICE);
				View popView = inflater.inflate(R.layout.shop_mark, null);
				
				ImageView shopLogo = (ImageView) popView
						.findViewById(R.id.shopMarkImage);
				TextView shopNameMark = (TextView) popView
						.findViewById(R.id.shopNameMark);
				TextView shopTickNameMark = (TextView) popView
						.findViewById(R.id.shopTickNameMark);
				ImageView shopTickMark = (ImageView) popView
						.findViewById(R.id.shopTicketMark);
				
				//商家名字文字处理
				String shopName = shop.getName();
				if(shopName.length()>SHOPNAME_TEXTLIMIT){
					shopName = shopName.substring(0, SHOPNAME_TEXTLIMIT -1)+"...";
				}
				shopNameMark.setText(shopName);
				
				//优惠文字内容处理
				String disName = shop.getDiscountName();
				if(TextUtils.isEmpty(disName)){
					shopTickNameMark.setVisibility(View.GONE);
					shopTickMark.setVisibility(View.GONE);
				}else{
					shopTickNameMark.setVisibility(View.VISIBLE);
					shopTickMark.setVisibility(View.VISIBLE);
					
					if(disName.length()>DISCOUNTNAME_TEXTLIMIT){
						disName = disName.substring(0, DISCOUNTNAME_TEXTLIMIT -1)+"...";
					}
					shopTickNameMark.setText(disName);
					
					if(shop.getVip()==0){
						shopTickMark.setImageResource(R.drawable.icon_ticket);
						shopTickNameMark.setTextColor(mRes.getColor(
								R.color.categoryTitleFontColor));
					}else{
						shopTickMark.setImageResource(R.drawable.icon_vipticket);
						shopTickNameMark.setTextColor(mRes.getColor(
								R.color.vipDiscountTextColor));
					}
				}
				
				// The popup is shown only once the logo task finishes. index is valid in mGeoList
				// because shop items share indices with mShops.
				GetShopLogoBitmapTask task = new GetShopLogoBitmapTask(pop,
						mGeoList.get(index).getPoint(), popView, shopLogo);

				task.execute(shop.getPhoto());
			}
		}
	}

	/**
	 * Downloads a logo on a background thread, then on the UI thread draws the popup view into a
	 * fixed-size bitmap and shows it at the marker's point.
	 */
	private class GetShopLogoBitmapTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView shopLogo;
		private PopupOverlay pop;
		private GeoPoint point;

		private View bgView;

		public GetShopLogoBitmapTask(PopupOverlay pop, GeoPoint point,
				View bgView, ImageView shopLogo) {
			this.shopLogo = shopLogo;
			this.bgView = bgView;
			this.pop = pop;
			this.point = point;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String sUrl = params[0];

			return BitmapUtils.downloadPic(sUrl);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Toast.makeText(getActivity(), "努力加载中..", 100).show();

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// If the download fails, the layout's own image stays and the popup is still shown.
			if (result != null)
				shopLogo.setImageBitmap(result);

			// The bitmap size comes from dimension resources, and the view is measured to exactly
			// that size so it fills the bitmap.
			int width = mRes.getDimensionPixelOffset(
					R.dimen.nearbyShopMarkWidth);
			int height = mRes.getDimensionPixelOffset(
					R.dimen.nearbyShopMarkHeight);

			Bitmap b = Bitmap
					.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);

			// popView has no parent, so it is measured and laid out here; without that its size
			// would be zero and the drawing cache would hold nothing to draw.
			bgView.setDrawingCacheEnabled(true);

			int widthSpec = View.MeasureSpec.makeMeasureSpec(c.getWidth(),
					View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(c.getHeight(),
					View.MeasureSpec.EXACTLY);

			bgView.measure(widthSpec, heightSpec);
			bgView.layout(0, 0,
					bgView.getMeasuredWidth(), bgView.getMeasuredHeight());

			Paint paint = new Paint();
			c.drawBitmap(bgView.getDrawingCache(), 0, 0, paint);

			pop.showPopup(b, point, 80);
		}
	}
}
