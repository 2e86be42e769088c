/*
 * Each test gets its own AppDriver, stopped afterwards. Two launches in a row must give the guide,
 * then the home page. Start-up must also rewrite the API address, store the cities and send client
 * info once across two launches.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launcher, guide on a first run, home page after; the start-up service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
	public void firstRunShowsTheGuideAndTheNextTheHomePageWithTheCityAdverts() {
		assertTrue(driver.launch() instanceof GuideActivity);
		Activity home = driver.launch();
		assertTrue(home instanceof HomePageActivity);
		ViewGroup rotator = (ViewGroup) home.findViewById(R.id.adRotator);
		// The count must be two, one page per city advert. find gives null when no ViewPager sits
		// under the rotator, and this line then throws.
		assertEquals(2, find(rotator).getAdapter().getCount());
	}

	@Test
	public void startServiceTakesTheApiAddressSavesTheCitiesAndSendsClientInfoOncePerDay() throws Exception {
		String base = driver.server.getBaseUrl();
		// An outdated base is planted so the start-up service has to replace it. The assertion
		// below expects the same host with the path set to /api.
		HttpService.BASE_URLNEW = base + "/old/api";
		driver.launch();
		assertEquals(base + "/api", HttpService.BASE_URLNEW);
		assertTrue(((String) new PreferencesUtils(AppDriver.app()).getData("cities", "string")).contains("宁波市"));
		driver.launch();
		// There were two launches but one request, since the second run falls in the same day.
		assertEquals(1, driver.server.received("sendClientInfo"));
	}

	/**
	 * Searches depth-first, returning the first ViewPager met among the children in order, or
	 * null.
	 */
	private static ViewPager find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			if (g.getChildAt(i) instanceof ViewPager) return (ViewPager) g.getChildAt(i);
			if (g.getChildAt(i) instanceof ViewGroup) {
				ViewPager p = find((ViewGroup) g.getChildAt(i));
				if (p != null) return p;
			}
		}
		return null;
	}
}
