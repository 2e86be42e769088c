/*
 * Keeps state that must outlive single screens for the whole process: one location client, a
 * watchdog for location requests, a timer for SMS codes, flags and counts that screens read and
 * write, and the shops viewed in this run. A screen sets iLocation and calls startCheckLocate
 * along with its request. Whichever comes first, a report or the timeout, reaches iLocation, and a
 * report cancels the timeout. For a code, callers set the state to 1, register an ICodeTimeout and
 * call checkCodeTimeOut. Both timers post to mHandler, so their runnables run on the looper of the
 * thread that built the application.
 */
package com.android.torrania.zhekou.app;

import android.app.Application;
import android.os.Handler;

import com.android.torrania.zhekou.entity.Shop;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application: holds the location client, the SMS code timer, the login notice, the unread
 * message count, a weibo post waiting for login and the shops viewed in this run.
 */
public class ZhekouApp extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static ZhekouApp mInstance;

	/**
	 * Made in onCreate with this application, and null before then.
	 */
	public BMapManager mBMapManager;

	public LocationClient mLocationClient;

	/**
	 * The screen that asked for a location last, until it closes. It gets getLocation for a fix,
	 * and loacateFail for a failed report or for no report within LOCATE_TIME_OUT of
	 * startCheckLocate.
	 */
	public ILocation iLocation;

	/**
	 * Action of the screen a login started from. The screen shown after a registration goes back
	 * to it.
	 */
	public String mLoginActionStr;

	/**
	 * In milliseconds: 10 * 1000 gives ten seconds from startCheckLocate to a failure notice.
	 */
	private static final int LOCATE_TIME_OUT = 10 * 1000;

	/** A sent SMS code is pending for this long. */
	private static final int CODE_TIME_OUT = 60 * 1000;

	/**
	 * Built along with the field, on the thread creating the application, so both checks run on
	 * that thread's looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * False from startCheckLocate until any report arrives, whether it is a fix or not.
	 * mLocateCheck reads it when the timeout ends.
	 */
	private boolean mLocated;

	/**
	 * Only one listener is kept. A later setiCodeTimeout replaces the earlier one, and null
	 * silences the timeout notice.
	 */
	private ICodeTimeout iCodeTimeout;

	/** 0 no code or failed, 1 a code is sent and pending, 3 the code was used. */
	private int mSmsSendState = 0;

	private boolean mNotifyUserLogin;

	private int mUnReadMessageNumber;

	private WeiboEntity mWeiboEntity;

	/** Viewed shops by shop id, in the order they were first viewed. */
	private Map<Integer, Shop> mViewSteps = new LinkedHashMap<Integer, Shop>();

	public interface ILocation {
		/**
		 * latitude and longitude are taken from location, which is also passed whole for its other
		 * data.
		 */
		void getLocation(double latitude, double longitude, BDLocation location);

		void loacateFail();
	}

	public interface ICodeTimeout {
		void onCodeTimeout();
	}

	/**
	 * A weibo post kept until the login it waits for succeeds. type 0 is Sina, 1 is Tencent; an
	 * empty imgPath sends text only.
	 */
	public static class WeiboEntity {
		public int type;
		public String content;
		public String imgPath;
	}

	public static ZhekouApp getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mBMapManager = new BMapManager(this);

		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		// GPS is on and the coordinate type is bd09ll, so the latitude and longitude handed to
		// getLocation are in that type.
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		mLocationClient.setLocOption(option);
		// Reports come on the main looper, so the screens may touch their views here.
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// Any report ends the pending request, even one that no screen waits for: the flag
				// and the removed check keep mLocateCheck from also reporting a failure.
				mLocated = true;
				mHandler.removeCallbacks(mLocateCheck);
				if (iLocation == null) {
					return;
				}
				// Only TYPE_FIX counts as success. A null report or any other type goes to
				// loacateFail.
				if (location != null && location.getLocType() == BDLocation.TYPE_FIX) {
					iLocation.getLocation(location.getLatitude(), location.getLongitude(), location);
				} else {
					iLocation.loacateFail();
				}
			}
		});
	}

	private Runnable mLocateCheck = new Runnable() {

		@Override
		public void run() {
			// Checks the flag again in case a report came just before. It also checks iLocation,
			// because a closing screen may have cleared it.
			if (!mLocated && iLocation != null) {
				iLocation.loacateFail();
			}
		}
	};

	/**
	 * Call with each location request: if no report comes within LOCATE_TIME_OUT, iLocation is
	 * told the location failed.
	 */
	public void startCheckLocate() {
		mLocated = false;
		// Removing first keeps only one check pending. Two calls within ten seconds time out once,
		// ten seconds after the second call.
		mHandler.removeCallbacks(mLocateCheck);
		mHandler.postDelayed(mLocateCheck, LOCATE_TIME_OUT);
	}

	private Runnable mCodeCheck = new Runnable() {

		@Override
		public void run() {
			// A code used or failed in the meantime has left state 1 and needs no notice.
			if (mSmsSendState == 1) {
				mSmsSendState = 0;
				if (iCodeTimeout != null) {
					iCodeTimeout.onCodeTimeout();
				}
			}
		}
	};

	/**
	 * Starts the timer of a code just sent (state 1). When it ends with the code still pending,
	 * the state goes to 0 and the registered ICodeTimeout is told, on the main thread.
	 */
	public void checkCodeTimeOut() {
		// A new send restarts the 60-second wait instead of adding a second check. A send at 0 s
		// and another at 30 s time out once, at 90 s.
		mHandler.removeCallbacks(mCodeCheck);
		mHandler.postDelayed(mCodeCheck, CODE_TIME_OUT);
	}

	public void setiCodeTimeout(ICodeTimeout iCodeTimeout) {
		this.iCodeTimeout = iCodeTimeout;
	}

	public int getSmsSendState() {
		return mSmsSendState;
	}

	public void setSmsSendState(int smsSendState) {
		mSmsSendState = smsSendState;
	}

	/** True after a login or logout that the home screens have not shown yet. */
	public boolean isNotifyUserLogin() {
		return mNotifyUserLogin;
	}

	public void setNotifyUserLogin(boolean notifyUserLogin) {
		mNotifyUserLogin = notifyUserLogin;
	}

	public int getUnReadMessageNumber() {
		return mUnReadMessageNumber;
	}

	public void setUnReadMessageNumber(int unReadMessageNumber) {
		mUnReadMessageNumber = unReadMessageNumber;
	}

	public WeiboEntity getWeiboEntity() {
		return mWeiboEntity;
	}

	public void setWeiboEntity(WeiboEntity weiboEntity) {
		mWeiboEntity = weiboEntity;
	}

	/** A shop viewed again replaces its earlier record. */
	public void addViewShopRecord(Shop shop) {
		// LinkedHashMap keeps a re-put key in its first position, so the order does not change
		// when a shop is viewed again. shop must not be null.
		mViewSteps.put(shop.getId(), shop);
	}

	public Map<Integer, Shop> getViewSteps() {
		// Returns the map itself, so callers see later views and their changes reach this record.
		return mViewSteps;
	}
}
