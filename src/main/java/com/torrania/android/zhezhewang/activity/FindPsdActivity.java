/*
 * Resets a password using a phone number and an SMS code, sending the new password through
 * HttpService.login. The get-code button switches between two states. The state is held in mState
 * and mirrored in the app-wide SMS send state, so reopening the screen after a send shows the sent
 * state. GetCodeTask requests a code and moves to SENT on success, and the app calls
 * onCodeTimeout, through the ICodeTimeout registration, to move back. ModifyTask submits phone,
 * code and password. On a reply it saves the user id on success, offers registration when the
 * account is unknown, or clears the code field when the code is wrong.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.LoginBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.Enums;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindPsdActivity extends BaseActivity implements
		View.OnClickListener, ZhekouApp.ICodeTimeout {

	private HttpService mHttp;
	private TextView mModify;
	private TextView mGetCode;
	private EditText mPhone;
	private EditText mPassword;
	private EditText mCheckCode;

	/**
	 * The two values of mState: in GETCODE a tap requests a code, and in SENT a tap only reports
	 * that one was already sent.
	 */
	private final static int GETCODE = 1;
	private final static int SENT = 2;
	private int mState = GETCODE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_psd);
		mHttp = new HttpService(this);
		// Registers this screen as the receiver of onCodeTimeout, before initWidgets reads the
		// send state.
		mApp.setiCodeTimeout(this);
		initWidgets();
	}

	private void initWidgets() {
		ImageView back = (ImageView) findViewById(R.id.backFindPsd);
		back.setOnClickListener(this);

		mModify = (TextView) findViewById(R.id.loginBt);
		mModify.setOnClickListener(this);

		mPhone = (EditText) findViewById(R.id.loginTelEditText);
		mPassword = (EditText) findViewById(R.id.psdEditText);
		mCheckCode = (EditText) findViewById(R.id.loginCodeEditText);
		mGetCode = (TextView) findViewById(R.id.getCode);
		mGetCode.setOnClickListener(this);
		// App-level state 1 means a code was sent and has not yet been answered or timed out, so a
		// recreated screen resumes in SENT. ModifyTask sets the state to 3 after a reply.
		if (mApp.getSmsSendState() == 1) {
			codeSentState();
		} else {
			getCodeState();
		}
		mCheckCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing four or more characters into the code field while in SENT returns the
				// button to GETCODE. For example, entering 1234 re-enables requesting a new code.
				if ((s.length() >= 4) && (mState == SENT)) {
					getCodeState();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void getCodeState() {
		mState = GETCODE;
		mGetCode.setText(getString(R.string.getCode));
		mGetCode.setBackgroundResource(R.drawable.bg_submit);
		mGetCode.setClickable(true);
	}

	private void codeSentState() {
		mState = SENT;
		mGetCode.setText(getString(R.string.sent));
		mGetCode.setBackgroundResource(R.drawable.icon_voted);
		// The button stays clickable in SENT so that a tap can show the codeSent toast.
		mGetCode.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		String phoneNum;
		switch (v.getId()) {
		case R.id.backFindPsd:
			defaultFinish();

			break;
		case R.id.getCode:
			if (mState == SENT) {
				showCenterToast(R.string.codeSent);
			} else {
				// 判断手机
				phoneNum = mPhone.getText().toString();
				if (TextUtils.isEmpty(phoneNum)) {
					showCenterToast(R.string.inputPhone);
				} else {
					boolean result = checkPhone(phoneNum);
					if (result) {
						new GetCodeTask().execute(phoneNum);
					} else {
						showCenterToast(R.string.inputRightPhine);
					}

				}
			}
			break;
		case R.id.loginBt:
			// The checks run in order: phone present, phone format, password, code. The first one
			// that fails shows its toast, and nothing is sent.
			String number = mPhone.getText().toString();
			if (TextUtils.isEmpty(number)) {
				showCenterToast(R.string.inputPhone);
			} else {
				boolean result = checkPhone(number);
				if (result) {
					String password = mPassword.getText().toString();
					if (TextUtils.isEmpty(password)) {
						showCenterToast(R.string.inputPassword);
					} else {
						String code = mCheckCode.getText().toString();
						if (TextUtils.isEmpty(code)) {
							showCenterToast(R.string.inputCode);
						} else {
							// The order number, code, password matches how
							// ModifyTask.doInBackground reads its params.
							new ModifyTask().execute(number, code, password);
						}
					}
				} else {
					showCenterToast(R.string.inputRightPhine);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Any back key event, whether down or up, finishes the screen and is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			defaultFinish();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public void onCodeTimeout() {
		showCenterToast(R.string.codeTimeOut);
		getCodeState();
		mState = GETCODE;
	}

	private class GetCodeTask extends AsyncTask<String, Void, String> {
		/**
		 * Server result value meaning codes were requested too often.
		 */
		private final static int REQUEST_TOO_MANY = 1;
		private ProgressDialog mGDialog;

		@Override
		protected String doInBackground(String... params) {
			return mHttp.getCode(params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mGDialog = ProgressDialog.show(FindPsdActivity.this, "",
					getString(R.string.gettingCode));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mGDialog != null && mGDialog.isShowing()) {
				mGDialog.dismiss();
			}
			if (TextUtils.isEmpty(result)) {
				showCenterToast(R.string.netError);
				getCodeState();
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				int ret = builder.getRetcode();
				int retResult = builder.getRetResult();
				// Success needs retcode 1 and result 0. The app state is set to 1 here, so a
				// recreated screen restores SENT.
				if (ret == 1 && retResult == 0) {
					showCenterToast(R.string.codeSent);
					mApp.setSmsSendState(1);
					mApp.checkCodeTimeOut();
					mState = SENT;
					codeSentState();
				} else if (ret == 1 && retResult == REQUEST_TOO_MANY) {
					showCenterToast(R.string.requestTooManyCode);
					getCodeState();
				} else {
					showCenterToast(R.string.getCodeNetError);
					getCodeState();
				}
			}
		}

	}

	/**
	 * Must match the whole string: 13, 15 or 18, an allowed third digit, then exactly 8 more
	 * digits. For example, 13812345678 matches, while the 10-digit 1381234567 or a number
	 * containing spaces fails.
	 */
	public boolean checkPhone(String phone) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	private void showCenterToast(int res) {
		// A long toast, centred on screen rather than at the default bottom position.
		Toast t = Toast.makeText(this, mRes.getString(res), Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	private class ModifyTask extends AsyncTask<String, Void, String> {
		/**
		 * Values of LoginBuilder.getRetResult. Any other value only resets the app SMS state.
		 */
		static final int SUCCESS = 0;
		static final int NOT_EXSIT = 1;
		static final int CODE_ERROR = 2;
		private ProgressDialog mMDialog;

		@Override
		protected String doInBackground(String... params) {
			// The login call is reused for the reset, with params ordered phone, code, password,
			// an empty city code, verify flag 1 and a final 3.
			String cityCode = "";
			String verify = "1";
			return mHttp.login(params[0], cityCode, params[1], params[2],
					verify, "3");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMDialog = ProgressDialog.show(FindPsdActivity.this, "",
					getString(R.string.chaningPsd));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mMDialog != null && mMDialog.isShowing()) {
				mMDialog.dismiss();
			}
			if (TextUtils.isEmpty(result)) {
				showCenterToast(R.string.netError);
			} else {
				LoginBuilder builder = new LoginBuilder();
				builder.build(result);
				int ret = builder.getRetResult();
				if (ret == SUCCESS) {
					showCenterToast(R.string.changingPsdSuccess);
					int userid = builder.getUserid();
					// The returned user id is saved in preferences under the key userid.
					mPref.saveData("userid", userid);
					defaultFinish();
				} else if (ret == NOT_EXSIT) {
					goRegisterDialog();
					getCodeState();
				} else if (ret == CODE_ERROR) {
					showCenterToast(R.string.codeError);
					getCodeState();
					mCheckCode.setText("");
				}
				// Runs after every parsed reply, whatever the result, so the app no longer reports
				// a code as sent and a reopened screen starts in GETCODE.
				mApp.setSmsSendState(3);
			}
		}

		private void goRegisterDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(FindPsdActivity.this);
			builder.setMessage(R.string.userNotExist);
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens registration and sets the app's login action to the action
							// string looked up from SETTINGACTIVITY's ordinal.
							dialog.dismiss();
							openActivity(NewRegisterActivity.class);
							mApp.mLoginActionStr = Enums.ACTION_ENUM
									.getActivityAction(Enums.ACTION_ENUM.SETTINGACTIVITY
											.ordinal());
						}
					});
			// With a null listener, No simply closes the dialog.
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}
}
