/*
 * Shows shops near the device's position as a paged list, or on a map, and filters them by kind,
 * sort order, discount, distance and keyword. onCreate registers the activity as the app's
 * location callback and starts a fix; getLocation then stores the coordinates, clears the list and
 * calls getShops, which passes the current filter fields to a new GetShopsTask. The task appends
 * each page to mShops and advances mPage, and scroll-driven auto-loading asks for the next page
 * until the loaded count reaches the server's total. The criteria bar slides between a collapsed
 * and an expanded state tracked in mMode, and opens its three option lists in one shared popup.
 * Search words are kept as a history of at most eight entries, stored in preferences as one string
 * joined by SEPARATOR.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.adapter.ShopAdapter;
import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopListBuilder;
import com.android.torrania.zhekou.fragments.NearbyMapFragment;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.GoSearchView;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.android.torrania.zhekou.view.NearbyLocationBar;
import com.android.torrania.zhekou.view.SearchCriteriaView;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torrania.android.zhezhewang.activity.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 周边商户页面
 */
public class NearbyActivity extends BaseFragmentActivity implements ZhekouApp.ILocation, View.OnClickListener,
														AdapterView.OnItemClickListener,
														SearchCriteriaView.onSearchCriteriaClickListener,
														GoSearchView.onKeyEventPreImeHandler {
	private LocationClient mLocationClient;
	private ImageView mSwitchShopList;
	private RelativeLayout mShopListContainer;
	
	/**
	 * Set by onClick(View, int) on every bar click, even while collapsed, so the popup's dismiss
	 * listener can animate the arrow of the item that opened it.
	 */
	private int mSearchCriteriaClickIndex; // 点击条件的索引
	/**
	 * The bar item last clicked; onItemClick writes the chosen option's text into it.
	 */
	private TextView mSearchCriterion;
	private PopupWindow mCriteriaWindow;
	
	private LoadListView mShopList;
	private ListView mKindList;
	private ListView mSortList;
	private ListView mDiscountList;
	private ImageView mEmptyView;
	private ErrorPage mErrorPage;
	
	/**
	 * Sort code sent to the server, 1-based: list position 0 gives 1.
	 */
	private int mSort = 1;
	/**
	 * Discount code sent to the server, 1 to 4, set by setDiscountValue.
	 */
	private int mDiscount = 1;
	/**
	 * Kind code sent to the server; empty means all kinds, otherwise 1001 to 1005 from
	 * setKindValue.
	 */
	private String mMainkind = "";
	/**
	 * Longitude and latitude stay "0" until getLocation stores the first fix.
	 */
	private String mLon = "0";
	private String mLat = "0";
	private String mCitycode = "";
	private String mDistance = "5000"; // 周边搜索,默认搜索5公里范围内的折扣店
	/**
	 * Next page to request, 1-based; clearShopList resets it to 1 and each successful non-empty
	 * page increments it.
	 */
	private int mPage = 1;
	private String mKeywords = ""; // 搜索词
	
	private List<Shop> mShops = new ArrayList<Shop>();
	private int mShopTotalNumber = 0; // 商铺总数
	private int mNowShopNumber = 0; // 当前已加载的商铺数
	/**
	 * Makes the "no more shops" toast appear once per query; clearShopList sets it back to true.
	 */
	private boolean mShowJustOnce = true; // 是否只显示一次
	
	private ShopAdapter mShopAdapter;
	private SearchCriteriaView mSearchCriteria;
	private TranslateAnimation mUpTAnim;
	private TranslateAnimation mDownTAnim;
	private TranslateAnimation mUpDistanceAnim;
	private TranslateAnimation mDownDistanceAnim;
	private FrameLayout mDistanceContainer;
	
	private ZhekouApp mApp;
	
	private NearbyLocationBar mLocateBar;
	private HttpService mHttpService;
	
	private NearbyMapFragment mMapFragment;
	/**
	 * Which view is showing; onClick switches it, and GetShopsTask reads it to decide whether to
	 * update the map.
	 */
	private int mShowState = LIST; // 1:列表 2:地图
	/**
	 * UP means the criteria bar is collapsed, DOWN means it and the distance bar are shown; the
	 * option lists can only open in DOWN.
	 */
	private int mMode = UP; // 1:上 2:下
	
	private GoSearchView mSearchView;
	private LinearLayout mNearbySearchLayout;
	private ListView mSearchHistoryList;
	private HistoryWordsAdapter mWordsAdapter;
	private List<String> mSearchKeywords = new ArrayList<String>();
	/**
	 * Cap on remembered search words; when the history is full the oldest entry is dropped first.
	 */
	private static final int KEYWORDS_NUMBER = 8;
	/**
	 * Joins the history words into the one preference string and splits it again on load.
	 */
	private static final String SEPARATOR = "&";
	
	private static final int UP = 1;
	private static final int DOWN = 2;
	private static final int LIST = 1;
	private static final int MAP = 2;
	/**
	 * SORT, DISCOUNT and MAINKIND are set as tags on the three option ListViews, so onItemClick
	 * can tell them apart from the untagged shop list.
	 */
	private static final int SORT = 2;
	private static final int DISCOUNT = 3;
	private static final int MAINKIND = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nearby);
		mHttpService = new HttpService(this);
		mApp = (ZhekouApp) getApplication();
		mLocationClient = mApp.mLocationClient;
		mApp.iLocation = this;
		
		// The init calls depend on this order: initSearchCriteria sets mSearchCriteria and
		// mDistanceContainer, which the shop list's touch listener animates, and initShopList
		// creates mLocateBar, which getLocation needs before requestLocation can deliver a fix.
		initWidgets();
		initSearchCriteria();
		initShopList();
		requestLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix that comes after the screen closed is not asked for any more, and no late report
		// or timeout reaches it.
		mLocationClient.stop();
		if (mApp.iLocation == this) {
			mApp.iLocation = null;
		}
	}

	/**
	 * 初始化控件
	 */
	private void initWidgets() {
		TextView back = (TextView) this.findViewById(R.id.backNearby);
		back.setOnClickListener(this);
		
		mErrorPage = (ErrorPage) this.findViewById(R.id.nearbyErrorPage);
		mEmptyView = (ImageView) this.findViewById(R.id.emptyLayout);
		
		ImageView nearbyCriteria = (ImageView) this.findViewById(R.id.nearbyCriteria);
		nearbyCriteria.setOnClickListener(this);
		mSwitchShopList = (ImageView) this.findViewById(R.id.switchShopList);
		mSwitchShopList.setOnClickListener(this);
		mShopListContainer = (RelativeLayout) this.findViewById(R.id.nearbyShopListContainer);
		
		// onCreate runs on the UI thread, so runOnUiThread runs this block at once and
		// mMapFragment is set before onCreate returns. The fragment is added hidden, so the list
		// shows first.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mMapFragment = NearbyMapFragment.getInstance();
				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(R.id.shopMapContainer, mMapFragment);
				ft.hide(mMapFragment);
				ft.commit();
			}
		});
		
		mNearbySearchLayout = (LinearLayout) this.findViewById(R.id.nearbySearchLayout);
		mSearchView = (GoSearchView) this.findViewById(R.id.goNearbySearchView);
		mSearchView.setSearchListener(searchListener);
		mSearchView.setKeyEventPreImeHandler(this);
		mSearchHistoryList = (ListView) this.findViewById(R.id.searchHistoryList);
		// Restores the saved search history into mSearchKeywords; the adapter holds that same
		// list, so later adds show after notifyDataSetChanged.
		List<String> keywords = getKeywordsFromPreference();
		if(keywords.size() > 0) {
			mSearchKeywords.addAll(keywords);
		}
		mWordsAdapter = new HistoryWordsAdapter(mSearchKeywords);
		mSearchHistoryList.setAdapter(mWordsAdapter);
		mSearchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if(mNearbySearchLayout.isShown()) {
					mNearbySearchLayout.setVisibility(View.GONE);
					mShopList.setVisibility(View.VISIBLE);
				}
				// Reads the word straight from mSearchKeywords, since the history adapter's
				// getItem returns only the position.
				mKeywords = mSearchKeywords.get(position);
				// A new keyword starts a new query, so the list and paging are reset before the
				// first page is fetched.
				clearShopList();
				getShops(); // 根据关键词搜索商户
			}
		});
	}
	
	/**
	 * 定位
	 */
	private void requestLocation() {
		// The client is started on every request and stopped again in getLocation after a fix, so
		// a refresh from the location bar needs this start.
		mLocationClient.start();
		mApp.startCheckLocate();
		mLocationClient.requestLocation();
	}
	
	/**
	 * 初始化列表
	 */
	private void initShopList() {
		mShopList = (LoadListView) this.findViewById(R.id.nearbyShops);
		// The picture setting read from preferences is handed to ShopAdapter.
		boolean isPicShow = (Boolean) mPref.getData("picshow", "boolean");
		mShopAdapter = new ShopAdapter(this, mShops, imageLoader, "nearby", isPicShow, false);
		// The header must be added before setAdapter; the header then takes list position 0, which
		// onItemClick allows for.
		this.initListHeader();
		mShopList.setAdapter(mShopAdapter);
		// Scrolling to the end runs autoLoadCallBack, which asks for the next page;
		// GetShopsTask.onPreExecute stops the request once everything is loaded.
		AutoLoadListener loadListener = new AutoLoadListener(autoLoadCallBack);
		mShopList.setOnScrollListener(loadListener);
		mShopList.setOnItemClickListener(this);
		// Same view as found in initWidgets. A retry asks again for the page in mPage without
		// clearing the list.
		mErrorPage = (ErrorPage) this.findViewById(R.id.nearbyErrorPage);
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {
			
			@Override
			public void refresh() {
				getShops(); // 获取商户
			}
		});
		
		this.initUpTAnim();
		this.initDownTAnim();
		
		// 上拉隐藏，下拉显示
		mShopList.setOnTouchListener(new View.OnTouchListener() {
			// First visible position at finger down; -1 until the first touch.
			private int before = -1;
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean flag = false;
				switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					before = ((ListView)view).getFirstVisiblePosition();
					break;
				case MotionEvent.ACTION_UP:
					int now = ((ListView)view).getFirstVisiblePosition();
					// Collapses an expanded bar only when the user scrolled further down the list,
					// e.g. first visible row 3 at down and 7 at up; scrolling back up does not
					// expand it. Returning false lets the list still handle the touch and scroll.
					if(now > before) {
						if(mMode == DOWN) {
							// 上拉
							mSearchCriteria.startAnimation(mUpTAnim);
							mDistanceContainer.startAnimation(mDownDistanceAnim);
							mMode = UP;
						}
					}
					break;
				}
				return flag;
			}
		});
	}
	
	/**
	 * 添加头布局（定位栏，搜索栏）
	 */
	private void initListHeader() {
		// The header holds the location bar and a search field that opens the separate search
		// screen.
		View view = this.getLayoutInflater().inflate(R.layout.nearby_listheader, null);
		
		mLocateBar = (NearbyLocationBar) view.findViewById(R.id.nearbyLocateBar);
		EditText searchEt = (EditText) view.findViewById(R.id.searchWidgets);
		String hint = mRes.getString(R.string.inputShopName);
		SpannableString str = setPicHint(hint, mRes.getDrawable(R.drawable.icon_search));
		searchEt.setHint(str);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		mShopList.addHeaderView(view, null, false);
		
		// A refresh shows the locating state and asks again; the answer arrives through
		// getLocation or loacateFail.
		mLocateBar.setOnRefreshClickListener(new NearbyLocationBar.onRefreshClickListener() {
			
			@Override
			public void refresh() {
				mLocateBar.locating(); // 正在定位
				requestLocation(); // 重新获取地理位置
			}
		});
		
		searchEt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Consuming ACTION_DOWN keeps the header's EditText from taking focus itself;
				// focus and the keyboard go to mSearchView in the search layout instead.
				boolean flag = false;
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mShopList.setVisibility(View.GONE);
					mNearbySearchLayout.setVisibility(View.VISIBLE);
					mSearchView.setEditState();
					mSearchView.requestEditFocus();
					openSoftInput();
					flag = true;
				}
				return flag;
			}
		});
	}	
	
	/**
	 * 在提示语前面加入小图标
	 * @param str
	 * @param drawable
	 * @return
	 */
	private SpannableString setPicHint(String str, Drawable drawable) {
		// Without bounds the drawable would be drawn at zero size inside the span.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// Seven placeholder characters that the ImageSpan draws as the icon, so the hint reads as
		// icon, space, text.
		String replaceStr = "[smile]";
		SpannableString spannable = new SpannableString(replaceStr + " " + str);
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		spannable.setSpan(span, 0, replaceStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return spannable;
	}
	
	/**
	 * 初始化查询条件
	 */
	private void initSearchCriteria() {
		// The popup must exist before the option lists are built, since their click handling
		// dismisses it.
		this.initCriteriaWindow();
		mSearchCriteria = (SearchCriteriaView) this.findViewById(R.id.nearbyCriteriaBar);
		mSearchCriteria.setSearchCriteriaClickListener(this);
		
		mDistanceContainer = (FrameLayout) this.findViewById(R.id.nearbyDistancesContainer);
		
		String[] kinds = mRes.getStringArray(R.array.typeNames);
		String[] sortArray = mRes.getStringArray(R.array.sortOrder);
		String[] discountArray = mRes.getStringArray(R.array.discountOrder);
		
		// 显示查询条件
		String allKinds = mRes.getString(R.string.allKinds);
		// The bar starts on the first entry of each list, which matches SortAdapter's default
		// selection of 0.
		mSearchCriteria.setCriteriaText(new String[]{allKinds, sortArray[0], discountArray[0]});
		
		List<String> sortKinds = new ArrayList<String>();
		// "All kinds" is put at position 0, so kinds from the array start at position 1, which is
		// the offset setKindValue expects.
		sortKinds.add(allKinds);
		for(String kind: kinds) {
			sortKinds.add(kind);
		}
		mKindList = this.showSortView(sortKinds);
		mKindList.setTag(MAINKIND);
		
		List<String> sortContents = Arrays.asList(sortArray);
		mSortList = this.showSortView(sortContents);
		mSortList.setTag(SORT);
		
		List<String> discountContents = Arrays.asList(discountArray);
		mDiscountList = this.showSortView(discountContents);
		mDiscountList.setTag(DISCOUNT);
		
		mKindList.setOnItemClickListener(this);
		mSortList.setOnItemClickListener(this);
		mDiscountList.setOnItemClickListener(this);
		
		// 设置获取远近程度
		RadioGroup group = (RadioGroup) this.findViewById(R.id.distanceRG);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Any other id falls back to 5000, the same as the initial value. Every change
				// clears the list and runs a new first-page query.
				switch(checkedId) {
				case R.id.distance500:
					mDistance = "500";
					break;
				case R.id.distance1k:
					mDistance = "1000";
					break;
				case R.id.distance2k:
					mDistance = "2000";
					break;
				case R.id.distance5k:
					mDistance = "5000";
					break;
				default:
					mDistance = "5000";
					break;
				}
				clearShopList();
				getShops();
			}
		});
		
		// 若未设置该项，则直接展开查询条件栏
		boolean isShow = (Boolean) mPref.getData("show_search_cretiria", "boolean");
		if(!isShow) {
			int width = mSearchCriteria.getWidth();
			int height = mSearchCriteria.getHeight();
			int top = mRes.getDimensionPixelOffset(R.dimen.barHeight);
			mSearchCriteria.layout(0, top, width, top + height);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchCriteria.getLayoutParams();
			params.setMargins(0, top, 0, 0);
			mSearchCriteria.setLayoutParams(params);
			mDistanceContainer.setVisibility(View.VISIBLE); // 显示距离选择条
			mMode = DOWN;
		}
	}
	
	/**
	 * 初始化弹出窗口
	 */
	private void initCriteriaWindow() {
		View view = this.getLayoutInflater().inflate(R.layout.nearby_search_criteria, null);
		mCriteriaWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mCriteriaWindow.setContentView(view);
		// The popup gets a background here, and together with outside touch this lets a tap
		// outside the window close it.
		mCriteriaWindow.setBackgroundDrawable(new BitmapDrawable());
		mCriteriaWindow.setFocusable(true);
		mCriteriaWindow.setOutsideTouchable(true);
		
		View colorView = view.findViewById(R.id.nearbySearchCriteriaColorView);
		// A tap on the area below the list closes the popup; the touch is consumed so it does not
		// reach views underneath.
		colorView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean flag = false;
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if(mCriteriaWindow.isShowing()) {
						mCriteriaWindow.dismiss();
					}
					flag = true;
				}
				return flag;
			}
		});
		
		mCriteriaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// 箭头向下
				mSearchCriteria.playArrowAnim(mSearchCriteriaClickIndex);
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.backNearby: // 返回上一页
			// The keyboard is hidden before leaving so it does not stay on screen over the
			// previous page.
			if(isSoftInputActive()) {
				this.hideSoftInput();
			}
			defaultFinish();
			break;
		case R.id.nearbyCriteria: // 弹出查询条件
			// The bar moves down over 500 ms while the distance bar slides in; the matching
			// listeners fix the final layout and block the list/map switch while the distance bar
			// is open.
			if(mMode == UP) {
				// 收起->展开
				mSearchCriteria.startAnimation(mDownTAnim);
				mDistanceContainer.setVisibility(View.VISIBLE);
				mDistanceContainer.startAnimation(mUpDistanceAnim);
				
				mMode = DOWN;
			} else if(mMode == DOWN) {
				// 展开->收缩
				mSearchCriteria.startAnimation(mUpTAnim);
				mDistanceContainer.startAnimation(mDownDistanceAnim);
				
				mMode = UP;
			}
			break;
		case R.id.switchShopList: // 列表/地图切换
			if(mShowState == LIST) {
				mShopListContainer.setVisibility(View.GONE);
				// Index 1 is the sort entry in onClick(View, int); it is disabled while the map
				// shows and restored on return to the list.
				mSearchCriteria.setClickDisabled(1);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.show(mMapFragment);
				ft.commit();
				// The map gets the shops loaded so far when it is shown.
				mMapFragment.setShops(mShops);
				mShowState = MAP;
				mSwitchShopList.setImageResource(R.drawable.nearby_icon_list);
				// On the map an offline error page is hidden, and on return to the list it is
				// shown again; the empty image is shown again only when online and no shops are
				// loaded.
				if(!isNetworkAvailable() && mErrorPage.isShown()) {
					mErrorPage.setVisibility(View.GONE);
				}
				if(mEmptyView.isShown()) {
					mEmptyView.setVisibility(View.GONE);
				}
			} else if(mShowState == MAP){
				mShopListContainer.setVisibility(View.VISIBLE);
				mSearchCriteria.recoverClickState(1);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(mMapFragment);
				ft.commit();
				mShowState = LIST;
				mSwitchShopList.setImageResource(R.drawable.nearby_icon_map);
				
				if(!isNetworkAvailable() && !mErrorPage.isShown()) {
					mErrorPage.setVisibility(View.VISIBLE);
				}
				if(mShops.size() == 0 && isNetworkAvailable()) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}
	
	@Override
	public void getLocation(double latitude, double longtitude, BDLocation location) {
		// One fix per request: the client stops here and requestLocation starts it again.
		mLocationClient.stop();
		mLon = String.valueOf(longtitude);
		mLat = String.valueOf(latitude);
		
		String addr = location.getAddrStr();
		// Keeps only the part after the province marker, e.g. "A省B市C路" becomes "B市C路"; indexOf > 0
		// skips an address that begins with the marker.
		if(!TextUtils.isEmpty(addr) && addr.indexOf("省") > 0) {
			addr = addr.split("省")[1];
		}
		mLocateBar.located(addr);
		mMapFragment.setCenter(latitude, longtitude); // 设置地图中心点
		// A new position makes earlier results stale, so paging restarts from the first page.
		this.clearShopList();
		this.getShops(); // 获取商户列表
	}
	
	@Override
	public void loacateFail() {
		mLocateBar.locateFail(); // 定位失败
	}
	
	/**
	 * 从服务器获取商户
	 */
	private void getShops() {
		// Arguments are positional and must match the indexes read in doInBackground; area and
		// storearea are always empty, and mCitycode is never changed from "".
		new GetShopsTask().execute(mKeywords, mLon, mLat, mDistance, mCitycode, "",
				"", mMainkind, String.valueOf(mDiscount), String.valueOf(mSort), String.valueOf(mPage));
	}
	
	/**
	 * 清空商户列表
	 */
	private void clearShopList() {
		// mShopTotalNumber is left as it is; the end-of-list check in onPreExecute ignores it
		// while mPage is 1.
		mShops.clear();
		mPage = 1;
		mNowShopNumber = 0; 
		mShowJustOnce = true;
		mShopAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Option lists carry a tag and the shop list does not, so the tag picks the branch.
		if(adapterView.getTag() != null) {
			int tag = (Integer)adapterView.getTag();
			if(mCriteriaWindow != null) {
				if(mCriteriaWindow.isShowing()) {
					mCriteriaWindow.dismiss();
				}
			}
			
			if(tag != 0) {
				// SortAdapter stores each row's TextView as that row's tag.
				TextView item = (TextView)view.getTag();
				String text = item.getText().toString();
				mSearchCriterion.setText(text);
				
				SortAdapter adapter = (SortAdapter)adapterView.getAdapter();
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();
				
				if(tag == SORT) {
					// 设置排序
					mSort = position + 1;
				} else if(tag == DISCOUNT) {
					// 设置折扣力度
					setDiscountValue(position);
				} else if(tag == MAINKIND) {
					setKindValue(position);
				}
				
				this.clearShopList();
				this.getShops();
			}
		} else {
			// Position 0 is the header view, so list position 1 is mShops index 0.
			int shopId = mShops.get(position - 1).getId();
			new GetShopTask(this).execute(shopId);
		}
	}

	@Override
	public boolean onClick(View view, int clickIndex) {
		boolean flag = true;
		mSearchCriteriaClickIndex = clickIndex;
		mSearchCriterion = (TextView) view;
		
		// While the bar is collapsed no list opens, and false is reported back to the bar.
		if(mMode == UP) {
			return false;
		}
		
		int viewHeight = 0;
		switch(clickIndex) {
		case 0: // 点击商户类型
			viewHeight = mRes.getDimensionPixelOffset(R.dimen.searchAreaHeight);
			this.showSearchCriteria(mKindList, viewHeight);
			break;
		case 1: // 点击排序
			viewHeight = mRes.getDimensionPixelOffset(R.dimen.searchSortHeight);
			this.showSearchCriteria(mSortList, viewHeight);
			break;
		case 2: // 点击折扣力度
			viewHeight = mRes.getDimensionPixelOffset(R.dimen.searchSortHeight);
			this.showSearchCriteria(mDiscountList, viewHeight);
			break;
		}
		return flag;
	}
	
	/**
	 * 显示查询条件列表
	 * @param view
	 * @param viewHeight
	 */
	private void showSearchCriteria(View view, int viewHeight) {
		LinearLayout container = (LinearLayout) mCriteriaWindow.getContentView()
				.findViewById(R.id.nearbySearchCriteriaContainer);
		// The same container holds one of the three lists at a time; emptying it first detaches
		// the last list so it can be added again later.
		container.removeAllViews();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = viewHeight;
		container.setLayoutParams(params);
		container.addView(view);
		
		int screenHeight = mRes.getDisplayMetrics().heightPixels;
		int barHeight = mRes.getDimensionPixelOffset(R.dimen.barHeight);
		int searchHeight = mRes.getDimensionPixelOffset(R.dimen.searchCriteriaBarHeight);
		int distanceBarHeight = mRes.getDimensionPixelOffset(R.dimen.distanceBarHeight);
		
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// The popup fills the screen below the bars, e.g. 1920 minus (144 + 120 + 120 + 72) is
		// 1464 pixels. The status bar height is the top of the visible frame.
		int popHeight = screenHeight - (barHeight + searchHeight + distanceBarHeight + statusBarHeight);
		
		mCriteriaWindow.setHeight(popHeight);
		mCriteriaWindow.showAsDropDown(mSearchCriteria, 0, 0);
		mCriteriaWindow.update();
	}
	
	/**
	 * 显示查询条件列表
	 * @param contents
	 * @return
	 */
	private ListView showSortView(List<String> contents) {
		ListView list = (ListView) this.getLayoutInflater().inflate(R.layout.search_criteria_list, null);
		
		int width = mRes.getDimensionPixelOffset(R.dimen.cityListWidgetWidth);
		// Every option list has the same fixed width and is centred in the popup.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		list.setLayoutParams(params);
		
		SortAdapter adapter = new SortAdapter(this, contents);
		list.setAdapter(adapter);
		return list;
	}
	
	/**
	 * 设置排序
	 * @param index 索引
	 */
	private void setSortValue(int index) {
		switch(index) {
		case 0:
			mSort = 1;
			break;
		case 1:
			mSort = 2;
			break;
		case 2:
			mSort = 3;
			break;
		case 3:
			mSort = 4;
			break;
		}
	}
	
	/**
	 * 设置折扣力度
	 * @param index
	 */
	private void setDiscountValue(int index) {
		switch(index) {
		case 0:
			mDiscount = 1;
			break;
		case 1:
			mDiscount = 2;
			break;
		case 2:
			mDiscount = 3;
			break;
		case 3:
			mDiscount = 4;
			break;
		}
	}
	
	/**
	 * 设置商户种类
	 * @param index
	 */
	private void setKindValue(int index) {
		switch(index) {
		case 0: // 全部
			mMainkind = "";
			break;
		case 1:
			mMainkind = String.valueOf(1001);
			break;
		case 2:
			mMainkind = String.valueOf(1002);
			break;
		case 3:
			mMainkind = String.valueOf(1003);
			break;
		case 4:
			mMainkind = String.valueOf(1004);
			break;
		case 5:
			mMainkind = String.valueOf(1005);
			break;
		}
	}
	
	private class SortAdapter extends BaseAdapter {
		private List<String> contents;
		/**
		 * Position of the highlighted entry; starts at 0 to match the initial bar texts.
		 */
		private int selected = 0;
		private Context ctx;
		
		public SortAdapter(Context context, List<String> contents) {
			this.contents = contents;
			this.ctx = context;
		}
		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			TextView text = null; 
			// New rows use the TextView itself as the view and as its own tag, so reuse and
			// onItemClick can both read it back.
			if(convertView == null) {
				text = this.getTextView();
				convertView = text;
				convertView.setTag(text);
			} else {
				text = (TextView) convertView.getTag();
			}
			text.setText(contents.get(position));
			
			// Only the selected position gets the highlight colour; other rows are reset, since
			// recycled rows may carry the old colour.
			if(this.selected == position) {
				text.setTextColor(mRes.getColor(R.color.categoryTitleFontColor));
			} else {
				text.setTextColor(mRes.getColor(R.color.cityTitleFontColor));
			}
			return convertView;
		}
		
		/**
		 * 获取TextView对象
		 * @return
		 */
		private TextView getTextView() {
			TextView text = new TextView(ctx);
			int height = mRes.getDimensionPixelOffset(R.dimen.sortHeight);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height);
			text.setLayoutParams(params);
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			text.setTextSize(13);
			text.setTextColor(mRes.getColor(R.color.cityTitleFontColor));
			return text;
		}
		
		/**
		 * 设置被选中
		 * @param selected
		 */
		public void setSelected(int selected) {
			this.selected = selected;
		}
	}
	
	/**
	 * 获取商户列表
	 */
	private class GetShopsTask extends AsyncTask<String, Void, String> {
		private LoadingDialog mDialog;
		
		@Override
		protected String doInBackground(String... args) {
			// Index order follows the argument list built in getShops.
			String key = args[0];
			String longitude = args[1];
			String latitude = args[2];
			String range = args[3];
			String cityCode = args[4];
			String area = args[5];
			String storearea = args[6];
			String maintype = args[7];
			String flag = args[8];
			String order = args[9];
			String page = args[10];
			// A null return is handled in onPostExecute as a network error.
			String json = mHttpService.getShops(key, longitude,
					latitude, range, cityCode, area, storearea,
					maintype, flag, order, page);
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The first page and retries show a dialog; later pages show the list footer.
			// Whichever indicator was used is hidden here.
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			} else {
				mShopList.setFootViewVisibility(View.GONE);
			}
			
			if(result == null) { // 网络出错
				// A failed later page keeps the shops already shown and only shows a toast; with
				// nothing loaded the error page takes over.
				if(mShops.size() > 0) {
					showShortToast(R.string.netError);
				} else {
					mShopList.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.GONE);
					mErrorPage.setVisibility(View.VISIBLE);
				}
			} else {
				ShopListBuilder builder = new ShopListBuilder();
				builder.build(result);
				
				if(builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					mShopTotalNumber = builder.getShopTotalNumber(); // 获取商铺总数
					// A total of zero shows the empty image instead of the list.
					if(mShopTotalNumber == 0) {
						// 没有数据显示背景图
						mEmptyView.setVisibility(View.VISIBLE);
						mShopList.setVisibility(View.GONE);
						mErrorPage.setVisibility(View.GONE);
					} else {
						mShops.addAll(builder.getShops());
						// The loaded count and the next page are updated only after a non-empty
						// page, so a failed request repeats the same page.
						mNowShopNumber = mShops.size();
						mPage++;
						// 若为列表模式
						if(mShowState == LIST) {
							mShopList.setVisibility(View.VISIBLE);
							mShopAdapter.notifyDataSetChanged();
						} else {
							// In map mode the map gets the whole accumulated list, and the hidden
							// list is told too, so it shows them when it comes back.
							mMapFragment.setShops(mShops);
							mShopAdapter.notifyDataSetChanged();
						}
						mEmptyView.setVisibility(View.GONE);
						mErrorPage.setVisibility(View.GONE);
					}
				} else {
					mErrorPage.setVisibility(View.VISIBLE);
					mShopList.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 若到达页面底部结尾
			if(mNowShopNumber >= mShopTotalNumber && mPage != 1) {
				cancel(true);
				if(mShowJustOnce) {
					showLongToast(R.string.noMoreShops);
					mShowJustOnce = false;
				}
			} else {
				mDialog = new LoadingDialog(NearbyActivity.this);
				// 若为第1页
				if(mPage == 1 && !mErrorPage.isShown()) {
					mDialog.show();
				} else if(mErrorPage.isShown() && isNetworkAvailable()) {
					// 若错误页显示状态，且有网
					mDialog.show();
				} else if(mPage > 1 && mShopList.isShown()) {
					mShopList.setFootViewVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * 自动加载事件
	 */
	AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {
		
		@Override
		public void execute() {
			// Loads page mPage with the current filters; the end-of-list check in onPreExecute
			// stops extra calls.
			NearbyActivity.this.getShops();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is handled on key down and finishes through defaultFinish; all other keys go to the
		// default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * 初始化动画
	 */
	private void initDownTAnim() {
		int endY = mRes.getDimensionPixelOffset(R.dimen.barHeight);
		// Moves the bar down by barHeight over 500 ms.
		mDownTAnim = new TranslateAnimation(0f, 0f, 0f, endY);
		mDownTAnim.setDuration(500);
		mDownTAnim.setInterpolator(new LinearInterpolator());
		mDownTAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				NearbyActivity.this.mSearchCriteria.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// A translate animation moves only the drawing, so at the end the real position is
				// set with layout and a top margin of barHeight, or the bar would jump back.
				mSearchCriteria.clearAnimation();
				int width = mSearchCriteria.getWidth();
				int height = mSearchCriteria.getHeight();
				int top = mRes.getDimensionPixelOffset(R.dimen.barHeight);
				mSearchCriteria.layout(0, top, width, top + height);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchCriteria.getLayoutParams();
				params.setMargins(0, top, 0, 0);
				mSearchCriteria.setLayoutParams(params);
			}
		});
		
		mUpDistanceAnim = (TranslateAnimation)AnimationUtils.loadAnimation(this, R.anim.distance_pull_up);
		// 设置动画监听器
		mUpDistanceAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The list/map switch stays disabled while the distance bar is open;
				// mDownDistanceAnim turns it back on.
				mSwitchShopList.setClickable(false); // 设置为不可点击状态
			}
		});
	}
	
	private void initUpTAnim() {
		// The mirror of initDownTAnim: moves the bar up by barHeight to the top margin of 0.
		int endY = -mRes.getDimensionPixelOffset(R.dimen.barHeight);
		mUpTAnim = new TranslateAnimation(0f, 0f, 0f, endY);
		mUpTAnim.setDuration(500);
		mUpTAnim.setInterpolator(new LinearInterpolator());
		mUpTAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSearchCriteria.clearAnimation();
				int width = mSearchCriteria.getWidth();
				int height = mSearchCriteria.getHeight();
				mSearchCriteria.layout(0, 0, width, height);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchCriteria.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				mSearchCriteria.setLayoutParams(params);
			}
		});
		
		mDownDistanceAnim = (TranslateAnimation)AnimationUtils.loadAnimation(this, R.anim.distance_push_down);
		mDownDistanceAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The distance bar is hidden only after it has slid out, and then the list/map
				// switch works again.
				mDistanceContainer.setVisibility(View.GONE);
				mSwitchShopList.setClickable(true);
			}
		});
	}
	
	private GoSearchView.onSearchListener searchListener = new GoSearchView.onSearchListener() {

		@Override
		public void onSearch(String str) {
			mKeywords = str;
			// A new query is started only when coming from the search screen with the list hidden;
			// otherwise only mKeywords and the history change.
			if(!mShopList.isShown()) {
				mShopList.setVisibility(View.VISIBLE);
				mNearbySearchLayout.setVisibility(View.GONE);
				clearShopList();
				getShops(); // 根据关键词搜索商户
			}
			
			// At eight entries the oldest is dropped before the repeat check, so a repeated word
			// still shortens a full history to seven.
			if(mSearchKeywords.size() == KEYWORDS_NUMBER) {
				mSearchKeywords.remove(0);
			}
			if(!isRepeated(str)) {
				mSearchKeywords.add(str);
			}
			// The whole history is written back after every search.
			saveKeywordsToPreference(mSearchKeywords);
			mWordsAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * 历史关键词适配器
	 */
	private class HistoryWordsAdapter extends BaseAdapter {
		private List<String> contents;
		public HistoryWordsAdapter(List<String> contents) {
			this.contents = contents;
		}

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the word; callers read words from mSearchKeywords.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = null;
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.history_words_item, null);
				text = (TextView) convertView.findViewById(R.id.historyWords);
				convertView.setTag(text);
			} else {
				text = (TextView) convertView.getTag();
			}
			text.setText(contents.get(position));
			return convertView;
		}
		
	}
	
	/**
	 *  检查集合中是否出现过该字符串
	 *  @param str
	 */
	private boolean isRepeated(String str) {
		// Exact, case-sensitive comparison against each saved word.
		boolean isRepeated = false;
		for(String s: mSearchKeywords) {
			if(s.equals(str)) {
				isRepeated = true;
			}
		}
		return isRepeated;
	}
	
	/**
	 * 弹出软键盘
	 */
	private void openSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	    // Toggles the keyboard rather than forcing it open, so the outcome depends on whether it
	    // is already showing.
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 隐藏软键盘
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 软键盘是否开启
	 * @return
	 */
	private boolean isSoftInputActive() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// True when the input method is attached to the search view's text field.
		return imm.isActive(mSearchView.getEditText());
	}

	@Override
	public void preIme() {
		// Called through GoSearchView before the input method handles a key; it returns to the
		// shop list and resets the search field.
		if(mNearbySearchLayout.isShown()) {
			mNearbySearchLayout.setVisibility(View.GONE);
			mShopList.setVisibility(View.VISIBLE);
		}
		mSearchView.clear();
		mSearchView.setResetState();
	}
	
	/**
	 * 获取保存在SP的搜索词
	 * @return List
	 */
	private List<String> getKeywordsFromPreference() {
		List<String> wordsList = new ArrayList<String>();
		String keywords = (String) mPref.getData("searchkeys", "string");
		// An empty or missing value gives an empty list; "a&b&c" gives [a, b, c].
		if(!TextUtils.isEmpty(keywords)) {
			String[] wordsArray = keywords.split(SEPARATOR);
			for(String s: wordsArray) {
				wordsList.add(s);
			}
			return wordsList;
		} else {
			return wordsList;
		}
	}
	
	/**
	 * 保存搜索词到SP
	 * @param keywords
	 */
	private void saveKeywordsToPreference(List<String> keywords) {
		StringBuilder builder = new StringBuilder();
		for(String s: keywords) {
			// Each word is followed by the separator, and the last one is removed below, e.g. [a,
			// b] becomes "a&b&" and then "a&b".
			builder.append(s + SEPARATOR);
		}
		builder.deleteCharAt(builder.length() - 1);
		String savedKeywords = builder.toString();
		mPref.saveData("searchkeys", savedKeywords);
	}
}
