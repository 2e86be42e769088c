/*
 * Robolectric tests that start the app from the launcher through AppDriver and check the home
 * screens (HomePageActivity and the older MainActivity), the side menu, and the services the app
 * starts. Each test gets a fresh driver and server in setUp, which tearDown stops; server.set,
 * setSoftVersion and LocationClient.setFix change the data before the screens load. The private
 * helpers at the end play the user's steps (tap, pickCity, tapAdvert, logInFromPrompt) and read
 * back what the app shows or keeps: texts, preferences, database rows, cache files and dialogs.
 * Most steps end with a settle, so server replies and timers have been handled before the next
 * assertion.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.SystemUtils;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.HelperDialog;
import com.baidu.location.LocationClient;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screens, side menu and background services (issue 4), each run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Credentials of the user seeded on the server: after login the menu shows 120 points, and a
	 * daily sign-in adds 5.
	 */
	private static final String MOBILE = "13800000001", PASSWORD = "123456";
	/**
	 * Only an ACTION_DOWN is sent, with no matching up event; the activities react to it through
	 * dispatchKeyEvent.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server and location fix; tearDown stops the server and clears the
		// fix.
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void guideGoesPageByPageAndBackOpensTheHomePage() {
		// A fresh install starts on the guide, so launch returns the guide rather than the home
		// page.
		Activity guide = driver.launch();
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
		assertEquals(4, pages.getAdapter().getCount());
		// Walks pages 1 to 3 of the 4, so the back press below happens on the last page.
		for (int i = 1; i < 4; i++) {
			pages.setCurrentItem(i);
			AppDriver.settle(50);
		}
		assertEquals(3, pages.getCurrentItem());
		// Back on the guide finishes it and starts the home page instead of leaving the app.
		guide.dispatchKeyEvent(BACK);
		assertTrue(guide.isFinishing());
		assertTrue(driver.next() instanceof HomePageActivity);
	}

	@Test
	public void homeAdvertsRollWithDotsAndASellerAdvertOpensItsShop() throws Exception {
		// Gives the ad_hz1 advert the seller/3 link, which the tap below follows to a shop screen
		// showing that seller.
		driver.server.set("adverts", "photo", "ad_hz1", "href", "seller/3");
		Activity home = driver.home();
		assertEquals(2, pager(home).getAdapter().getCount());
		ViewGroup dots = (ViewGroup) ((ViewGroup) home.findViewById(R.id.adRotator)).getChildAt(1);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(2, dots.getChildCount());
		// Five seconds of looper time with no taps lets the rotator move on its own to the second
		// advert, and the selected dot follows it.
		idle(5000);
		assertEquals(1, pager(home).getCurrentItem());
		assertEquals(R.drawable.ad_point_selected, drawable((ImageView) dots.getChildAt(1)));
		assertEquals(R.drawable.ad_point_normal, drawable((ImageView) dots.getChildAt(0)));
		tapAdvert(home, 0);
		Activity shop = driver.next();
		assertTrue(shop instanceof ShopActivity);
		assertTrue(AppDriver.texts(shop.getWindow().getDecorView()).contains("樱之味日本料理"));
	}

	@Test
	public void aChangedCityIsSavedAndItsAdvertsLoadWithAnActivityOpeningItsVotePage() throws Exception {
		// Gives Ningbo's third advert an activity link with a query; the vote page must still
		// receive id 1, the number in front of the query.
		driver.server.set("adverts", "photo", "ad_nb3", "href", "http://www.discounts.example/activity/1?from=app");
		Activity home = driver.home();
		// Row 1 of the city list is Ningbo, whose code 100574 is saved to the preferences.
		pickCity(home, 1);
		assertEquals("宁波市", text(home, R.id.mainPageCity));
		assertEquals("100574", pref("citycode"));
		assertEquals(3, pager(home).getAdapter().getCount());
		tapAdvert(home, 2);
		assertVotePageOfActivity1(driver.next());
	}

	@Test
	public void aLocatedCityOtherThanTheChosenOneIsOfferedAndSwitchedTo() {
		// A fix in Ningbo while the chosen city is still the default, so the home page offers to
		// switch.
		LocationClient.setFix(29.8683, 121.544, "宁波市", "浙江省宁波市海曙区");
		Activity home = driver.home();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您当前位于宁波市，是否切换到该城市？", shadowOf(prompt).getMessage().toString());
		// In this prompt the negative button is the one that switches city.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle(1000);
		assertEquals("宁波市", text(home, R.id.mainPageCity));
		assertEquals("100574", pref("citycode"));
		assertEquals(3, pager(home).getAdapter().getCount());
	}

	@Test
	public void homeTilesOpenSearchNearbyHotRemarksAndTheFourListsThroughTheirActions() {
		Activity home = driver.home();
		// A null action means the tile starts its screen by class; the four list tiles share
		// SearchResultActivity and differ only in action.
		assertOpens(home, R.id.searchMain, SearchActivity.class, null);
		assertOpens(home, R.id.nearbyMain, NearbyActivity.class, null);
		assertOpens(home, R.id.goToHotShops, HotShopsActivity.class, null);
		assertOpens(home, R.id.goToHotDiscounts, SearchResultActivity.class, "zhekou.bestdiscount");
		assertOpens(home, R.id.recommendShops, SearchResultActivity.class, "zhekou.hotestShops");
		assertOpens(home, R.id.latestShops, SearchResultActivity.class, "zhekou.lastestShops");
		Activity rank = assertOpens(home, R.id.zkRank, SearchResultActivity.class, "zhekou.rankdiscount");
		// The rank tile also passes sort 3; 0 would mean the extra is missing.
		assertEquals(3, rank.getIntent().getIntExtra("sort", 0));
		assertTrue(AppDriver.texts(rank.getWindow().getDecorView()).contains("折扣排行"));
	}

	@Test
	public void shakeAsksForALoginThenOpensAtMostOnceADay() {
		Activity home = driver.home();
		// As a guest the tap brings a login prompt instead of the shake screen.
		tap(home, R.id.goToShake);
		logInFromPrompt(home);
		tap(home, R.id.goToShake);
		Activity shake = driver.next();
		assertTrue(shake instanceof ShakeActivity);
		assertEquals(2, shake.getIntent().getIntExtra("source", 0));
		// shook rewrites the last shake time. At 23 hours ago a shake is still refused with a
		// toast, and at 25 hours ago it is allowed, so the limit lies between those two.
		shook(23);
		tap(home, R.id.goToShake);
		assertNull(driver.next());
		assertEquals("每天只能摇一次哦，明天再来吧", ShadowToast.getTextOfLatestToast());
		shook(25);
		tap(home, R.id.goToShake);
		assertTrue(driver.next() instanceof ShakeActivity);
	}

	@Test
	public void sideMenuShowsTheGuestAndOpensItsEntriesAskingToLogInForRemarksAndMessages() {
		HomePageActivity home = (HomePageActivity) driver.home();
		// goToMy opens the sliding menu on the same activity; it starts no screen.
		tap(home, R.id.goToMy);
		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertEquals("游客 | 积分规则 | 登录签到 |", AppDriver.texts((View) home.findViewById(R.id.userLogo).getParent()));
		assertOpens(home, R.id.myTickets, MyTicketsActivity.class, null);
		assertOpens(home, R.id.myCollections, MyCollectionsActivity.class, null);
		assertOpens(home, R.id.mySteps, MyStepsActivity.class, null);
		assertOpens(home, R.id.settingBt, SettingActivity.class, null);
		assertOpens(home, R.id.userPoint, SetRuleActivity.class, null);
		// Remarks and messages need a login: for a guest each one shows a prompt and starts
		// nothing, which the null from next confirms.
		tap(home, R.id.myRemarks);
		assertEquals("登录后才能查看我的点评", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tap(home, R.id.myMessages);
		assertEquals("登录后才能查看我的消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(driver.next());
		// With the menu open, back only closes the menu and leaves the home page running.
		home.dispatchKeyEvent(BACK);
		assertFalse(home.getSlidingMenu().isMenuShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void dailySignInAddsTheRewardToThePointsAndShowsSigned() {
		// Logging in before the launch means the home page loads the signed-in user from the
		// start.
		driver.login(MOBILE, PASSWORD);
		Activity home = driver.home();
		assertEquals("签到领5积分", text(home, R.id.signInfo));
		tap(home, R.id.signLayout);
		AppDriver.settle(700);
		assertEquals("已签到", text(home, R.id.signInfo));
		// The trailing space is part of the text the app sets; 120 points plus the reward of 5
		// give 125.
		assertEquals("积分：125 ", text(home, R.id.userPoint));
		assertEquals("125", pref("point"));
	}

	@Test
	public void signingInOnADayAlreadySignedGivesItsNotice() throws Exception {
		driver.login(MOBILE, PASSWORD);
		Activity home = driver.home();
		// Signs in without the app knowing, on a separate thread that is joined before going on,
		// so the server has already recorded today's sign-in while the screen still offers it.
		Thread elsewhere = new Thread(() -> new HttpService(AppDriver.app()).checkIn());
		elsewhere.start();
		elsewhere.join();
		tap(home, R.id.signLayout);
		AppDriver.settle(700);
		assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
		// The points stay at 120 because the repeated sign-in earns nothing.
		assertEquals("积分：120 ", text(home, R.id.userPoint));
	}

	@Test
	public void aLoginReloadsTheMenuHeaderAndTheUnreadBadge() {
		Activity home = driver.home();
		tap(home, R.id.goToMy);
		// Tapping messages as a guest leaves the default head image and brings the prompt that
		// logInFromPrompt answers.
		tap(home, R.id.myMessages);
		assertEquals(R.drawable.mine_head, drawable((ImageView) home.findViewById(R.id.userLogo)));
		logInFromPrompt(home);
		// After login the header shows the user's name, points and sign-in offer, the logo becomes
		// a loaded bitmap, and the unread badge shows 2.
		assertEquals("小杭 | 积分：120  | 签到领5积分 |", AppDriver.texts((View) home.findViewById(R.id.userLogo).getParent()));
		assertTrue(((ImageView) home.findViewById(R.id.userLogo)).getDrawable() instanceof BitmapDrawable);
		assertNotEquals(R.drawable.mine_head, drawable((ImageView) home.findViewById(R.id.userLogo)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.unreadMsgNum).getVisibility());
		assertEquals("2", text(home, R.id.unreadMsgNum));
		assertEquals(2, ((ZhekouApp) AppDriver.app()).getUnReadMessageNumber());
	}

	@Test
	public void aNewerVersionOffersTheDownloadWhichSavesTheApkNotifiesAndStops() throws Exception {
		// Installed 1.9 against a server offering 1.10: the test expects an offer, so 1.10 must
		// count as newer, which a plain text comparison of the two strings would not give.
		shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(SystemUtils.PACKAGE_NAME).versionName = "1.9";
		driver.server.setSoftVersion("1.10", "1.0");
		driver.home();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否立即更新？", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", driver.server.getBaseUrl().replaceAll(".*:", ""));
		try {
			driver.runStartedServices();
			// The service downloads on its own thread, so until waits up to 15 s for a first
			// notification titled 下载完成.
			AppDriver.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString().equals("下载完成"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// The saved apk is a zip whose version.txt holds the offered version, written as UTF-8
		// text.
		try (ZipFile apk = new ZipFile(new File(FileUtils.BASE_URL, "app.apk"))) {
			assertEquals("1.10", new String(apk.getInputStream(apk.getEntry("version.txt")).readAllBytes(), "UTF-8"));
		}
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("下载完成", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Once done, the service stopped itself, which the shadow records as a stopped service.
		assertEquals(DownloadApkService.class.getName(),
				shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void helpOverlaysShowOnceOnFirstUse() {
		// On the first home page visit only the search help appears within 2 s.
		Activity home = driver.home();
		idle(2000);
		assertEquals(List.of(R.drawable.intro_search), helpShown());
		// A touch anywhere on the overlay dismisses it.
		ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Two round trips to the rank list and back, then a new home page. ShadowDialog keeps
		// every dialog shown, so the exact three-item list also proves that none of the overlays
		// showed twice.
		for (int i = 0; i < 2; i++) {
			tap(home, R.id.zkRank);
			driver.back(driver.next(), home);
			idle(2000);
		}
		driver.home();
		idle(2000);
		assertEquals(List.of(R.drawable.intro_search, R.drawable.intro_sort, R.drawable.intro_my), helpShown());
	}

	@Test
	public void twoBacksWithinASecondAndAHalfExitAndCacheTheViewedShopsAndTheUserLists() {
		driver.login(MOBILE, PASSWORD);
		Activity home = driver.home();
		// Opening shop 3 from the first advert records a viewed shop, which is cached on exit.
		tapAdvert(home, 0);
		driver.next();
		home.dispatchKeyEvent(BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// After 1.6 s the first press has expired, so this back only shows the toast again, and
		// the one right after it exits.
		idle(1600);
		home.dispatchKeyEvent(BACK);
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(BACK);
		assertTrue(home.isFinishing());
		// Runs the work started on exit. Afterwards shop_view holds shop 3, and the cache file of
		// each user list contains an entry the server gave.
		driver.runStartedServices();
		AppDriver.settle(1000);
		Cursor c = DBHelper.getInstance(home).query("shop_view", null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(c.getColumnIndex("shop_id")));
		String[][] lists = { { "discounts", "88120001" }, { "collects", "时光写真馆" }, { "steps", "樱之味日本料理" },
				{ "remarks", "排队有点久" }, { "messages", "投票活动开始了" } };
		for (String[] list : lists) {
			assertTrue(list[0], ConfigCache.getInstance().readCacheFile(FileUtils.CACHE_MY, list[0]).contains(list[1]));
		}
	}

	@Test
	public void olderHomeShowsKeywordPanelsAdvertsWithSellersAndRestoresFootprintsOnItsNextStart() {
		// launch gets past the splash; openMain then starts the older home page by its action.
		driver.launch();
		MainActivity main = openMain();
		ViewGroup food = (ViewGroup) main.findViewById(R.id.foodTypeKeywords);
		assertTrue(AppDriver.texts(food).startsWith("火锅 | 川菜"));
		// The keywords fetched for city 100571 are stored as one row in city_keywords.
		assertEquals(1, DBHelper.getInstance(main).query("city_keywords", null, "code=100571", null).getCount());
		ViewPager pages = (ViewPager) main.findViewById(R.id.advertsPages);
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		AppDriver.settle(100);
		// The third advert page holds a grid of sellers, and its first item opens a shop.
		GridView sellers = (GridView) ((ViewGroup) page(pages, 2)).getChildAt(0);
		shadowOf(sellers).performItemClick(0);
		AppDriver.settle(1000);
		assertTrue(driver.next() instanceof ShopActivity);
		((ViewGroup) food.getChildAt(0)).getChildAt(1).performClick();
		// The second keyword of the first row starts a search with that keyword, and the food
		// picture starts one with main kind 1001.
		assertEquals("川菜", driver.next().getIntent().getStringExtra("keyword"));
		main.findViewById(R.id.typeFoodPicLayout).performClick();
		assertEquals("1001", driver.next().getIntent().getStringExtra("mainkind"));
		main.dispatchKeyEvent(BACK);
		main.dispatchKeyEvent(BACK);
		assertTrue(main.isFinishing());
		driver.runStartedServices();
		AppDriver.settle(500);
		ZhekouApp app = (ZhekouApp) AppDriver.app();
		// Copied before clearing, because keySet is a view of the map.
		Set<Integer> viewed = new HashSet<Integer>(app.getViewSteps().keySet());
		assertEquals(1, viewed.size());
		// Clearing the in-memory steps and opening the page again shows that they were restored
		// from what was saved on exit.
		app.getViewSteps().clear();
		openMain();
		assertEquals(viewed, app.getViewSteps().keySet());
	}

	@Test
	public void olderHomesAdvertsStopRollingOnceItIsClosed() {
		driver.launch();
		MainActivity main = openMain();
		ViewPager pages = (ViewPager) main.findViewById(R.id.advertsPages);
		// Destroyed on page 0; it has not moved 7 s later, so the rotation timer ended with the
		// activity.
		driver.destroy(main);
		AppDriver.settle(7000);
		assertEquals(0, pages.getCurrentItem());
	}

	@Test
	public void olderHomeKeepsKeywordsThirtyDaysThenFetchesThemAgain() {
		driver.launch();
		openMain();
		// At 29 days the stored 旧词 still shows; at 31 days the page fetches the keywords again and
		// stamps today's date on the row.
		ageKeywords(29);
		MainActivity main = openMain();
		assertEquals("旧词 |", AppDriver.texts(main.findViewById(R.id.foodTypeKeywords)));
		ageKeywords(31);
		main = openMain();
		assertTrue(AppDriver.texts(main.findViewById(R.id.foodTypeKeywords)).startsWith("火锅 | 川菜"));
		Cursor c = DBHelper.getInstance(main).query("city_keywords", null, "code=100571", null);
		assertTrue(c.moveToFirst());
		assertEquals(new SimpleDateFormat("yyyy－MM－ddd").format(new Date()), c.getString(c.getColumnIndex("update_time")));
	}

	@Test
	public void olderHomeMenuLogsInWithACodeAndSignsIn() {
		driver.launch();
		MainActivity main = openMain();
		tap(main, R.id.goToMy);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// Signing in as a guest asks for a login, and the positive button opens the code login
		// screen.
		tap(main, R.id.signLayout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		Activity login = driver.next();
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.loginTelEditText)).setText(MOBILE);
		// The first tap asks the server for a code, which lastCode reads back; the second tap logs
		// in with that code.
		tap(login, R.id.loginBt);
		AppDriver.settle(500);
		((EditText) login.findViewById(R.id.loginCodeEditText)).setText(driver.server.lastCode(MOBILE));
		tap(login, R.id.loginBt);
		AppDriver.settle(800);
		// The login screen returns to main, whose header then reloads with the user.
		driver.back(login, main);
		AppDriver.settle(700);
		assertEquals("小杭 | 积分：120  | 签到领5积分 |", AppDriver.texts((View) main.findViewById(R.id.userLogo).getParent()));
		tap(main, R.id.signLayout);
		AppDriver.settle(700);
		assertEquals("小杭 | 积分：125  | 已签到 |", AppDriver.texts((View) main.findViewById(R.id.userLogo).getParent()));
	}

	@Test
	public void olderHomeKeepsALocatedCityItSwitchedToSoPickingTheFormerCityAgainWorks() {
		LocationClient.setFix(29.8683, 121.544, "宁波市", "浙江省宁波市海曙区");
		driver.launch();
		MainActivity main = openMain();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle(500);
		assertEquals("宁波市", text(main, R.id.mainPageCity));
		// Switching to the located city also stores keywords for its code, 100574.
		assertEquals(1, DBHelper.getInstance(main).query("city_keywords", null, "code=100574", null).getCount());
		tap(main, R.id.changeCity);
		Activity cities = driver.next();
		// Row 0 is Hangzhou, the former city, which must still be offered and taken after the
		// switch.
		shadowOf((ListView) cities.findViewById(R.id.cityList)).performItemClick(0);
		driver.back(cities, main);
		assertEquals("杭州市", text(main, R.id.mainPageCity));
		assertEquals("100571", pref("citycode"));
	}

	@Test
	public void olderHomesActivityAdvertOpensItsVotePage() {
		driver.launch();
		MainActivity main = openMain();
		tap(main, R.id.changeCity);
		Activity cities = driver.next();
		// Row 1 is Ningbo, whose third advert is the activity advert.
		shadowOf((ListView) cities.findViewById(R.id.cityList)).performItemClick(1);
		driver.back(cities, main);
		AppDriver.settle(700);
		ViewPager pages = (ViewPager) main.findViewById(R.id.advertsPages);
		pages.setCurrentItem(2);
		AppDriver.settle(100);
		((ViewGroup) page(pages, 2)).getChildAt(0).performClick();
		// The tap on the advert's image, just above, starts the vote page.
		AppDriver.settle(1000);
		assertVotePageOfActivity1(driver.next());
	}

	@Test
	public void olderHomesSellerAdvertWithTheIdAtTheLinksEndAndAnActivityLinkWithAQueryOpenTheirPages() throws Exception {
		driver.server.set("adverts", "photo", "ad_hz1", "href", "seller/3");
		// The first two Hangzhou adverts get a seller link with the id at its end and an activity
		// link with a query.
		driver.server.set("adverts", "photo", "ad_hz2", "href", "http://www.discounts.example/activity/1?from=app");
		driver.launch();
		MainActivity main = openMain();
		ViewPager pages = (ViewPager) main.findViewById(R.id.advertsPages);
		// Three advert pages: the two set above plus the third of the default city.
		assertEquals(3, pages.getAdapter().getCount());
		((ViewGroup) page(pages, 0)).getChildAt(0).performClick();
		AppDriver.settle(1000);
		assertTrue(AppDriver.texts(driver.next().getWindow().getDecorView()).contains("樱之味日本料理"));
		pages.setCurrentItem(1);
		AppDriver.settle(100);
		((ViewGroup) page(pages, 1)).getChildAt(0).performClick();
		assertVotePageOfActivity1(driver.next());
	}

	@Test
	public void aWebAdvertOpensWapActivityOnItsPage() {
		Activity home = driver.home();
		tapAdvert(home, 1);
		Activity wap = driver.next();
		// The second default advert links to a web page, served by the local server and loaded in
		// the WebView.
		String url = driver.server.getBaseUrl() + "/web/autumn.html";
		assertEquals(url, shadowOf((WebView) wap.findViewById(R.id.wap)).getLastLoadedUrl());
		tap(wap, R.id.backWap);
		assertTrue(wap.isFinishing());
	}

	@Test
	public void weixinRegisterRegistersTheAppWhenWeixinRefreshes() {
		driver.launch();
		// Clears the recorded app id, so only the receiver reacting to the broadcast can set it
		// again.
		WXAPIFactory.registeredApp = null;
		AppDriver.app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		AppDriver.settle(100);
		// The receiver registered the app id that the app configures.
		assertEquals("YOUR_WEIXIN_APP_ID", WXAPIFactory.registeredApp);
	}

	@Test
	public void advertsReloadForACityWithFewerAdvertsAfterOneWithNone() {
		Activity home = driver.home();
		// The pager is left on page 2 of Ningbo's three adverts before the switch.
		pickCity(home, 1);
		pager(home).setCurrentItem(2);
		AppDriver.settle(100);
		// City 2 has no adverts; going back to city 0 must rebuild the pager with 2 adverts and
		// start again at page 0 with the first dot selected.
		pickCity(home, 2);
		assertEquals(0, pager(home).getAdapter().getCount());
		pickCity(home, 0);
		assertEquals(2, pager(home).getAdapter().getCount());
		assertEquals(0, pager(home).getCurrentItem());
		ViewGroup dots = (ViewGroup) ((ViewGroup) home.findViewById(R.id.adRotator)).getChildAt(1);
		assertEquals(R.drawable.ad_point_selected, drawable((ImageView) dots.getChildAt(0)));
	}

	// ---- the user's steps ----

	private void tap(Activity a, int id) {
		// 100 ms of settling lets click handlers finish and any started screen be queued.
		a.findViewById(id).performClick();
		AppDriver.settle(100);
	}

	/**
	 * A null action expects an explicit start by class; the returned screen lets a test check its
	 * extras.
	 */
	private Activity assertOpens(Activity from, int id, Class<?> cls, String action) {
		tap(from, id);
		Activity a = driver.next();
		assertEquals(cls, a.getClass());
		assertEquals(action, a.getIntent().getAction());
		return a;
	}

	/**
	 * Opens the city list from the city name, picks a row, returns to the home page, and gives the
	 * new city's data 700 ms to load.
	 */
	private void pickCity(Activity home, int index) {
		tap(home, R.id.mainPageCity);
		Activity cities = driver.next();
		shadowOf((ListView) cities.findViewById(R.id.cityList)).performItemClick(index);
		driver.back(cities, home);
		AppDriver.settle(700);
	}

	private void tapAdvert(Activity home, int index) {
		pager(home).setCurrentItem(index);
		// The page is selected first so the pager has created its fragment, which instantiateItem
		// then returns; its first child is the advert image.
		AppDriver.settle(100);
		((ViewGroup) page(pager(home), index)).getChildAt(0).performClick();
		AppDriver.settle(1000);
	}

	/** Takes the log-in prompt to NewLoginActivity, logs the seeded user in and comes back. */
	private void logInFromPrompt(Activity from) {
		// Assumes the latest dialog is a login prompt whose positive button opens
		// NewLoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		Activity login = driver.next();
		((EditText) login.findViewById(R.id.loginTelEditText)).setText(MOBILE);
		((EditText) login.findViewById(R.id.loginCodeEditText)).setText(PASSWORD);
		tap(login, R.id.loginBt);
		AppDriver.settle(1000);
		driver.back(login, from);
	}

	/** The seeded Ningbo activity's vote page, with its 5 candidates. */
	private static void assertVotePageOfActivity1(Activity event) {
		assertTrue(event instanceof EventActivity);
		// event_url carries the activity's id as an int, 1 here, taken from the advert's link.
		assertEquals(1, event.getIntent().getIntExtra("event_url", 0));
		AppDriver.settle(1000);
		ListView candidates = (ListView) event.findViewById(R.id.voteList);
		// Footer rows are excluded, so the count covers candidates only.
		assertEquals(5, candidates.getCount() - candidates.getFooterViewsCount());
	}

	private MainActivity openMain() {
		// Started through the application, so NEW_TASK is required; next resolves the action to
		// MainActivity through the manifest.
		AppDriver.app().startActivity(new Intent("zhekou.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		MainActivity main = (MainActivity) driver.next();
		AppDriver.settle(700);
		return main;
	}

	// ---- what the app shows and keeps ----

	private static ViewPager pager(Activity home) {
		return (ViewPager) home.findViewById(R.id.adrotatorPage);
	}

	private static View page(ViewPager pager, int index) {
		return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String pref(String key) {
		// Read through PreferencesUtils with the "string" type tag, the same way the app reads its
		// settings.
		return (String) new PreferencesUtils(AppDriver.app()).getData(key, "string");
	}

	private static int drawable(ImageView v) {
		// The resource id that the drawable was created from, which is how dot and logo images are
		// told apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static void idle(long millis) {
		// Moves main looper time only and does not wait for background tasks, unlike
		// AppDriver.settle; it is used where timers matter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<Integer> helpShown() {
		List<Integer> images = new ArrayList<Integer>();
		// Each help overlay is identified by the background resource of the first child in its
		// content frame.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof HelperDialog)
				images.add(shadowOf(((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).getBackground())
						.getCreatedFromResId());
		return images;
	}

	/** The seeded user shook the given hours ago, as the shake screen records it. */
	private static void shook(int hoursAgo) {
		DBHelper db = DBHelper.getInstance(AppDriver.app());
		// Deletes the old rows first so only this time counts; userid 1 is the seeded user.
		db.deleteAll("user_shake");
		ContentValues cv = new ContentValues();
		cv.put("userid", "1");
		// Stored as milliseconds since the epoch in text form; 25 hours is 90,000,000 ms.
		cv.put("last_shake_time", String.valueOf(System.currentTimeMillis() - hoursAgo * 3600000L));
		db.insert("user_shake", cv);
	}

	/** The city's stored keywords become older words saved the given days ago. */
	private static void ageKeywords(int days) {
		ContentValues cv = new ContentValues();
		// JSON in the server's reply shape, with a single class 1001 whose word is 旧词.
		cv.put("keywords", "{\"public\":{\"retcode\":1},\"reqdata\":{\"return\":0,\"classes\":[{\"classid\":1001,\"word\":\"旧词\"}]}}");
		// The long literal matters: 31 days is 2,678,400,000 ms, which is past the int range.
		cv.put("update_time", new SimpleDateFormat("yyyy－MM－ddd").format(new Date(System.currentTimeMillis() - days * 86400000L)));
		DBHelper.getInstance(AppDriver.app()).update("city_keywords", cv, "code=100571", null);
	}
}
