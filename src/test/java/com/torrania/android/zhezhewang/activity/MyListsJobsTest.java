/*
 * Drives the lists reached from the home menu (coupons, collections, footprints, remarks and
 * messages), both signed in and signed out, through AppDriver, which logs in, starts each next
 * screen and lets queued work run. Each test opens its screen from one cached home activity. It
 * reads rows by building fresh row views from the adapter and asserts on their joined texts.
 * Failures come from pointing the static HttpService.BASE_URLNEW at an address where requests
 * fail, or from switching every shadowed connection off; the saved base address must go back
 * before the next request. Tests that hold background loads set an AsyncTask executor that only
 * queues tasks, run those tasks by hand, then clear it again.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.PreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** My coupons, collections, footprints, remarks and messages, opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class MyListsJobsTest {
	/**
	 * Loopback port 9 serves as an address where requests fail. Tests swap it into
	 * HttpService.BASE_URLNEW so that one load or delete fails while the phone still reports a
	 * network.
	 */
	private static final String DEAD = "http://127.0.0.1:9/api";
	private AppDriver driver;
	private Activity home;
	/**
	 * The base address read before any test changes it, written back into HttpService.BASE_URLNEW
	 * after each forced failure.
	 */
	private String api;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		api = HttpService.BASE_URLNEW;
	}

	@After
	public void tearDown() {
		// Clears any queuing executor a test left in place, so that a test failing between
		// override and reset does not leave later AsyncTasks queued instead of run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		driver.stop();
	}

	/**
	 * Signs in with the seeded account; tests that skip this see the local database tables and the
	 * login prompts instead.
	 */
	private void login() {
		driver.login("13800000001", "123456");
		AppDriver.settle(100);
	}

	private Activity open(int menu) {
		// Home is built once and reused, so every later open clicks a menu item on the same home,
		// and driver.next() returns the screen that click started.
		if (home == null) home = driver.home();
		home.findViewById(menu).performClick();
		Activity a = driver.next();
		AppDriver.settle(100);
		return a;
	}

	private Activity tap(ListView list, int position) {
		// Clicks the row through the list's shadow and lets the started work run, then takes the
		// screen the click started.
		shadowOf(list).performItemClick(position);
		AppDriver.settle(100);
		return driver.next();
	}

	private static int rows(ListView list) {
		// Footer views are not rows: with two coupons and the loading footer the adapter counts 3,
		// and this returns 2.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String row(ListView list, int position) {
		// Builds a new view for the position with no recycled view, so the row can be read whether
		// or not it is on screen; the joined texts end with a trailing " |".
		return AppDriver.texts(list.getAdapter().getView(position, null, list));
	}

	/** Puts every connection the phone knows up or down (down: no network). */
	private static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each known connection type gets a fresh NetworkInfo in the wanted state, so code that
		// checks any one of them sees the same answer; the available flag stays true and only the
		// state changes.
		for (NetworkInfo n : cm.getAllNetworkInfo())
			shadowOf(cm).setNetworkInfo(n.getType(), ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, n.getType(), 0, true, up ? NetworkInfo.State.CONNECTED
					: NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void myCouponsListTheServerCouponsAndOpenOne() {
		login();
		Activity a = open(R.id.myTickets);
		ListView list = (ListView) a.findViewById(R.id.myTicketsList);
		// The account holds two coupons on the server, so the first page already holds them all,
		// and the next scroll only shows the end toast.
		assertEquals(2, rows(list));
		assertEquals("湖畔小厨湖滨店 | 凭券享8.8折 | 有效期至：2030-12-31 |", row(list, 0));
		AppDriver.scrollToEnd(list);
		assertEquals("没有更多优惠券了", ShadowToast.getTextOfLatestToast());
		// Row 1 opens DiscountActivity, whose screen shows that coupon's condition text.
		Activity d = tap(list, 1);
		assertTrue(d instanceof DiscountActivity);
		assertTrue(AppDriver.texts(d.getWindow().getDecorView()).contains("满100减20"));
	}

	@Test
	public void loggedOutCouponsPageTheLocalTableAndWarnOneToThreeDaysAhead() {
		DBHelper db = DBHelper.getInstance(AppDriver.app());
		// Twelve local coupons with overday cycling 0,1,2,3,4,0,1,…; the signed-out list shows
		// them highest id first, ten to a page.
		for (int i = 0; i < 12; i++) {
			ContentValues cv = new ContentValues();
			cv.put("discount_id", i + 1);
			cv.put("name", "券" + i);
			cv.put("shopname", "店" + i);
			cv.put("endtime", "2030-01-01");
			cv.put("overday", i % 5);
			cv.put("vip", 0);
			db.insert("discounts", cv);
		}
		Activity a = open(R.id.myTickets);
		ListView list = (ListView) a.findViewById(R.id.myTicketsList);
		assertEquals(10, rows(list));
		// 店11 has overday 11 % 5 = 1 and warns. 店10 has 0 and does not. 店8 has 3 and 店6 has 1, so
		// both warn. 店5 is back at 0, with no warning.
		assertEquals("店11 | 券11 | 有效期至：2030-01-01 | 还有1天过期 |", row(list, 0));
		assertEquals("店10 | 券10 | 有效期至：2030-01-01 |", row(list, 1));
		assertEquals("店8 | 券8 | 有效期至：2030-01-01 | 还有3天过期 |", row(list, 3));
		assertEquals("店6 | 券6 | 有效期至：2030-01-01 | 还有1天过期 |", row(list, 5));
		assertEquals("店5 | 券5 | 有效期至：2030-01-01 |", row(list, 6));
		// The next page brings the last two rows, so the count is 12 with 店0 last.
		AppDriver.scrollToEnd(list);
		assertEquals(12, rows(list));
		assertEquals("店0 | 券0 | 有效期至：2030-01-01 |", row(list, 11));
		// A further scroll finds nothing more: the end toast shows and the count stays at 12.
		AppDriver.scrollToEnd(list);
		assertEquals("没有更多优惠券了", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rows(list));
	}

	@Test
	public void myCollectionsOpenAShopAndDeleteTheTickedOnes() {
		login();
		Activity a = open(R.id.myCollections);
		ListView list = (ListView) a.findViewById(R.id.myCollectionsList);
		// Three collections on the server; row 1 is the shop left after the delete below.
		assertEquals(3, rows(list));
		assertEquals("蜀香川菜馆 | 上城区平海路8号 | 满100减20 |", row(list, 0));
		Activity shop = tap(list, 1);
		assertTrue(AppDriver.texts(shop.getWindow().getDecorView()).contains("武林银泰百货"));
		// Edit mode is turned on, then rows 0 and 2 are ticked on their on-screen checkboxes.
		a.findViewById(R.id.editMyCollections).performClick();
		((CheckBox) list.getChildAt(0).findViewById(R.id.delShopFocus)).setChecked(true);
		((CheckBox) list.getChildAt(2).findViewById(R.id.delShopFocus)).setChecked(true);
		// Fails one delete and re-enters edit mode, so the next click is a real delete.
		failedDeleteKeepsTheTickOfRow2(a, R.id.editMyCollections, list, R.id.delShopFocus);
		// Deletes the ticked rows. Going from 3 rows to 1 shows that the tick on row 0 also
		// outlived the failed delete.
		a.findViewById(R.id.editMyCollections).performClick();
		AppDriver.settle(100);
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(list));
		// Reopening asks the server again, so a single row here means the delete reached it.
		list = (ListView) open(R.id.myCollections).findViewById(R.id.myCollectionsList);
		assertEquals(1, rows(list));
		assertTrue(row(list, 0).startsWith("武林银泰百货"));
	}

	@Test
	public void loggedOutCollectionsKeepTheLocalRowsAndDeleteThem() {
		DBHelper db = DBHelper.getInstance(AppDriver.app());
		// Two rows in the local shop_collect table, which the signed-out list reads.
		for (int id : new int[] { 6, 7 }) {
			ContentValues cv = new ContentValues();
			cv.put("shop_id", id);
			cv.put("shop_name", "本地店" + id);
			cv.put("address", "地址" + id);
			db.insert("shop_collect", cv);
		}
		Activity a = open(R.id.myCollections);
		ListView list = (ListView) a.findViewById(R.id.myCollectionsList);
		assertEquals("本地店6 | 地址6 |", row(list, 0));
		// Two local rows make no second page; the list stays shown after its end is reached.
		AppDriver.scrollToEnd(list);
		assertTrue(list.isShown());
		assertEquals(2, rows(list));
		// Ticks row 0 in edit mode; the second click deletes it from both the list and the table.
		a.findViewById(R.id.editMyCollections).performClick();
		((CheckBox) list.getChildAt(0).findViewById(R.id.delShopFocus)).setChecked(true);
		a.findViewById(R.id.editMyCollections).performClick();
		assertEquals(1, rows(list));
		assertEquals("本地店7 | 地址7 |", row(list, 0));
		assertEquals(1, db.query("shop_collect", null, null, null).getCount());
		assertTrue(tap(list, 0) instanceof ShopActivity);
		// Remarks and messages need a sign-in, so each of these menu items shows a dialog instead
		// of a screen.
		home.findViewById(R.id.myRemarks).performClick();
		assertEquals("登录后才能查看我的点评", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		home.findViewById(R.id.myMessages).performClick();
		assertEquals("登录后才能查看我的消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void favouritesSecondFormDeleteTheTickedShops() {
		login();
		home = driver.home();
		// The screen is started straight from an intent, not from a home menu item.
		Activity a = driver.start(MyPageCollectActivity.class, new Intent(home, MyPageCollectActivity.class));
		ListView list = (ListView) a.findViewById(R.id.collectList);
		assertEquals(3, rows(list));
		TextView edit = (TextView) a.findViewById(R.id.myPageCollectEdit);
		// The edit label switches to its done text while edit mode is on.
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		((CheckBox) list.getChildAt(1).findViewById(R.id.collectItemDelete)).setChecked(true);
		// With the base address unreachable the delete fails, and all three rows stay.
		HttpService.BASE_URLNEW = DEAD;
		edit.performClick();
		AppDriver.settle(100);
		assertEquals(3, rows(list));
		HttpService.BASE_URLNEW = api;
		// Back online, the same click with the tick still set deletes row 1, shows the success
		// toast and restores the edit label.
		edit.performClick();
		AppDriver.settle(100);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("编辑", edit.getText().toString());
		assertEquals(2, rows(list));
		// The other collections screen reads the same server list and now shows only the two shops
		// left.
		list = (ListView) open(R.id.myCollections).findViewById(R.id.myCollectionsList);
		assertEquals("蜀香川菜馆 | 上城区平海路8号 | 满100减20 | 时光写真馆 | 西湖区北山路18号 |", AppDriver.texts(list));
	}

	@Test
	public void favouritesSecondFormTakeTheEditTapWhileLoading() {
		login();
		home = driver.home();
		// AsyncTasks go into this list instead of running, so the load is still pending when edit
		// mode is turned on.
		List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		Activity a = driver.start(MyPageCollectActivity.class, new Intent(home, MyPageCollectActivity.class));
		a.findViewById(R.id.myPageCollectEdit).performClick();
		// Running the held tasks delivers the rows after the edit tap, and their delete boxes must
		// still show.
		for (Runnable r : waiting) r.run();
		ShadowPausedAsyncTask.overrideExecutor(null);
		AppDriver.settle(100);
		ListView list = (ListView) a.findViewById(R.id.collectList);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.collectItemDelete).getVisibility());
	}

	@Test
	public void footprintsComeFromTheServerOnlineAndFromThisPhoneOffline() {
		login();
		// Opening collection row 1 visits that shop; offline, the footprints list shows just that
		// visit.
		tap((ListView) open(R.id.myCollections).findViewById(R.id.myCollectionsList), 1);
		// Both the connectivity state and the address are cut, so neither the network check nor
		// the request reaches the server.
		network(false);
		HttpService.BASE_URLNEW = DEAD;
		ListView list = (ListView) open(R.id.mySteps).findViewById(R.id.myStepsList);
		assertEquals("武林银泰百货 | 下城区武林广场1号 |", AppDriver.texts(list));
		network(true);
		HttpService.BASE_URLNEW = api;
		// Online, the footprints come from the server: two rows, the second a shop other than the
		// one visited.
		list = (ListView) open(R.id.mySteps).findViewById(R.id.myStepsList);
		assertEquals(2, rows(list));
		assertTrue(row(list, 1).startsWith("欢唱量贩KTV"));
		Activity shop = tap(list, 1);
		assertTrue(AppDriver.texts(shop.getWindow().getDecorView()).contains("欢唱量贩KTV"));
	}

	@Test
	public void myRemarksListTheUsersRemarksAndOpenTheShop() {
		login();
		ListView list = (ListView) open(R.id.myRemarks).findViewById(R.id.myRemarksList);
		// Two remarks on the server; scrolling to the end shows the end toast, and row 0 opens its
		// shop.
		assertEquals(2, rows(list));
		assertTrue(row(list, 0).contains("小杭 | 人均：￥80 | 排队有点久，味道不错。"));
		AppDriver.scrollToEnd(list);
		assertEquals("没有更多点评了", ShadowToast.getTextOfLatestToast());
		Activity shop = tap(list, 0);
		assertTrue(AppDriver.texts(shop.getWindow().getDecorView()).contains("湖畔小厨湖滨店"));
	}

	@Test
	public void messagesOpenAnUnreadOneAsReadAndDeleteTheTickedOnes() {
		login();
		home = driver.home();
		ZhekouApp app = (ZhekouApp) home.getApplication();
		// The home badge shows two unread messages before the list is opened.
		assertEquals("2", ((TextView) home.findViewById(R.id.unreadMsgNum)).getText().toString());
		Activity a = open(R.id.myMessages);
		ListView list = (ListView) a.findViewById(R.id.myMessagesList);
		assertEquals(3, rows(list));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("投票活动开始了 | 最美笑脸投票活动正在进行。 |", AppDriver.texts(first));
		// Row 0 is unread and shows the unread mark.
		assertEquals(View.VISIBLE, first.findViewById(R.id.unReadMsgMark).getVisibility());
		Activity m = tap(list, 0);
		// Opening it marks it read, which lowers the app's unread count from 2 to 1.
		assertEquals(1, app.getUnReadMessageNumber());
		assertTrue(AppDriver.texts(m.getWindow().getDecorView()).contains("投票活动开始了 | 最美笑脸投票活动正在进行。"));
		// Row 2 is ticked in edit mode; the helper fails one delete and comes back to edit mode
		// with the tick kept.
		a.findViewById(R.id.editMyMessages).performClick();
		((CheckBox) list.getChildAt(2).findViewById(R.id.editMyMsg)).setChecked(true);
		failedDeleteKeepsTheTickOfRow2(a, R.id.editMyMessages, list, R.id.editMyMsg);
		// Deletes row 2. After reopening there are two rows: row 0, opened above, has no unread
		// mark, and row 1 still has it.
		a.findViewById(R.id.editMyMessages).performClick();
		AppDriver.settle(100);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		list = (ListView) open(R.id.myMessages).findViewById(R.id.myMessagesList);
		assertEquals(2, rows(list));
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.unReadMsgMark).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.unReadMsgMark).getVisibility());
	}

	/** Deletes while the service is gone, then opens edit mode again: the ticked row 2 still shows its tick. */
	private void failedDeleteKeepsTheTickOfRow2(Activity a, int edit, ListView list, int box) {
		// First click with the address unreachable: the delete is tried and fails.
		HttpService.BASE_URLNEW = DEAD;
		a.findViewById(edit).performClick();
		AppDriver.settle(100);
		// The address is put back first, so the caller's later delete reaches the server.
		HttpService.BASE_URLNEW = api;
		a.findViewById(edit).performClick();
		// A fresh row view, built without the on-screen CheckBox, still shows the tick, so the
		// tick is held by the adapter's data.
		assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(box)).isChecked());
	}

	/** Leaves the app from home with offline caching on, starts it again and loses the network. */
	private void leaveCachingAndComeBackOffline(String mobile, String password) {
		// Mounted external storage lets the cache files under FileUtils.CACHE_MY be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		driver.login(mobile, password);
		AppDriver.settle(100);
		Activity first = driver.home();
		// Turns offline caching on for this account before leaving.
		new PreferencesUtils(first).saveData("cachedata", true);
		// The messages cache file is removed first, so its appearance later marks that the caching
		// work has run.
		File written = new File(FileUtils.CACHE_MY, "messages");
		written.delete();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Two back presses on home leave the app.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Runs the services that leaving started, which write the cache.
		driver.runStartedServices();
		// Waits up to 100 × 200 ms for the messages file, stopping early once it exists.
		for (int i = 0; i < 100 && !written.exists(); i++) AppDriver.settle(200);
		// A new home is built as the restarted app, then both network and address are cut.
		home = driver.home();
		network(false);
		HttpService.BASE_URLNEW = DEAD;
	}

	@Test
	public void offlineTheListsShowTheCopyCachedWhenTheAppWasLeft() {
		leaveCachingAndComeBackOffline("13800000001", "123456");
		// Each list is filled from the copy cached on leaving, since both network and server are
		// unreachable.
		ListView t = (ListView) open(R.id.myTickets).findViewById(R.id.myTicketsList);
		assertTrue(row(t, 1).startsWith("蜀香川菜馆"));
		ListView c = (ListView) open(R.id.myCollections).findViewById(R.id.myCollectionsList);
		assertEquals(3, rows(c));
		ListView r = (ListView) open(R.id.myRemarks).findViewById(R.id.myRemarksList);
		assertTrue(row(r, 1).contains("音响效果很好。"));
		ListView m = (ListView) open(R.id.myMessages).findViewById(R.id.myMessagesList);
		assertTrue(row(m, 2).startsWith("欢迎加入"));
		// each copy is the first page: its end asks no page 1 again, so the list stays shown
		for (ListView l : new ListView[] { t, c, r, m }) AppDriver.scrollToEnd(l);
		// One string holds all four results, so a failure shows which lists were hidden.
		assertEquals("true true true true", t.isShown() + " " + c.isShown() + " " + r.isShown() + " " + m.isShown());
	}

	@Test
	public void offlineMessagesOfAUserWithNoneShowTheEmptyView() {
		leaveCachingAndComeBackOffline("13800000003", "111111");
		// For the account with no messages, the offline screen shows the empty layout instead of a
		// list.
		assertTrue(open(R.id.myMessages).findViewById(R.id.emptyLayout).isShown());
	}

	@Test
	public void aRetryFromTheErrorViewBringsTheLoadedListBack() {
		login();
		home = driver.home();
		// Each row pairs a home menu item with its screen's list id and error view id.
		int[][] screens = { { R.id.myTickets, R.id.myTicketsList, R.id.errorTickets },
				{ R.id.myCollections, R.id.myCollectionsList, R.id.errorCollections },
				{ R.id.myRemarks, R.id.myRemarksList, R.id.errorRemarks },
				{ R.id.myMessages, R.id.myMessagesList, R.id.errorMessages } };
		for (int[] s : screens) {
			// the request starts online and finds the network gone when it ends
			List<Runnable> waiting = new ArrayList<Runnable>();
			ShadowPausedAsyncTask.overrideExecutor(waiting::add);
			home.findViewById(s[0]).performClick();
			Activity a = driver.next();
			// Network and address are cut after the screen started but before its queued load
			// runs, so the load fails.
			network(false);
			HttpService.BASE_URLNEW = DEAD;
			for (Runnable r : waiting) r.run();
			ShadowPausedAsyncTask.overrideExecutor(null);
			AppDriver.settle(100);
			View error = a.findViewById(s[2]);
			ListView list = (ListView) a.findViewById(s[1]);
			assertTrue(error.isShown());
			network(true);
			HttpService.BASE_URLNEW = api;
			// The retry runs online; it must bring the list back and hide the error view.
			error.findViewById(R.id.refreshNet).performClick();
			AppDriver.settle(100);
			assertTrue(list.isShown());
			assertFalse(error.isShown());
			// Messages and collections hold three rows on the server; coupons and remarks hold
			// two.
			assertEquals(s[0] == R.id.myMessages || s[0] == R.id.myCollections ? 3 : 2, rows(list));
		}
	}
}
