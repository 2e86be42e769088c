/*
 * Collects a nickname and a birth date and sends them with the user id through SubmitUserInfoTask.
 * The task runs HttpService.updateUserInfo off the main thread behind a progress dialog. The birth
 * field takes no typing: a touch opens a DatePickerDialog that writes the date in. A success, the
 * pass button and Back all end in backOriginActivity, while a failed upload only shows a toast and
 * keeps the screen open for another try.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.TextUtils;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

/**
 * Shown after a registration: the new user gives a nickname and a birth date, or skips. Either way
 * the screen the login started from (mApp.mLoginActionStr) comes back to the top.
 */
public class CompleteUserInfoActivity extends BaseActivity implements View.OnClickListener {

	private EditText mNickName;
	private EditText mBirth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_userinfo);
		mNickName = (EditText) findViewById(R.id.userNickNameEt);
		mBirth = (EditText) findViewById(R.id.userBirthEt);
		mBirth.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Consuming the down event keeps the touch from the EditText itself, so a tap
				// opens the picker instead of the keyboard.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					showDatePicker();
					return true;
				}
				return false;
			}
		});
		TextView pass = (TextView) findViewById(R.id.passUserInput);
		pass.setOnClickListener(this);
		TextView submit = (TextView) findViewById(R.id.loginRegisterInfo);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.passUserInput:
			backOriginActivity();
			break;
		case R.id.loginRegisterInfo:
			String nickName = mNickName.getText().toString();
			String birth = mBirth.getText().toString();
			// Both fields are required. The nickname is checked first, so when both are empty only
			// the inputNickName toast shows.
			if (TextUtils.isEmpty(nickName)) {
				showShortToast(R.string.inputNickName);
			} else if (TextUtils.isEmpty(birth)) {
				showShortToast(R.string.inputBirth);
			} else {
				// uid, avatar, nickname, birth: the order SubmitUserInfoTask reads them in.
				int uid = (Integer) mPref.getData("userid", "int");
				new SubmitUserInfoTask().execute(String.valueOf(uid), "", nickName, birth);
			}
			break;
		}
	}

	private void showDatePicker() {
		// The picker opens on 1 January 1985, since month 0 is January.
		DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// DatePicker months are zero-based. The format is the one EditUserInfoActivity
				// writes, e.g. "1985-1-5".
				mBirth.setText(String.format("%s-%s-%s", year, (month + 1), day));
			}
		}, 1985, 0, 1);
		picker.show();
	}

	/**
	 * Brings back the screen the login started from; with CLEAR_TOP and SINGLE_TOP it gets
	 * onNewIntent and reloads the user. Without an action this screen just closes.
	 */
	private void backOriginActivity() {
		if (!TextUtils.isEmpty(mApp.mLoginActionStr)) {
			Intent intent = new Intent(mApp.mLoginActionStr);
			// setPackage keeps the action from resolving to another app's activity.
			intent.setPackage(getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		defaultFinish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back skips, as the pass button does.
			backOriginActivity();
			// Returning true stops the default Back handling, so the screen closes only through
			// backOriginActivity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Takes the user id, avatar, nickname and birth date, in that order, passes them unchanged to
	 * updateUserInfo, and hands the raw reply text to onPostExecute.
	 */
	private class SubmitUserInfoTask extends AsyncTask<String, Void, String> {

		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This form of show makes a dialog the user can't cancel, so it stays until
			// onPostExecute dismisses it.
			mDialog = ProgressDialog.show(CompleteUserInfoActivity.this, "",
					mRes.getString(R.string.dataUploading));
		}

		@Override
		protected String doInBackground(String... params) {
			return new HttpService(CompleteUserInfoActivity.this).updateUserInfo(params[0],
					params[1], params[2], params[3]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before anything else so that every outcome closes it; the isShowing check
			// skips a dialog that is already gone.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// An empty reply is treated as a network failure.
			if (TextUtils.isEmpty(result)) {
				showShortToast(R.string.netError);
				return;
			}
			BaseBuilder builder = new BaseBuilder();
			builder.build(result);
			// As in EditUserInfoActivity, only retcode 1 with retResult 0 is a success.
			if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
				showShortToast(R.string.dataUploaded);
				// The nick stays unsaved, so the home fetches the whole user as after any login.
				backOriginActivity();
			} else {
				// Any other retcode or retResult gets the same network-error toast, and the screen
				// stays open.
				showShortToast(R.string.netError);
			}
		}
	}
}
