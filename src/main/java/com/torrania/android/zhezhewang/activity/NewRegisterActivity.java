/*
 * Registers an account in two steps: request an SMS code for a validated mobile number, then
 * submit the number, password and code. mState and the get-code button are kept in step through
 * getCodeState and codeSentState. The starting state comes from the application's SMS send state,
 * so a code sent on an earlier visit still shows as sent. GetCodeTask moves the screen to SENT;
 * the application's timeout callback, typing a four-character code or a failed registration moves
 * it back to GETCODE. RegisterTask sends the data through HttpService.login and, on success,
 * stores the user id and opens CompleteUserInfoActivity.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewRegisterActivity extends BaseActivity implements View.OnClickListener,ZhekouApp.ICodeTimeout {
	/**
	 * In GETCODE the get-code button requests a code. In SENT a tap only reminds the user that a
	 * code was already sent.
	 */
	private static final int GETCODE = 1;
	private static final int SENT = 2;
	private EditText mPhone;
	private EditText mPassword;
	private EditText mCode;
	private TextView mGetCode;
	private int mState = GETCODE;
	private HttpService mHttp;
	private String mCityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_new);
		mHttp=new HttpService(this);
		// Hands this activity to the application as its ICodeTimeout, so onCodeTimeout below can
		// reset the button when the sent code expires.
		mApp.setiCodeTimeout(this);
		mCityCode=(String)mPref.getData("citycode", "string");
		initWidgets();
	}

	private void initWidgets() {
		mPhone = (EditText) findViewById(R.id.registerPhoneEt);
		mPassword = (EditText) findViewById(R.id.psdEditText);
		mCode = (EditText) findViewById(R.id.loginCodeEditText);
		mGetCode = (TextView) findViewById(R.id.getCode);
		mGetCode.setOnClickListener(this);
		TextView register = (TextView) findViewById(R.id.registerBt);
		register.setOnClickListener(this);
		ImageView back = (ImageView) findViewById(R.id.backRegister);
		back.setOnClickListener(this);
		// 1 is the value GetCodeTask stores after a successful send. Any other value opens the
		// screen ready to request a code.
		if(mApp.getSmsSendState()==1){
			codeSentState();
		}else{
			getCodeState();
		}
		mCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Once at least four characters are typed while SENT, the button returns to
				// GETCODE so a new code can be requested. For example, typing "1234" while SENT
				// resets it, while the same entry in GETCODE changes nothing.
				if(s.length()>=4&&mState==SENT){
					getCodeState();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backRegister:
			defaultFinish();
			break;
		case R.id.getCode:
			// While SENT no request is made, so repeated taps do not trigger another SMS.
			if(mState==SENT){
				showCenterToast(R.string.codeSent);
				break;
			}
			String phoneNum = mPhone.getText().toString();
			
			if (TextUtils.isEmpty(phoneNum)) {
				showCenterToast(R.string.inputPhone);
			} else {
				if(checkPhone(phoneNum)){
					new GetCodeTask().execute(phoneNum);
				}else{
					showCenterToast(R.string.inputRightPhine);
				}
			}
			break;
		// The checks run in order: phone present, phone valid, password present, code present. The
		// first failure shows its toast and break skips the request.
		case R.id.registerBt:
			String number=mPhone.getText().toString();
			if(TextUtils.isEmpty(number)){
				showCenterToast(R.string.inputPhone);
				break;
			}else{
				if(!checkPhone(number)){
					showCenterToast(R.string.inputRightPhine);
					break;
				}
			}
			String password=mPassword.getText().toString();
			if(TextUtils.isEmpty(password)){
				showCenterToast(R.string.inputPassword);
				break;
			}
			
			String code=mCode.getText().toString();
			if(TextUtils.isEmpty(code)){
				showCenterToast(R.string.inputCode);
				break;
			}
			// The order is phone, city code, code, password, matching how
			// RegisterTask.doInBackground reads params[0] to params[3].
			new RegisterTask().execute(number,mCityCode,code,password);
			break;
		}
	}

	@Override
	public void onCodeTimeout() {
		showCenterToast(R.string.codeTimeOut);
		getCodeState();
		mState=GETCODE;
	}

	private void getCodeState() {
		mState=GETCODE;
		mGetCode.setText(getString(R.string.getCode));
		mGetCode.setBackgroundResource(R.drawable.bt_register);
		mGetCode.setClickable(true);
	}
	
	private void codeSentState(){
		mState=SENT;
		mGetCode.setText(getString(R.string.sent));
		mGetCode.setClickable(true);
		mGetCode.setBackgroundResource(R.drawable.icon_voted);
	}

	private void showCenterToast(int strRes) {
		Toast t = Toast.makeText(NewRegisterActivity.this, getString(strRes), Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret  = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			ret = true;
			}	
		else {
				ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	// 11-digit mobile number starting with 13x, 15x (except 154) or 180/185-189
	public boolean checkPhone(String phone){
		// Example: "13912345678" matches, a 13x prefix plus eight digits. "15412345678" fails on
		// the excluded 4, and the ^ and $ anchors reject any input that is not exactly 11
		// characters.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(phone);
		return m.matches();
	}
	
	private class GetCodeTask extends AsyncTask<String, Void, String>{
		/**
		 * A retResult of 1 together with INVOKE_SUCCESS gets its own requestTooManyCode message
		 * instead of the generic failure toast.
		 */
		private static final int REQUEST_TOO_MANY=1;
		private ProgressDialog mDialog;

		@Override
		protected String doInBackground(String... params) {
			return mHttp.getCode(params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=ProgressDialog.show(NewRegisterActivity.this, "", getString(R.string.gettingCode));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}
			// An empty or null reply resets the button at once so the user can ask again.
			if(TextUtils.isEmpty(result)){
				showCenterToast(R.string.netError);
				getCodeState();
			}else{
				BaseBuilder builder=new BaseBuilder();
				builder.build(result);
				if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS&&builder.getRetResult()==BaseBuilder.RETURN_SUCCESS){
					showCenterToast(R.string.codeSent);
					// Storing 1 in the application keeps the SENT state across leaving and
					// reopening this screen. checkCodeTimeOut then starts the application's
					// timeout check for the sent code.
					mApp.setSmsSendState(1);
					mApp.checkCodeTimeOut();
					mState=SENT;
					codeSentState();
				}else if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS&&builder.getRetResult()==REQUEST_TOO_MANY){
					showCenterToast(R.string.requestTooManyCode);
					getCodeState();
				}else{
					showCenterToast(R.string.getCodeNetError);
					getCodeState();
				}
			}
		}
		
	}
	
	private class RegisterTask extends AsyncTask<String, Void, String>{

		static final int SUCCESS=0;
		/**
		 * Compared with LoginBuilder.getRetResult(). EXSITED and CODE_ERROR both reset the button
		 * so another code can be requested; CODE_ERROR also empties the code field.
		 */
		static final int EXSITED=1;
		static final int CODE_ERROR=2;
		private ProgressDialog mDialog;
		@Override
		protected String doInBackground(String... params) {
			String verify="1";
			// Registration uses the same HttpService.login call as NewLoginActivity, with "1" and
			// "2" in the last two positions where login passes "0" and "1".
			return mHttp.login(params[0], params[1], params[2],params[3],verify,"2");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=ProgressDialog.show(NewRegisterActivity.this, "", getString(R.string.registering));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}
			if(TextUtils.isEmpty(result)){
				showCenterToast(R.string.netError);
			}else{
				LoginBuilder builder=new LoginBuilder();
				builder.build(result);
				if(builder.getRetResult()==SUCCESS){
					showCenterToast(R.string.registerSuccess);
					int userid=builder.getUserid();
					mPref.saveData("userid", userid);
					mApp.setSmsSendState(3);
					mApp.setNotifyUserLogin(true);
					showCenterToast(R.string.registerSuccess);
					Intent intent=new Intent(NewRegisterActivity.this, CompleteUserInfoActivity.class);
					startActivity(intent);
					defaultFinish();
				}else if(builder.getRetResult()==EXSITED){
					showCenterToast(R.string.userExsited);
					getCodeState();
				}else if(builder.getRetResult()==CODE_ERROR){
					showCenterToast(R.string.codeError);
					getCodeState();
					mCode.setText("");
				}
				// This runs for every non-empty reply, so after any answer the next onCreate
				// starts in the get-code state, because the stored value is no longer 1.
				mApp.setSmsSendState(3);
			}
		}
		
	}
}
