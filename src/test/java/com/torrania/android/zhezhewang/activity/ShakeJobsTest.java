/*
 * Robolectric tests for the shake-for-points and shake-to-vote flows. setUp registers a shadow
 * accelerometer with the app's SensorManager. shake() then feeds it readings, waits for the
 * countdown screen to finish and returns the screen it started. points() and vote() start the two
 * result screens directly with the extras the shake screen would pass. Each test logs in through
 * login() only where it needs a signed-in user, and AppDriver.settle lets queued work run between
 * steps.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.ActivityUser;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.api.StatusesAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Shaking from home for points and from an activity's vote page for votes. */
@RunWith(RobolectricTestRunner.class)
public class ShakeJobsTest {
	private AppDriver driver;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		// The app looks up its SensorManager from the same application context, so the
		// accelerometer added to this shadow is the one its listeners are registered on.
		sensors = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	private void login() {
		driver.login("13800000001", "123456");
		AppDriver.settle(100);
	}

	/** Taps start, lets the countdown begin, gives x readings above 14 on X and y on Y, and waits it out. */
	private Activity shake(Activity screen, int x, int y) {
		// Only a dialog that is showing and holds a beginShake button is clicked. If the countdown
		// was already started, as in the home-and-back test, nothing is clicked.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.beginShake) != null) d.findViewById(R.id.beginShake).performClick();
		AppDriver.settle(100);
		// The loop runs max(x, y) times. For example, x = 31 and y = 12 gives 31 events. The first
		// 12 carry X 15 and Y -20, the next 19 carry X 15 and Y 3. With x = 31 and y = 0, every
		// event has Y 3. Both cases end in the same asserted count of 15.
		for (int i = 0; i < Math.max(x, y); i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] { i < x ? 15 : 14, i < y ? -20 : 3, 9.8f }).build());
		AppDriver.settle(1500);
		String count = ((TextView) screen.findViewById(R.id.shakeCount)).getText().toString();
		// Checked after 1.5 s, while the label still shows a single digit from 1 to 9, that is,
		// before the countdown ends.
		assertTrue(count, count.matches("[1-9]"));
		// The shake screen finishes itself once the countdown runs out, and driver.next() then
		// yields the result screen it started.
		AppDriver.until(screen::isFinishing);
		Activity next = driver.next();
		AppDriver.settle(100);
		return next;
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.voteResultText)).getText().toString();
	}

	/** The points screen as the shake screen starts it. */
	private Activity points(int count) {
		Activity a = driver.start(AddShakePointsActivity.class,
				new Intent(AppDriver.app(), AddShakePointsActivity.class).putExtra("count", count));
		AppDriver.settle(100);
		return a;
	}

	/** The vote result as the shake screen starts it, for candidate id of activity 1. */
	private Activity vote(int count, int id, String name) {
		ActivityUser user = new ActivityUser();
		user.setId(id);
		user.setName(name);
		// The photo URL points at the test server's image path for this candidate id, so the
		// result screen can load it.
		user.setPhoto(driver.server.getBaseUrl() + "/img/act" + id + ".png");
		Activity a = driver.start(ShakeResultActivity.class, new Intent(AppDriver.app(), ShakeResultActivity.class)
				.putExtra("count", count).putExtra("activityuser", user).putExtra("activityid", 1));
		AppDriver.settle(100);
		return a;
	}

	@Test
	public void shakeFromHomeCountsTheAccelerometerAndWinsPointsOncePerDay() {
		login();
		Activity home = driver.home();
		home.findViewById(R.id.goToShake).performClick();
		Activity shake = driver.next();
		assertTrue(shake instanceof ShakeActivity);
		Activity result = shake(shake, 31, 12);
		assertTrue(result instanceof AddShakePointsActivity);
		// The test only pins the text for 31 qualifying readings; the shake count 15 and the 2
		// points come from the app, not from the number of events sent.
		assertEquals("摇了15次，为您赢得了2积分", text(result));
		// Exactly one user_shake row for user 1 records today's shake, and the next tap on
		// goToShake is refused with a toast.
		assertEquals(1, DBHelper.getInstance(home).rawQuery("select * from user_shake where userid='1'", null).getCount());
		home.findViewById(R.id.goToShake).performClick();
		assertEquals("每天只能摇一次哦，明天再来吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shakesAfterHomeAndBackDuringTheCountdownStillCount() {
		login();
		driver.home().findViewById(R.id.goToShake).performClick();
		Activity shake = driver.next();
		ShadowDialog.getLatestDialog().findViewById(R.id.beginShake).performClick();
		// The countdown was started before leaving, so shake() finds no begin button and only
		// sends the readings.
		driver.homeAndBack(shake);
		assertEquals("摇了15次，为您赢得了2积分", text(shake(shake, 31, 12)));
	}

	@Test
	public void shakePointsNoticesForLoggedOutAlreadyTodayAndTooFewShakes() {
		// Logged out, the screen toasts the login notice and shows only the count, with no points.
		Activity a = points(15);
		assertEquals("登录后才能领取积分", ShadowToast.getTextOfLatestToast());
		assertEquals("摇了15次", text(a));
		login();
		assertEquals("摇了15次，为您赢得了2积分", text(points(15)));
		a = points(15);
		// A second claim on the same day gets the already-claimed toast and again only the count.
		assertEquals("今天已经领过积分了", ShadowToast.getTextOfLatestToast());
		assertEquals("摇了15次", text(a));
		// A count of 0 yields the too-few-shakes text instead of a points line.
		assertEquals("摇得太少，没有获得积分", text(points(0)));
	}

	@Test
	public void shakePointsShareToTheTimelineAndTheWeibosWithTheirOwnWords() {
		// External storage is reported mounted before any share button is tapped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login();
		Activity a = points(15);
		a.findViewById(R.id.voteShareWeixin).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);
		assertEquals("我刚刚摇一摇赢得了2积分，快来一起摇吧！", ((WXTextObject) WXAPIFactory.lastReq.message.mediaObject).text);
		// Both microblog share buttons post this same text, which differs from the WeChat timeline
		// text.
		String weibo = "#摇一摇赢积分# 我刚刚在折扣指南摇到了2积分，你也来试试吧！";
		a.findViewById(R.id.voteShareSina).performClick();
		AppDriver.settle(100);
		assertEquals(weibo, StatusesAPI.lastContent);
		a.findViewById(R.id.voteShareQq).performClick();
		AppDriver.settle(100);
		assertTrue(ShadowToast.showedToast("正在分享到腾讯微博…"));
		assertEquals(weibo, WeiboAPI.lastContent);
	}

	@Test
	public void shakeToVoteFromTheVotePageAddsTheVotesAndBackReturnsThere() {
		login();
		driver.home();
		Activity event = driver.start(EventActivity.class, new Intent(AppDriver.app(), EventActivity.class).putExtra("event_url", 1));
		AppDriver.settle(100);
		ListView list = (ListView) event.findViewById(R.id.voteList);
		String row = AppDriver.texts(list.getChildAt(0));
		list.getChildAt(0).findViewById(R.id.voteBt).performClick();
		Activity shake = driver.next();
		Activity result = shake(shake, 31, 0);
		assertTrue(result instanceof ShakeResultActivity);
		// Rows read like "01 | 晓晓 | 41票", so splitting on " | " gives the name at index 1.
		String name = row.split(" \\| ")[1];
		assertEquals("摇了15次，为" + name + "投了2票", text(result));
		result.findViewById(R.id.voteShareQq).performClick();
		assertTrue(ShadowToast.showedToast("正在分享到腾讯微博…"));
		// Back on the result screen leads to the event page, which is checked for the updated
		// count.
		result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		event = driver.next();
		AppDriver.settle(100);
		assertTrue(event instanceof EventActivity);
		// For a row "01 | 晓晓 | 41票", the regex keeps 41, so the page must then show "晓晓 | 43票".
		int before = Integer.parseInt(row.replaceAll(".*\\| (\\d+)票.*", "$1"));
		assertTrue(AppDriver.texts(event.getWindow().getDecorView()).contains(name + " | " + (before + 2) + "票"));
	}

	@Test
	public void shakeToVoteNoticesForLoggedOutWithinTheHourAndAnUnknownCandidate() {
		vote(15, 2, "阿杰");
		assertEquals("登录后才能投票", ShadowToast.getTextOfLatestToast());
		login();
		// The first logged-in vote succeeds. The immediate repeat for the same candidate hits the
		// one-hour limit.
		vote(15, 2, "阿杰");
		vote(15, 2, "阿杰");
		assertEquals("一小时内只能投一次票", ShadowToast.getTextOfLatestToast());
		// Candidate 99 is refused by the server, which surfaces as the generic vote-failure toast.
		vote(15, 99, "无名");
		assertEquals("投票失败，请稍后再试", ShadowToast.getTextOfLatestToast());
	}
}
