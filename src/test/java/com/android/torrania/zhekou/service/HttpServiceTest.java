/*
 * Drives HttpService against a StubServer started fresh for each test and parses the replies with
 * the app's own builders, so request format and JSON reading are checked together. setUp points
 * the static HttpService.BASE_URLNEW at the server before building the HttpService, and tearDown
 * stops it. Order inside a test matters: login must run first so the favourites list and a remark
 * post are accepted.
 */
package com.android.torrania.zhekou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.LoginBuilder;
import com.android.torrania.zhekou.entitybuilder.RemarksBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopListBuilder;
import com.android.torrania.zhekou.server.StubServer;
import com.android.torrania.zhekou.util.HttpUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Real calls through HttpService to the stand-in server, read with the app's own builders. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
	/**
	 * Map centre for the distance sort, passed to getShops longitude first, then latitude.
	 */
	private static final String CENTRE_LON = "120.1551", CENTRE_LAT = "30.2741";
	private StubServer server;
	private HttpService http;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// BASE_URLNEW is static, so this assignment reaches every HttpService in the JVM. It is
		// reassigned in each setUp so no test keeps an earlier server's address.
		HttpService.BASE_URLNEW = server.getBaseUrl() + "/api";
		http = new HttpService(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * build parses the JSON into the builder in place. The builder itself is returned so callers
	 * can read codes, totals and the list.
	 */
	private static ShopListBuilder shops(String json) {
		ShopListBuilder b = new ShopListBuilder();
		b.build(json);
		return b;
	}

	/**
	 * Reduces a page to its shop ids in order, so one assertion checks both which shops matched
	 * and how they are sorted.
	 */
	private static List<Integer> ids(ShopListBuilder b) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Shop s : b.getShops()) ids.add(s.getId());
		return ids;
	}

	private void login() {
		LoginBuilder b = new LoginBuilder();
		// Login success is retResult 0, while the shop-list calls report success as retcode 1; the
		// two codes must not be mixed up.
		b.build(http.login("13800000001", "100571", "", "123456", "0", HttpService.ILoginActionType.LOGIN));
		assertEquals(0, b.getRetResult());
		assertEquals(1, b.getUserid());
	}

	@Test
	public void searchFiltersSortsByDistanceAndPages() {
		// Only the last argument differs between the two calls, and it picks the page: 11 shops of
		// kind 1001 within 5000 of the centre split into 10 on page 1 and 1 on page 2.
		ShopListBuilder p1 = shops(http.getShops("", CENTRE_LON, CENTRE_LAT, "5000", "100571", "", "", "1001", "1", "2", "1"));
		assertEquals(1, p1.getRetcode());
		assertEquals(11, p1.getShopTotalNumber());
		assertEquals(Arrays.asList(1, 2, 3, 6, 7, 10, 11, 14, 15, 17), ids(p1));
		assertEquals(1001, p1.getShops().get(0).getMainkind());
		// Distance comes back as ready-made text with a metre suffix, not as a number.
		assertEquals("200米", p1.getShops().get(0).getDistance());
		ShopListBuilder p2 = shops(http.getShops("", CENTRE_LON, CENTRE_LAT, "5000", "100571", "", "", "1001", "1", "2", "2"));
		assertEquals(Arrays.asList(19), ids(p2));
		// The total stays 11 on page 2, so getShopTotalNumber counts every match, not just the
		// current page.
		assertEquals(11, p2.getShopTotalNumber());
	}

	@Test
	public void shopComesWithItsRemarks() {
		ShopBuilder shop = new ShopBuilder();
		shop.build(http.getShop("1"));
		assertEquals(1, shop.getRetcode());
		assertEquals("湖畔小厨湖滨店", shop.getShop().getName());
		assertEquals("1", shop.getShop().getPark());
		assertEquals(3, shop.getShop().getShopPhotos().size());
		assertEquals("凭券享8.8折", shop.getDiscounts().get(0).getName());
		RemarksBuilder remarks = new RemarksBuilder();
		// Shop 1 has 12 remarks, but one page returns 10 of them.
		remarks.build(http.getShopRemarks(1, 1));
		assertEquals(12, remarks.getNumber());
		assertEquals(10, remarks.getmRemarks().size());
		assertEquals("西湖醋鱼很地道，环境也好。", remarks.getmRemarks().get(0).getContent());
		// The remark time is month, day and hour:minute text with no year.
		assertEquals("11月20日19:10", remarks.getmRemarks().get(0).getTime());
	}

	@Test
	public void addedRemarkIsReadBack() {
		login();
		BaseBuilder add = new BaseBuilder();
		// The content holds an ampersand, so the read-back checks that it survives the request
		// encoding unchanged.
		add.build(http.addShopRemark("2", "辣得正宗 & 实惠", "", "4", "3", "5", "70"));
		assertEquals(0, add.getRetResult());
		RemarksBuilder remarks = new RemarksBuilder();
		remarks.build(http.getShopRemarks(2, 1));
		// Shop 2 now counts 3 remarks, and the new one comes back first, carrying the logged-in
		// user's name and the star value sent.
		assertEquals(3, remarks.getNumber());
		NewRemark first = remarks.getmRemarks().get(0);
		assertEquals("辣得正宗 & 实惠", first.getContent());
		assertEquals("小杭", first.getAuthor());
		assertEquals("4", first.getStar());
	}

	@Test
	public void loginBindsTheDeviceForMyLists() {
		// Before login the favourites call answers 202; after login the same call returns 0 and
		// the user's three shops.
		assertEquals(202, shops(http.getMyfavouriteList(1, 10)).getRetResult());
		login();
		ShopListBuilder favs = shops(http.getMyfavouriteList(1, 10));
		assertEquals(0, favs.getRetResult());
		assertEquals(3, favs.getShopTotalNumber());
		assertEquals(Arrays.asList(2, 5, 9), ids(favs));
	}

	@Test
	public void serverDownGivesNull() throws Exception {
		// Port 0 makes the OS pick a free port. Closing it at once leaves nothing listening, so
		// the connection is refused and postByWCF returns null instead of throwing.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertNull(new HttpUtils().postByWCF("http://127.0.0.1:" + port + "/api", "<request/>"));
	}
}
