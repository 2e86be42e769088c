/*
 * Lets the user edit a nickname and a birth date, both prefilled from the launching Intent's
 * extras, and uploads them. The birth field opens a date picker instead of taking typed input.
 * Submit checks that both fields are non-empty, then SubmitUserInfoTask sends the uid, an empty
 * avatar, the name and the birth date through HttpService off the main thread. When both codes in
 * the reply report success, the values are cached in preferences and the activity finishes with
 * RESULT_OK. The back link and the back key finish without setting a result, each with the same
 * slide-out animation.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.TextUtils;
import com.torrania.android.zhezhewang.R;

public class EditUserInfoActivity extends Activity {

	private EditText mUserName;
	private EditText mUserBirth;

	/**
	 * Intent extra keys read in onCreate: the uid is read as an int, and the name and birth date
	 * as strings.
	 */
	public final static String USERID = "uid";
	public final static String USERNAME = "username";
	public final static String USERBIRTH = "userbirth";
	public final static int REQUEST_CODE = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_userinfo);
		mUserName = (EditText) findViewById(R.id.userNameEdit);
		mUserBirth = (EditText) findViewById(R.id.userBirthEt);
		Intent intent = getIntent();
		String userName = intent.getStringExtra(USERNAME);
		String userBirth = intent.getStringExtra(USERBIRTH);
		// A missing uid extra reads as 0, and that 0 is still sent on submit.
		final int uid = intent.getIntExtra(USERID, 0);
		if (!TextUtils.isEmpty(userName)) {
			mUserName.setText(userName);
		}
		if (!TextUtils.isEmpty(userBirth)) {
			mUserBirth.setText(userBirth);
		}
		mUserBirth.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean result;
				// Only the press opens the picker, and returning true consumes it so the EditText
				// does not act on that touch itself. The other events of the gesture return false
				// and are left to the view.
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					showDatePicker();
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		});
		
		TextView back = (TextView) findViewById(R.id.backUserInfo);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});

		Button submit = (Button) findViewById(R.id.userInfoSubmit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userName = mUserName.getText().toString();
				if (TextUtils.isEmpty(userName)) {
					showToast(R.string.inputNickName);
				} else {
					String userBirth = mUserBirth.getText().toString();
					if (TextUtils.isEmpty(userBirth)) {
						showToast(R.string.inputBirth);
					} else {
						// The params are ordered uid, avatar, nickname, birth date, matching how
						// doInBackground unpacks them. The avatar slot is always an empty string
						// here.
						new SubmitUserInfoTask().execute(String.valueOf(uid), "", userName, userBirth);
					}
				}
			}
		});
	}

	private void showDatePicker() {
		// The dialog opens preset to year 1985, month index 1 and day 1, and the chosen date
		// overwrites the birth field.
		DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// DatePicker months are zero-based, hence month + 1. Picking 5 March 1990 gives
				// year 1990, month 2 and day 5, so the text is 1990-3-5, with no zero padding.
				String dateFormat = "%s-%s-%s";
				String date = String.format(dateFormat, year, (month + 1), day);
				mUserBirth.setText(date);
			}
		}, 1985, 1, 1);
		picker.show();
	}
	
	private class SubmitUserInfoTask extends AsyncTask<String, Void, String> {

		private ProgressDialog mDialog;
		private String mNickName;
		private String mBirth;
		
		@Override
		protected String doInBackground(String... params) {
			HttpService service = new HttpService(EditUserInfoActivity.this);
			String uid = params[0];
			String avator = params[1];
			// Nickname and birth date are kept in fields so onPostExecute saves exactly what was
			// sent, not whatever the EditTexts hold by then.
			mNickName = params[2];
			mBirth = params[3];
			return service.updateUserInfo(uid, avator, mNickName, mBirth);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(EditUserInfoActivity.this, "", getResources().getString(R.string.dataUploading));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// An empty or null reply is treated as a network failure, and the screen stays open
			// for another try.
			if (TextUtils.isEmpty(result)) {
				showToast(R.string.netError);
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				// Both the call-level code and the business result must match success. Any other
				// combination leaves the screen open and shows no toast.
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
					showToast(R.string.dataUploaded);
					PreferencesUtils pref = new PreferencesUtils(EditUserInfoActivity.this);
					// The values are cached under the keys birth and nick. Both were checked
					// non-empty before submit, so these guards normally pass.
					if(!TextUtils.isEmpty(mBirth)) {
						pref.saveData("birth", mBirth);
					}
					if(!TextUtils.isEmpty(mNickName)) {
						pref.saveData("nick", mNickName);
					}
					backOriginActivity();
				}
			}
		}
	}

	private void showToast(int strRes) {
		Toast.makeText(this, strRes, Toast.LENGTH_SHORT).show();
	}
	
	private void backOriginActivity() {
		// RESULT_OK is set only on this path, so a caller that started this screen for a result
		// can tell a successful upload from a plain back.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Finishing on the down event and returning true consumes the back key, so the default
		// handling does not run. Any other key goes to Activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
