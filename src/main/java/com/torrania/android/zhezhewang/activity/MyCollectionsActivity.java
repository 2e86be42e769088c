/*
 * Shows the user's collected shops in a list and picks one of three sources. A logged-in user who
 * is online gets pages from the server, a logged-in user who is offline gets a copy cached on the
 * SD card, and a logged-out user gets the local shop_collect table. Every source fills the shared
 * mShops list, which the inner ShopAdapter renders, and scrolling to the end asks the server for
 * the next page. The edit button switches between normal and edit mode; in edit mode each row
 * shows a check box whose state is kept by position in mSelectedTable. Leaving edit mode deletes
 * the checked shops on the server or in the local table, then drops them from mShops. mPage,
 * mTotalNumeber and mDelNums together decide when paging stops.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopListBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the list's item-click listener, which opens a shop, and as the edit button's click
 * listener, which toggles the mode.
 */
public class MyCollectionsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener{

	private ShopAdapter mAdapter;
	private List<Shop> mShops = new ArrayList<Shop>();
	/**
	 * Next server page to request, starting at 1; it goes up after each non-empty successful page
	 * and after a cached read.
	 */
	private int mPage = 1;
	private LoadListView mCollectionList;
	private ErrorPage mErrorPage;
	private HttpService mHttp;
	private TextView mEdit;
	private boolean mEditable = false;
	private static final int NORMAL = 1;
	private static final int EDIT = 2;
	/**
	 * Either NORMAL or EDIT; mEditable only sets the adapter's first delete flag, and later
	 * changes go through setDelable.
	 */
	private int mMode = NORMAL;
	private ImageView mEmptyView;
	/**
	 * Limits the "no more shops" toast to the first time paging runs out.
	 */
	private boolean mShowJustOnce = true;
	/**
	 * Total count reported by the server; it drops by one for each removed row.
	 */
	private int mTotalNumeber = 0;
	/**
	 * Rows removed after a confirmed server delete; the paging check adds them back to
	 * mShops.size().
	 */
	private int mDelNums = 0;
	/**
	 * Keyed by list position, true when that row's check box is ticked.
	 */
	private SparseBooleanArray mSelectedTable = new SparseBooleanArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collections);
		// Created before the list is set up, because initCollectionList may start
		// GetCollectionsTask, which calls mHttp in the background.
		mHttp = new HttpService(this);
		initWidgets();
		initCollectionList();
	}

	private void initWidgets() {
		ImageView back = (ImageView) findViewById(R.id.backMyCollections);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		mEmptyView = (ImageView) findViewById(R.id.emptyLayout);
		mErrorPage = (ErrorPage) findViewById(R.id.errorCollections);
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {
			@Override
			public void refresh() {
				new GetCollectionsTask().execute();
			}
		});
		mCollectionList = (LoadListView) findViewById(R.id.myCollectionsList);
		mEdit = (TextView) findViewById(R.id.editMyCollections);
		mEdit.setOnClickListener(this);
	}

	private void initCollectionList() {
		// The picshow preference decides whether rows show a shop picture; the cast expects
		// getData to return a Boolean for the "boolean" type.
		boolean isPicShow = (Boolean) mPref.getData("picshow", "boolean");
		// The adapter holds this same mShops list, so changing mShops and then calling
		// notifyDataSetChanged is how the list refreshes.
		mAdapter = new ShopAdapter(this, mShops, imageLoader, ShopAdapter.NOT_NEARBY,isPicShow,mEditable);
		mCollectionList.setAdapter(mAdapter);
		AutoLoadListener loadListener = new AutoLoadListener(autoLoadCallBack);
		mCollectionList.setOnScrollListener(loadListener);
		mCollectionList.setOnItemClickListener(this);
		// 请求收藏列表数据
		initListData();
	}

	private void initListData() {
		if (isUserLogin()) {
			if (isNetworkAvailable()) {
				new GetCollectionsTask().execute();
			} else {
				readCollectionsFromSd();
			}
		} else {
			getCollectionsFromDB();
		}
	}

	/**
	 * Reads every row of shop_collect into Shop objects in one pass; no distance is set, which
	 * suits the NOT_NEARBY adapter mode.
	 */
	private void getCollectionsFromDB() {
		Cursor c = DBHelper.getInstance(this).query("shop_collect",
				null, null, null);
		if(c.getCount()>0){
			if (c != null && c.getColumnCount() > 0  && c.moveToFirst()) {
				while (!c.isAfterLast()) {
					int shopid = c.getInt(c.getColumnIndex("shop_id"));
					String shopName = c.getString(c
							.getColumnIndex("shop_name"));
					String shopAddress = c.getString(c
							.getColumnIndex("address"));
					String discountName = c.getString(c
							.getColumnIndex("discount_name"));
					int type = c.getInt(c
							.getColumnIndex("type"));
					String photo = c.getString(c
							.getColumnIndex("pic"));
					String discountId = c.getString(c
							.getColumnIndex("discount_id"));
					Shop shop = new Shop();
					shop.setId(shopid);
					shop.setName(shopName);
					shop.setAddress(shopAddress);
					shop.setDiscountName(discountName);
					shop.setPhoto(photo);
					shop.setVip(type);
					shop.setDiscountID(discountId);
					mShops.add(shop);
					c.moveToNext();
				}
				mAdapter.notifyDataSetChanged();
			}
		}else{
			showEmptyView();
		}
		c.close();
	}
	/**
	 * Called by AutoLoadListener when the list is scrolled to its end.
	 */
	AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {
			// Logged-out rows come from shop_collect in one pass; only the server list has pages.
			if (isUserLogin())
				new GetCollectionsTask().execute();
		}
	};
	/**
	 * Only one of the empty image, the error page and the list is visible at a time; the two
	 * helpers below switch between them.
	 */
	private void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		if (mErrorPage.isShown())
			mErrorPage.setVisibility(View.GONE);
		if (mCollectionList.isShown())
			mCollectionList.setVisibility(View.GONE);
	}
	private void showErrorView() {
		mErrorPage.setVisibility(View.VISIBLE);
		if (mEmptyView.isShown())
			mEmptyView.setVisibility(View.GONE);
		if (mCollectionList.isShown())
			mCollectionList.setVisibility(View.GONE);
	}
				
	/**
	 * Fetches server page mPage with a page size of 10 and appends the result to mShops.
	 */
	private class GetCollectionsTask extends
	AsyncTask<Void, Void, String> {
		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(Void... params) {
			return mHttp.getMyfavouriteList(mPage, 10);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MyCollectionsActivity.this);
			// Paging stops once the loaded and deleted rows cover the total; with a total of 25
			// and three pages of 10, 10 and 5, mShops holds 25 at mPage 4, so 25 + 0 >= 25 cancels
			// the task. Page 1 is never cancelled, since mTotalNumeber is still 0 before the first
			// response.
			if (mShops.size() + mDelNums >= mTotalNumeber && mPage != 1) {
				cancel(true);
				if (mShowJustOnce) {
					showLongToast(R.string.noMoreShops);
					mShowJustOnce = false;
				}
			} else {
				// A loading dialog covers the first page and a retry from the error page when the
				// network is back; later pages show the list's footer instead.
				if (mPage == 1 && !mErrorPage.isShown()) {
					mDialog.show();
				} else if (mErrorPage.isShown()
						&& isNetworkAvailable()) {
					mDialog.show();
				} else if (mPage > 1 && mCollectionList.isShown()) {
					mCollectionList.setFootViewVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When no dialog was shown, the request was a later page, so the footer shown in
			// onPreExecute is hidden here.
			if (mDialog.isShowing() && mDialog != null) {
				mDialog.dismiss();
			} else {
				mCollectionList.setFootViewVisibility(View.GONE);
			}
			// An empty reply shows the error page when the device is offline, and only a toast
			// when the network is up.
			if (TextUtils.isEmpty(result) && !isNetworkAvailable()) {
				showErrorView();
			} else if (TextUtils.isEmpty(result) && isNetworkAvailable()) {
				showShortToast(R.string.netError);
			} else {
				ShopListBuilder builder = new ShopListBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					mTotalNumeber = builder.getShopTotalNumber();
					// An empty successful page shows the empty view and leaves mPage unchanged.
					if (builder.getShops().size() == 0) {
						showEmptyView();
					} else {
						mShops.addAll(builder.getShops());
						mAdapter.notifyDataSetChanged();
						mCollectionList.setVisibility(View.VISIBLE);
						mErrorPage.setVisibility(View.GONE);
						mPage++;
						// Adds one false entry per new shop at the next key, so the keys follow
						// positions in mShops; after two pages of 10 they run from 0 to 19.
						for(int i=0;i<builder.getShops().size();i++){
							mSelectedTable.put(mSelectedTable.size(), false);
						}
					}
				} else {
					showShortToast(R.string.netError);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Leaving edit mode hides the check boxes and collects the ids of every ticked position.
		if(mMode != NORMAL){
			mMode = NORMAL;
			mEdit.setText(getResources().getString(R.string.edit));
			mAdapter.setDelable(false);
			mAdapter.notifyDataSetChanged();
			List<Integer> delIds = new ArrayList<Integer>();
			for(int i=0;i<mShops.size();i++){
				if(mSelectedTable.get(i)){
					delIds.add(mShops.get(i).getId());
				}
			}
			if(isUserLogin()&&delIds.size()>0){
				// Joins the ids with commas and cuts the trailing one, so ids 12 and 7 become
				// "12,7".
				StringBuilder builder = new StringBuilder();
				for(Integer id:delIds){
					builder.append(id).append(",");
				}
				String delShopIds = builder.toString();
				delShopIds = delShopIds.substring(0, delShopIds.length()-1);
				new DelShopFocusTask().execute(delShopIds);
			}else if(!isUserLogin()&&delIds.size()>0){
				DBHelper helper = DBHelper.getInstance(this);
				for(Integer id:delIds){
					helper.delete("shop_collect", id);
				} 
				if(mSelectedTable.size()>0){
					// 从后往前删除，避免删除后下标错位
					for(int i=mShops.size()-1;i>=0;i--){
						if(mSelectedTable.get(i)){
							mSelectedTable.delete(i);
							mTotalNumeber--;
							mShops.remove(i);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}else{
			// Entering edit mode relabels the button as delete and shows a check box on each row.
			mMode = EDIT;
			mEdit.setText(getResources().getString(R.string.del));
			mAdapter.setDelable(true);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sends the comma-joined ids to the server; rows leave the list only when both the call code
	 * and the result code report success.
	 */
	private class DelShopFocusTask extends AsyncTask<String, Void, String>{
		private ProgressDialog mDialog;
		@Override
		protected String doInBackground(String... params) {
			return mHttp.delShopAttention(params[0]);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(MyCollectionsActivity.this, "", mRes.getString(R.string.cancelShopFocusing));
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if(TextUtils.isEmpty(result)){
				showShortToast(R.string.netError);
			}else{
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS&&builder.getRetResult()==BaseBuilder.RETURN_SUCCESS){
					if(mSelectedTable.size()>0){
						// 从后往前删除，避免删除后下标错位
						for(int i=mShops.size()-1;i>=0;i--){
							if(mSelectedTable.get(i)){
								mSelectedTable.delete(i);
								mTotalNumeber--;
								mShops.remove(i);
								// The count lets GetCollectionsTask's end-of-list check still
								// match the server's page boundaries after rows were removed.
								mDelNums++;
							}
						}
					}
					mAdapter.notifyDataSetChanged();
					showLongToast(R.string.cancelShopFocused);
				}else{
					showShortToast(R.string.netError);
				}
			}
		}
	}

	/**
	 * Renders Shop rows; NEARBY mode shows a distance and NOT_NEARBY hides it, and mDelable shows
	 * or hides the delete check box.
	 */
	public class ShopAdapter extends BaseAdapter {

		private Context mCtx;
		private List<Shop> mShops;
		private ImageLoader mImageLoader;
		private DisplayImageOptions mShopLogoOption;
		private Resources mRes;
		private String mMode;
		public static final String NEARBY = "nearby";
		public static final String NOT_NEARBY = "not_nearby";
		private boolean mPicShow;
		private boolean mDelable;

		public ShopAdapter(Context ctx, List<Shop> data, ImageLoader imgLoader,
				String mode,boolean isPicShow,boolean isDelable) {
			mCtx = ctx;
			mShops = data;
			mRes = mCtx.getResources();
			mImageLoader = imgLoader;
			mMode = mode;
			// Shop pictures are cached both in memory and on disc by the image loader.
			mShopLogoOption = new DisplayImageOptions.Builder()
					.cacheInMemory().cacheOnDisc().build();
			mPicShow = isPicShow;
			mDelable = isDelable;
		}

		@Override
		public int getCount() {
			return mShops.size();
		}

		@Override
		public Object getItem(int position) {
			return mShops.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick finds the shop by position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mCtx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a fresh row on every call and never reuses convertView, so no check
			// listener from an earlier position is carried into this row.
			View view = inflater.inflate(R.layout.shop_item, null);
			TextView shopName = (TextView) view.findViewById(R.id.shopName);
			TextView shopPlace = (TextView) view.findViewById(R.id.shopPlace);
			TextView discountName = (TextView) view
					.findViewById(R.id.shopDiscountName);
			ImageView discountLogo = (ImageView) view
					.findViewById(R.id.shopDiscountIcon);
			TextView shopDistance = (TextView) view
					.findViewById(R.id.shopDistances);
			CheckBox delShopFocus = (CheckBox) view.findViewById(R.id.delShopFocus);
			RelativeLayout picContainer = (RelativeLayout)view.findViewById(R.id.shopPicContainer);
			ImageView shopPic = (ImageView) view.findViewById(R.id.shopPic);
			Shop shop = mShops.get(position);
			shopName.setText(shop.getName());

			shopPlace.setText(shop.getAddress());
			discountName.setText(shop.getDiscountName());
			if (mPicShow) {
				picContainer.setVisibility(View.VISIBLE);
				mImageLoader.displayImage(shop.getPhoto(), shopPic, mShopLogoOption);
			}else{
				picContainer.setVisibility(View.GONE);
			}
			boolean isKfc = false;
			// A name containing the text of either kfc1 or kfc2 hides the discount icon and name,
			// just like a shop with no discount id.
			if (shop.getName().indexOf(mRes.getString(R.string.kfc1)) > -1
					|| shop.getName().indexOf(mRes.getString(R.string.kfc2)) > -1) {
				isKfc = true;
			}

			if ((TextUtils.isEmpty(shop.getDiscountID()) || isKfc)) {
				discountLogo.setVisibility(View.GONE);
				discountName.setVisibility(View.GONE);
			} else {
				discountLogo.setVisibility(View.VISIBLE);
				discountName.setVisibility(View.VISIBLE);
				// Any nonzero vip value picks the VIP ticket icon and text colour.
				boolean isVip = shop.getVip() != 0 ? true : false;
				if (isVip) {
					discountLogo.setImageResource(R.drawable.icon_vipticket);
					discountName.setTextColor(mRes
							.getColor(R.color.vipDiscountTextColor));
				} else {
					discountLogo.setImageResource(R.drawable.icon_ticket);
					discountName.setTextColor(mRes
							.getColor(R.color.categoryTitleFontColor));
				}
			}

			if (mMode.equals(NOT_NEARBY))
				shopDistance.setVisibility(View.GONE);
			else {
				shopDistance.setVisibility(View.VISIBLE);
				shopDistance.setText(shop.getDistance());
			}
			if(mDelable){
				delShopFocus.setVisibility(View.VISIBLE);
			}else
				delShopFocus.setVisibility(View.GONE);
			// Each row shows and writes the check state kept under its own list position, which the
			// delete step later reads.
			final int selectedIndex = position; 
			// The check state is restored before the listener is attached, so restoring it does
			// not write back to mSelectedTable.
			delShopFocus.setChecked(mSelectedTable.get(position));
			delShopFocus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSelectedTable.put(selectedIndex, isChecked);
				}
			});
			return view;
		}

		public void setDelable(boolean delable) {
			this.mDelable = delable;
		}
	}
	
	/**
	 * Opens the tapped shop by its id through GetShopTask.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Shop shop = mShops.get(position);
		new GetShopTask(this).execute(shop.getId());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// The back key's down event finishes through defaultFinish, and other keys go to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN){
			defaultFinish();
			flag = true;
		}else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	/**
	 * 读取SD卡缓存的我的收藏列表.
	 */
	protected void readCollectionsFromSd() {
		new ReadCollectionsTask().execute();
	}
	
	/**
	 * Reads the cached "collects" JSON from the CACHE_MY folder, and only when the SD card is
	 * valid.
	 */
	private class ReadCollectionsTask extends
	AsyncTask<Void, Void, String> {
		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(Void... params) {
			String collectionsJsonStr = null;
			if (SdcardDetecter.isValid()) {
				// 取出收藏列表字符串
				ConfigCache cache = ConfigCache.getInstance();
				collectionsJsonStr = cache.readCacheFile(
						FileUtils.CACHE_MY, "collects");
			}
			return collectionsJsonStr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MyCollectionsActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			// A null result from an unusable card or a missing cache shows the empty view.
			if (android.text.TextUtils.isEmpty(result)) {
				showEmptyView();
			} else {
				ShopListBuilder builder = new ShopListBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					// The cached copy is the server's first page, so the end of the list goes on
					// with the next one.
					mTotalNumeber = builder.getShopTotalNumber();
					mPage++;
					mShops.addAll(builder.getShops());
					mAdapter.notifyDataSetChanged();
					// The footer is hidden because a cached read never shows it, leaving the list
					// ready for the next scroll-triggered page.
					mCollectionList.setFootViewVisibility(View.GONE);
				} else {
					showEmptyView();
				}
			}
		}
	}
}
