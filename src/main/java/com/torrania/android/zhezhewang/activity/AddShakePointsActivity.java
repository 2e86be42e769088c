/*
 * Shows the result of a shake and lets the user share it. The shake count from the intent is
 * turned into points by VoteRule. Zero points only stamps the local last-shake time; otherwise
 * ShakeAddPointsTask asks the server to award the points, and on success styles the result text
 * and stamps the same time. Sharing works from the result panel's drawing cache: Sina saves it as
 * a JPEG on a worker thread (SavePicTask) and then posts, QQ saves it on the UI thread, and WeChat
 * sends text only. Send-success callbacks from the base activity set flags that block a second
 * post to the same service.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.AddPointsBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.MD5;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.VoteRule;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.io.File;

public class AddShakePointsActivity extends BaseActivity implements
		View.OnClickListener, BaseActivity.onWeiboSendSuccessListener {

	/**
	 * Intent extra key for the shake count; if the extra is absent, the count is 0.
	 */
	public static final String SHAKECOUNT = "count";

	private int mCount;
	/**
	 * Derived from mCount once in onCreate and reused in both share texts and the result display.
	 */
	private int mPoint;

	private TextView mPointResult;

	private FrameLayout mResultLayout;

	private String mShareWeiboContent;
	private String mShareWeixinContent;

	/**
	 * Set by onSinaWeiboSend; once it is true, tapping Sina only repeats the success toast instead
	 * of posting again.
	 */
	private boolean mSinaShareSuccessFlag = false;
	private boolean mQqShareSuccessFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_addpoints);

		mCount = getIntent().getIntExtra(SHAKECOUNT, 0);
		mPoint = VoteRule.voteNum(mCount);

		mPointResult = (TextView) findViewById(R.id.voteResultText);

		// Zero points skips the server entirely, but last_shake_time is still written with the
		// same update-or-insert used after a successful award.
		if (mPoint == 0) {
			mPointResult.setText(getString(R.string.voteZero));
			DBHelper db = DBHelper.getInstance(this);
			int userid = (Integer) mPref.getData("userid",
					"int");
			Cursor c = db.rawQuery(
					"select last_shake_time from user_shake where userid=?",
					new String[] { String.valueOf(userid) });
			// An existing row for this user gets its time updated; otherwise a new row is
			// inserted. The time is stored as a millisecond string.
			if (c.getCount() > 0 && c.moveToFirst()) {
				ContentValues cv = new ContentValues();
				cv.put("last_shake_time",
						String.valueOf(System.currentTimeMillis()));
				db.update("user_shake", cv, "userid=?",
						new String[] { String.valueOf(userid) });
			} else {
				ContentValues cv = new ContentValues();
				cv.put("userid", String.valueOf(userid));
				cv.put("last_shake_time",
						String.valueOf(System.currentTimeMillis()));
				db.insert("user_shake", cv);
			}
			c.close();
		} else {
			// The task's result handling runs on the UI thread after onCreate returns, so the
			// views looked up below are already set by then.
			new ShakeAddPointsTask().execute(mPoint);
		}

		mResultLayout = (FrameLayout) findViewById(R.id.voteResultLayout);

		TextView back = (TextView) findViewById(R.id.backShakeResult);
		ImageButton sina = (ImageButton) findViewById(R.id.voteShareSina);
		ImageButton qq = (ImageButton) findViewById(R.id.voteShareQq);
		ImageButton weixin = (ImageButton) findViewById(R.id.voteShareWeixin);

		back.setOnClickListener(this);
		sina.setOnClickListener(this);
		qq.setOnClickListener(this);
		weixin.setOnClickListener(this);

		// Both texts embed mPoint, so a zero-point shake shares the number 0.
		mShareWeiboContent = String.format(
				getString(R.string.weiboShareShake), mPoint);
		mShareWeixinContent = String.format(
				getString(R.string.weixinShareShake), mPoint);

		// Registers this activity so the base class can report successful Sina and QQ posts
		// through the two callbacks at the end.
		setWeiboSendSuccessListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backShakeResult:
			defaultFinish();
			break;
		case R.id.voteShareSina:
			if (mSinaShareSuccessFlag) {
				showShortToast(R.string.sinaWeiboSendSuccess);
				return;
			}
			showShortToast(R.string.sinaWeiboSending);
			// The cache is enabled lazily, and getDrawingCache returns the panel as it is drawn at
			// that moment.
			if (!mResultLayout.isDrawingCacheEnabled()) {
				mResultLayout.setDrawingCacheEnabled(true);
			}
			Bitmap bitmap = mResultLayout.getDrawingCache();
			// Writing the image happens off the UI thread; the task then passes the saved path to
			// shareSinaWeibo.
			new SavePicTask().execute(bitmap);
			break;
		case R.id.voteShareQq:
			if (mQqShareSuccessFlag) {
				showShortToast(R.string.qqWeiboSendSuccess);
				return;
			}
			shareQqWeibo();
			break;
		case R.id.voteShareWeixin:
			// WeChat has no success flag, so repeated taps send again.
			shareWeixin();
			break;
		default:
			break;
		}
	}

	// Enlarges and colours the count and point numbers inside the formatted text
	private void showShakeResult(int count, int point) {
		// The spans assume the formatted text puts the count at index 2 and the point value seven
		// characters after the count ends. For example, count 12 and point 5 give a count span of
		// [2,4) and a point span of [11,12).
		String result = String.format(
				getString(R.string.shakeAddPoints),
				count, point);
		Spannable span = new SpannableString(result);
		span.setSpan(new AbsoluteSizeSpan(36, true), 2,
				String.valueOf(count).length() + 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(
				new AbsoluteSizeSpan(36, true),
				String.valueOf(count).length() + 9,
				String.valueOf(count).length() + 9
						+ String.valueOf(point).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.voteResultTextColor)), 2, String.valueOf(count).length()
				+ 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.voteResultTextColor)),
				String.valueOf(count).length() + 9, String.valueOf(count)
						.length()
						+ 9 + String.valueOf(point).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPointResult.setText(span);
	}
	
	/**
	 * This variant shows only the count. It formats mCount but sizes the span from the count
	 * argument, and both callers pass mCount, so the two agree. For example, a count of 7 spans
	 * [2,3).
	 */
	private void showShakeResult(int count) {
		String text = String.format(getString(R.string.shakeCount), mCount);
		Spannable span = new SpannableString(text);
		span.setSpan(new AbsoluteSizeSpan(36, true), 2, String.valueOf(count).length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.voteResultTextColor)), 2, String.valueOf(count).length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPointResult.setText(span);
		mPointResult.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Unlike Sina, the image is saved here on the UI thread. When logged in, the bitmap itself is
	 * sent, or text alone if the cache is null. When not logged in, auth is started and the
	 * content and path are stored on the app as a WeiboEntity of type 1.
	 */
	private void shareQqWeibo() {
		if (!mResultLayout.isDrawingCacheEnabled()) {
			mResultLayout.setDrawingCacheEnabled(true);
		}
		showShortToast(R.string.qqWeiboSending);
		Bitmap bitmap = mResultLayout.getDrawingCache();
		String bitmapPath = getImagePath(bitmap);
		if (isQqLogin()) {
			if (bitmap != null) {
				sendQqWeibo(mShareWeiboContent, bitmap);
			} else {
				sendQqWeibo(mShareWeiboContent);
			}
		} else {
			qqAuth();
			ZhekouApp.WeiboEntity entity = new ZhekouApp.WeiboEntity();
			entity.content = mShareWeiboContent;
			if (bitmapPath != null) {
				entity.imgPath = bitmapPath;
			}
			entity.type = 1;
			mApp.setWeiboEntity(entity);
		}
	}

	/**
	 * bitmapPath comes from SavePicTask. When there is no valid token, the post is stored as a
	 * WeiboEntity of type 0 after sinaOauth is started.
	 */
	private void shareSinaWeibo(String bitmapPath) {
		if (isSinaTokenValid()) {
			if (bitmapPath != null) {
				sendSinaWeiboWithPic(mShareWeiboContent, bitmapPath);
			} else {
				sendSinaWeibo(mShareWeiboContent);
			}
		} else {
			sinaOauth();
			ZhekouApp.WeiboEntity entity = new ZhekouApp.WeiboEntity();
			entity.content = mShareWeiboContent;
			if (bitmapPath != null) {
				entity.imgPath = bitmapPath;
			}
			entity.type = 0;
			mApp.setWeiboEntity(entity);
		}
	}

	private void shareWeixin() {
		// Posts to the friends circle when it is supported, and otherwise falls back to a plain
		// text message.
		if (isSupportFriendsCircle()) {
			sendWeixinFriends(mShareWeixinContent);
		} else {
			sendWeixinText(mShareWeixinContent);
		}
	}

	/**
	 * Measures the view with UNSPECIFIED specs, lays it out at its measured size from the origin,
	 * then builds and returns its drawing cache.
	 */
	public Bitmap getViewBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	public String getImagePath(Bitmap bitmap) {
		ConfigCache cache = ConfigCache.getInstance();
		// The name is an MD5 of "activity" plus the current millis, with .jpeg added. Each call
		// gets a fresh file, unless two calls fall in the same millisecond, in which case the
		// existing file is kept.
		String imgName = "activity" + System.currentTimeMillis();
		MD5 md5 = new MD5();
		imgName = md5.getMD5ofStr(imgName) + ".jpeg";
		File file = new File(FileUtils.CACHE_PIC, imgName);
		if (!file.exists()) {
			byte[] bytes = BitmapUtils.bitmap2Bytes(bitmap);
			cache.setPicCache(bytes, FileUtils.CACHE_PIC, imgName);
		}
		// The MediaStore row carries only a name, a description and a MIME type. The content URI
		// returned by insert is discarded, and the caller receives the cache file path instead.
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "zhekoupic");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "discount");
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		ContentResolver cr = getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String path = FileUtils.CACHE_PIC + "/" + imgName;
		return path;
	}

	/**
	 * onPreExecute creates the HTTP service, reads the city code and shows a progress dialog.
	 * doInBackground sends the points, and onPostExecute dismisses the dialog and branches on the
	 * parsed return code.
	 */
	private class ShakeAddPointsTask extends AsyncTask<Integer, Void, String> {

		private HttpService mHttp;

		private ProgressDialog mDialog;

		private String cityCode;

		private static final int OTHER = 3;

		/**
		 * Server code treated as "already added".
		 */
		private static final int TIME_REMAIN = 1;

		/**
		 * Server code treated as "not logged in".
		 */
		private static final int UNLOGIN = 202;

		@Override
		protected String doInBackground(Integer... params) {

			return mHttp.shakeForPoints(cityCode, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// On an empty or null reply, only a toast is shown and the result text is left
			// unchanged.
			if (TextUtils.isEmpty(result)) {
				showShortToast(R.string.netError);
			} else {
				AddPointsBuilder builder = new AddPointsBuilder();
				builder.build(result);
				// Only success shows the styled points and writes last_shake_time; each other
				// branch shows a toast plus the count alone.
				if (builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
					showShakeResult(mCount, mPoint);
					DBHelper db = DBHelper.getInstance(AddShakePointsActivity.this);
					int userid = (Integer) mPref.getData("userid",
							"int");
					Cursor c = db.rawQuery(
							"select last_shake_time from user_shake where userid=?",
							new String[] { String.valueOf(userid) });
					if (c.getCount() > 0 && c.moveToFirst()) {
						ContentValues cv = new ContentValues();
						cv.put("last_shake_time",
								String.valueOf(System.currentTimeMillis()));
						db.update("user_shake", cv, "userid=?",
								new String[] { String.valueOf(userid) });
					} else {
						ContentValues cv = new ContentValues();
						cv.put("userid", String.valueOf(userid));
						cv.put("last_shake_time",
								String.valueOf(System.currentTimeMillis()));
						db.insert("user_shake", cv);
					}
					c.close();
				} else if (builder.getRetResult() == UNLOGIN) {
					showLongToast(R.string.shakeUnlogin);
					showShakeResult(mCount);
				} else if (builder.getRetResult() == TIME_REMAIN) {
					showLongToast(R.string.shakeAdded);
					showShakeResult(mCount);
				} else {
					showShortToast(R.string.netError);
					showShakeResult(mCount);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHttp = new HttpService(AddShakePointsActivity.this);
			cityCode = (String) new PreferencesUtils(AddShakePointsActivity.this).getData("citycode", "string");
			mDialog = ProgressDialog.show(AddShakePointsActivity.this, "",
					getString(R.string.getPointing));
		}
	}

	private class SavePicTask extends AsyncTask<Bitmap, Void, String> {
		@Override
		protected String doInBackground(Bitmap... params) {
			// Runs on a worker thread; the returned path reaches onPostExecute on the UI thread.
			String picPath = getImagePath(params[0]);
			return picPath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			shareSinaWeibo(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back press is consumed and routed through defaultFinish instead of the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSinaWeiboSend() {
		mSinaShareSuccessFlag = true;
	}

	@Override
	public void onQqWeiboSend() {
		mQqShareSuccessFlag = true;
	}
}
