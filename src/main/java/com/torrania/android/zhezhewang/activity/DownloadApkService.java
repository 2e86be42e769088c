/*
 * Started service that downloads the app package on a background thread through UpdateManager and
 * shows UpdateManager's notification. It stays running until a STOP_SERVICE_ACTION broadcast
 * arrives, after which the service stops itself. The receiver is registered in onCreate and
 * unregistered in onDestroy, which keeps the two paired for each service instance.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.torrania.zhekou.service.UpdateManager;

public class DownloadApkService extends Service {
	public static final String STOP_SERVICE_ACTION = "com.torrania.android.zhezhewang.activity.stopservice_recevicer";
	private UpdateManager mManager;
	private BroadcastReceiver mReceiver;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mManager = new UpdateManager(this);
		mReceiver = new StopServiceBroadcastRecevicer();
		registerBroadcastReceiver();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBroadcastReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command launches a new download thread. The notification is set up on the
		// main thread right after the thread starts, so it can run before the download begins.
		if (mManager == null) {
			mManager = new UpdateManager(this);
		}
		new Thread(){
			@Override
			public void run() {
				super.run();
				mManager.downFile("http://www.coupons.example/downfile/app.apk");
			}
		}.start();
		
		mManager.initNotification();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(STOP_SERVICE_ACTION);
		registerReceiver(mReceiver, filter);
	}
	
	private void unregisterBroadcastReceiver() {
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Stops the service by class, which leads to onDestroy and so to unregistering this receiver.
	 */
	public class StopServiceBroadcastRecevicer extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (STOP_SERVICE_ACTION.equals(action)) {
				Intent i = new Intent(context, DownloadApkService.class);
				context.stopService(i);
			}
		}
		
	}
	

}
