/*
 * Robolectric tests that drive a shop's page and every screen reached from it against the
 * AppDriver test server: coupons, map and dialling, follow, sharing, remarks with photos, the
 * photo pager, branches, intro and activity votes. Most tests reach a shop the way a user does,
 * through shop(), which opens the recommended list and clicks the row with the wanted id. Because
 * requests complete asynchronously, the helpers poll with until(), which runs the app in 100 ms
 * steps. next() waits for an activity start before taking it from the driver, and toast() waits
 * for a toast text and then clears the toast record so the next wait cannot match a stale one.
 * Lists carry a footer row, so row counts always subtract one.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.api.StatusesAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A shop's page and what it leads to: coupons, map, follow, share, remarks, photos, branches, intro, votes. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
	/**
	 * Credentials of the server's user 1, used by login().
	 */
	private static final String USER = "13800000001", PASSWORD = "123456";
	/**
	 * Nineteen characters, enough to pass the remark length check that rejects the
	 * fourteen-character text typed in writeARemarkWithACameraPhotoAndSeeItAtOnce.
	 */
	private static final String REMARK = "这家店的西湖醋鱼非常好吃，环境也不错。";
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		// A fresh driver per test, stopped in tearDown, so server data and app state do not carry
		// over between tests.
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void shopPageShowsTheShopItsCouponsRemarkAndPhotosAndRecordsTheVisit() {
		ShopActivity a = shop(1);
		String texts = AppDriver.texts(a.getWindow().getDecorView());
		// Each string must occur somewhere in the joined texts of the whole window, so the order
		// of these entries does not matter.
		for (String s : new String[] { "湖畔小厨湖滨店", "环境： | 4 | 服务： | 5", "上城区湖滨路12号", "0571-87000001", "查看其他分店",
				"凭券享8.8折", "地道杭帮菜，临湖而坐。", "可停车 | 有包厢 | 可刷卡", "(12) | 吃货阿明 | 人均：￥90 | 西湖醋鱼很地道" })
			assertTrue(s, texts.contains(s));
		assertNotNull(((ImageView) a.findViewById(R.id.shopLogo)).getDrawable());
		assertEquals(3, ((GridView) a.findViewById(R.id.shopImages)).getAdapter().getCount());
		// Opening the page records the visit under shop id 1 in the app's view steps.
		assertTrue(ZhekouApp.getInstance().getViewSteps().containsKey(1));
	}

	@Test
	public void anEmptyReplyWhenAShopOpensShowsTheNetworkNotice() throws Exception {
		driver.home().findViewById(R.id.recommendShops).performClick();
		Activity results = next(SearchResultActivity.class);
		ListView list = (ListView) results.findViewById(R.id.searchResultShopList);
		// More than one entry means at least one shop besides the footer row has arrived.
		until(() -> list.getAdapter().getCount() > 1);
		// Port 0 makes the server pick a free port. The handler answers 200 with a length of -1,
		// which sends headers and no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		empty.start();
		// Only the base URL for the shop request is redirected; the list above was loaded from the
		// normal server before this.
		HttpService.BASE_URLNEW = "http://127.0.0.1:" + empty.getAddress().getPort() + "/api";
		list.performItemClick(null, 0, 0);
		toast(results, R.string.netError);
		empty.stop(0);
	}

	@Test
	public void aCouponOpensItsPageAndAVipCouponAsksALoggedOutUserToLogIn() {
		ShopActivity a = shop(1);
		tap(a, "凭券享8.8折");
		Activity d = driver.next();
		assertTrue(d instanceof DiscountActivity);
		assertEquals(View.VISIBLE, d.findViewById(R.id.discountBottomBar).getVisibility());
		a = shop(3);
		tap(a, "VIP会员专享7折");
		// Logged out, a VIP coupon starts nothing and shows a login prompt instead.
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.loginToSeeDiscount), shadowOf(login).getMessage());
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		// Confirming the prompt is what starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void addressOpensAMapAppOrTheShopMapPhoneDialsAndTheCardGoesToContacts() throws Exception {
		ShopActivity a = shop(1);
		a.findViewById(R.id.shopLocationLayout).performClick();
		Intent map = started();
		assertEquals(ShopMapActivity.class.getName(), map.getComponent().getClassName());
		// The extra keys latitude and longtitude are the ones the app reads, spelled as they
		// stand.
		assertEquals("30.2759", map.getStringExtra("latitude"));
		assertEquals("120.1551", map.getStringExtra("longtitude"));
		ComponentName baidu = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.MapActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("bdapp");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(baidu);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(baidu, filter);
		a.findViewById(R.id.shopLocationLayout).performClick();
		map = started();
		assertEquals("com.baidu.BaiduMap", map.getPackage());
		assertTrue(map.getDataString().startsWith("bdapp://map/marker?location=30.2759,120.1551"));
		a.findViewById(R.id.shopTelLayout).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-87000001", dial.getDataString());
		a.findViewById(R.id.downShopCard).performClick();
		Intent card = started();
		assertEquals(Intent.ACTION_INSERT, card.getAction());
		assertEquals("湖畔小厨湖滨店", card.getStringExtra("name"));
		assertEquals("0571-87000001", card.getStringExtra("phone"));

		// With shop 2's latitude blank, the location tap only toasts noMapInfo and starts nothing.
		driver.server.set("shops", 2, "lat", "");
		a = shop(2);
		a.findViewById(R.id.shopLocationLayout).performClick();
		assertEquals(a.getString(R.string.noMapInfo), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
	}

	@Test
	public void followTogglesTheLocalTableLoggedOutAndAsksTheServerLoggedIn() {
		ShopActivity a = shop(1);
		a.findViewById(R.id.collectShop).performClick();
		// Logged out, each tap toggles shop 1's row in the local shop_collect table, from 1 back
		// to 0.
		assertEquals(1, collected(a));
		a.findViewById(R.id.collectShop).performClick();
		assertEquals(0, collected(a));
		login();
		a = shop(1);
		// Logged in, the request goes to the server. The first tap toasts shopAttend, the second
		// shopAttended, and the local table stays empty.
		a.findViewById(R.id.collectShop).performClick();
		toast(a, R.string.shopAttend);
		a.findViewById(R.id.collectShop).performClick();
		toast(a, R.string.shopAttended);
		assertEquals(0, collected(a));
	}

	@Test
	public void shareTheShopBySmsWeiboAndWeChat() {
		ShopActivity a = shop(1);
		String text = "湖畔小厨湖滨店。电话0571-87000001。位于上城区湖滨路12号。";
		// Dialog item 0 is SMS. Items 1 and 2 open ShareActivity with source equal to the item,
		// and items 3 and 4 send a WeChat request to the session and the timeline scenes.
		assertTrue(share(a, 0).getStringExtra("sms_body").startsWith(text));
		for (int source = 1; source <= 2; source++) {
			Intent weibo = share(a, source);
			assertEquals(ShareActivity.class.getName(), weibo.getComponent().getClassName());
			assertEquals(source, weibo.getIntExtra("source", 0));
			assertTrue(weibo.getStringExtra("content").startsWith(text));
		}
		for (int item = 3; item <= 4; item++) {
			share(a, item);
			assertEquals(item == 3 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline,
					WXAPIFactory.lastReq.scene);
			assertTrue(WXAPIFactory.lastReq.message.description.startsWith(text));
		}
		// lastReq is cleared so the assertNull below proves no request was sent. The finally block
		// restores supportedApi so later tests see the higher value again.
		WXAPIFactory.lastReq = null;
		WXAPIFactory.supportedApi = 0x21020000;
		try {
			share(a, 4);
		} finally {
			WXAPIFactory.supportedApi = 0x21020001;
		}
		// With the lower supportedApi, the timeline share is refused with
		// weixinFriendsNotSupported instead of being sent.
		assertNull(WXAPIFactory.lastReq);
		assertEquals(a.getString(R.string.weixinFriendsNotSupported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void writeARemarkWithACameraPhotoAndSeeItAtOnce() throws Exception {
		login();
		ShopActivity a = shop(1);
		AddRemarkActivity r = remark(a);
		r.findViewById(R.id.submitRemark).performClick();
		assertEquals(r.getString(R.string.saySomething), ShadowToast.getTextOfLatestToast());
		// Fourteen characters are rejected with textNumTooSmall, while the nineteen of REMARK
		// pass.
		text(r, R.id.remarkEditText, "十四个字十四个字十四个字十四");
		r.findViewById(R.id.submitRemark).performClick();
		assertEquals(r.getString(R.string.textNumTooSmall), ShadowToast.getTextOfLatestToast());

		Intent camera = pick(r, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to EXTRA_OUTPUT, named by today's yyyyMMdd date plus .jpg.
		// The test writes a PNG there itself before returning RESULT_OK with no data.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".jpg", photo.getName());
		png(photo);
		shadowOf(r).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, r.findViewById(R.id.cameraImage).getVisibility());

		((SeekBar) r.findViewById(R.id.environSeekBar)).setProgress(50);
		text(r, R.id.perFeeEditText, "88");
		NewRemark added = submit(r, a);
		assertEquals("4", added.getStar());
		JSONObject sent = latestRemark();
		assertEquals(REMARK, sent.getString("content"));
		assertEquals("4 3 5 88", sent.getInt("star") + " " + sent.getInt("enviroment") + " " + sent.getInt("service") + " "
				+ sent.getInt("price"));
		// The picture was uploaded, so the remark refers to a path under /upload/.
		assertTrue(sent.getString("pic").contains("/upload/"));
		// The shop page showed 12 remarks on opening, and the returned remark raises its count to
		// 13 without a reload.
		assertEquals("(13)", ((TextView) a.findViewById(R.id.shopRemarkNums)).getText().toString());
		assertTrue(shown(a.findViewById(R.id.shopRemark)).startsWith("小杭 | 人均：￥88 | " + REMARK));
		// the next remark screen starts with no photo
		assertNull(submit(remark(a), a).getPic());
		assertEquals("", latestRemark().getString("pic"));
	}

	@Test
	public void aCameraPhotoIsKeptWhenTheAppIsKilledWhileTheCameraIsOpen() throws Exception {
		login();
		Activity shop = shop(1);
		AddRemarkActivity r = remark(shop);
		Intent camera = pick(r, 0);
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// the process dies with the screen's saved state; a new process starts with empty statics
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(r, state);
		ReflectionHelpers.setStaticField(AddRemarkActivity.class, "img_path", null);
		r = Robolectric.buildActivity(AddRemarkActivity.class, r.getIntent()).setup(state).get();
		shadowOf(r).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, r.findViewById(R.id.cameraImage).getVisibility());
		assertTrue(submit(r, shop).getPic().contains("/upload/"));
	}

	@Test
	public void allRemarksPageByPageWithRetryAndLikes() {
		login();
		ShopActivity a = shop(1);
		String api = HttpService.BASE_URLNEW;
		// Port 1 on localhost refuses the connection, so the remarks page shows errorRemarks. The
		// real URL is restored before refreshNet is tapped.
		HttpService.BASE_URLNEW = "http://127.0.0.1:1/api";
		a.findViewById(R.id.shopRemark).performClick();
		ShopRemarksActivity r = next(ShopRemarksActivity.class);
		until(() -> r.findViewById(R.id.errorRemarks).isShown());
		HttpService.BASE_URLNEW = api;
		assertEquals(View.VISIBLE, r.findViewById(R.id.errorRemarks).getVisibility());
		r.findViewById(R.id.refreshNet).performClick();
		ListView list = (ListView) r.findViewById(R.id.shopRemarksList);
		// The first page holds 10 remarks. The first scroll to the end loads 2 more, for 12. The
		// second finds no more and toasts noMoreRemarks.
		rows(list, 10);
		assertEquals(View.VISIBLE, list.getVisibility());
		scrollToEnd(list, 12);
		scrollToEnd(list, 12);
		toast(r, R.string.noMoreRemarks);

		like(list, "东坡肉肥而不腻。");
		// The like is counted on the server and shown as 2 once the reply is in.
		until(() -> "2".equals(likes(list, "东坡肉肥而不腻。")));
		assertEquals("2", likes(list, "东坡肉肥而不腻。"));
		// Liking one's own remark gives addLikeSelf. The third remark gets likeAdded instead of a
		// new count.
		like(list, "排队有点久，味道不错。");
		toast(r, R.string.addLikeSelf);
		like(list, "西湖醋鱼很地道，环境也好。");
		toast(r, R.string.likeAdded);
	}

	@Test
	public void aPhotoOpensThePagerOfBigPhotosAtThatPhoto() {
		ShopActivity a = shop(1);
		((GridView) a.findViewById(R.id.shopImages)).performItemClick(null, 1, 0);
		ShopImagesPageActivity p = next(ShopImagesPageActivity.class);
		ViewPager pager = (ViewPager) p.findViewById(R.id.shopImagesPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the
		// position, which is how page 1 is found here.
		Fragment page = p.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.shopImagesPager + ":1");
		assertTrue(page.getArguments().getString("bigPic").endsWith("/img/shop1_1_big.png"));
		assertTrue(page.getArguments().getString("smallPic").endsWith("/img/shop1_1.png"));
		// The progress bar hides once the big picture has loaded into shopImageItem.
		until(() -> !page.getView().findViewById(R.id.shopImagePb).isShown());
		assertNotNull(((ImageView) page.getView().findViewById(R.id.shopImageItem)).getDrawable());
		assertEquals(View.GONE, page.getView().findViewById(R.id.shopImagePb).getVisibility());
	}

	@Test
	public void branchesListTheGroupsOtherShopsAndOpenThem() {
		ShopActivity a = shop(1);
		a.findViewById(R.id.shopOthersLayout).performClick();
		ListView list = (ListView) next(SubBranchActivity.class).findViewById(R.id.subbranchShopList);
		rows(list, 2);
		// Branches come in server order, shop 14 then shop 22. Clicking position 1 opens shop 22's
		// page.
		assertEquals(14, ((Shop) list.getItemAtPosition(0)).getId());
		assertEquals(22, ((Shop) list.getItemAtPosition(1)).getId());
		list.performItemClick(null, 1, 0);
		assertTrue(AppDriver.texts(next(ShopActivity.class).getWindow().getDecorView()).contains("湖畔小厨运河店"));
	}

	@Test
	public void introShowsKeywordsTextAndFacilities() {
		ShopActivity a = shop(1);
		a.findViewById(R.id.shopIntroLayout).performClick();
		Activity i = driver.next();
		// The whole window text is compared, so any added or reordered label fails this test.
		assertEquals("返回 | 商家介绍 | 关键词：无 | 地道杭帮菜，临湖而坐。 | 商家服务 | 有包厢 | 可停车 | 可刷卡",
				shown(i.getWindow().getDecorView()));
		assertEquals(View.GONE, i.findViewById(R.id.businessNull).getVisibility());
	}

	@Test
	public void couponLoggedOutGoesToTheLocalTableOrBySmsToANumber() {
		ShopActivity a = shop(1);
		tap(a, "凭券享8.8折");
		DiscountActivity d = (DiscountActivity) driver.next();
		assertTrue(AppDriver.texts(d.getWindow().getDecorView()).contains(
				"凭券享8.8折 | 有效期至：2030-12-31 | 酒水除外，每桌限用一张。 | 使用说明（点击展开） | 商家：湖畔小厨湖滨店 | 电话：0571-87000001 | 地址：上城区湖滨路12号"));
		d.findViewById(R.id.discountInputTicket).performClick();
		toast(d, R.string.discountDownSuccess);
		// Logged out, downloading stores the coupon in the local discounts table under discount_id
		// 1.
		Cursor c = DBHelper.getInstance(d).query("discounts", new String[] { "name" }, "discount_id=?", new String[] { "1" });
		assertEquals(1, c.getCount());
		c.close();
		d.findViewById(R.id.discountDownSms).performClick();
		// Logged out, the SMS button goes straight to the other-number dialog.
		toNumber("13900000009");
		toast(d, R.string.smsSended);
		d.findViewById(R.id.discountShare).performClick();
		// Share item 0 is SMS, and its body names the shop and the coupon.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(started().getStringExtra("sms_body").contains("湖畔小厨湖滨店的\"凭券享8.8折\"折扣券"));
	}

	@Test
	public void couponLoggedInIsDownloadedOrTextedAndLeadsBackToItsShop() {
		login();
		ShopActivity a = shop(3);
		tap(a, "VIP会员专享7折");
		DiscountActivity d = (DiscountActivity) driver.next();
		d.findViewById(R.id.discountInputTicket).performClick();
		// Logged in but not a VIP member, downloading the VIP coupon is refused with notVip.
		toast(d, R.string.notVip);
		a = shop(10);
		tap(a, "甜品买一送一");
		d = (DiscountActivity) driver.next();
		d.findViewById(R.id.discountDownSms).performClick();
		// Item 0 texts the coupon without asking for a number. Item 1 asks for another number
		// through the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toast(d, R.string.discountSmsSuccess);
		d.findViewById(R.id.discountDownSms).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		toNumber("13900000009");
		toast(d, R.string.smsSended);
		d.findViewById(R.id.discountInputTicket).performClick();
		toast(d, R.string.discountDownSuccess);

		driver.home().findViewById(R.id.myTickets).performClick();
		ListView list = (ListView) next(MyTicketsActivity.class).findViewById(R.id.myTicketsList);
		// The user's tickets list must hold 3 coupons, and row 2 must be the dessert coupon
		// downloaded above, which leads back to its shop.
		rows(list, 3);
		list.performItemClick(null, 2, 0);
		d = (DiscountActivity) driver.next();
		assertTrue(AppDriver.texts(d.getWindow().getDecorView()).contains("甜品买一送一"));
		d.findViewById(R.id.goShopLayout).performClick();
		assertTrue(AppDriver.texts(next(ShopActivity.class).getWindow().getDecorView()).contains("甜心甜品站"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start uses: the picture is decoded from its file
	public void weiboPostAuthorisesFirstThenSendsAtMost140CharactersWithThePicture() {
		StatusesAPI.lastContent = null;
		WeiboAPI.lastContent = null;
		ShopActivity a = shop(1);
		tap(a, "凭券享8.8折");
		DiscountActivity d = (DiscountActivity) driver.next();
		d.findViewById(R.id.discountShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShareActivity s = (ShareActivity) driver.next();
		String content = ((EditText) s.findViewById(R.id.shareContent)).getText().toString();
		// imgpath is the picture the coupon screen passed; the posted picture path must equal it.
		String picture = s.getIntent().getStringExtra("imgpath");
		assertTrue(content.startsWith("我刚下载了湖畔小厨湖滨店的"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.sharePic).getVisibility());
		// 141 copies of one character are one over the 140-character limit and give
		// contentTooLong.
		text(s, R.id.shareContent, new String(new char[141]).replace('\0', '好'));
		s.findViewById(R.id.share).performClick();
		assertEquals(s.getString(R.string.contentTooLong), ShadowToast.getTextOfLatestToast());
		text(s, R.id.shareContent, content);
		// The first tap with valid text posts nothing and keeps the screen open. Only the second
		// tap sends the text and the picture and finishes.
		s.findViewById(R.id.share).performClick();
		AppDriver.settle(300);
		assertFalse(s.isFinishing());
		assertNull(StatusesAPI.lastContent);
		s.findViewById(R.id.share).performClick();
		AppDriver.settle(300);
		assertEquals(content, StatusesAPI.lastContent);
		assertEquals(picture, StatusesAPI.lastPicPath);
		assertTrue(s.isFinishing());

		d.findViewById(R.id.discountShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		s = (ShareActivity) driver.next();
		// The second microblog flow behaves the same way: nothing on the first tap, the text and a
		// picture on the second.
		s.findViewById(R.id.share).performClick();
		AppDriver.settle(300);
		assertNull(WeiboAPI.lastContent);
		s.findViewById(R.id.share).performClick();
		AppDriver.settle(300);
		assertEquals(content, WeiboAPI.lastContent);
		assertNotNull(WeiboAPI.lastPic);
		assertTrue(s.isFinishing());
	}

	@Test
	public void backOnTheWeiboScreenLeavesWithItsExitAnimation() {
		ShareActivity s = driver.start(ShareActivity.class, new Intent(AppDriver.app(), ShareActivity.class));
		// onKeyDown returns true for back, finishes the screen and sets push_right_out as the exit
		// animation.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(s.isFinishing());
		assertEquals(R.anim.push_right_out, shadowOf(s).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void activityVotesRankTheCandidatesAndVotingLoggedInOpensTheShake() throws Exception {
		EventActivity e = event();
		ListView list = (ListView) e.findViewById(R.id.voteList);
		layout(list);
		// Rows are ranked by votes, from "01 | 晓晓 | 41票" down to the fifth row with 12.
		assertEquals("01 | 晓晓 | 41票", shown(list.getChildAt(0)));
		assertEquals("05 | 大鹏 | 12票", shown(list.getChildAt(4)));
		list.getChildAt(0).findViewById(R.id.voteBt).performClick();
		// Logged out, a vote button only toasts loginThenVote.
		assertEquals(e.getString(R.string.loginThenVote), ShadowToast.getTextOfLatestToast());

		login();
		// The vote is recorded on the server directly, so the reopened page starts with a voted
		// candidate.
		new HttpService(e).vote("1", "3", "1");
		e = driver.start(EventActivity.class, e.getIntent());
		list = (ListView) e.findViewById(R.id.voteList);
		rows(list, 5);
		layout(list);
		AppDriver.settle(100);
		View first = list.getChildAt(0);
		assertEquals(View.GONE, first.findViewById(R.id.voteBt).getVisibility());
		// A voted row hides its button and counts down the hour. Right after the vote it reads 59
		// or 60 minutes, which allows for a minute boundary passing during the test.
		assertTrue(((TextView) first.findViewById(R.id.votedCountText)).getText().toString().matches("(59|60):\\d\\d"));
		list.getChildAt(1).findViewById(R.id.voteBt).performClick();
		Intent shake = started();
		assertEquals(ShakeActivity.class.getName(), shake.getComponent().getClassName());
		// The shake screen gets the candidate as user, the activity as activity_id and source 1.
		assertEquals("小雨", ((com.android.torrania.zhekou.entity.ActivityUser) shake.getParcelableExtra("user")).getName());
		assertEquals(1, shake.getIntExtra("activity_id", 0));
		assertEquals(1, shake.getIntExtra("source", 0));
	}

	@Test
	public void aRecycledVoteRowShowsTheCountdownOnlyForAVotedCandidate() throws Exception {
		login();
		new HttpService(AppDriver.app()).vote("1", "3", "1");
		ListView list = (ListView) event().findViewById(R.id.voteList);
		layout(list);
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.votedCountText).getVisibility());
		// Rebinding the same row view to another position must clear the countdown and show the
		// button again, then bring the countdown back for position 0.
		list.getAdapter().getView(1, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.votedCountText).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.voteBt).getVisibility());
		list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.votedCountText).getVisibility());
	}

	@Test
	public void remarksAddedOnTheListCountInTheTotalAndCarryALikeCount() throws Exception {
		login();
		shop(1).findViewById(R.id.shopRemark).performClick();
		ShopRemarksActivity r = next(ShopRemarksActivity.class);
		ListView list = (ListView) r.findViewById(R.id.shopRemarksList);
		rows(list, 10);
		for (int i = 0; i < 2; i++) {
			r.findViewById(R.id.addShopRemark).performClick();
			AddRemarkActivity add = (AddRemarkActivity) driver.next();
			submit(add, r);
		}
		// Two remarks added from the list raise it from 10 to 12. Scrolling to the end then loads
		// up to 16.
		rows(list, 12);
		scrollToEnd(list, 16);
		assertNotNull(row(list, "停车方便。"));

		View liked = row(list, "西湖醋鱼很地道，环境也好。");
		// The like count is kept as the replyLikeNum tag: 2 for this remark, reset to 0 when the
		// view is reused for position 0, and 0 for a fresh view at position 1.
		assertEquals(2, liked.findViewById(R.id.replyLikeNum).getTag());
		list.getAdapter().getView(0, liked, list);
		assertEquals(0, liked.findViewById(R.id.replyLikeNum).getTag());
		assertEquals(0, list.getAdapter().getView(1, null, list).findViewById(R.id.replyLikeNum).getTag());
	}

	@Test
	public void aDeletedAlbumPhotoIsNotUploaded() throws Exception {
		login();
		final File photo = new File(AppDriver.app().getCacheDir(), "album.png");
		png(photo);
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(columns);
				c.addRow(new Object[] { photo.getPath() });
				return c;
			}

			public String getType(Uri uri) {
				return "image/png";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		Activity shop = shop(1);
		AddRemarkActivity r = remark(shop);
		Intent album = pick(r, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		shadowOf(r).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.VISIBLE, r.findViewById(R.id.cameraImage).getVisibility());
		// Tapping the picture and confirming removes it and shows the add-photo button again, so
		// the remark is sent with an empty pic.
		r.findViewById(R.id.cameraImage).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		assertEquals(View.VISIBLE, r.findViewById(R.id.remarkPhoto).getVisibility());
		assertNull(submit(r, shop).getPic());
		assertEquals("", latestRemark().getString("pic"));
	}

	@Test
	public void aPictureFromAnAppOutsideTheMediaStoreLeavesNoPhoto() throws Exception {
		login();
		Activity shop = shop(1);
		AddRemarkActivity r = remark(shop);
		Intent album = pick(r, 1);
		// A URI outside the media authority resolves to no file, so no picture is attached.
		shadowOf(r).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.files/document/7")));
		assertEquals(View.VISIBLE, r.findViewById(R.id.remarkPhoto).getVisibility());
		assertNull(submit(r, shop).getPic());
	}

	// ---- helpers ----

	/** The newest remark of shop 1 as the server holds it. */
	private static JSONObject latestRemark() throws Exception {
		// Fetched from the server rather than the screen, with the newest remark first in
		// reqdata.remarks.
		return new JSONObject(new HttpService(AppDriver.app()).getShopRemarks(1, 1)).getJSONObject("reqdata")
				.getJSONArray("remarks").getJSONObject(0).getJSONObject("remark");
	}

	/** The texts a screen shows. */
	private static String shown(View v) {
		// Drops a trailing " |" so the result can be compared exactly.
		return AppDriver.texts(v).replaceAll(" \\|$", "");
	}

	/** Home, the recommended shops list, then the shop with this id. */
	private ShopActivity shop(int id) {
		driver.home().findViewById(R.id.recommendShops).performClick();
		ListView list = (ListView) next(SearchResultActivity.class).findViewById(R.id.searchResultShopList);
		until(() -> list.getAdapter().getCount() > 1);
		// The last row is the footer and is skipped. A matching row is clicked, and the started
		// ShopActivity is then awaited.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			if (((Shop) list.getItemAtPosition(i)).getId() == id) list.performItemClick(null, i, 0);
		return next(ShopActivity.class);
	}

	private void login() {
		driver.login(USER, PASSWORD);
		// Login is done once the stored userid is no longer 0.
		until(() -> !Integer.valueOf(0).equals(new PreferencesUtils(AppDriver.app()).getData("userid", "int")));
	}

	/** Lets the app run until the condition holds; fails after about 20 s. */
	private static void until(BooleanSupplier done) {
		// Up to 200 checks with 100 ms of app time between them, which is the 20 s limit.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			AppDriver.settle(100);
		}
	}

	/** The activity of this class that the app asked to start, once it has. */
	private <T extends Activity> T next(Class<T> cls) {
		until(() -> started(cls));
		return cls.cast(driver.next());
	}

	private static boolean started(Class<?> cls) {
		// peek leaves the intent queued, so driver.next() can still take the same start.
		Intent i = shadowOf(AppDriver.app()).peekNextStartedActivity();
		ComponentName c = i == null ? null : i.resolveActivity(AppDriver.app().getPackageManager());
		return c != null && c.getClassName().equals(cls.getName());
	}

	/** Waits for the toast with this text, then forgets the toasts shown. */
	private static void toast(Activity a, int text) {
		until(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts keeps a later toast() call from matching this text again.
		ShadowToast.reset();
	}

	/** Waits for the list (with its footer) to hold this many rows. */
	private static void rows(ListView list, int n) {
		// One is subtracted for the footer row the lists carry.
		until(() -> list.getAdapter().getCount() - 1 == n);
		assertEquals(n, list.getAdapter().getCount() - 1);
	}

	/** Home, then the vote page of activity 1 opened as the home advert of an activity opens it. */
	private EventActivity event() {
		driver.home();
		EventActivity e = driver.start(EventActivity.class, new Intent(AppDriver.app(), EventActivity.class).putExtra("event_url", 1));
		// Five candidates must be loaded before a test uses the page.
		rows((ListView) e.findViewById(R.id.voteList), 5);
		return e;
	}

	/** Clicks the nearest clickable view around the text. */
	private static void tap(Activity a, String text) {
		View v = byText(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	private static View byText(View v, String text) {
		// Depth-first, so the first match in child order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = byText(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	private static Intent started() {
		// Unlike peekNextStartedActivity, this takes the intent off the queue.
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	private static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Intent share(Activity a, int item) {
		// The share button differs between the shop page and the coupon page.
		a.findViewById(a instanceof ShopActivity ? R.id.shareShop : R.id.discountShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return started();
	}

	/** Types the number into the "other number" dialog and sends. */
	private static void toNumber(String mobile) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(mobile);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static int collected(Activity a) {
		Cursor c = DBHelper.getInstance(a).query("shop_collect", new String[] { "shop_id" }, "shop_id=?", new String[] { "1" });
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Opens the remark screen from the shop page. */
	private AddRemarkActivity remark(Activity shop) {
		shop.findViewById(R.id.commentShop).performClick();
		return (AddRemarkActivity) driver.next();
	}

	/** Taps the photo button, picks the camera (0) or the album (1) and returns the intent the screen started. */
	private static Intent pick(AddRemarkActivity r, int item) {
		r.findViewById(R.id.remarkPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The intent of the latest startActivityForResult call, so the test can answer it with
		// receiveResult.
		return shadowOf(r).getNextStartedActivityForResult().intent;
	}

	/** Submits the remark text and hands the result back to the caller, as the system does. */
	private static NewRemark submit(AddRemarkActivity r, Activity caller) {
		text(r, R.id.remarkEditText, REMARK);
		r.findViewById(R.id.submitRemark).performClick();
		// The screen finishes only once the server has accepted the remark, and the success toast
		// comes with it.
		until(r::isFinishing);
		toast(r, R.string.addRemarkSuccess);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		// The result is handed to the caller's pending request, as the system would do after the
		// remark screen closes.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(r).getResultIntent());
		return shadowOf(r).getResultIntent().getParcelableExtra("remark");
	}

	/** A small picture file, as a camera or album would leave. */
	private static void png(File f) throws Exception {
		// A 40 × 30 solid-colour PNG is enough for the screens to decode and upload.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void layout(ListView list) {
		list.setSelection(0);
		// 9000 pixels is tall enough that every loaded row becomes a child of the list, so row()
		// and getChildAt can reach them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 9000);
	}

	/** Lays every row out, so the last one is in view, lets the list stop there and waits for n rows. */
	private static void scrollToEnd(ListView list, int n) {
		layout(list);
		// State 0 is SCROLL_STATE_IDLE. The list's scroll listener is told it stopped at the end,
		// which is what asks for the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		rows(list, n);
		layout(list);
	}

	private static View row(ListView list, String content) {
		// Only rows laid out as children are searched, so callers run layout() first.
		for (int i = 0; i < list.getChildCount(); i++)
			if (byText(list.getChildAt(i), content) != null) return list.getChildAt(i);
		return null;
	}

	private static void like(ListView list, String content) {
		layout(list);
		row(list, content).findViewById(R.id.remarkLikesLayout).performClick();
	}

	private static String likes(ListView list, String content) {
		layout(list);
		return ((TextView) row(list, content).findViewById(R.id.replyLikeNum)).getText().toString();
	}
}
