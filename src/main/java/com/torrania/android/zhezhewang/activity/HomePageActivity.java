/*
 * Runs the app's home screen: a main page with an advert rotator and shortcut buttons, plus a
 * sliding side menu that holds the user panel, check-in and personal pages. onCreate sets up the
 * menu and widgets, then starts a location request, an advert fetch for the saved city, a user
 * refresh when logged in, and a version check. Each AsyncTask inner class fetches JSON on a worker
 * thread and parses it with a builder in onPostExecute on the UI thread, then writes the result
 * into views and preferences. Preferences hold the shared state: city code and name, point,
 * check-in value, coordinates and one-time help flags. The two fragment classes are pager pages
 * that read the static mImageLoader, which onCreate must have set first.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Advert;
import com.android.torrania.zhekou.entity.RecSeller;
import com.android.torrania.zhekou.entity.User;
import com.android.torrania.zhekou.entitybuilder.AdvertBuilder;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.SoftVersionBuilder;
import com.android.torrania.zhekou.entitybuilder.UnreadMsgNumBuilder;
import com.android.torrania.zhekou.entitybuilder.UserInfoBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.slidemenu.CustomViewAbove;
import com.android.torrania.zhekou.slidemenu.SlidingMenu;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.CityCodeUtils;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.ImageLoaderGenerator;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.SystemUtils;
import com.android.torrania.zhekou.view.AdRotator;
import com.android.torrania.zhekou.view.HelperDialog;
import com.android.torrania.zhekou.view.LoginDialog;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主界面
 */
public class HomePageActivity extends SlidingActivity implements ZhekouApp.ILocation, View.OnClickListener {
    //主页广告轮播view
    private AdRotator mAdRotator;
    //显示内容
    private List<Advert> mAdverts = new ArrayList<Advert>();

    /**
     * Owned by the rotator; GetAdvertsTask replaces its whole page list on each load.
     */
    private AdvertsAdapter mAdAdapter;
    //退出程序
    private int mExitCount = 0;
    //定位
    private LocationClient mLocationClient;
    //图片加载
    private static ImageLoader mImageLoader;
    /**
     * Holds only the advert task started in onCreate, so that the switch-city dialog can cancel it
     * while it is still running.
     */
    private GetAdvertsTask mAdvertsTask;
    /**
     * Current city code: read from preferences or a fallback in onCreate, then changed by the
     * switch-city dialog or by ChangeCityActivity's result. getLocation compares against it.
     */
    private String mCityCode;
    private TextView mCityLabel;
    /**
     * Request code for ChangeCityActivity; onActivityResult reacts only to this code with
     * RESULT_OK.
     */
    public static final int SWITCH_CITY = 1;
    /**
     * Static Handler tied to the looper of the thread that first loads this class; used for the
     * delayed help dialogs and the exit-counter reset.
     */
    private static Handler mHandler = new Handler();
    private TextView mUserPoint, mUserName, mUnreadMsgNum;
    private RelativeLayout mSignBg;
    private TextView mSignText;
    private ImageView mUserLogo;
    /**
     * Used here only for the user_shake lookup behind the shake button.
     */
    private DBHelper mDB;
    /**
     * Shared by the check-in, advert, unread-message and version tasks; the two user-info tasks
     * build their own HttpService.
     */
    private HttpService mHttp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the menu layout and the main layout must be set before initWidgets, because it
        // looks up views from both with findViewById.
        setBehindContentView(R.layout.my_page);
        SlidingMenu slidingMenu = this.getSlidingMenu();
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35F);
        // A swipe anywhere on the main page opens the menu; this is why initWidgets blocks the ad
        // rotator from the menu's touch handling.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowDrawable(null);
        slidingMenu.setFadeEnabled(false);
        setContentView(R.layout.home_page);
        // Finds every view and wires the click handlers, so it must run after both layouts are
        // set.
        initWidgets();
        mHttp = new HttpService(this);
        mPref = new PreferencesUtils(this);
        mDB = DBHelper.getInstance(this);
        mImageLoader = getImageLoader();

        // Asynchronous; the city arrives later through the getLocation callback.
        requestLocation();

        // getData takes a type tag and returns an Object, so the result is cast to the type that
        // tag names.
        mCityCode = (String) mPref.getData("citycode", "string");
        if (TextUtils.isEmpty(mCityCode)) {
            // Fallback code when no city has been saved; it is not written back to preferences
            // here.
            mCityCode = "100571";
        }

        // Kept in a field so that showSwitchCityDialog can cancel it if the user changes city
        // before it finishes.
        mAdvertsTask = new GetAdvertsTask();
        mAdvertsTask.execute(mCityCode);
        //初始化用户信息
        if (isUserLogin()) {
            // Silent refresh of the saved user, mainly the point total; it runs only for a
            // logged-in user.
            new UpdateUserInfoTask().execute(); //更新用户信息
        }
        // Runs on every create; it shows the update dialog only when the server reports a newer
        // version.
        new QueryVersionTask().execute();   //查询是否有新版本

    }

    /**
     * Finds views in both layouts, makes this activity the click listener, sets up the ad rotator,
     * schedules the one-time search help, and fills the user panel.
     */
    private void initWidgets() {
        mCityLabel = (TextView) findViewById(R.id.mainPageCity);
        String cityName = (String) mPref.getData("cityname", "string");
        if (TextUtils.isEmpty(cityName)) {
            cityName = "杭州市";
        }
        mCityLabel.setText(cityName);
        mCityLabel.setOnClickListener(this);

        final ImageView goToMy = (ImageView) findViewById(R.id.goToMy);
        goToMy.setOnClickListener(this);
        final ImageView searchMain = (ImageView) findViewById(R.id.searchMain);
        searchMain.setOnClickListener(this);
        final ImageView nearbyMain = (ImageView) findViewById(R.id.nearbyMain);
        nearbyMain.setOnClickListener(this);

        final ImageButton hotShopsButton = (ImageButton) findViewById(R.id.goToHotShops);
        hotShopsButton.setOnClickListener(this);
        final ImageButton hotZkButton = (ImageButton) findViewById(R.id.goToHotDiscounts);
        hotZkButton.setOnClickListener(this);
        final ImageButton shakeButton = (ImageButton) findViewById(R.id.goToShake);
        shakeButton.setOnClickListener(this);


        mAdRotator = (AdRotator) findViewById(R.id.adRotator);
        // Starts with an empty list; GetAdvertsTask fills it once adverts arrive.
        mAdAdapter = new AdvertsAdapter(getSupportFragmentManager(), new ArrayList<Fragment>());
        mAdRotator.setAdAdapter(mAdAdapter);
        // Points stay hidden until GetAdvertsTask knows there is more than one page.
        mAdRotator.setShowPoints(false);

        //禁掉广告的滑动
        CustomViewAbove aboveView = (CustomViewAbove) getSlidingMenu().getChildAt(1);
        // Child 1 of the sliding menu is cast to CustomViewAbove; registering the rotator as its
        // block view lets horizontal swipes page the adverts instead of opening the menu.
        aboveView.setBlockView(mAdRotator);

        RelativeLayout recommendShops = (RelativeLayout) findViewById(R.id.recommendShops);
        RelativeLayout latestLayout = (RelativeLayout) findViewById(R.id.latestShops);
        RelativeLayout zkRankLayout = (RelativeLayout) findViewById(R.id.zkRank);

        recommendShops.setOnClickListener(this);
        latestLayout.setOnClickListener(this);
        zkRankLayout.setOnClickListener(this);


        final Boolean showSearchHelper = (Boolean) mPref.getData("show_search_help", "boolean");
        if (showSearchHelper.booleanValue()) {
            // The help dialog appears 2 seconds after the widgets are set up.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showClickHelp();
                }
            }, 2 * 1000);
            // The flag is cleared right away, not when the dialog shows, so the search help is
            // offered only once even if the activity closes inside the 2 seconds.
            mPref.saveData("show_search_help", false);
        }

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

        //用户信息与签到
        mUserLogo = (ImageView) findViewById(R.id.userLogo);
        mUserName = (TextView) findViewById(R.id.userName);
        mUserPoint = (TextView) findViewById(R.id.userPoint);
        mSignBg = (RelativeLayout) findViewById(R.id.signLayout);
        mSignText = (TextView) findViewById(R.id.signInfo);
        mSignBg.setOnClickListener(this);
        mUserPoint.setOnClickListener(this);

        // A logged-in user gets the saved profile; a guest gets the visitor texts and default
        // avatar.
        if (isUserLogin()) {
            initUserData();
        } else {
            userLoginOut();
        }
        initUserData();
    }

    /**
     * Copies the saved user into the menu panel. Each field is written only when non-empty, so an
     * empty field keeps whatever text the view already had.
     */
    private void initUserData() {
        User user = this.getSavedUser();
        if (!TextUtils.isEmpty(user.getAvator())) {
            // The avatar is downloaded off the UI thread; the view keeps its current image until
            // the bitmap arrives.
            new GetUserLogoTask(mUserLogo).execute(user.getAvator());
        }
        if (!TextUtils.isEmpty(user.getNick())) {
            mUserName.setText(user.getNick());
        }
        if (!TextUtils.isEmpty(user.getPoint())) {
            String text = mRes.getString(R.string.point);
            // The point format has the word 规则 cut out before formatting, leaving a label that the
            // point value fills.
            mUserPoint.setText(String.format(text.replace("规则", ""), user.getPoint()));
        }
        // Check value: "0" means already signed today; any other non-empty value is the points a
        // sign-in would give. Empty leaves the sign views unchanged. For example, "5" shows the
        // unsigned background with 5 in the text.
        String checkPoint = (String) mPref.getData("check", "string");
        if (!TextUtils.isEmpty(checkPoint) && "0".equals(checkPoint)) {
            mSignBg.setBackgroundResource(R.drawable.mine_sign_done);
            mSignText.setText(mRes.getString(R.string.signed));
        } else if (!TextUtils.isEmpty(checkPoint) && !"0".equals(checkPoint)) {
            mSignBg.setBackgroundResource(R.drawable.bg_unsign);
            String point = String.format(mRes.getString(R.string.unsigned), checkPoint);
            mSignText.setText(point);
        }
    }

    /**
     * Puts the menu panel back into guest state: visitor name, rules text, sign area with a login
     * prompt, default avatar and a hidden unread badge.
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

    /**
     * Builds the shared loader with the background colour as placeholder and a picture cache
     * directory.
     */
    private ImageLoader getImageLoader() {
        return ImageLoaderGenerator.getInstance(getApplicationContext(), R.color.bgColor,
                FileUtils.createDir(FileUtils.CACHE_PIC)).generate();
    }

    /**
     * Registers this activity as the application's location listener before starting the client,
     * so that the fix is delivered to getLocation here.
     */
    private void requestLocation() {
        ZhekouApp app = (ZhekouApp) this.getApplication();
        mLocationClient = app.mLocationClient;
        app.iLocation = this;
        mLocationClient.start();
        //自己检测何时定位才能成功
        app.startCheckLocate();
        mLocationClient.requestLocation();
    }


    @Override
    public void getLocation(double latitude, double longitude, BDLocation bdLocation) {
        mPref.saveData("latitude", String.valueOf(latitude));
        mPref.saveData("longtitude", String.valueOf(longitude));
        String city = bdLocation.getCity();

        if (!TextUtils.isEmpty(city)) {
            // Maps the city name to a code; an empty result means no known code, and nothing is
            // offered.
            String cityCode = CityCodeUtils.getCityCodeByAddr(mPref, mRes, city);
            if (!TextUtils.isEmpty(cityCode) && !cityCode.equals(mCityCode)) {
                showSwitchCityDialog(cityCode, city);
            }
        }
        // Stops the client whether or not a city came back, so each requestLocation yields at most
        // one handled fix.
        mLocationClient.stop();
    }

    @Override
    public void loacateFail() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        //切换城市          //获取切换城市广告信息
        if (requestCode == SWITCH_CITY && resultCode == RESULT_OK) {
            if (data != null) {
                String cityCode = data.getStringExtra("citycode");
                if (!mCityCode.equals(cityCode)) {
                    mCityCode = data.getStringExtra("citycode");
                    String cityName = data.getStringExtra("cityname");
                    mCityLabel.setText(cityName);
                    mPref.saveData("citycode", mCityCode);
                    mPref.saveData("cityname", cityName);
                    // This task is not stored in mAdvertsTask, so the switch-city dialog cannot
                    // cancel it.
                    new GetAdvertsTask().execute(mCityCode);
                }
            }
        }
    }

    /**
     * Asks whether to switch to the located city. The negative button, labelled change, does the
     * switch; the positive button, labelled no, only closes the dialog.
     */
    private void showSwitchCityDialog(final String cityCode, final String cityName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mRes.getString(R.string.promote));
        builder.setMessage(String.format(mRes.getString(R.string.switchCity), cityName));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(this.mRes.getString(R.string.change), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCityCode = cityCode;
                mPref.saveData("citycode", cityCode);
                mPref.saveData("cityname", cityName);
                mCityLabel.setText(cityName);
                // Cancelling with interruption stops the old task's onPostExecute from running, so
                // the previous city's adverts do not land after the new city's. The new task's
                // onPreExecute clears the shared list.
                if (mAdvertsTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mAdvertsTask.cancel(true);
                }
                new GetAdvertsTask().execute(cityCode);
            }
        });

        builder.setPositiveButton(this.mRes.getString(R.string.no), null);
        builder.show();
    }

    /**
     * 监听home的返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the menu open goes to the base class. Otherwise it is a double-press exit.
        // First press: count 1, hint shown, reset scheduled 1500 ms later. A second press within
        // that time makes the count 2, so the activity saves state and finishes. A press after the
        // reset counts as 1 again.
        boolean hasDone;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getSlidingMenu().isMenuShowing()) {
                //menu界面开着的
                hasDone = super.onKeyDown(keyCode, event);
            } else {
                mExitCount++;
                if ((mExitCount % 2) != 0) {
                    showShortToast(R.string.clickMoreToExit);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mExitCount = 0;
                        }
                    }, 1500);
                } else {
                    // Records that the client is closed and the time it closed, in milliseconds,
                    // before finishing.
                    mPref.saveData("open_client", false);
                    mPref.saveData("last_login_time", String.valueOf(System.currentTimeMillis()));
                    boolean isCacheOutLineData = (Boolean) mPref.getData("cachedata", "boolean");
                    // The offline cache service starts only when the cachedata preference is on, a
                    // user is logged in, and no service with that exact class name is already
                    // running.
                    if (isCacheOutLineData && isUserLogin() && !isServiceRunning("com.torrania.android.zhezhewang.activity.CacheDataService")) {
                        Intent intent = new Intent(this, CacheDataService.class);
                        startService(intent);
                    }
                    this.finish();
                }
                hasDone = true;
            }

        } else {
            hasDone = super.onKeyDown(keyCode, event);
        }
        return hasDone;
    }

    /**
     * 判断服务是否已经启动了
     *
     * @param servicePath the service path of package
     * @return a result. if the service is running, it will return true, otherwise return false
     */
    public boolean isServiceRunning(String servicePath) {
        // Looks at no more than 30 running services, so a service beyond those is reported as not
        // running. A match needs the full class name to be equal.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        //获取手机当前运行的service
        List<ActivityManager.RunningServiceInfo> runningService = am.getRunningServices(30);
        //对运行的service进行迭代
        Iterator<ActivityManager.RunningServiceInfo> iterator = runningService.iterator();

        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo service = iterator.next();
            if (service.service.getClassName().toString().equals(servicePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view; the ids belong to the main layout and to the
        // menu layout.
        switch (view.getId()) {
            case R.id.goToMy:
                getSlidingMenu().toggle();
                break;
            // Tapping the point text opens the rules only for guests; for a logged-in user the tap
            // does nothing.
            case R.id.userPoint:
                if (!isUserLogin()) {
                    openActivity(SetRuleActivity.class);
                }
                break;
            case R.id.searchMain:
                openActivity(SearchActivity.class);
                break;
            case R.id.nearbyMain:
                openActivity(NearbyActivity.class);
                break;
            case R.id.mainPageCity:
                Intent intent = new Intent(this, ChangeCityActivity.class);
                // The chosen city comes back through onActivityResult under SWITCH_CITY.
                startActivityForResult(intent, SWITCH_CITY);
                overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
                break;

            case R.id.goToHotShops:
                openActivity(HotShopsActivity.class);
                break;
            case R.id.goToHotDiscounts:
                // This overload opens a screen by action string instead of by class.
                openActivity("zhekou.bestdiscount");
                break;
            // Shake requires login. It opens when the user has no user_shake row, when the stored
            // time is empty, or when more than a day has passed since the last shake; otherwise a
            // once-a-day toast is shown.
            case R.id.goToShake:
                if (!isUserLogin()) {
                    showLoginDialog(mRes.getString(R.string.loginFirst));
                    return;
                }

                int userid = (Integer) mPref.getData("userid", "int");
                // Reads the last shake time for the user id saved in preferences.
                Cursor c = mDB.rawQuery("select last_shake_time from user_shake where userid=?", new String[]{String.valueOf(userid)});
                if (c.getCount() <= 0) {
                    Bundle dataShake = new Bundle();
                    dataShake.putInt("source", ShakeActivity.SOURCE_ACTIVITY);
                    openActivity(ShakeActivity.class, dataShake);
                    return;
                }
                if (c.moveToFirst()) {
                    String lastShakeTimeStr = c.getString(c.getColumnIndex("last_shake_time"));
                    if (TextUtils.isEmpty(lastShakeTimeStr)) {
                        Bundle dataShake = new Bundle();
                        dataShake.putInt("source", ShakeActivity.SOURCE_ACTIVITY);
                        openActivity(ShakeActivity.class, dataShake);
                        return;
                    }
                    // Example: last shake at 1,000 ms and now at 86,401,001 ms gives a difference
                    // of 86,400,001, which is more than 86,400,000, so shake opens. Exactly 24
                    // hours later does not open it.
                    long lastShakeTime = Long.parseLong(lastShakeTimeStr);
                    long now = System.currentTimeMillis();
                    // 86,400,000 fits in an int before it is widened to long.
                    long oneday = 1000 * 60 * 60 * 24;
                    if (now - lastShakeTime > oneday) {
                        Bundle dataShake = new Bundle();
                        dataShake.putInt("source", ShakeActivity.SOURCE_ACTIVITY);
                        openActivity(ShakeActivity.class, dataShake);
                        return;
                    } else {
                        this.showShortToast(R.string.shakeOneDayOnce);
                    }
                }

                break;

            case R.id.recommendShops:
                openActivity("zhekou.hotestShops");
                break;

            case R.id.latestShops:
                openActivity("zhekou.lastestShops");
                break;
            case R.id.zkRank:
                Bundle dataRank = new Bundle();
                // The rank entry opens search results sorted by HOT_PRIORITY, using the type
                // string as the keyword.
                dataRank.putInt("sort", SearchResultActivity.HOT_PRIORITY);
                dataRank.putString("keyword", this.getString(R.string.typeStr));
                openActivity("zhekou.rankdiscount", dataRank);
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
                // Only a logged-in user with a non-empty check value other than "0" starts a
                // check-in; "0" means already signed, so the tap does nothing.
                if (isUserLogin()) {
                    String check = (String) mPref.getData("check", "string");
                    if (!TextUtils.isEmpty(check) && !"0".equals(check)) {
                        new CheckInTask().execute();
                    }
                } else {
                    showLoginDialog(mRes.getString(R.string.loginFirst));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the search help image near the bottom; with BOTTOM gravity, y moves the window up from
     * the bottom edge by the dimension's pixel size.
     */
    private void showClickHelp() {

        HelperDialog dialog = new HelperDialog(this, R.drawable.intro_search);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        int margin = mRes.getDimensionPixelOffset(R.dimen.searchHelperMarignBottom);
        params.y = margin;
        window.setAttributes(params);
        dialog.show();
    }

    /**
     * Shows the "my" help image centred on screen.
     */
    private void showMyHelper() {
        HelperDialog dialog = new HelperDialog(this, R.drawable.intro_my);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 登录成功后刷新数据
        if (mApp.isNotifyUserLogin() && isUserLogin()) {
            // 加载用户信息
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
            // 注销后恢复到原来界面
            userLoginOut();
        }

        boolean isSortHelpShow = (Boolean) mPref.getData("show_sort_help", "boolean");
        boolean isMyHelpShow = (Boolean) mPref.getData("show_my_help", "boolean");

        //app是否第一次启动，显示引导页
        if (isSortHelpShow == false && isMyHelpShow == true) {
            // The "my" help shows only after the sort help has already been shown (its flag false)
            // while the "my" flag is still true, and clearing the flag keeps it to once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMyHelper();
                }
            }, 2 * 1000);
            mPref.saveData("show_my_help", false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        new GetUserTask().execute();

    }

    /**
     * The login screen is started with request code 5, which onActivityResult does not handle. The
     * action string for MAINACTIVITY is stored in the application's mLoginActionStr.
     */
    private void showLoginDialog(String message) {
        LoginDialog dialog = new LoginDialog(this, message);
        dialog.setGoLoginClickListener(new LoginDialog.GoLoginClickListener() {
            @Override
            public void goLogin() {
                Intent intent = new Intent(HomePageActivity.this, NewLoginActivity.class);
                startActivityForResult(intent, 5);
                overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
                mApp.mLoginActionStr = Enums.ACTION_ENUM.getActivityAction(Enums.ACTION_ENUM.MAINACTIVITY
                        .ordinal());
            }
        });
        dialog.show();
    }

    /**
     * Substrings matched against advert links in ImageFragment; it tests them in a fixed order,
     * and the first match wins.
     */
    public interface RECOMMEND {
        String ENROLL = "enroll";
        String SECONDKILL = "secondkill";
        String GOUPON = "goupon";
        String RECEIVE = "receive";
        String ACTIVITY = "activity";
        String SELLER = "seller";
        String DISCOUNT = "/discount"; // a path part: the activity pages' host has "discount" in its name
    }

    /*******************************************************
     *查询用户信息
     ******************************************************/
    private class GetUserTask extends AsyncTask<Void, Void, String> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so the user sees a blocking
         * progress dialog while the profile loads.
         */
        private ProgressDialog mDialog;

        @Override
        protected String doInBackground(Void... voids) {
            // Builds its own HttpService instead of using mHttp.
            HttpService service = new HttpService(HomePageActivity.this);
            String userJson = service.getUserInfo();

            return userJson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(HomePageActivity.this, "",
                    HomePageActivity.this.getResources().getString(
                            R.string.initUserData));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Uses the app's own TextUtils; an empty reply is treated as a network error and shown
            // as a long toast.
            if (com.android.torrania.zhekou.util.TextUtils.isEmpty(s)) {
                showLongToast(R.string.netError);
                return;
            }

            UserInfoBuilder builder = new UserInfoBuilder();
            builder.build(s);

            // Only the return code is checked here, while UpdateUserInfoTask also requires
            // RETURN_SUCCESS.
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {    //后台返回数据正确
                User user = builder.getUser();
                // The user is saved first because initUserData reads it back from storage, not
                // from this object.
                saveUser(user);
                initUserData();
            }

        }
    }

    /*******************************************************
     *签到
     ******************************************************/
    private class CheckInTask extends AsyncTask<String, Void, String> {
        /**
         * Result values: 1 means already signed today, 2 means failure. Any other value that is
         * not RETURN_SUCCESS changes nothing and shows no message.
         */
        private static final int CHECKIN_ALREADY = 1;
        private static final int CHECKIN_FAIL = 2;
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(HomePageActivity.this, "",
                    mRes.getString(R.string.signing));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before the reply is checked, so the dialog closes on every outcome.
            mDialog.dismiss();
            if (TextUtils.isEmpty(s)) {
                showLongToast(R.string.checkNetError);
                return;
            }
            BaseBuilder builder = new BaseBuilder();
            builder.build(s);

            // On success the new point total is the saved point plus the check value. Example:
            // point "120" and check "5" give 125, shown and saved as "125". Check becomes "0", so
            // later taps do nothing and initUserData shows the signed state.
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
                mSignBg.setBackgroundResource(R.drawable.mine_sign_done);
                mSignText.setText(mRes.getString(R.string.signed));
                String prePoint = (String) mPref.getData("point", "string");
                String checkPoint = (String) mPref.getData("check", "string");
                int nowPoint = Integer.parseInt(prePoint) + Integer.parseInt(checkPoint);
                mUserPoint.setText(String.format(mRes.getString(R.string.point).replace("规则", ""), nowPoint));
                mPref.saveData("check", "0");
                mPref.saveData("point", String.valueOf(nowPoint));
            } else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == CHECKIN_ALREADY) {
                showLongToast(R.string.signInAlready);
            } else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == CHECKIN_FAIL) {
                showLongToast(R.string.checkNetError);
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs on the worker thread using the shared mHttp.
            String s = mHttp.checkIn();
            return s;
        }


    }

    /*******************************************************
     * 加载首页广告
     ******************************************************/
    private class GetAdvertsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The city code is the single argument given to execute.
            String cityCode = params[0];
            return mHttp.getAdvert(cityCode);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // An empty reply returns before the adapter is touched, so the rotator keeps the pages
            // it already shows.
            if (TextUtils.isEmpty(s)) {
                return;
            }
            AdvertBuilder builder = new AdvertBuilder();
            builder.build(s);
            // On a failed return code mAdverts stays empty, because onPreExecute cleared it, and
            // the adapter below gets an empty page list.
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                List<Advert> adverts = builder.getAdverts();
                if (adverts != null && adverts.size() > 0)
                    mAdverts.addAll(adverts);
            }
            List<Fragment> fragments = new ArrayList<Fragment>();
            // One ImageFragment is built per advert, in the server's order.
            for (Advert advert : mAdverts) {
                Fragment fragment = ImageFragment.getInstance(advert);
                fragments.add(fragment);
            }
            mAdAdapter.setData(fragments);

            // With more than one page, the points are shown, one per page, and rolling starts.
            // With 0 or 1 page the points stay hidden.
            if (fragments.size() > 1) {
                mAdRotator.setShowPoints(true);
                mAdRotator.addAdPoints(fragments.size());
                mAdRotator.startRolling();
            } else {
                mAdRotator.setShowPoints(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the list is empty before new adverts
            // are added.
            mAdverts.clear();
        }
    }

    private class GetUnReadMsgTask extends AsyncTask<Void, Void, String> {
        /**
         * The badge view is passed in, and the task writes only to it.
         */
        private TextView mTextView;

        public GetUnReadMsgTask(TextView textView) {
            mTextView = textView;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String msgJson = mHttp.getUnReadMsg();
            return msgJson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (TextUtils.isEmpty(s)) {
                return;
            }
            UnreadMsgNumBuilder builder = new UnreadMsgNumBuilder();
            builder.build(s);
            // A positive count is stored in the application and shown on the badge. A zero count
            // or a failed return code hides the badge.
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


    /*******************************************************
     * 获取用户头像
     ******************************************************/
    private class GetUserLogoTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * The view that receives the avatar once it is downloaded.
         */
        private ImageView mImage;

        public GetUserLogoTask(ImageView image) {
            mImage = image;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String path = strings[0];
            // Downloads on the worker thread, off the UI.
            Bitmap btm = BitmapUtils.downloadPic(path);
            return btm;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A failed download returns null and leaves the current image, which is the default
            // avatar for a new panel.
            if (bitmap != null) {
                mImage.setImageBitmap(bitmap);
            }
        }
    }

    /*******************************************************
     *更新用户信息，主要是积分信息
     ******************************************************/
    private class UpdateUserInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Unlike GetUserTask it shows no dialog and no error toast; an empty reply is ignored.
            HttpService service = new HttpService(HomePageActivity.this);
            String userJson = service.getUserInfo();

            return userJson;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (TextUtils.isEmpty(s)) {
                return;
            }

            UserInfoBuilder builder = new UserInfoBuilder();
            builder.build(s);

            // Both the return code and the result must be success before the saved user is
            // replaced.
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {    //后台返回数据正确
                User user = builder.getUser();
                saveUser(user);
                initUserData();
            }
        }
    }

    private class QueryVersionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Asks the server for the latest client version on the worker thread.
            String json = mHttp.getSoftVersion();
            return json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (TextUtils.isEmpty(s)) {
                return;
            }
            SoftVersionBuilder builder = new SoftVersionBuilder();
            builder.build(s);
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                String version = builder.getVersion();
                SystemUtils utils = SystemUtils.getInstance(HomePageActivity.this);
                // The installed client's version, compared with the server's version below.
                String nativeVersion = utils.getClientVersion();
                // Compares the two versions part by part. The update dialog appears only when the
                // server's version is the newer one.
                if (SystemUtils.isNewerVersion(version, nativeVersion)) {
                    showUpdateDialog();
                }
            }
        }
    }

    /**
     * OK starts DownloadApkService to fetch the new package; No only closes the dialog.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.newVersion);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(HomePageActivity.this, DownloadApkService.class);
                startService(intent);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private class AdvertsAdapter extends FragmentStatePagerAdapter {
        /**
         * The adapter's own list: setData copies pages into it, so the caller's list is not kept.
         */
        private List<Fragment> mFragments;

        public AdvertsAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public void clear() {
            mFragments.clear();
        }

        public void setData(List<Fragment> fragments) {
            // The old pages are cleared before the new ones are added, and one notify then
            // rebuilds the pager.
            clear();
            mFragments.addAll(fragments);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
            // This is needed because setData replaces the whole list instead of updating
            // positions.
            return POSITION_NONE;
        }

    }

    public static class ImageFragment extends Fragment {
        /**
         * Read from the fragment arguments in onCreate, so it is restored when the fragment is
         * recreated from saved state.
         */
        Advert advert;

        //提供构造方法
        public static ImageFragment getInstance(Advert advert) {
            ImageFragment f = new ImageFragment();
            Bundle data = new Bundle();
            // Passed through arguments rather than a field, so it survives the state saving that
            // FragmentStatePagerAdapter does.
            data.putParcelable("advert", advert);
            f.setArguments(data);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            advert = getArguments().getParcelable("advert");
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            android.support.v4.view.ViewPager.LayoutParams params = new android.support.v4.view.ViewPager.LayoutParams();
            params.width = android.support.v4.view.ViewPager.LayoutParams.MATCH_PARENT;
            params.height = android.support.v4.view.ViewPager.LayoutParams.MATCH_PARENT;
            image.setLayoutParams(params);
            // bg_roll shows while loading and for an empty URI, and loaded images are cached in
            // memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.bg_roll)
                    .showImageForEmptyUri(R.drawable.bg_roll)
                    .cacheInMemory().build();
            // Uses the static loader that HomePageActivity.onCreate sets; this fragment needs it
            // to be set.
            mImageLoader.displayImage(advert.getImgPath(), image, options);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String href = advert.getHref();
                    // Checked in order: seller opens the shop, the discount path is ignored,
                    // activity opens the event page, and anything else opens as a web page.
                    // Example: a link ending "/seller/123" contains "seller", its id is "123", and
                    // GetShopTask runs with 123.
                    if (href.contains(RECOMMEND.SELLER)) {
                        String id = getIdFromHref(href);
                        // An empty id, when the last segment has no digits, opens nothing.
                        if (!TextUtils.isEmpty(id))
                            new GetShopTask(getActivity()).execute(Integer.parseInt(id));
                    } else if (href.contains(RECOMMEND.DISCOUNT)) {
                        // 折扣链接不做处理
                    } else if (href.contains(RECOMMEND.ACTIVITY)) {
                        Bundle data = new Bundle();
                        // The id is read as for a seller; a link without one opens nothing.
                        String id = getIdFromHref(href);
                        if (!TextUtils.isEmpty(id)) {
                            // The numeric id is passed as an int under event_url.
                            data.putInt("event_url", Integer.parseInt(id));
                            Intent intent = new Intent(getActivity(), EventActivity.class);
                            intent.putExtras(data);
                            startActivity(intent);
                        }
                    } else {
                        Bundle data = new Bundle();
                        // The full link is passed unchanged to WapActivity.
                        data.putString("url", href);
                        Intent intent = new Intent(getActivity(), WapActivity.class);
                        intent.putExtras(data);
                        startActivity(intent);
                    }
                }
            });

            return image;
        }

        /**
         * Takes the text from the last slash to the end, and keeps only its digits. Returns null
         * when there is no slash.
         */
        final String getIdFromHref(String href) {
            // Example: "x/y/ab12c3" has its last slash before "ab12c3", the substring is
            // "/ab12c3", and the digits give "123". A last segment with no digits gives "".
            int lastIndex = href.lastIndexOf("/");
            String lastStr = null;
            if (lastIndex > -1) {
                lastStr = href.substring(lastIndex);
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
    }


    public static class RecSellerFragment extends Fragment {
        /**
         * Read from the arguments in onCreateView and used by the grid adapter and the click
         * handler.
         */
        List<RecSeller> sellers;

        public static RecSellerFragment getInstance(List<RecSeller> sellers) {
            RecSellerFragment f = new RecSellerFragment();
            Bundle bundle = new Bundle();
            // The cast needs the caller to pass an ArrayList; any other List type throws
            // ClassCastException here.
            bundle.putParcelableArrayList("sellers", (ArrayList<RecSeller>) sellers);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
            sellers = getArguments().getParcelableArrayList("sellers");
            GridView grid = new GridView(getActivity());
            android.support.v4.view.ViewPager.LayoutParams params = new android.support.v4.view.ViewPager.LayoutParams();
            params.width = android.support.v4.view.ViewPager.LayoutParams.MATCH_PARENT;
            params.height = android.support.v4.view.ViewPager.LayoutParams.MATCH_PARENT;
            grid.setLayoutParams(params);
            // Three columns, with spacing taken from dimension resources.
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(getResources().getDimensionPixelOffset(R.dimen.recShopsHorizantalSpacing));
            grid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.recShopsVerticalSpacing));
            ImagesAdapter adapter = new ImagesAdapter();
            grid.setAdapter(adapter);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position indexes straight into sellers, and the shop is loaded by
                    // seller id.
                    RecSeller seller = sellers.get(position);
                    new GetShopTask(getActivity()).execute(seller.getId());
                }
            });
            return grid;
        }

        /**
         * Inner class, so it reads the outer fragment's sellers list directly.
         */
        public class ImagesAdapter extends BaseAdapter {


            @Override
            public int getCount() {
                return sellers.size();
            }

            @Override
            public Object getItem(int position) {
                return sellers.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0; clicks use position, not id.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView;
                // A new cell is sized from the recShop dimensions. A recycled cell is reused, and
                // its tag holds the view itself.
                if (convertView == null) {
                    imageView = new ImageView(getActivity());
                    int width = getResources().getDimensionPixelOffset(R.dimen.recShopWidth);
                    int height = getResources().getDimensionPixelOffset(R.dimen.recShopHeight);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
                    imageView.setLayoutParams(params);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    convertView = imageView;
                    convertView.setTag(imageView);
                } else {
                    imageView = (ImageView) convertView.getTag();
                }
                RecSeller seller = sellers.get(position);
                // Loads with the loader's default options, with no stub image.
                mImageLoader.displayImage(seller.getUrl(), imageView);
                return convertView;
            }
        }

    }

}
