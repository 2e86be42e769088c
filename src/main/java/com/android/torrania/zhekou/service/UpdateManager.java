/*
 * Drives an app update download. initNotification, on the main thread, creates the channel where
 * needed and posts an ongoing notification at 0%; downFile, on a worker thread, streams the file
 * to disk while showProgress posts each new percentage back through mHandler. initNotification
 * must run first, since every posted update uses mBuilder. When downFile ends it posts a finished
 * or failed title and broadcasts the stop action to this package.
 */
package com.android.torrania.zhekou.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.android.torrania.zhekou.util.FileUtils;
import com.torrania.android.zhezhewang.activity.DownloadApkService;
import com.torrania.android.zhezhewang.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version of the app into the SD card folder of the app, shows the progress in a
 * notification, and when done asks DownloadApkService to stop.
 */
public class UpdateManager {

	/**
	 * A single id, so every notify call replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "download";

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	/** Created on the main thread, so the notification is only touched there. */
	private Handler mHandler = new Handler();
	/**
	 * -1 is never a computed percentage, so the first value, even 0, is always shown.
	 */
	private int mProgress = -1;

	public UpdateManager(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Shows the download notification at 0%. Call on the main thread. */
	public void initNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8.0 and later need a channel before a notification can be posted; low
			// importance means it makes no sound.
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.versionUpdate), NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(mContext);
		}
		mBuilder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(mContext.getString(R.string.startDownload))
				.setProgress(100, 0, false).setOngoing(true);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Downloads url over HttpURLConnection, so the JVM proxy settings apply. Run it off the main
	 * thread. Success or failure, the notification tells it and the service is asked to stop.
	 */
	public void downFile(String url) {
		boolean done = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 skips the copy and ends as a failure, without an
			// exception.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int length = conn.getContentLength();
				// Named after the text after the url's last slash, so a url ending in /app.apk is
				// saved as app.apk.
				File file = FileUtils.createFile(FileUtils.BASE_URL,
						url.substring(url.lastIndexOf('/') + 1));
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				long count = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					count += read;
					// A server that gives no length gets no percentages, only the end.
					if (length > 0) {
						// count is a long, so count * 100 does not overflow on large files; 512 KB
						// of 2048 KB, for example, gives 25.
						showProgress((int) (count * 100 / length));
					}
				}
				out.close();
				in.close();
				done = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// done is set only once the whole stream is copied, so an exception and a non-200 reply
		// both end with the error title.
		final int title = done ? R.string.downloadComplete : R.string.netError;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mBuilder.setContentTitle(mContext.getString(title)).setProgress(0, 0, false)
						.setOngoing(false);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
		});
		// Sent in every outcome, and limited to this app's package.
		Intent intent = new Intent(DownloadApkService.STOP_SERVICE_ACTION);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/** Updates the notification when the percentage changes. */
	private void showProgress(final int progress) {
		// Skips repeats, since many buffers fall within the same percent and each post rebuilds
		// the notification.
		if (progress == mProgress) {
			return;
		}
		mProgress = progress;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mBuilder.setContentText(progress + "%").setProgress(100, progress, false);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
		});
	}
}
