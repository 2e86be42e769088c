/*
 * Signs a user in with phone number and password. Pressing login checks that both fields are
 * filled, then starts LoginTask, which sends the credentials off the UI thread. Back on the UI
 * thread, LoginTask either stores the returned user id and finishes with RESULT_OK, or shows an
 * error and clears the password field.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.entitybuilder.LoginBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.LinedTextView;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

public class NewLoginActivity extends BaseActivity implements View.OnClickListener {

	public static final int LOGIN_REQUEST_CODE = 5;
	private EditText mPhone;
	private EditText mPassword;
	private String mCityCode;
	private PreferencesUtils mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_new);
		ImageView back = (ImageView) findViewById(R.id.backLogin);
		TextView login = (TextView) findViewById(R.id.loginBt);
		LinedTextView forgetPsd = (LinedTextView) findViewById(R.id.forgetPassword);
		back.setOnClickListener(this);
		login.setOnClickListener(this);
		forgetPsd.setOnClickListener(this);
		mPhone = (EditText) findViewById(R.id.loginTelEditText);
		mPassword = (EditText) findViewById(R.id.loginCodeEditText);
		mPref = new PreferencesUtils(this);
		// Read once here, so a city code changed in preferences while this screen is open is not
		// used until the screen is created again.
		mCityCode = (String) mPref.getData("citycode", "string");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backLogin:
			defaultFinish();
			break;
		case R.id.loginBt:
			login();
			break;
		case R.id.forgetPassword:
			openActivity(FindPsdActivity.class);
			break;
		}
	}

	private void login() {
		String phoneNum = mPhone.getText().toString();
		if (TextUtils.isEmpty(phoneNum)) {
			showShortToast(R.string.inputPhone);
		} else {
			String psd = mPassword.getText().toString();
			if (TextUtils.isEmpty(psd)) {
				showShortToast(R.string.inputPassword);
			} else {
				// The order matches the six positional arguments of HttpService.login: phone, city
				// code, an empty third value, password, "0", "1". NewRegisterActivity calls the
				// same method with the SMS code third and "1", "2" last.
				new LoginTask().execute(phoneNum, mCityCode, "", psd, "0", "1");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key takes the same defaultFinish path as the on-screen arrow, and returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private class LoginTask extends AsyncTask<String, Void, String> {

		/**
		 * Compared with LoginBuilder.getRetResult(). Any other value only closes the progress
		 * dialog and leaves the screen as it was.
		 */
		static final int SUCCESS = 0;
		static final int NOT_EXIST = 1;
		static final int PASSWORD_ERROR = 2;
		private ProgressDialog mDialog;

		@Override
		protected String doInBackground(String... params) {
			HttpService http = new HttpService(NewLoginActivity.this);
			return http.login(params[0], params[1], params[2], params[3], params[4], params[5]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(NewLoginActivity.this, "", getString(R.string.logining));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// TextUtils.isEmpty counts both null and "" as a network failure, so no parsing is
			// attempted.
			if (TextUtils.isEmpty(result)) {
				showShortToast(R.string.netError);
			} else {
				LoginBuilder builder = new LoginBuilder();
				builder.build(result);
				if (builder.getRetResult() == SUCCESS) {
					showShortToast(R.string.loginSuccess);
					int userid = builder.getUserid();
					mPref.saveData("userid", userid);
					mApp.setNotifyUserLogin(true);
					// Set before finish so that an activity which started this one for a result
					// receives RESULT_OK.
					NewLoginActivity.this.setResult(RESULT_OK);
					finish();
					NewLoginActivity.this.overridePendingTransition(0, R.anim.push_right_out);
				} else if (builder.getRetResult() == NOT_EXIST) {
					showCenterToast(R.string.userNotExist);
					// Only the password is cleared; the phone number stays so the user can retry.
					mPassword.setText("");
				} else if (builder.getRetResult() == PASSWORD_ERROR) {
					showCenterToast(R.string.psdError);
					mPassword.setText("");
				}
			}
		}

		private void showCenterToast(int strRes) {
			Toast t = Toast.makeText(NewLoginActivity.this, mRes.getString(strRes), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}

	}
}
