/*
 * Shows whether the Sina and QQ microblog accounts are bound, and lets the user bind or unbind
 * each one through a confirm dialog. Each time the screen resumes, the BaseActivity checks
 * isSinaTokenValid and isQqLogin choose the bound or unbound text for each row. Tapping a row runs
 * the same check to choose between the unbind and bind dialogs. A bound Sina row shows the user
 * name cached in preferences; if none is cached, GetSinaNameTask fetches it in the background and
 * caches it. An auth listener refreshes the Sina row when authorization succeeds.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.base.BaseActivity;
import com.tencent.weibo.sdk.android.api.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAccountActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout mSinaLayout;
	private RelativeLayout mQqLayout;
	private TextView mSinaName;
	private TextView mQqName;
	private TextView mSinaBinded;
	private TextView mQqBinded;
	private ProgressBar mPb;
	/**
	 * These flags tell the shared dialog methods which account to act on; any value other than
	 * SINA_FLAG is handled as QQ.
	 */
	private final static int QQ_FLAG = 0x01;
	private final static int SINA_FLAG = 0x02;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_account);
		initWidgets();
	}

	/**
	 * 初始化控件等
	 */
	private void initWidgets() {
		mSinaLayout = (RelativeLayout) findViewById(R.id.sinaLayout);
		mQqLayout = (RelativeLayout) findViewById(R.id.qqLayout);
		mSinaLayout.setOnClickListener(this);
		mQqLayout.setOnClickListener(this);
		mSinaName = (TextView) findViewById(R.id.sinaName);
		mQqName = (TextView) findViewById(R.id.qqName);
		mSinaBinded = (TextView) findViewById(R.id.sinaConnected);
		mQqBinded = (TextView) findViewById(R.id.qqConnected);
		mPb = (ProgressBar) findViewById(R.id.sinaPb);
		ImageView backAccount = (ImageView) findViewById(R.id.backAccount);
		backAccount.setOnClickListener(this);
		// Authorization finishes later, so this callback moves the Sina row to the bound state
		// without waiting for the next onResume.
		setSinaAuthListener(new BaseActivity.onSinaAuthListener() {

			@Override
			public void onAuthSuccess() {
				sinaBindState();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both rows are recomputed on every resume, so a bind or logout done elsewhere shows up
		// when the user returns.
		if (isSinaTokenValid()) {
			sinaBindState();
		} else {
			sinaUnBindState();
		}
		if (isQqLogin()) {
			qqBindState();
		} else {
			qqUnBindState();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backAccount:
			defaultFinish();
			break;
		case R.id.sinaLayout:
			// A bound account gets the unbind dialog and an unbound one gets the bind dialog,
			// using the same checks as onResume.
			if (isSinaTokenValid()) {
				showUnbindDialog(SINA_FLAG);
			} else {
				showBindDialog(SINA_FLAG);
			}
			break;
		case R.id.qqLayout:
			if (isQqLogin()) {
				showUnbindDialog(QQ_FLAG);
			} else {
				showBindDialog(QQ_FLAG);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定微博
	 * 
	 * @param flag
	 *            1=qq 2=sina
	 */
	private void showBindDialog(final int flag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("微博绑定");
		// Both services share one format resource; only the service name filled into it differs.
		builder.setMessage(flag == SINA_FLAG ? String
				.format(mRes.getString(R.string.weiboBind), "新浪")
				: String.format(mRes.getString(R.string.weiboBind), "腾讯"));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (flag == SINA_FLAG) {
					sinaOauth();
				} else {
					qqAuth();
				}
			}
		});
		// A null listener means the negative button only dismisses the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * 解除微博绑定
	 * 
	 * @param flag
	 *            1=qq 2=sina
	 */
	private void showUnbindDialog(final int flag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("解除微博绑定");
		builder.setMessage(flag == SINA_FLAG ? String
				.format(mRes.getString(R.string.weiboUnBind), "新浪")
				: String.format(mRes.getString(R.string.weiboUnBind), "腾讯"));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (flag == SINA_FLAG) {
					// The row is reset right after logout without checking its result.
					sinaLoginOut();
					sinaUnBindState();
				} else {
					qqLoginOut();
					qqUnBindState();
				}
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * 显示新浪微博绑定状态
	 */
	private void sinaBindState() {
		// A cached name avoids a network call; a null or empty value falls through to the
		// background fetch.
		String userName = (String) mPref.getData("sinausername", "string");
		if (!TextUtils.isEmpty(userName)) {
			mSinaName.setText(userName);
		} else {
			String token = (String) mPref.getData("sinatoken", "string");
			String uid = (String) mPref.getData("sinauserid", "string");
			// The token and uid arrive in doInBackground as params[0] and params[1]. The name
			// appears later, in onPostExecute.
			new GetSinaNameTask().execute(token, uid);
		}
		// The connected label is set at once, even while the name fetch is still running.
		mSinaBinded.setText(mRes.getString(R.string.connected));
	}

	/**
	 * 显示新浪微博解绑状态
	 */
	private void sinaUnBindState() {
		mSinaName.setText(mRes.getString(R.string.sinaWeibo));
		mSinaBinded.setText(mRes.getString(R.string.unconnected));
	}

	/**
	 * 显示QQ微博绑定状态
	 */
	private void qqBindState() {
		// The QQ display name is read from the SDK's persistent store under the key "NAME".
		mQqName.setText(Util.getSharePersistent(this, "NAME"));
		mQqBinded.setText(mRes.getString(R.string.connected));
	}

	/**
	 * 显示QQ微博解绑状态
	 */
	private void qqUnBindState() {
		mQqName.setText(mRes.getString(R.string.qqWeibo));
		mQqBinded.setText(mRes.getString(R.string.unconnected));
	}

	/**
	 * 获取新浪用户名
	 */
	private class GetSinaNameTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar is hidden whatever the outcome.
			mPb.setVisibility(View.GONE);
			// A null or empty response is treated as a network error. The name stays blank because
			// onPreExecute cleared it.
			if (TextUtils.isEmpty(result)) {
				showShortToast(R.string.netError);
			} else {
				try {
					JSONObject json = new JSONObject(result);
					// If "name" is absent, getString throws. Nothing is then saved and the name
					// field stays blank.
					String userName = json.getString("name");
					mSinaName.setText(userName);
					// Caching the name lets later calls to sinaBindState skip the network.
					mPref.saveData("sinausername", userName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPb.setVisibility(View.VISIBLE);
			// The old name is blanked while the spinner shows.
			mSinaName.setText("");
		}

		@Override
		protected String doInBackground(String... params) {
			// This runs off the main thread and returns the raw response text, which onPostExecute
			// parses as JSON.
			return getSinaUserName(params[0], params[1]);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen the same way the on-screen back button does; returning true
		// stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
