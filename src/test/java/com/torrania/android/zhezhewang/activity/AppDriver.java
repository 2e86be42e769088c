/*
 * Drives the app through Robolectric for tests. The constructor starts a local StubServer, points
 * HttpService at it and fixes the LocationClient position, and stop undoes both. Activities are
 * built with Robolectric controllers and kept in a map, so later lifecycle calls (resume,
 * homeAndBack, destroy, deliver) can find the controller for an activity the test holds.
 * Robolectric does not carry out the intents the app starts: next and runStartedServices take them
 * off the application shadow's queue and build the targets themselves. Nearly every step ends with
 * settle, so network replies and timers have been handled before the next assertion.
 */
package com.torrania.android.zhezhewang.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.server.StubServer;
import com.android.torrania.zhekou.service.HttpService;
import com.baidu.location.LocationClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Drives the app under Robolectric against the stand-in server, as a phone would. */
public class AppDriver {
	/**
	 * The fix given to LocationClient in the constructor; tests that need another city call setFix
	 * again after building the driver.
	 */
	public static final double LAT = 30.2741, LON = 120.1551;
	public final StubServer server;
	/**
	 * Filled only by start, so resume, homeAndBack, destroy and deliver need an activity that was
	 * built through start.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	public AppDriver() throws Exception {
		server = StubServer.start();
		// Assigned through the class, so it is static: every HttpService request goes to this
		// server until the next driver overwrites it.
		HttpService.BASE_URLNEW = server.getBaseUrl() + "/api";
		LocationClient.setFix(LAT, LON, "杭州市", "浙江省杭州市上城区延安路");
	}

	public void stop() {
		// Must run after each test (HomeJobsTest does it in tearDown), so the next test starts
		// with its own server and location fix.
		server.stop();
		LocationClient.clearFix();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity as the launcher intent does and lets its splash delay pass. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), WelcomeActivity.class);
		Activity welcome = start(WelcomeActivity.class, intent);
		// Services that the welcome screen started are run before its delay passes.
		runStartedServices();
		// 2500 ms of looper time covers the splash delay; next then builds whatever the splash
		// started, or returns null if it started nothing.
		settle(2500);
		return next();
	}

	/** The home page, reached from the launcher (through the guide on a first run). */
	public Activity home() {
		Activity a = launch();
		// On a first run the launcher leads to the guide, and its goExperiences button starts the
		// home page.
		if (a instanceof GuideActivity) {
			a.findViewById(R.id.goExperiences).performClick();
			a = next();
		}
		return a;
	}

	/** Logs the given user in through the password login screen. */
	public void login(String mobile, String password) {
		Activity a = start(NewLoginActivity.class, new Intent(app(), NewLoginActivity.class));
		((EditText) a.findViewById(R.id.loginTelEditText)).setText(mobile);
		((EditText) a.findViewById(R.id.loginCodeEditText)).setText(password);
		a.findViewById(R.id.loginBt).performClick();
		// 1000 ms of settling lets the login reply arrive; the login screen itself is left as it
		// is.
		settle(1000);
	}

	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible before it
		// is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		// Registered before settling, so the lifecycle helpers can reach the activity even while
		// its first loads are still running.
		controllers.put(c.get(), c);
		settle(300);
		return c.get();
	}

	/** Back from a finished screen to the one below: its result if it set one, then onResume. */
	public void back(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		// A code of 0 (RESULT_CANCELED) with no data is treated as no result, so nothing is
		// delivered to the lower screen.
		if (s.getResultCode() != 0 || s.getResultIntent() != null) {
			// The closing screen's own intent is passed as the request; receiveResult uses it to
			// find the request code that the lower screen used when it started the closing one.
			shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
		}
		// The result arrives before onResume, in the same order the system keeps.
		resume(to);
	}

	/** Builds the activity that the app last asked to start, as the system would. */
	@SuppressWarnings("unchecked")
	public Activity next() {
		// Taking the intent removes it from the queue, so each started intent is built only once;
		// the result is null when nothing was started since the last call.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null) return null;
		try {
			Class<? extends Activity> cls;
			// An explicit intent names its class; an implicit one, such as an action string, is
			// resolved through the manifest.
			if (intent.getComponent() != null) {
				cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} else {
				String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
				cls = (Class<? extends Activity>) Class.forName(name);
			}
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Brings a screen back to the front (paused, then resumed), as when the screen it started closes. */
	public void resume(Activity a) {
		// Pausing first means both onPause and onResume run, as they do when a screen comes back
		// to the front.
		controllers.get(a).pause().resume();
		settle(300);
	}

	/** The user leaves a screen with Home and comes back to it: stopped, then restarted and resumed. */
	public void homeAndBack(Activity a) {
		controllers.get(a).pause().stop().restart().resume();
		settle(300);
	}

	/** Closes a screen for good (paused, stopped, destroyed), as when the system removes it. */
	public void destroy(Activity a) {
		controllers.get(a).pause().stop().destroy();
		settle(300);
	}

	/** Hands the intent the app last started to the running activity it resolves to (singleTop/singleTask). */
	public void deliver(Activity target) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// Fails with the intent and its real target when the app aimed it at another screen; on
		// success no new activity is built, and onNewIntent runs on the existing one.
		if (!name.equals(target.getClass().getName())) throw new AssertionError(intent + " goes to " + name);
		controllers.get(target).newIntent(intent);
		settle(300);
	}

	/** Runs each service the app started, on the main thread as the system hands it on. */
	@SuppressWarnings("unchecked")
	public void runStartedServices() {
		Intent intent;
		// Drains the whole queue, including any services started by the services that run here.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Runs create and then one onStartCommand with flags 0 and start id 1; stopping is
				// left to the service itself.
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		settle(300);
	}

	/**
	 * Runs the main looper on by the given time, and on (up to 30 s of real time) while an
	 * AsyncTask is still queued or running.
	 */
	public static void settle(long millis) {
		// A real-time cap: once the requested looper time has passed, background tasks get at most
		// 30 s to drain.
		long cap = System.currentTimeMillis() + 30000;
		int quiet = 0;
		long advanced = 0;
		// Each round moves looper time by 50 ms and then sleeps 10 ms of real time, so pool
		// threads can post their results. For example, settle(300) makes at least 6 rounds and
		// ends once 300 ms have passed and the pool has been found idle twice in a row.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			advanced += 50;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Two quiet rounds in a row are required because a finished task can post to the
			// looper, and the next step of the looper may queue another task.
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		} while (advanced < millis || quiet < 2 && System.currentTimeMillis() < cap);
		// Runs whatever is due at the current looper time without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the condition holds, for up to 15 s of real time (work on the app's own threads). */
	public static void until(java.util.function.BooleanSupplier condition) {
		// The condition is checked before each 100 ms settle, so one that already holds returns at
		// once. After 15 s the method returns without failing and leaves the caller's assertion to
		// report it.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			settle(100);
	}

	/** The user scrolls a list to its last row and lets go. */
	public static void scrollToEnd(ListView list) {
		// getCount includes header and footer rows: 20 data rows and one footer give a count of
		// 21, and this selects position 19.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		settle(100);
		// setSelection does not notify the scroll listener, so the IDLE state change is sent by
		// hand to play the finger letting go.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle(300);
	}

	/** A finger's tap at (x, y) of the view, as the screen delivers it. */
	public static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share a down time and lie 50 ms apart, well under the long-press timeout, so
		// the view counts them as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The texts that a screen shows, in layout order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// INVISIBLE and GONE views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Every non-empty text is followed by " | ", and texts trims only the final space,
			// giving results like "游客 | 积分规则 | 登录签到 |".
			if (t != null && t.length() > 0) sb.append(t).append(" | ");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
		}
	}

	/** Draws the activity's window into target/<name>.png. */
	public static File png(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// A window that was never laid out has zero size, so 480 by 800 is used in that case.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		// Measuring and laying out again at that size keeps the drawing consistent even when the
		// test never showed the window.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative, so target is resolved against the working directory and must
		// already exist for the stream to open.
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
