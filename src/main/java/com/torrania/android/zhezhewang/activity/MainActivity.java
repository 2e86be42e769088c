/*
 * Runs the home screen: a sliding layout whose front page shows city adverts and five keyword
 * panels, and whose behind page holds the user's profile, sign-in state and shortcuts. onCreate
 * builds the views, loads viewed-shop rows from the database and starts location. It then starts
 * background tasks for user info, adverts and the version check. Keyword panels come from a
 * per-city cache in city_keywords, which is fetched again from the server when the row is missing
 * or older than UPDATE_TIME days. A location fix, the city picker result and the switch-city
 * dialog each change mCityCode and then reload adverts and keywords with the same pair of calls,
 * and two back presses within 1.5 seconds close the activity after starting the cache service.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Advert;
import com.android.torrania.zhekou.entity.Category;
import com.android.torrania.zhekou.entity.RecSeller;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entity.User;
import com.android.torrania.zhekou.entitybuilder.AdvertBuilder;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.CategoryBuilder;
import com.android.torrania.zhekou.entitybuilder.RecSellerBuilder;
import com.android.torrania.zhekou.entitybuilder.SoftVersionBuilder;
import com.android.torrania.zhekou.entitybuilder.UnreadMsgNumBuilder;
import com.android.torrania.zhekou.entitybuilder.UserInfoBuilder;
import com.android.torrania.zhekou.fragments.EntertainKeywordFragment;
import com.android.torrania.zhekou.fragments.FoodKeywordFragment;
import com.android.torrania.zhekou.fragments.HotelKeywordFragment;
import com.android.torrania.zhekou.fragments.PhotoKeywordFragment;
import com.android.torrania.zhekou.fragments.ShoppingKeywordFragment;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.slidemenu.CustomViewAbove;
import com.android.torrania.zhekou.slidemenu.SlidingMenu;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.CityCodeUtils;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.SystemUtils;
import com.android.torrania.zhekou.view.AdvertsView;
import com.android.torrania.zhekou.view.HelperDialog;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.android.torrania.zhekou.view.LoginDialog;
import com.android.torrania.zhekou.view.MainPageView;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ZhekouApp.ILocation to receive fixes through getLocation, the adverts view's tag
 * listener for advert taps, and one click listener shared by every button on the behind page.
 */
public class MainActivity extends SlidingActivity implements
		ZhekouApp.ILocation, AdvertsView.onRecommandTagClickListener, View.OnClickListener {

	private AdvertsView mAdvertsView;
	/**
	 * Adverts for the current city, filled by GetAdvertsTask and read by position in onTagClick,
	 * where the tapped view's tag is taken as the index into this list.
	 */
	private List<Advert> mAdverts = new ArrayList<Advert>();
	private List<RecSeller> mSellers = new ArrayList<RecSeller>();
	private EntertainKeywordFragment mEntertainKeywordFragment;
	private FoodKeywordFragment mFoodKeywordFragment;
	private HotelKeywordFragment mHotelKeywordFragment;
	private PhotoKeywordFragment mPhotoKeywordFragment;
	private ShoppingKeywordFragment mShoppingKeywordFragment;
	private HttpService mHttpService;
	private TextView mCityLabel;
	/**
	 * Code of the city on screen; it keys the city_keywords rows and the advert requests. init
	 * sets it from preferences with a fixed fallback, and it is replaced when the user switches
	 * city.
	 */
	private String mCityCode;
	private LocationClient mLocationClient;
	private Handler mHandler = new Handler();
	/**
	 * Back presses counted by onKeyDown: an odd count warns, an even count exits, and a delayed
	 * runnable sets it back to zero.
	 */
	private int mExitCount = 0;

	private DBHelper mDbHelper;

	/**
	 * Days a cached keyword row stays valid; isOutOfDate reports true only when strictly more
	 * whole days than this have passed.
	 */
	private static final int UPDATE_TIME = 30;// 30天没更新数据

	private ScrollView mScrollContent;
	private ImageView mAdvertTag;
	/**
	 * Unread-message badge on the behind page, shown or hidden by GetUnReadMsgTask and hidden
	 * again by userLoginOut.
	 */
	private TextView mUnreadMsgNum;

	private ImageView mUserLogo;
	private TextView mUserName;
	private TextView mUserPoint;
	private RelativeLayout mSignBg;
	private TextView mSignText;

	/**
	 * Substrings looked for in an advert's href by onTagClick, tested in the order seller,
	 * discount, activity, so a link holding more than one of them goes to the first match.
	 */
	public interface RECOMMEND {
		String SELLER = "seller";
		String DISCOUNT = "/discount"; // a path part: the activity pages' host has "discount" in its name
		String ACTIVITY = "activity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.my_page);

		final SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowDrawable(null);
		sm.setFadeEnabled(false);

		MainPageView mainPageView = new MainPageView(this);
		mainPageView.setSwitchListener(new MainPageView.onSwitchClickListener() {

			@Override
			public void switchPage() {
				toggle();
			}
		});

		mainPageView.setAdvertsStateChangeListener(new MainPageView.onAdvertsStateChangeListener() {
			// Child 1 of the sliding menu is cast to the front view; this relies on the menu's own
			// child order.
			CustomViewAbove above = (CustomViewAbove) sm.getChildAt(1);

			@Override
			public void advertsOpen() {
				// While the adverts are open, the front page can't be slid to reveal the menu.
				above.setSlidingEnabled(false);

			}

			@Override
			public void advertsClose() {
				above.setSlidingEnabled(true);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollContent
						.getLayoutParams();
				// Removes the top margin that onResume adds when the adverts start pulled down, so
				// the content moves back up once they close.
				if (params.topMargin > 0) {
					params.topMargin = 0;
					mScrollContent.setLayoutParams(params);
				}

			}
		});

		setContentView(mainPageView);

		// Order matters: init sets mPref and mCityCode, which initWidgets, initCityName and the
		// tasks started below all read.
		init();
		initWidgets();
		requestLocation();
		initCityName();

		// Refreshes the saved user quietly at startup; a failed request leaves the saved data and
		// the views as they are.
		if (isUserLogin()) {
			new UpdateUserInfoTask().execute();
		}
		// Adverts load for mCityCode, which is the fallback code when no city has been saved yet.
		new GetAdvertsTask().execute(mCityCode);

		// 检测软件是否是最新版
		new QueryVersionTask().execute();

		// First-launch path: the bundled keyword file fills the panels and seeds the cache for the
		// saved city code, the search tip appears two seconds later, and the flag is cleared so
		// later launches read the cache through queryDistinctDB instead.
		boolean isShowHelp = (Boolean) mPref.getData("show_search_help",
				"boolean");
		if (isShowHelp) {
			String keywords = readKeywordsFromRaw();
			if (keywords != null) {
				CategoryBuilder builder = new CategoryBuilder();
				builder.build(keywords);
				setKeywordsContent(builder.getCategories());

				ContentValues values = new ContentValues();
				values.put("code",
						(String) mPref.getData("citycode", "string"));
				values.put("keywords", keywords);
				// Same pattern as getNowDateStr and isOutOfDate, so this stored date parses back
				// when its age is checked.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy－MM－ddd");
				Date nowDate = new Date();
				String nowDateStr = sdf.format(nowDate);
				values.put("update_time", nowDateStr);
				mDbHelper.insert("city_keywords", values);
			} else {
				new GetKeywordsTask().execute(mCityCode);
			}
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showClickHelp();
				}
			}, 2000);

			mPref.saveData("show_search_help", false);// 不用再显示了
		} else {
			queryDistinctDB();
		}

	}

	/**
	 * Creates the HTTP service and preferences, picks the city code, and replays each row of the
	 * shop_view table into the application's viewed-shop records as a Shop object.
	 */
	private void init() {
		mHttpService = new HttpService(this);
		mPref = new PreferencesUtils(this);
		mCityCode = (String) mPref.getData("citycode", "string");
		if (TextUtils.isEmpty(mCityCode)) {
			mCityCode = "100571";
		}
		mDbHelper = DBHelper.getInstance(this);

		Cursor c = mDbHelper.query("shop_view", null, null, null);
		// A null cursor, or one with no columns, skips loading; otherwise rows are read from the
		// first until the cursor passes the last.
		if (c != null && c.getColumnCount() > 0) {
			if (c.moveToFirst()) {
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
					String discountId=c.getString(c.getColumnIndex("discount_id"));
					
					
					Shop shop = new Shop();
					shop.setId(shopid);
					shop.setName(shopName);
					shop.setAddress(shopAddress);
					shop.setDiscountName(discountName);
					shop.setPhoto(photo);
					// The row's type column is stored as the shop's vip value.
					shop.setVip(type);
					shop.setDiscountID(discountId);
					
					mApp.addViewShopRecord(shop);
					
					c.moveToNext();
				}
			}
		}
	}

	private void initWidgets() {
		mScrollContent = (ScrollView) findViewById(R.id.mainScrollContent);
		mAdvertTag = (ImageView) findViewById(R.id.homeAdverts);
		// 加载广告版块
		mAdvertsView = (AdvertsView) findViewById(R.id.advertsView);
		mAdvertsView.setAdvertClickListener(this);

		// 按钮
		RelativeLayout settingBt = (RelativeLayout) findViewById(R.id.settingBt);
		settingBt.setOnClickListener(this);
		RelativeLayout myTickets = (RelativeLayout) findViewById(R.id.myTickets);
		RelativeLayout myCollections = (RelativeLayout) findViewById(R.id.myCollections);
		RelativeLayout mySteps = (RelativeLayout) findViewById(R.id.mySteps);
		RelativeLayout myRemarks = (RelativeLayout) findViewById(R.id.myRemarks);
		RelativeLayout myMessages = (RelativeLayout) findViewById(R.id.myMessages);
		mUnreadMsgNum = (TextView) findViewById(R.id.unreadMsgNum);
		myTickets.setOnClickListener(this);
		myCollections.setOnClickListener(this);
		mySteps.setOnClickListener(this);
		myRemarks.setOnClickListener(this);
		myMessages.setOnClickListener(this);

		mUserLogo = (ImageView) findViewById(R.id.userLogo);
		mUserName = (TextView) findViewById(R.id.userName);
		mUserPoint = (TextView) findViewById(R.id.userPoint);
		mSignBg = (RelativeLayout) findViewById(R.id.signLayout);
		mSignText = (TextView) findViewById(R.id.signInfo);
		mSignBg.setOnClickListener(this);
		mUserPoint.setOnClickListener(this);

		// Fills the profile area from saved data when logged in, else shows the guest state.
		if (isUserLogin()) {
			initUserData();
		} else {
			userLoginOut();
		}

		initFragments();

		// On touch-down the adverts view's state is polled; returning false lets the scroll view
		// still handle the touch.
		mScrollContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mAdvertsView.getShowState();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Keyword panels are looked up from the layout; queryDistinctDB and setKeywordsContent call
	 * into them, so this has to run before either of those.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		mEntertainKeywordFragment = (EntertainKeywordFragment) fm
				.findFragmentById(R.id.typeEntertain);
		mFoodKeywordFragment = (FoodKeywordFragment) fm
				.findFragmentById(R.id.typeFood);
		mHotelKeywordFragment = (HotelKeywordFragment) fm
				.findFragmentById(R.id.typeHotel);
		mPhotoKeywordFragment = (PhotoKeywordFragment) fm
				.findFragmentById(R.id.typePhoto);
		mShoppingKeywordFragment = (ShoppingKeywordFragment) fm
				.findFragmentById(R.id.typeShopping);
	}

	/**
	 * Registers this activity as the application's location callback before starting the client,
	 * so the fix reaches getLocation.
	 */
	private void requestLocation() {
		ZhekouApp app = (ZhekouApp) getApplication();
		mLocationClient = app.mLocationClient;
		app.iLocation = this;
		mLocationClient.start();
		app.startCheckLocate();
		mLocationClient.requestLocation();
	}

	/**
	 * Falls back to a fixed city name when none is saved, matching the fixed code chosen in init.
	 */
	private void initCityName() {
		String cityName = (String) mPref.getData("cityname", "string");
		if (TextUtils.isEmpty(cityName))
			cityName = "杭州市";
		mCityLabel = (TextView) findViewById(R.id.mainPageCity);
		mCityLabel.setText(cityName);
	}

	/**
	 * Saves the coordinates as strings, maps the reported city to a code, and offers a switch only
	 * when a code is found and it differs from mCityCode. The client is stopped after this
	 * callback, so one fix is handled per start.
	 */
	@Override
	public void getLocation(double latitude, double longtitude,
			BDLocation bdLocation) {
		mPref.saveData("latitude", String.valueOf(latitude));
		mPref.saveData("longtitude", String.valueOf(longtitude));

		String city = bdLocation.getCity();

		if (!TextUtils.isEmpty(city)) {
			String code = CityCodeUtils.getCityCodeByAddr(mPref, mRes, city);

			if (!TextUtils.isEmpty(code) && !code.equals(mCityCode)) {
				showSwitchCityDialog(code, city);
			}
		}
		mLocationClient.stop();
	}

	@Override
	public void loacateFail() {

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The application's callback is cleared only if it still points to this activity, so a
		// later registrant stays hooked up.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
		ZhekouApp app = (ZhekouApp) getApplication();
		if (app.iLocation == this) {
			app.iLocation = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 brings back a chosen city and nothing changes when its code equals the current
		// one; request 5 is the login screen opened by showLoginDialog.
		if (requestCode == 1 && resultCode == RESULT_OK) {// 切换城市
			if (null != data) {
				String code = data.getStringExtra("citycode");
				if (!mCityCode.equals(code)) {
					mCityCode = data.getStringExtra("citycode");
					String cityName = data.getStringExtra("cityname");
					mCityLabel.setText(cityName);
					mPref.saveData("citycode", mCityCode);
					mPref.saveData("cityname", cityName);
					new GetAdvertsTask().execute(mCityCode);
					queryDistinctDB();
				}
			}
		} else if (requestCode == 5 && resultCode == RESULT_OK) {// 用户登录成功
			// 重新加载用户信息
			new GetUserTask().execute();
		}
	}

	/**
	 * The negative button carries the switch and the positive button only dismisses; switching
	 * saves the code and name, then reloads adverts and keywords the same way onActivityResult
	 * does.
	 */
	private void showSwitchCityDialog(final String cityCode,
			final String cityName) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mRes.getString(R.string.promote));
		builder.setMessage(String.format(mRes.getString(R.string.switchCity),
				cityName));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setNegativeButton(mRes.getString(R.string.change),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCityCode = cityCode;
						mPref.saveData("citycode", cityCode);
						mPref.saveData("cityname", cityName);
						mCityLabel.setText(cityName);
						new GetAdvertsTask().execute(cityCode);
						queryDistinctDB();
					}
				});
		builder.setPositiveButton(mRes.getString(R.string.no), null);
		builder.show();
	}

	// onRecommandTagClickListener
	@Override
	public void onTagClick(View view) {
		// The tag is the advert's position in mAdverts; an empty list means no adverts have loaded
		// yet, so the tap is ignored.
		int advertIndex = (Integer) view.getTag();
		if (mAdverts.size() > 0) {
			Advert a = mAdverts.get(advertIndex);
			String href = a.getHref();
			if (href.contains(RECOMMEND.SELLER)) {// 商家

				// For a link ending in /seller/42 the id is "42", and the shop with that number is
				// fetched and opened.
				String id = getIdFromHref(href);
				if (!TextUtils.isEmpty(id)) {
					new GetShopTask(MainActivity.this)
							.execute(Integer.parseInt(id));
				}
			} else if (href.contains(RECOMMEND.DISCOUNT)) {// 优惠券

			} else if (href.contains(RECOMMEND.ACTIVITY)) {// 活动
				Bundle data = new Bundle();
				// The id is read as for a seller; a link without one opens nothing.
				String id = getIdFromHref(href);
				if (!TextUtils.isEmpty(id)) {
					data.putInt("event_url", Integer.parseInt(id));
					openActivity(EventActivity.class, data);
				}
			}
		}
	}

	/**
	 * Keeps only the digits after the last slash, wherever they sit in that tail. For
	 * "shop/item_42.html" the tail is "/item_42.html" and the result is "42"; "/a1b2" gives "12".
	 * A tail with no digits gives an empty string and a string with no slash gives null, and
	 * callers check TextUtils.isEmpty before parsing, which covers both.
	 */
	private String getIdFromHref(String href) {
		int lastIndex = href.lastIndexOf("/");
		if (lastIndex > -1) {
			String lastStr = href.substring(lastIndex);
			char[] charArray = lastStr.toCharArray();
			StringBuilder builder = new StringBuilder();
			for (char c : charArray) {
				if (Character.isDigit(c)) {
					builder.append(c);
				}
			}
			return builder.toString();
		}

		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back presses made while the menu is closed are handled here; with the menu open the
		// superclass gets the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& !getSlidingMenu().isMenuShowing()) {
			mExitCount++;
			// Example: the first press makes the count 1, shows the toast and schedules a reset in
			// 1.5 s; a second press before the reset makes it 2 and exits. A second press after
			// the reset starts over at 1.
			if (mExitCount % 2 != 0) {
				showShortToast(R.string.clickMoreToExit);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mExitCount = 0;
					}
				}, 1500);

			} else {
				// Marks the client closed and records the exit time before finishing; onResume
				// reads open_client to decide how the adverts area is laid out.
				mPref.saveData("open_client", false);
				mPref.saveData("last_login_time",
						String.valueOf(System.currentTimeMillis()));
				// The service is started only when no running service has this class name.
				if (!isServiceRunning("com.torrania.android.zhezhewang.activity.CacheDataService")) {
					Intent intent = new Intent(this,
							CacheDataService.class);
					startService(intent);
				}

				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit);
		builder.setMessage(R.string.exitStr);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						mPref.saveData("last_login_time",
								String.valueOf(System.currentTimeMillis()));
						if (!isServiceRunning("com.torrania.android.zhezhewang.activity.CacheDataService")) {
							Intent intent = new Intent(MainActivity.this,
									CacheDataService.class);
							startService(intent);
						}

						MainActivity.this.finish();
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The points label opens the rules screen only for guests; for a logged-in user the tap
		// does nothing.
		case R.id.userPoint:
			if (!isUserLogin()) {
				openActivity(SetRuleActivity.class);
			}
			break;
		case R.id.myTickets:
			openActivity(MyTicketsActivity.class);
			break;
		case R.id.myCollections:
			openActivity(MyCollectionsActivity.class);
			break;
		case R.id.mySteps:
			openActivity(MyStepsActivity.class);
			overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
			break;
		case R.id.myRemarks:
			if (isUserLogin()) {
				openActivity(MyRemarksActivity.class);
			} else {
				showLoginDialog(mRes.getString(R.string.myRemarksLoginFirst));
			}
			break;
		case R.id.myMessages:
			if (isUserLogin()) {
				openActivity(MyMessageActivity.class);
			} else {
				showLoginDialog(mRes.getString(R.string.myMessagesLoginFirst));
			}
			break;
		case R.id.settingBt:
			openActivity(SettingActivity.class);
			break;
		case R.id.signLayout:
			if (isUserLogin()) {
				String check = (String) mPref.getData("check", "string");
				// Check-in runs only when the stored check value is non-empty and not "0", since
				// "0" marks today as already signed.
				if (!TextUtils.isEmpty(check) && !"0".equals(check)) {
					new CheckInTask().execute();
				}
			} else {
				showLoginDialog(mRes.getString(R.string.loginFirst));
			}
			break;
		}
	}

	/**
	 * Reads the user saved in preferences and fills the profile views; an empty field leaves its
	 * view as it was. The check value decides the sign button: "0" shows signed, any other
	 * non-empty value is shown as the points a sign-in would give, and an empty value leaves the
	 * button unchanged.
	 */
	private void initUserData() {
		User user = getSavedUser();
		if (!TextUtils.isEmpty(user.getAvator())) {
			new GetUserLogoTask(mUserLogo).execute(user.getAvator());
		}
		if (!TextUtils.isEmpty(user.getNick())) {
			mUserName.setText(user.getNick());
		}
		if (!TextUtils.isEmpty(user.getPoint())) {
			// The rules word is removed from the point format string so the label reads as a plain
			// points count.
			mUserPoint.setText(String.format(
					mRes.getString(R.string.point).replace("规则", ""),
					user.getPoint()));
		}
		String checkPoint = (String) mPref.getData("check", "string");
		if (!TextUtils.isEmpty(checkPoint) && "0".equals(checkPoint)) {// 已签到
			mSignBg.setBackgroundResource(R.drawable.mine_sign_done);
			mSignText.setText(mRes.getString(R.string.signed));
		} else if (!TextUtils.isEmpty(checkPoint) && !"0".equals(checkPoint)) {// 未签到
			mSignBg.setBackgroundResource(R.drawable.bg_unsign);
			String point = String.format(mRes.getString(R.string.unsigned),
					checkPoint);
			mSignText.setText(point);
		}
	}

	/**
	 * Resets the profile area to the guest look and hides the unread badge if it is showing.
	 */
	private void userLoginOut() {
		mUserName.setText(mRes.getString(R.string.visitors));
		mUserPoint.setText("积分规则");
		mSignBg.setBackgroundResource(R.drawable.mine_sign_done);
		mSignText.setText(mRes.getString(R.string.loginSign));
		mUserLogo.setImageResource(R.drawable.mine_head);

		if (mUnreadMsgNum.isShown()) {
			mUnreadMsgNum.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When open_client is false and the adverts view reports DOWN, the tag is hidden and the
		// content is pushed below the adverts by a fixed margin, which advertsClose later removes.
		boolean isOpenClient = (Boolean) mPref
				.getData("open_client", "boolean");
		if (!isOpenClient) {
			int showState = mAdvertsView.getShowState();
			if (showState == AdvertsView.DOWN) {
				mAdvertTag.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScrollContent
						.getLayoutParams();
				params.topMargin = mRes
						.getDimensionPixelSize(R.dimen.scrollContentMarginTop);
				mScrollContent.setLayoutParams(params);
			}
		} else {
			mAdvertTag.setVisibility(View.VISIBLE);
		}

		// After a login the profile is rebuilt from saved data, or fetched when no nick is saved,
		// the unread count is refreshed and the flag is cleared; a logout change shows the guest
		// state.
		if (mApp.isNotifyUserLogin() && isUserLogin()) {// 用户登陆成功，初始化用户数据
			String nick = (String) mPref.getData("nick", "string");
			if (TextUtils.isEmpty(nick)) {
				new GetUserTask().execute();
			} else {
				initUserData();
			}

			// 获取未读消息
			new GetUnReadMsgTask(mUnreadMsgNum).execute();
			mApp.setNotifyUserLogin(false);
		} else if (mApp.isNotifyUserLogin() && !isUserLogin()) {
			userLoginOut();
		}
		boolean isSortHelpShow = (Boolean) mPref.getData("show_sort_help",
				"boolean");
		boolean isMyHelpShow = (Boolean) mPref.getData("show_my_help",
				"boolean");
		// The profile tip shows two seconds later, only when the sort tip's flag is off and this
		// tip's flag is on; its flag is cleared at once so it appears a single time.
		if (!isSortHelpShow && isMyHelpShow) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showMyHelper();
				}
			}, 2000);

			mPref.saveData("show_my_help", false);// 不用再显示了
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent delivered to the running activity reloads the user from the server.
		new GetUserTask().execute();

	}

	/**
	 * Login opens with request code 5, which onActivityResult answers by reloading the user; the
	 * application also records that the login started from this screen.
	 */
	private void showLoginDialog(String message) {
		LoginDialog dialog = new LoginDialog(this, message);
		dialog.setGoLoginClickListener(new LoginDialog.GoLoginClickListener() {

			@Override
			public void goLogin() {
				Intent intent = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 5);
				MainActivity.this
						.overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
				mApp.mLoginActionStr = Enums.ACTION_ENUM
						.getActivityAction(Enums.ACTION_ENUM.MAINACTIVITY.ordinal());
			}
		});
		dialog.show();
	}

	/**
	 * Looks through at most 30 running services and compares each one's class name with the given
	 * fully qualified name.
	 */
	public boolean isServiceRunning(final String service) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = am.getRunningServices(30);
		java.util.Iterator<ActivityManager.RunningServiceInfo> it = runningService.iterator();
		while (it.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = it.next();
			String serviceName = runningServiceInfo.service.getClassName()
					.toString();
			if (serviceName.equals(service)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the server's version data off the main thread and, on a successful reply, offers an
	 * update when the minimum version is newer than the installed one; an empty reply does
	 * nothing.
	 */
	private class QueryVersionTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return mHttpService.getSoftVersion();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				SoftVersionBuilder builder = new SoftVersionBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					String version = builder.getMinversion();
					SystemUtils utils = SystemUtils.getInstance(MainActivity.this);
					String nativeVersion = utils.getClientVersion();
					// Versions are compared part by part. The update dialog shows when the
					// server's minimum is newer than the local version.
					if (SystemUtils.isNewerVersion(version, nativeVersion)) {
						showUpdateDialog();
					}
				}
			}
		}
	}

	/**
	 * Accepting starts DownloadApkService; declining only closes the dialog.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.newVersion);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this,
								DownloadApkService.class);
						startService(intent);
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Loads adverts and recommended sellers for the city passed to execute. onPreExecute empties
	 * the view and both lists and shows the loading layout, so each run replaces the previous
	 * city's items; onPostExecute fills the lists and hands both to the adverts view.
	 */
	private class GetAdvertsTask extends AsyncTask<String, Void, String> {
		RelativeLayout mAdvertsContainer;
		RelativeLayout mAdvertLoading;

		@Override
		protected String doInBackground(String... params) {
			String cityCode = params[0];
			String aJson = mHttpService.getAdvert(cityCode);
			String sJson = mHttpService.getRecSeller(cityCode);
			// Both bodies travel as one string joined by a NUL, which no JSON text holds unescaped;
			// onPostExecute splits it back, expecting the adverts at [0] and the sellers at [1].
			return aJson + "\0" + sJson;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loader is swapped back for the container before the reply is checked, so an
			// empty reply still ends the loading state.
			mAdvertsContainer.setVisibility(View.VISIBLE);
			mAdvertLoading.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(result)) {
				// The -1 limit keeps a trailing empty part, so strs[1] exists even when the seller
				// body was empty.
				String[] strs = result.split("\0", -1);
				String aJson = strs[0];
				String sJson = strs[1];
				if (!TextUtils.isEmpty(aJson)) {
					AdvertBuilder builder = new AdvertBuilder();
					builder.build(aJson);
					// Adverts need only a successful call code, while the sellers below also need
					// a successful result code.
					if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
						List<Advert> adverts = builder.getAdverts();
						if (adverts != null && adverts.size() > 0)
							mAdverts.addAll(adverts);
					}
				}
				if (!TextUtils.isEmpty(sJson)) {
					RecSellerBuilder builder = new RecSellerBuilder();
					builder.build(sJson);
					if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS
							&& builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
						List<RecSeller> sellers = builder.getSellers();
						if (sellers != null && sellers.size() > 0)
							mSellers.addAll(sellers);
					}
				}

				mAdvertsView.setAdvertImages(mAdverts, mSellers);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mAdvertsContainer = (RelativeLayout) findViewById(R.id.advertPicContainer);
			mAdvertLoading = (RelativeLayout) findViewById(R.id.advertLoadingLayout);
			mAdvertsContainer.setVisibility(View.GONE);
			mAdvertLoading.setVisibility(View.VISIBLE);

			mAdvertsView.clearAdverts();
			mAdverts.clear();
			mSellers.clear();
		}

	}

	/**
	 * Fetches keyword categories for a city behind a loading dialog, stores the raw reply in
	 * city_keywords with today's date, and fills the panels from it.
	 */
	private class GetKeywordsTask extends AsyncTask<String, Void, String> {
		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(String... params) {
			String cityCode = params[0];
			return mHttpService.getClassTag("0", cityCode);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MainActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if (!TextUtils.isEmpty(result)) {
				CategoryBuilder builder = new CategoryBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					List<Category> categories = builder.getCategories();
					Cursor c = mDbHelper.query("city_keywords",
							new String[] { "code" }, "code=" + mCityCode, null);
					ContentValues values = new ContentValues();
					values.put("code",
							(String) mPref.getData("citycode", "string"));
					values.put("keywords", result);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy－MM－ddd");
					Date nowDate = new Date();
					String nowDateStr = sdf.format(nowDate);
					values.put("update_time", nowDateStr);
					// Updates the existing row for this code if the lookup found one, else adds a
					// new row.
					if (c.getCount() > 0) {
						mDbHelper.update("city_keywords", values,
								"code=" + mCityCode, null);
					} else {
						mDbHelper.insert("city_keywords", values);
					}
					setKeywordsContent(categories);
				}
			}
		}
	}

	/**
	 * 查询关键词：美食1001,娱乐1002,购物1003,酒店1004,摄影写真1005
	 */
	private void queryDistinctDB() {
		// With a row for mCityCode, the stored JSON fills the panels unless it is older than
		// UPDATE_TIME days, in which case keywords are fetched again; with no row they are
		// fetched.
		Cursor c = mDbHelper.query("city_keywords", null, "code="
				+ mCityCode, null);
		if (c.getCount() > 0) {

			if (c.moveToFirst()) {

				String keywordsJson = c.getString(c
						.getColumnIndex("keywords"));
				String updateDate = c.getString(c
						.getColumnIndex("update_time"));
				// 判断是否过期
				String nowTime = getNowDateStr();
				// Example: a row saved 31 days ago is fetched again, while one saved 30 days ago
				// is still used.
				boolean isOut = isOutOfDate(nowTime, updateDate);
				if (isOut) {
					new GetKeywordsTask().execute(mCityCode);
				} else {
					// 解析关键词的json
					CategoryBuilder builder = new CategoryBuilder();
					builder.build(keywordsJson);
					List<Category> categories = builder.getCategories();
					// Class ids outside 1001 to 1005 are skipped; each matched panel is cleared
					// first, so its old words are replaced rather than added to.
					for (int i = 0; i < categories.size(); i++) {
						Category category = categories.get(i);
						if (category.getClassid() == 1001) {// 美食

							mFoodKeywordFragment.clearViews();
							mFoodKeywordFragment.addKeywords(category
									.getWords());

						} else if (category.getClassid() == 1002) {// 娱乐
							mEntertainKeywordFragment.clearViews();
							mEntertainKeywordFragment.addKeywords(category
									.getWords());

						} else if (category.getClassid() == 1003) {// 购物
							mShoppingKeywordFragment.clearViews();
							mShoppingKeywordFragment.addKeywords(category
									.getWords());

						} else if (category.getClassid() == 1004) {// 酒店
							mHotelKeywordFragment.clearViews();
							mHotelKeywordFragment.addKeywords(category
									.getWords());
						} else if (category.getClassid() == 1005) {// 摄影写真
							mPhotoKeywordFragment.clearViews();
							mPhotoKeywordFragment.addKeywords(category
									.getWords());
						}
					}
				}
			}
		} else {
			new GetKeywordsTask().execute(mCityCode);
		}

	}

	/**
	 * true说明数据已过期
	 */
	private boolean isOutOfDate(String nowTime, String updateDate) {
		// Parses both dates with the pattern they were stored in and divides the millisecond gap
		// by 86,400,000 to get whole days, dropping any remainder. If either date fails to parse,
		// the result stays false and the cached row keeps being used.
		boolean isOut = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy－MM－ddd");
		try {
			Date nowDate = sdf.parse(nowTime);
			Date orgDate = sdf.parse(updateDate);
			long deltaDay = (nowDate.getTime() - orgDate.getTime())
					/ (1000 * 3600 * 24);
			if (deltaDay > UPDATE_TIME) {
				isOut = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isOut;
	}

	/**
	 * Today's date in the same pattern that update_time is stored in.
	 */
	private String getNowDateStr() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy－MM－ddd");
		Date nowDate = new Date();
		String nowDateStr = sdf.format(nowDate);
		return nowDateStr;
	}

	/**
	 * Downloads the avatar off the main thread; a null bitmap leaves the current image in place.
	 */
	private class GetUserLogoTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView mImage;

		public GetUserLogoTask(ImageView image) {
			mImage = image;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String path = params[0];
			Bitmap bmp = BitmapUtils.downloadPic(path);
			return bmp;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			if (bmp != null) {
				mImage.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * A positive count is stored in the application and shown on the badge; zero or a failed call
	 * hides the badge, and an empty reply leaves it as it was.
	 */
	private class GetUnReadMsgTask extends AsyncTask<Void, Void, String> {
		private TextView mTextView;

		public GetUnReadMsgTask(TextView tv) {
			mTextView = tv;
		}

		@Override
		protected String doInBackground(Void... params) {
			return mHttpService.getUnReadMsg();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				UnreadMsgNumBuilder builder = new UnreadMsgNumBuilder();
				builder.build(result);

				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					int count = builder.getCount();
					if (count > 0) {
						mApp.setUnReadMessageNumber(count);
						mTextView.setVisibility(View.VISIBLE);
						mTextView.setText(String.valueOf(count));
					} else {
						mTextView.setVisibility(View.GONE);
					}
				} else {
					mTextView.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Reloads the user under a progress dialog; an empty reply shows a network error toast, and a
	 * successful call saves the user and refreshes the profile views.
	 */
	private class GetUserTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog mDialog;

		@Override
		protected String doInBackground(Void... params) {
			HttpService service = new HttpService(MainActivity.this);
			return service.getUserInfo();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(MainActivity.this, "",
					getResources().getString(R.string.initUserData));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Uses the project's own TextUtils here, not the Android one used elsewhere in this
			// class.
			if (com.android.torrania.zhekou.util.TextUtils.isEmpty(result)) {
				showLongToast(R.string.netError);
			} else {
				UserInfoBuilder builder = new UserInfoBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					User user = builder.getUser();
					MainActivity.this.saveUser(user);
					initUserData();
				}
			}
		}

	}

	/**
	 * Quiet refresh used at startup: no dialog and no error toast, and the user is saved only when
	 * both the call code and the result code report success.
	 */
	private class UpdateUserInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			HttpService service = new HttpService(MainActivity.this);
			return service.getUserInfo();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				UserInfoBuilder builder = new UserInfoBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS
						&& builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
					User user = builder.getUser();
					MainActivity.this.saveUser(user);
					initUserData();
				}
			}
		}
	}

	private class CheckInTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mDialog;
		/**
		 * Result codes from the check-in reply: 1 means today is already signed and 2 means the
		 * sign-in failed.
		 */
		private static final int CHECKIN_ALREADY = 1;
		private static final int CHECKIN_FAIL = 2;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(MainActivity.this, "",
					mRes.getString(R.string.signing));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog closes before the reply is examined, whatever the outcome.
			mDialog.dismiss();
			if (TextUtils.isEmpty(result)) {
				showLongToast(R.string.checkNetError);
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS
						&& builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {// 签到成功
					mSignBg.setBackgroundResource(R.drawable.mine_sign_done);
					mSignText.setText(mRes.getString(R.string.signed));
					String prePoint = (String) mPref.getData("point", "string");
					String checkPoint = (String) mPref
							.getData("check", "string");
					// Example: stored point "120" and check "5" give 125, which is shown at once
					// and saved, and check becomes "0" so initUserData keeps the button in the
					// signed state.
					int nowPoint = Integer.parseInt(prePoint)
							+ Integer.parseInt(checkPoint);
					mUserPoint.setText(String.format(
							mRes.getString(R.string.point).replace("规则", ""),
							nowPoint));
					mPref.saveData("check", "0");
					mPref.saveData("point", String.valueOf(nowPoint));
				} else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS
						&& builder.getRetResult() == CHECKIN_ALREADY) {// 今天签到已经签到了
					showLongToast(R.string.signInAlready);
				} else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS
						&& builder.getRetResult() == CHECKIN_FAIL) {// 签到异常
					showLongToast(R.string.checkNetError);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return mHttpService.checkIn();
		}
	}

	/**
	 * Tip for the profile page, centred on screen.
	 */
	private void showMyHelper() {
		HelperDialog dialog = new HelperDialog(this, R.drawable.intro_my);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}

	/**
	 * Search tip anchored to the bottom of the screen and raised by a dimension offset.
	 */
	private void showClickHelp() {
		HelperDialog dialog = new HelperDialog(this, R.drawable.intro_search);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.BOTTOM;
		params.y = mRes
				.getDimensionPixelOffset(R.dimen.searchHelperMarignBottom);
		window.setAttributes(params);
		dialog.show();
	}

	/**
	 * Reads the bundled keywords file as GBK text and joins its lines with no separator. On a read
	 * error the text read so far is returned, and the stream is closed in the finally block either
	 * way.
	 */
	private String readKeywordsFromRaw() {
		StringBuffer buffer = new StringBuffer();
		InputStream inputStream = mRes.openRawResource(R.raw.keywords);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "GBK"));
			String str;
			buffer = new StringBuffer();
			while ((str = reader.readLine()) != null) {
				buffer.append(str);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buffer.toString();
	}

	/**
	 * Maps class ids 1001 to 1005 to the food, entertainment, shopping, hotel and photo panels;
	 * each panel is cleared before its words are added, so calling again replaces them, and
	 * unknown ids are skipped.
	 */
	private void setKeywordsContent(List<Category> categories) {
		for (int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			if (category.getClassid() == 1001) {// 美食

				mFoodKeywordFragment.clearViews();
				mFoodKeywordFragment.addKeywords(category.getWords());

			} else if (category.getClassid() == 1002) {// 娱乐
				mEntertainKeywordFragment.clearViews();
				mEntertainKeywordFragment.addKeywords(category.getWords());

			} else if (category.getClassid() == 1003) {// 购物
				mShoppingKeywordFragment.clearViews();
				mShoppingKeywordFragment.addKeywords(category.getWords());

			} else if (category.getClassid() == 1004) {// 酒店
				mHotelKeywordFragment.clearViews();
				mHotelKeywordFragment.addKeywords(category.getWords());
			} else if (category.getClassid() == 1005) {// 摄影写真
				mPhotoKeywordFragment.clearViews();
				mPhotoKeywordFragment.addKeywords(category.getWords());
			}
		}
	}
}
