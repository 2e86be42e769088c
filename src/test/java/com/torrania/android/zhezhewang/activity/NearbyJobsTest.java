/*
 * Drives NearbyActivity from the home page through AppDriver and checks the shop ids in its list
 * against the seeded distances. Ids are read only from adapter items that are Shop objects, so
 * header and footer rows never count. Most checks poll with await until the list matches, then
 * assert once more, because await never fails by itself. Loads are made to fail by pointing
 * HttpService.BASE_URLNEW at loopback port 1 or by marking the default network inactive. The
 * location is set or cleared on the LocationClient class used here. Two tests hold the driver's
 * server lock so its answers wait while the screen changes.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Nearby shops (NearbyActivity) from the home page: the list around the location stand-in's fix,
 * its filters, keyword search, re-locating, the map (NearbyMapFragment) and a shop's own map
 * (ShopMapActivity). Seeded Hangzhou shops by distance from the fix: 1-5 within 500 m, 6-9 1 km,
 * 10-13 2 km, 14-21 5 km, 22-27 further.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void listShowsTheFixAddressAndPagesShopsWithin5kmToTheEnd() {
		Activity a = nearby();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		// The header shows the location's address, and the first page holds the ten nearest shops.
		assertEquals("杭州市上城区延安路", text(a, R.id.nearbyLocation));
		assertIds("1,2,3,4,5,6,7,8,9,10,", list);
		// a tap on the header's address opens no shop
		int[] at = new int[2], from = new int[2];
		// Converts the address view's window position into the list's own coordinates and touches
		// 5 px inside it.
		a.findViewById(R.id.nearbyLocation).getLocationInWindow(at);
		list.getLocationInWindow(from);
		AppDriver.touch(list, at[0] - from[0] + 5, at[1] - from[1] + 5);
		AppDriver.settle(300);
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		// Shops within 5 km are ids 1 to 21, so the pages give 10, 20, then 21, and one more
		// scroll only shows the end toast.
		AppDriver.scrollToEnd(list);
		await(() -> shops(list) == 20);
		AppDriver.scrollToEnd(list);
		await(() -> shops(list) == 21);
		AppDriver.scrollToEnd(list);
		AppDriver.settle(300);
		assertEquals(21, shops(list));
		assertEquals("没有更多商户了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorPageRetriesAndStaysOfflineWhileAFailedNextPageKeepsTheList() {
		Activity home = driver.home();
		String api = HttpService.BASE_URLNEW;
		// Loopback port 1 refuses the request, so the first load ends on the error page.
		HttpService.BASE_URLNEW = "http://127.0.0.1:1/api";
		home.findViewById(R.id.nearbyMain).performClick();
		Activity a = driver.next();
		View error = a.findViewById(R.id.nearbyErrorPage);
		await(error::isShown);
		assertEquals("网络不给力，请稍后再试 | 刷新 |", AppDriver.texts(error));
		// offline: the retry shows no loading dialog, the map hides the error page and the list brings it back
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		a.findViewById(R.id.refreshNet).performClick();
		AppDriver.settle(800);
		// No LoadingDialog may be showing after the offline retry; the latest dialog may be of
		// another kind.
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(error.isShown());
		a.findViewById(R.id.switchShopList).performClick();
		assertFalse(error.isShown());
		a.findViewById(R.id.switchShopList).performClick();
		assertTrue(error.isShown());
		shadowOf(cm).setDefaultNetworkActive(true);
		HttpService.BASE_URLNEW = api;
		// Online again with the real address, the retry loads page 1 and hides the error page.
		a.findViewById(R.id.refreshNet).performClick();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		assertIds("1,2,3,4,5,6,7,8,9,10,", list);
		assertFalse(error.isShown());
		// Only the next page fails: its toast shows, the ten rows stay, and the error page stays
		// hidden.
		HttpService.BASE_URLNEW = "http://127.0.0.1:1/api";
		AppDriver.scrollToEnd(list);
		await(() -> "网络不给力，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// await does not fail on its own, so the toast is asserted after it.
		assertEquals("网络不给力，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(10, shops(list));
		assertFalse(error.isShown());
	}

	@Test
	public void distanceKindSortAndDiscountEachReloadFromPage1() {
		Activity a = nearby();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		// Paging to 20 first shows that each filter starts again from page 1 rather than adding to
		// the loaded pages.
		AppDriver.scrollToEnd(list);
		await(() -> shops(list) == 20);
		// Within 2 km are ids 1 to 13, so page 1 is 1 to 10; within 500 m only 1 to 5 remain.
		a.findViewById(R.id.distance2k).performClick();
		assertIds("1,2,3,4,5,6,7,8,9,10,", list);
		a.findViewById(R.id.distance500).performClick();
		assertIds("1,2,3,4,5,", list);
		pick(a, R.id.searchCriterion1, 2); // 休闲娱乐 = 1002
		assertIds("4,", list);
		// Widening to 5 km keeps the chosen kind: shops 4, 12 and 20.
		a.findViewById(R.id.distance5k).performClick();
		assertIds("4,12,20,", list);
		pick(a, R.id.searchCriterion2, 3); // 最新加入
		assertIds("20,12,4,", list);
		pick(a, R.id.searchCriterion3, 1); // flag 2
		assertIds("4,", list);
		// The criteria bar shows the label of each row picked.
		assertEquals("休闲娱乐 | 最新加入 | 有优惠 |", AppDriver.texts(a.findViewById(R.id.nearbyCriteriaBar)));
	}

	@Test
	public void headerFieldSearchesAKeywordAndKeepsItInTheHistory() {
		Activity a = nearby();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		// Each keyword search replaces the list with only the shops matching that keyword.
		search(a, "湖畔");
		assertIds("1,14,", list);
		search(a, "日本");
		assertIds("3,17,", list);
		touchHeaderField(a);
		// the history list is told of each word added (mend in NearbyActivity's onSearch)
		ListView history = (ListView) a.findViewById(R.id.searchHistoryList);
		assertEquals("湖畔 | 日本 |", AppDriver.texts(history));
		// Tapping history row 0 searches its keyword again and shows the list.
		shadowOf(history).performItemClick(0);
		assertTrue(list.isShown());
		assertIds("1,14,", list);
	}

	@Test
	public void relocatingReloadsAroundTheNewFixAndAFailedFixShowsItsNotice() {
		Activity a = nearby();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		a.findViewById(R.id.nearbyCriteria).performClick(); // the open criteria bar covers the location bar
		AppDriver.settle(600);
		// With no location, relocating shows the failure text and the list keeps its ten shops.
		LocationClient.clearFix();
		a.findViewById(R.id.nearbyRefreshLocation).performClick();
		AppDriver.settle(300);
		assertEquals("定位失败", text(a, R.id.nearbyLocation));
		assertEquals(10, shops(list));
		// A location in another city shows its address without the leading province, as the first
		// address also did, and the list holds only the shops near it, 28 and 29.
		LocationClient.setFix(29.869, 121.545, "宁波市", "浙江省宁波市海曙区中山西路");
		a.findViewById(R.id.nearbyRefreshLocation).performClick();
		AppDriver.settle(300);
		assertEquals("宁波市海曙区中山西路", text(a, R.id.nearbyLocation));
		assertIds("28,29,", list);
	}

	@Test
	public void relocatingAMinuteLaterFetchesTheListAgain() throws Exception {
		Activity a = nearby();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		// Renames shop 1 on the server; a cached answer would leave the old name.
		driver.server.set("shops", 1, "name", "湖畔新店");
		ContentValues old = new ContentValues();
		// Backdates every request_cache row by 61 s, past a minute, so the next request does not
		// reuse the cached answer.
		old.put("timestamp", System.currentTimeMillis() - 61000);
		DBHelper.getInstance(a).update("request_cache", old, null, null);
		a.findViewById(R.id.nearbyRefreshLocation).performClick();
		// Reads the first item after the header rows, which is the nearest shop, id 1.
		BooleanSupplier renamed = () -> "湖畔新店".equals(((Shop) list.getAdapter().getItem(list.getHeaderViewsCount())).getName());
		await(renamed);
		assertTrue(renamed.getAsBoolean());
	}

	@Test
	public void leavingBeforeTheFixStopsLocatingSoTheClosedScreenLoadsNothing() {
		driver.home().findViewById(R.id.nearbyMain).performClick();
		// The screen is built by hand from the started intent, so that its pause, stop and destroy
		// can be driven here.
		ActivityController<NearbyActivity> c = Robolectric.buildActivity(NearbyActivity.class,
				shadowOf(AppDriver.app()).getNextStartedActivity()).create().start().resume();
		c.get().findViewById(R.id.backNearby).performClick(); // before the fix came
		c.pause().stop().destroy();
		AppDriver.settle(11000); // past the app's locate timeout
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof LoadingDialog);
		// The loading bar is still visible, which shows that nothing was loaded after the screen
		// closed.
		assertTrue(c.get().findViewById(R.id.nearbyLoadingBar).getVisibility() == View.VISIBLE);
	}

	@Test
	public void mapMarksEachShopByKindAndThePositionAndItsPopupOpensTheShop() {
		Activity a = nearby();
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		// Limits the map to shops 1 to 5 so that its markers can be counted.
		a.findViewById(R.id.distance500).performClick();
		assertIds("1,2,3,4,5,", list);
		a.findViewById(R.id.switchShopList).performClick();
		AppDriver.settle(300);
		assertFalse(a.findViewById(R.id.nearbyShopListContainer).isShown());
		MapView map = (MapView) a.findViewById(R.id.nearbyShopMap);
		assertTrue(map.isShown());
		// One marker per shop by main kind, in list order, then the position marker last: six
		// children.
		int[] icons = { R.drawable.icon_nearby_food, R.drawable.icon_nearby_food, R.drawable.icon_nearby_food,
				R.drawable.icon_nearby_entertain, R.drawable.icon_nearby_shopping, R.drawable.icon_marker };
		assertEquals(icons.length, map.getChildCount());
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], shadowOf(((ImageView) map.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		// Child 3 is shop 4's marker. Tapping it adds a popup as the next child, and tapping the
		// popup loads and opens the shop.
		View ktv = map.getChildAt(3);
		assertEquals("欢唱量贩KTV", ktv.getContentDescription());
		ktv.performClick();
		await(() -> map.getChildCount() == icons.length + 1);
		assertEquals(icons.length + 1, map.getChildCount());
		map.getChildAt(icons.length).performClick();
		Activity shop = nextAfterLoading();
		assertTrue(shop instanceof ShopActivity);
		assertEquals("欢唱量贩KTV", text(shop, R.id.shopName));
		a.findViewById(R.id.switchShopList).performClick();
		AppDriver.settle(300);
		assertFalse(map.isShown());
		assertTrue(list.isShown());
		assertIds("1,2,3,4,5,", list);
		// the shops of another distance come while the map shows (the server waits till then)
		synchronized (driver.server) {
			a.findViewById(R.id.distance1k).performClick();
			// Idles 100 ms so the 1 km request is sent before the switch to the map; its answer
			// waits on the lock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			a.findViewById(R.id.switchShopList).performClick();
		}
		// The list was updated while hidden and now holds 1 to 9.
		assertIds("1,2,3,4,5,6,7,8,9,", list);
		a.findViewById(R.id.switchShopList).performClick();
		AppDriver.settle(300);
		assertTrue(AppDriver.texts(list).contains("湖畔小厨湖滨店"));
	}

	@Test
	public void shopAddressWithoutAMapAppOpensTheShopMapWhoseMarkerShowsItsName() {
		Activity a = nearby();
		shadowOf((ListView) a.findViewById(R.id.nearbyShops)).performItemClick(2);
		Activity shop = nextAfterLoading();
		// With no map app to take the address, the tap opens ShopMapActivity.
		shop.findViewById(R.id.shopLocationLayout).performClick();
		Activity m = driver.next();
		assertTrue(m instanceof ShopMapActivity);
		MapView map = (MapView) m.findViewById(R.id.shopMap);
		View marker = map.getChildAt(0);
		assertEquals("蜀香川菜馆", marker.getContentDescription());
		// The marker's bottom-centre sits on the map's centre, where the shop's position is drawn.
		assertEquals(map.getWidth() / 2, (marker.getLeft() + marker.getRight()) / 2);
		assertEquals(map.getHeight() / 2, marker.getBottom());
		int before = map.getChildCount();
		marker.performClick();
		AppDriver.settle(300);
		// Tapping the marker adds a popup as the next child, centred the same way, with its bottom
		// 32 px above the centre.
		assertEquals(before + 1, map.getChildCount());
		View popup = map.getChildAt(before);
		assertEquals(map.getWidth() / 2, (popup.getLeft() + popup.getRight()) / 2);
		assertEquals(map.getHeight() / 2 - 32, popup.getBottom());
	}

	private Activity nearby() {
		driver.home().findViewById(R.id.nearbyMain).performClick();
		Activity a = driver.next();
		// Gives the first location and page 500 ms to arrive.
		AppDriver.settle(500);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The ids of the shops the list holds, in order. */
	private static String ids(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each id is followed by a comma, so page 1 reads "1,2,…,10,".
			if (adapter.getItem(i) instanceof Shop) sb.append(((Shop) adapter.getItem(i)).getId()).append(',');
		}
		return sb.toString();
	}

	/** Lets the app run until the condition holds, at most about 5 s more. */
	private static void await(BooleanSupplier done) {
		// Returns without failing when time runs out, so callers assert again afterwards.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) AppDriver.settle(100);
	}

	private static void assertIds(String expected, ListView list) {
		await(() -> expected.equals(ids(list)));
		assertEquals(expected, ids(list));
	}

	/** The screen that a task started once its data came (GetShopTask). */
	private Activity nextAfterLoading() {
		// peek leaves the intent in place, so driver.next() still takes it.
		await(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
		return driver.next();
	}

	private static int shops(ListView list) {
		// split drops the trailing empty piece, so "1,2,3," counts 3.
		return ids(list).split(",").length;
	}

	/** Taps a criterion of the bar and the given row of the list that pops up. */
	private static void pick(Activity a, int criterion, int row) {
		a.findViewById(criterion).performClick();
		AppDriver.settle(200);
		// The criterion's options are the first child of the container in the latest popup window.
		ViewGroup box = (ViewGroup) shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.nearbySearchCriteriaContainer);
		shadowOf((ListView) box.getChildAt(0)).performItemClick(row);
	}

	private static void touchHeaderField(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.nearbyShops);
		AppDriver.settle(100);
		// The search field is in the list's header row, child 0.
		EditText field = (EditText) list.getChildAt(0).findViewById(R.id.searchWidgets);
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) inside the field, stamped with the current uptime.
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppDriver.settle(200);
	}

	private static void search(Activity a, String keyword) {
		touchHeaderField(a);
		// The keyword goes into the field of the search layout the touch opened, not into the
		// header's field.
		View layout = a.findViewById(R.id.nearbySearchLayout);
		((EditText) layout.findViewById(R.id.searchWidgets)).setText(keyword);
		layout.findViewById(R.id.searchKeywordBt).performClick();
	}
}
