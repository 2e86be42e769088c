// Stand-in for the Baidu location SDK's LocationClient. It reports the position given by
// setFix (a test or the launcher sets it); with none set it reports a failure, as a phone
// without a fix does. Each requestLocation() of a started client delivers one report to the
// registered listeners, posted on the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation sFix;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private boolean mStarted;

	/**
	 * The context is ignored here, while the real SDK client needs it to reach its location
	 * service.
	 */
	public LocationClient(Context context) {
	}

	/** The position every client reports from now on. */
	public static void setFix(double latitude, double longitude, String city, String addr) {
		sFix = new BDLocation(BDLocation.TYPE_FIX, latitude, longitude, city, addr);
	}

	/** Back to no fix: clients report failure. */
	public static void clearFix() {
		sFix = null;
	}

	/**
	 * The option is stored but never read, so scan span or coordinate settings change nothing
	 * here, unlike the real client.
	 */
	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Asks for one report; a client that is not started, or is stopped before it comes, gets none. */
	public void requestLocation() {
		if (!mStarted) {
			return;
		}
		final BDLocation fix = sFix;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				BDLocation location = fix != null ? fix
						: new BDLocation(BDLocation.TYPE_NO_FIX, 0, 0, null, null);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
