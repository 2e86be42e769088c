/*
 * Registers with a single button that first requests an SMS code and, once mState is REGISTER,
 * submits phone and code for checking. The starting state comes from the application's SMS send
 * state, and GetCodeTask switches to REGISTER after a successful send. CheckCodeTask sends phone,
 * city code and code to HttpService.bindMobile and branches on the result: a new account opens
 * CompleteUserInfoActivity, an existing account shows the bind dialog, and anything else resets to
 * GETCODE with send state 0.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.BindResultBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.BindSuccessDialog;

public class RegisterActivity extends Activity implements View.OnClickListener,ZhekouApp.ICodeTimeout{
	/**
	 * These values of mState decide what the one submit button does when tapped.
	 */
	private static final int GETCODE=1;
	private static final int REGISTER=2;
	
	private ZhekouApp mApp;
	private TextView submit;
	private EditText registerPhoneEt;
	private EditText registerCodeEt;
	private int mState=GETCODE;
	private HttpService mHttpService;
	private PreferencesUtils mPref;
	private Resources mRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mApp = (ZhekouApp) this.getApplication();
		// Registers this activity as the application's ICodeTimeout, so onCodeTimeout can return
		// the button to requesting a code.
		mApp.setiCodeTimeout(this);
		mHttpService=new HttpService(this);
		mPref=new PreferencesUtils(this);
		mRes=getResources();
		ImageView back=(ImageView) findViewById(R.id.backRegister);
		back.setOnClickListener(this);
		registerPhoneEt=(EditText) findViewById(R.id.registerPhoneEt);
		registerCodeEt=(EditText) findViewById(R.id.registerCodeEt);
		submit=(TextView) findViewById(R.id.registerBt);
		submit.setOnClickListener(this);
		// Label and mState are set together here because getCodeState and registerState change
		// only the button text.
		if(mApp.getSmsSendState()==1){
			registerState();
			mState=REGISTER;
		}else{
			getCodeState();
			mState=GETCODE;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backRegister:
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			break;

		case R.id.registerBt:
			// If mState is GETCODE but the application still reports a sent code (state 1), the
			// tap does nothing. Only an empty number is rejected; no pattern check is made here.
			if(mState==GETCODE&&mApp.getSmsSendState()!=1){
				String phoneNumber=	registerPhoneEt.getText().toString();
				if(phoneNumber.length()==0){
					showCenterToast(R.string.inputPhone);
				}else{
					new GetCodeTask().execute(phoneNumber);
				}
			}else if(mState==REGISTER){
				String phoneNum = registerPhoneEt.getText().toString();
				String code = registerCodeEt.getText().toString();
				if(TextUtils.isEmpty(phoneNum)){
					showCenterToast(R.string.inputPhone);
				}else if(TextUtils.isEmpty(code)){
					showCenterToast(R.string.inputCode);
				}else{
					// The city code is read from preferences at tap time rather than cached in
					// onCreate.
					String cityCode=(String) mPref.getData("citycode", "string");
					new CheckCodeTask().execute(phoneNum,code,cityCode);
				}
			}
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
		submit.setText(mRes.getString(R.string.getCode));
	}
	
	private void registerState(){
		submit.setText(mRes.getString(R.string.register));
	}
	
	private void bindManyTimes(int id){
		// The bind type is passed as a plain int, MANY.ordinal(), together with the user id.
		BindSuccessDialog dialog=new BindSuccessDialog(this, BindSuccessDialog.BINDTYPE.MANY.ordinal(), id);
		dialog.setCickListener(new BindSuccessDialog.BindButtonClickListener() {
			
			@Override
			public void onClick(int id) {
				Intent intent=new Intent(RegisterActivity.this, SettingActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP makes Android close the activities above an existing
				// SettingActivity in the task instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		dialog.show();
	}
	
	private void showCenterToast(int strRes) {
		Toast t = Toast.makeText(RegisterActivity.this, mRes.getString(strRes), Toast.LENGTH_LONG);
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
	private class GetCodeTask extends AsyncTask<String, Void, String>{
		/**
		 * A retResult of 1 together with INVOKE_SUCCESS selects the too-many-requests message. The
		 * failure branches change mState but not the button label.
		 */
		private static final int REQUEST_TOO_MANY=1;
		private ProgressDialog mDialog;
		@Override
		protected String doInBackground(String... strings) {
			return mHttpService.getCode(strings[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=ProgressDialog.show(RegisterActivity.this, "", mRes.getString(R.string.gettingCode));
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}
			if(TextUtils.isEmpty(s)){
				showCenterToast(R.string.getCodeNetError);
			}else{
				BaseBuilder builder=new BaseBuilder();
				builder.build(s);
				if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS&&builder.getRetResult()==BaseBuilder.RETURN_SUCCESS){
					showCenterToast(R.string.codeSent);
					mApp.setSmsSendState(1);
					mApp.checkCodeTimeOut();
					mState=REGISTER;
					registerState();
				}else if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS&&builder.getRetResult()==REQUEST_TOO_MANY){
					showCenterToast(R.string.requestTooManyCode);
					mState=GETCODE;
				}else{
					showCenterToast(R.string.getCodeNetError);
					mState=GETCODE;
				}
			}
		}
		
	}
	
	/**
	 * The ordinals LOGIN=0, REGISTER=1 and FAIL=2 are compared with the server's retResult, so the
	 * declaration order must stay as it is. For example, a retResult of 1 takes the new-account
	 * branch.
	 */
	private enum LOGIN_RESULT{
		LOGIN,REGISTER,FAIL
	}
	
	private class CheckCodeTask extends AsyncTask<String, Void, String>{
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=ProgressDialog.show(RegisterActivity.this, "", mRes.getString(R.string.codeChecking));
		}

		@Override
		protected String doInBackground(String... params) {
			String phone=params[0];
			String code=params[1];
			String citycode=params[2];
			String json=mHttpService.bindMobile(phone, citycode, code);
			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}
			// Only null counts as a network failure here; an empty string is still passed to
			// BindResultBuilder.
			if(result!=null){
				BindResultBuilder builder=new BindResultBuilder();
				builder.build(result);
				int retResult=builder.getRetResult();
				if(LOGIN_RESULT.REGISTER.ordinal()==retResult&&builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS){
					int userId=builder.getUserid();
					mPref.saveData("userid", userId);
					// A send state of 3 is not 1, so reopening this screen starts at the get-code
					// step again.
					mApp.setSmsSendState(3);
					mApp.setNotifyUserLogin(true);
					showCenterToast(R.string.registerSuccess);
					Intent intent=new Intent(RegisterActivity.this,CompleteUserInfoActivity.class);	
					startActivity(intent);
					finish();
					overridePendingTransition(0, R.anim.push_right_out);
				}else if(LOGIN_RESULT.LOGIN.ordinal()==retResult&&builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS){
					int userId=builder.getUserid();
					mPref.saveData("userid", userId);
					// The existing account's id is stored and the bind dialog is shown; this
					// screen is not finished here.
					bindManyTimes(userId);
					mApp.setNotifyUserLogin(true);
					mApp.setSmsSendState(3);
				}else if(LOGIN_RESULT.FAIL.ordinal()==retResult&&builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS){
					showCenterToast(R.string.codeError);
					getCodeState();
					mState=GETCODE;
					// Resetting the send state to 0 lets the next tap request a new code, since
					// onClick requests one only when that state is not 1.
					mApp.setSmsSendState(0);
				}else{
					showCenterToast(R.string.codeError);
					getCodeState();
					mState=GETCODE;
					mApp.setSmsSendState(0);
				}
			}else{
				showCenterToast(R.string.netError);
				getCodeState();
				mState=GETCODE;
				mApp.setSmsSendState(0);
			}
		}
		
	}
}
