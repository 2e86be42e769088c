/*
 * Drives the search page, search results, categories, business circles, city choice and hot
 * remarks screens through AppDriver, all started from one home activity built in setUp. type()
 * puts a keyword in the searchWidgets field and presses searchKeywordBt. results() then takes the
 * next started screen, keeps it in lastResults and returns its shop list, so criterion() and the
 * lastResults checks always act on the newest results screen. Shops are the adapter items that are
 * Shop objects; rows are their joined texts without the trailing separator. Offline cases set
 * HttpService.BASE_URLNEW to OFFLINE, and criteria popups are found among all window root views.
 */
package com.torrania.android.zhezhewang.activity;

import static com.torrania.android.zhezhewang.activity.AppDriver.app;
import static com.torrania.android.zhezhewang.activity.AppDriver.settle;
import static com.torrania.android.zhezhewang.activity.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.HelperDialog;
import com.baidu.location.LocationClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Search, results, categories, business circles, city choice and hot remarks, from the home page. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/** A local port where nothing listens: the service cannot be reached. */
	private static final String OFFLINE = "http://127.0.0.1:1/api";
	/**
	 * The eight areas in the order the circles screen lists them; the hot row shows five of them
	 * in any order.
	 */
	private static final List<String> HZ_AREAS = Arrays.asList("上城区", "下城区", "江干区", "拱墅区", "西湖区", "滨江区", "萧山区", "余杭区");
	private AppDriver driver;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// Each test starts from the same home, whose buttons open every screen tested here.
		home = driver.home();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/**
	 * Native graphics mode measures text, which the width, right-edge and line-count checks below
	 * need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchPageShowsTheHotKindsFiveOfTheCitysAreasAndTheHistory() {
		Activity search = open(R.id.searchMain);
		assertEquals("美食 | 娱乐 | 购物 | 酒店 | 摄影 | 更多", text(search.findViewById(R.id.searchHotKinds)));
		List<String> areas = words(search.findViewById(R.id.searchHotDistinct));
		assertEquals(6, areas.size());
		assertEquals("更多", areas.get(5));
		// The first five are areas of the city in any order; the sixth opens the full list.
		assertTrue(HZ_AREAS.containsAll(areas.subList(0, 5)));
		// Every word of both hot rows must have a width, end inside its row and fit on one line.
		for (int id : new int[] { R.id.searchHotKinds, R.id.searchHotDistinct }) {
			ViewGroup rows = (ViewGroup) search.findViewById(id);
			for (int r = 0; r < rows.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) rows.getChildAt(r);
				for (int i = 0; i < row.getChildCount(); i++) {
					TextView word = (TextView) row.getChildAt(i);
					assertTrue(word.getText() + " is laid out in its row", word.getWidth() > 0 && word.getRight() <= row.getWidth() && word.getLineCount() == 1);
				}
			}
		}
		// A search typed here is the only history entry when the page is opened again.
		type(search, "区");
		search = open(R.id.searchMain);
		assertEquals(Arrays.asList("区"), items((ListView) search.findViewById(R.id.searchHistoryList)));
	}

	@Test
	public void typedKeywordsKeepTheLastEightAHistoryRowSearchesAgainAnEmptyOneOnlyShowsItsNotice() {
		Activity search = open(R.id.searchMain);
		// A keyword of a single space shows the enter-a-keyword toast and starts nothing.
		type(search, " ");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Nine searches, each starting results with its own keyword extra.
		for (int i = 1; i <= 9; i++) {
			type(search, "词" + i);
			assertEquals("词" + i, shadowOf(app()).getNextStartedActivity().getStringExtra("keyword"));
		}
		// Only the last eight are kept, joined with '&', so 词1 was dropped.
		assertEquals("词2&词3&词4&词5&词6&词7&词8&词9", new PreferencesUtils(app()).getData("searchkeys", "string"));
		search = open(R.id.searchMain);
		search.findViewById(R.id.searchWidgets).requestFocus();
		// History rows go oldest first, so row 1 is 词3.
		tap((ListView) search.findViewById(R.id.searchHistoryList), 1);
		assertEquals("词3", driver.next().getIntent().getStringExtra("keyword"));
	}

	@Test
	public void aFieldLeftEmptyCollapsesAndATypedKeywordSurvivesAnotherFocus() {
		Activity search = open(R.id.searchMain);
		EditText edit = (EditText) search.findViewById(R.id.searchWidgets);
		// Focusing and leaving the empty field collapses it: the keyword button hides and the hot
		// areas show.
		edit.requestFocus();
		edit.clearFocus();
		assertFalse(search.findViewById(R.id.searchKeywordBt).isShown());
		assertTrue(search.findViewById(R.id.searchHotDistinctLayout).isShown());
		edit.setText("茶"); // given while collapsed
		assertTrue(search.findViewById(R.id.searchKeywordBt).isShown());
		edit.requestFocus();
		edit.clearFocus();
		// Another focus round keeps the typed text.
		edit.requestFocus();
		assertEquals("茶", edit.getText().toString());
	}

	@Test
	public void aSecondTypedKeywordAfterASearchFindsOnlyItsOwnShops() {
		Activity search = open(R.id.searchMain);
		type(search, "湖畔小厨");
		// Shops 1, 14 and 22 match the first keyword; sorted() makes the check independent of
		// order.
		assertEquals(Arrays.asList(1, 14, 22), sorted(ids(results())));
		lastResults.findViewById(R.id.backSearchResult).performClick();
		driver.back(lastResults, search);
		EditText edit = (EditText) search.findViewById(R.id.searchWidgets);
		edit.requestFocus();
		edit.append("日本料理");
		// The editor's search action starts the second search, and only the new keyword's shops
		// come back.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList(3, 17), sorted(ids(results())));
	}

	@Test
	public void aHotKindSearchesItsMainKindAHotAreaItsShopsAndTheirLastSlotsOpenCategoriesAndCircles() {
		Activity search = open(R.id.searchMain);
		// A hot kind searches its main kind: every shop has main kind 1001.
		find(search.findViewById(R.id.searchHotKinds), "美食").performClick();
		for (Shop s : shops(results()))
			assertEquals(1001, s.getMainkind());
		List<String> areas = words(search.findViewById(R.id.searchHotDistinct));
		String area = areas.get(areas.get(0).equals("余杭区") ? 1 : 0); // the seed has no shop there
		find(search.findViewById(R.id.searchHotDistinct), area).performClick();
		// An area search returns only shops whose address starts with that area.
		List<Shop> shops = shops(results());
		assertFalse(shops.isEmpty());
		for (Shop s : shops)
			assertTrue(s.getAddress().startsWith(area));
		// The more word at the end of each row opens categories for kinds and business circles for
		// areas.
		find(search.findViewById(R.id.searchHotKinds), "更多").performClick();
		assertTrue(driver.next() instanceof CategoryActivity);
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		assertTrue(driver.next() instanceof BusinessCirclesActivity);
	}

	@Test
	public void resultsComeInPagesOfTenAsTheListEndsAndAShopOpensWithItsCouponsAndRemarks() {
		// The keyword matches 27 shops, so the pages give 10, 20 and 27, then the end toast.
		ListView list = search("区");
		assertEquals(10, shops(list).size());
		AppDriver.scrollToEnd(list);
		assertEquals(20, shops(list).size());
		AppDriver.scrollToEnd(list);
		assertEquals(27, shops(list).size());
		AppDriver.scrollToEnd(list);
		assertEquals("没有更多商户了", ShadowToast.getTextOfLatestToast());
		tap(list, 1);
		// The shop screen's intent carries the shop, its one coupon, its remark count of 12 and
		// its remarks.
		Intent shop = driver.next().getIntent();
		assertEquals("湖畔小厨湖滨店", ((Shop) shop.getParcelableExtra("shop")).getName());
		assertEquals(1, shop.getParcelableArrayListExtra("discounts").size());
		assertEquals(12, shop.getIntExtra("remark_num", 0));
		assertTrue(shop.hasExtra("remarks"));
	}

	@Test
	public void anUnknownKeywordShowsTheEmptyViewAndAFailedSearchTheErrorPageWithRetry() {
		search("没有这家店");
		assertTrue(lastResults.findViewById(R.id.emptyLayout).isShown());
		// Saved so it can be put back before the retry.
		String base = HttpService.BASE_URLNEW;
		HttpService.BASE_URLNEW = OFFLINE;
		ListView list = search("区");
		assertTrue(lastResults.findViewById(R.id.errorShops).isShown());
		HttpService.BASE_URLNEW = base;
		// The retry from the error page, online again, brings back the first ten shops.
		lastResults.findViewById(R.id.refreshNet).performClick();
		settle(1000);
		assertTrue(list.isShown());
		assertEquals(10, shops(list).size());
	}

	@Test
	public void theCriteriaBarFiltersByAreaSortAndDiscountAndHidesAndShows() {
		ListView list = search("区");
		// Area row 1 is shown on the criterion and leaves shops 5, 7, 12 and 14.
		criterion(1, 1);
		assertEquals("下城区", ((TextView) lastResults.findViewById(R.id.searchCriterion1)).getText().toString());
		assertEquals(Arrays.asList(5, 7, 12, 14), sorted(ids(list)));
		// Sort row 2 orders them 5, 12, 14, 7; discount row 2 then keeps 12 and 14.
		criterion(2, 2);
		assertEquals(Arrays.asList(5, 12, 14, 7), ids(list));
		criterion(3, 2);
		assertEquals(Arrays.asList(12, 14), ids(list));
		View bar = lastResults.findViewById(R.id.searchCriteriaBar);
		// One tap on the criteria toggle sets the bar's top margin to 0, and a criterion then
		// opens no popup; the next tap gives a positive margin again.
		lastResults.findViewById(R.id.searchCriteria).performClick();
		settle(800);
		assertEquals(0, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).topMargin);
		lastResults.findViewById(R.id.searchCriterion1).performClick();
		assertNull(popup());
		lastResults.findViewById(R.id.searchCriteria).performClick();
		settle(800);
		assertTrue(((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).topMargin > 0);
	}

	@Test
	public void nearestFirstListsShopsByTheirDistanceFromTheSavedFix() {
		ListView list = search("区");
		// Nearest first: each distance is turned into metres, "1.2公里" giving 1200 and "350米" 350,
		// and none may be below the one before.
		criterion(2, 1);
		double last = 0;
		for (Shop s : shops(list)) {
			String d = s.getDistance();
			double m = d.endsWith("公里") ? Double.parseDouble(d.replace("公里", "")) * 1000 : Double.parseDouble(d.replace("米", ""));
			assertTrue(d, m >= last);
			last = m;
		}
	}

	@Test
	public void aNewKeywordFromTheResultsHeaderSearchesWithoutTheMainKind() {
		Activity search = open(R.id.searchMain);
		find(search.findViewById(R.id.searchHotKinds), "美食").performClick();
		ListView list = results();
		// Tapping position 0 shows the results screen's own search layout.
		tap(list, 0);
		assertTrue(lastResults.findViewById(R.id.searchResultSearchLayout).isShown());
		// The new keyword is searched without the food main kind, so shop 4 is found.
		type(lastResults, "KTV");
		settle(1000);
		assertEquals("KTV", ((TextView) lastResults.findViewById(R.id.searchKeyword)).getText().toString());
		assertEquals(Arrays.asList(4), ids(list));
	}

	@Test
	public void theFourListsFromTheHomePageAndTheRankingByKind() {
		// Hot discounts give a first page of ten and no criteria toggle.
		assertEquals(10, shops(list(R.id.goToHotDiscounts, "超值优惠")).size());
		assertFalse(lastResults.findViewById(R.id.searchCriteria).isShown());
		// Recommended shops start with 3, latest shops with 22.
		assertEquals(3, ids(list(R.id.recommendShops, "推荐商户")).get(0).intValue());
		assertEquals(22, ids(list(R.id.latestShops, "最新入驻")).get(0).intValue());
		ListView rank = list(R.id.zkRank, "折扣排行");
		assertEquals(Arrays.asList(15, 1, 6, 10, 2, 19, 3, 14, 7, 11), ids(rank));
		// On the ranking, criterion 2 row 1 narrows the list to one kind, and the keyword label
		// shows that kind.
		criterion(2, 1);
		assertEquals(Arrays.asList(12, 4, 20, 26), ids(rank));
		assertEquals("休闲娱乐", ((TextView) lastResults.findViewById(R.id.searchKeyword)).getText().toString());
		// the ranking opened by its action alone sorts by popularity too
		app().startActivity(new Intent("zhekou.rankdiscount").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertEquals(Arrays.asList(15, 1, 6, 10, 2, 19, 3, 14, 7, 11), ids(results()));
	}

	@Test
	public void theSortHelpShowsOnceAfterTheFirstRun() {
		search("区");
		lastResults.findViewById(R.id.backSearchResult).performClick(); // left before the help came
		// 2.5 s per screen gives the help time to appear.
		settle(2500);
		search("区");
		settle(2500);
		search("区");
		settle(2500);
		int shown = 0;
		// Counts helper dialogs on results screens that are not finishing. One means the left
		// screen showed none and the third screen did not show it again.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof HelperDialog && ((ContextWrapper) d.getContext()).getBaseContext() instanceof SearchResultActivity) {
				assertFalse(((Activity) ((ContextWrapper) d.getContext()).getBaseContext()).isFinishing());
				shown++;
			}
		assertEquals(1, shown);
	}

	@Test
	public void categoriesShowFiveGroupsThatCollapseAndExpandAndAKeywordOpensItsResults() {
		Activity search = open(R.id.searchMain);
		find(search.findViewById(R.id.searchHotKinds), "更多").performClick();
		Activity cat = driver.next();
		ExpandableListView groups = (ExpandableListView) cat.findViewById(R.id.parentList);
		// Five groups; the joined text begins with the first group and its first kinds.
		assertEquals(5, groups.getExpandableListAdapter().getGroupCount());
		assertTrue(text(groups).startsWith("餐饮美食 | 火锅 | 川菜 | 杭帮菜"));
		// Group 0 is collapsed after the second tap and expanded after the third.
		tap(groups, 0);
		tap(groups, 0);
		assertFalse(groups.isGroupExpanded(0));
		tap(groups, 0);
		assertTrue(groups.isGroupExpanded(0));
		assertEquals("餐饮美食", ((TextView) cat.findViewById(R.id.categoryLabelText)).getText().toString());
		// A kind word opens results of its shops, only 15 for 火锅.
		find(groups, "火锅").performClick();
		assertEquals(Arrays.asList(15), ids(results()));
	}

	@Test
	public void aCircleOpensItsShopsAndAnotherAreaInTheResultsLeavesTheCircle() {
		Activity search = open(R.id.searchMain);
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		Activity circles = driver.next();
		settle(500);
		ListView areas = (ListView) circles.findViewById(R.id.areaList);
		assertEquals(HZ_AREAS, items(areas));
		tap(areas, 1);
		// The street list is the first child of the first child of the fragment container.
		ListView streets = (ListView) ((ViewGroup) ((ViewGroup) circles.findViewById(R.id.secondAreaFragment)).getChildAt(0)).getChildAt(0);
		assertEquals("全部 | 武林广场 | 朝晖", text(streets));
		// Row 2, a circle, opens results with shops 12 and 14.
		tap(streets, 2);
		ListView list = results();
		assertEquals(Arrays.asList(12, 14), ids(list));
		// Picking area row 0 in the results drops the circle: the set no longer holds 12 or 14.
		criterion(1, 0);
		assertEquals(Arrays.asList(1, 2, 3, 4, 6, 8, 10), sorted(ids(list)));
	}

	@Test
	public void changeCityShowsTheLocatedCityAndReturnsThePickedOneWhoseFewAreasFillTheHotRow() {
		Activity city = open(R.id.mainPageCity);
		assertEquals("当前定位城市： | 杭州市 | 刷新", text(city.findViewById(R.id.changeCityLocateBar)));
		ListView cities = (ListView) city.findViewById(R.id.cityList);
		assertEquals("杭州市 | 宁波市 | 温州市", text(cities));
		// Picking row 1 finishes the screen with a result, which is handed to home through its
		// shadow.
		tap(cities, 1);
		assertTrue(city.isFinishing());
		shadowOf(home).receiveResult(city.getIntent(), shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		settle(500);
		assertEquals("宁波市", ((TextView) home.findViewById(R.id.mainPageCity)).getText().toString());
		Activity search = open(R.id.searchMain);
		// Ningbo has three areas, so the hot row shows just those and the more word.
		assertEquals("海曙区 | 江北区 | 鄞州区 | 更多", text(search.findViewById(R.id.searchHotDistinct)));
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		assertTrue(driver.next() instanceof BusinessCirclesActivity);
		// offline, the lists saved on the visits above are shown
		HttpService.BASE_URLNEW = OFFLINE;
		search = open(R.id.searchMain);
		assertEquals("海曙区 | 江北区 | 鄞州区 | 更多", text(search.findViewById(R.id.searchHotDistinct)));
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		assertEquals(Arrays.asList("海曙区", "江北区", "鄞州区"), items((ListView) driver.next().findViewById(R.id.areaList)));
		assertEquals("杭州市 | 宁波市 | 温州市", text(open(R.id.mainPageCity).findViewById(R.id.cityList)));
	}

	@Test
	public void aCityWithoutAreasShowsTheBundledHotAreasAndItsListsAndCirclesOpen() {
		Activity city = open(R.id.mainPageCity);
		tap((ListView) city.findViewById(R.id.cityList), 2);
		shadowOf(home).receiveResult(city.getIntent(), shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		settle(500);
		assertEquals("温州市", ((TextView) home.findViewById(R.id.mainPageCity)).getText().toString());
		Activity search = open(R.id.searchMain);
		// This city has no areas: the hot row falls back to bundled names, its latest list is
		// empty and its circles list has no areas.
		assertEquals("西湖区 | 上城区 | 拱墅区 | 滨江区 | 萧山区 | 更多", text(search.findViewById(R.id.searchHotDistinct)));
		list(R.id.latestShops, "最新入驻");
		assertTrue(lastResults.findViewById(R.id.emptyLayout).isShown());
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		assertTrue(items((ListView) driver.next().findViewById(R.id.areaList)).isEmpty());
	}

	@Test
	public void offlineTheSearchPageCirclesAndCitiesFallBackToTheBundledLists() {
		HttpService.BASE_URLNEW = OFFLINE;
		Activity search = open(R.id.searchMain);
		// Offline with nothing saved: the bundled hot areas, all eight areas, and two cities
		// instead of the three the server gives.
		assertEquals("西湖区 | 上城区 | 拱墅区 | 滨江区 | 萧山区 | 更多", text(search.findViewById(R.id.searchHotDistinct)));
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		assertEquals(HZ_AREAS, items((ListView) driver.next().findViewById(R.id.areaList)));
		assertEquals("杭州市 | 宁波市", text(open(R.id.mainPageCity).findViewById(R.id.cityList)));
	}

	@Test
	public void aRefreshWhileLocatingIsIgnored() {
		Activity city = open(R.id.mainPageCity);
		LocationClient.clearFix();
		int toasts = ShadowToast.shownToastCount();
		// The second tap comes while the first locate runs and is ignored: one failure toast, not
		// two.
		city.findViewById(R.id.locateBarRefreshCity).performClick();
		city.findViewById(R.id.locateBarRefreshCity).performClick();
		settle(500);
		assertEquals("定位失败，请检查网络或定位设置", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void aCityScreenLeftWhileLocatingHearsNoLateFailure() {
		Activity city = open(R.id.mainPageCity);
		LocationClient.clearFix();
		city.findViewById(R.id.locateBarRefreshCity).performClick();
		// The screen is left and destroyed before the locate times out, so no toast may follow.
		city.onBackPressed();
		driver.destroy(city);
		int toasts = ShadowToast.shownToastCount();
		settle(11000); // past the app's locate timeout
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void hotRemarksComeInPagesAndARowOpensTheShop() {
		Activity hot = open(R.id.goToHotShops);
		ListView list = (ListView) hot.findViewById(R.id.hotShopsList);
		// Ten remarks on page 1, sixteen after the next page.
		assertEquals(10, items(list).size());
		AppDriver.scrollToEnd(list);
		List<String> rows = items(list);
		assertEquals(16, rows.size());
		tap(list, 0);
		String shop = ((Shop) driver.next().getIntent().getParcelableExtra("shop")).getName();
		// Each row starts with a name, '@' and the shop name, then a separator; that shop is the
		// one the row opens.
		assertTrue(rows.get(0), rows.get(0).matches("[^@ ]+@" + shop + " \\| .*"));
	}

	@Test
	public void aTapOnTheLoadingFooterOpensNothing() {
		ListView list = search("区");
		// while the test holds the server's lock its answers wait, so the next page stays loading
		synchronized (driver.server) {
			// Scrolls near the end, then reports an idle scroll so the list asks for the next
			// page.
			list.setSelectionFromTop(list.getCount() - 2, 0);
			frames();
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			frames();
			View footer = list.getChildAt(list.getChildCount() - 1);
			// The footer is the last child, visible and with a height.
			assertTrue(list.getLastVisiblePosition() == list.getCount() - 1 && footer.getHeight() > 0);
			AppDriver.touch(list, list.getWidth() / 2f, footer.getTop() + footer.getHeight() / 2f);
			frames();
		}
		// After the lock is released the page arrives: 20 shops, and the footer touch started no
		// screen.
		settle(1000);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(20, shops(list).size());
	}

	@Test
	public void backAndARightFlingLeaveWithTheExitAnimation() {
		Activity search = open(R.id.searchMain);
		type(search, "区");
		// The back key on results, the search page and hot remarks each finishes the screen with
		// the push-right exit animation.
		for (Activity a : new Activity[] { driver.next(), search, open(R.id.goToHotShops) }) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertLeft(a);
		}
		find(search.findViewById(R.id.searchHotKinds), "更多").performClick();
		find(search.findViewById(R.id.searchHotDistinct), "更多").performClick();
		for (Activity a : new Activity[] { driver.next(), driver.next(), open(R.id.mainPageCity) }) {
			long t = SystemClock.uptimeMillis();
			// A right fling (down at x 90, moves to 150 and 230, up at 280, 15 ms apart at y 20)
			// finishes the categories, circles and city screens the same way.
			int[] xs = { 90, 150, 230, 280 };
			for (int i = 0; i < xs.length; i++)
				a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, i == 0 ? MotionEvent.ACTION_DOWN
						: i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 20, 0));
			assertLeft(a);
		}
	}

	// ---- helpers ----

	private Activity lastResults;

	private Activity open(int homeButton) {
		home.findViewById(homeButton).performClick();
		Activity a = driver.next();
		// Gives the opened screen 500 ms to load.
		settle(500);
		return a;
	}

	/** Builds the results screen the app opened last and gives its shop list once loaded. */
	private ListView results() {
		lastResults = driver.next();
		settle(800);
		return (ListView) lastResults.findViewById(R.id.searchResultShopList);
	}

	private ListView search(String word) {
		// Starts from a fresh search page each time.
		type(open(R.id.searchMain), word);
		return results();
	}

	private ListView list(int homeButton, String title) {
		home.findViewById(homeButton).performClick();
		ListView list = results();
		// Each home list must open a results screen with its own title.
		assertEquals(title, ((TextView) lastResults.findViewById(R.id.shopListTitle)).getText().toString());
		return list;
	}

	private static void type(Activity a, String word) {
		EditText edit = (EditText) a.findViewById(R.id.searchWidgets);
		// Focus comes first, so the field is expanded when the keyword button is pressed.
		edit.requestFocus();
		edit.setText(word);
		a.findViewById(R.id.searchKeywordBt).performClick();
		settle(300);
	}

	/** Taps criterion 1..3 of the results bar, then row `row` of its list. */
	private void criterion(int n, int row) {
		int[] ids = { R.id.searchCriterion1, R.id.searchCriterion2, R.id.searchCriterion3 };
		// n is 1-based.
		lastResults.findViewById(ids[n - 1]).performClick();
		settle(300);
		tap(popup(), row);
		settle(500);
	}

	private static ListView popup() {
		// Reads the private mViews list of WindowManagerGlobal to see every window's root view,
		// popups included.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View root : roots) {
			ViewGroup box = (ViewGroup) root.findViewById(R.id.searchCriteriaContainer);
			// The first shown criteria container wins; null when none is shown.
			if (box != null && box.isShown()) return (ListView) box.getChildAt(0);
		}
		return null;
	}

	private static void tap(AdapterView<?> list, int position) {
		// getChildAt needs the on-screen index, so the first visible position is subtracted; a row
		// off screen gives a null view.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		settle(800);
	}

	/** Runs the main looper without waiting for the held server. */
	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private static void assertLeft(Activity a) {
		assertTrue(a.isFinishing());
		// The exit animation must be the push-right one.
		assertEquals(R.anim.push_right_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());
	}

	private static TextView find(View v, String text) {
		// Depth-first, this view and then each child in order; returns the first TextView with
		// exactly that text, or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	/** The texts a view shows, " | " between them. */
	private static String text(View v) {
		// Strips only the final " |", so "美食 | 更多 |" becomes "美食 | 更多".
		return texts(v).replaceAll(" \\|$", "");
	}

	private static List<String> words(View row) {
		return Arrays.asList(text(row).split(" \\| "));
	}

	/** The texts of each row of a list (footer aside). */
	private static List<String> items(ListView list) {
		List<String> rows = new ArrayList<String>();
		// getCount includes footers, which are left out.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static List<Shop> shops(ListView list) {
		List<Shop> shops = new ArrayList<Shop>();
		// Positions include headers and footers, which the instanceof check skips.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Shop) shops.add((Shop) list.getItemAtPosition(i));
		return shops;
	}

	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Shop s : shops(list))
			ids.add(s.getId());
		return ids;
	}

	private static List<Integer> sorted(List<Integer> ids) {
		// Sorts a copy, so the list read from the adapter is left in its order.
		List<Integer> copy = new ArrayList<Integer>(ids);
		java.util.Collections.sort(copy);
		return copy;
	}
}
