/*
 * Runs a two-step phone login: the one button first asks the server to send an SMS code for the
 * entered number, then sends the number, the code and the stored city code to bind the phone.
 * mState, together with the application's SMS send state, decides which step a tap performs, and
 * initWidgets reads that app state so a return to this screen after a code was sent starts at the
 * login step. Two AsyncTasks do the network calls, and their onPostExecute parses the reply,
 * switches the state and button text, and on success either opens CompleteUserInfoActivity or
 * shows a bind dialog that returns RESULT_OK. The application calls onCodeTimeout to move the
 * screen back to the code step.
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

/**
 * 登录界面
 *
 */
public class LoginActivity extends Activity implements View.OnClickListener, ZhekouApp.ICodeTimeout {

    /**
     * 获取验证码
     */
    private static final int GETCODE = 1;
    // 请求验证码过于频繁
    private static final int GET_CODE_TOO_FREQUENTLY = 2;
    /**
     * 注册/登陆
     */
    private static final int LOGIN = 2;

    /**
     * 登录请求 LoginActivity返回给的结果码
     */
    public static final int LOGIN_REQUEST_CODE = 5;

    private TextView mLoginBt;// 获取验证码、登录二合一

    private EditText mPhoneEt;// 电话号码

    private EditText mCodeEt;// 验证码

    private HttpService mHttpService;// 网络服务

    private PreferencesUtils mPref;// SharePreferences服务类

    private Resources mRes;

    private ZhekouApp mApp;

    /**
     * Starts at GETCODE, and only GETCODE or LOGIN is ever assigned here, always paired with
     * getCodeState or loginState (or with a button text already matching) so the label agrees with
     * the step.
     */
    private int mState = GETCODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mRes = getResources();
        mApp = (ZhekouApp) getApplication();
        // Registered in onCreate so the application can reach onCodeTimeout once a later
        // GetCodeTask has called checkCodeTimeOut.
        mApp.setiCodeTimeout(this);
        mHttpService = new HttpService(this);
        mPref = new PreferencesUtils(this);

        initWidgets();
    }

    private void initWidgets() {
        ImageView back = (ImageView) findViewById(R.id.backLogin);
        back.setOnClickListener(this);

        mLoginBt = (TextView) findViewById(R.id.loginBt);
        mLoginBt.setOnClickListener(this);
        mPhoneEt = (EditText) findViewById(R.id.loginTelEditText);
        mCodeEt = (EditText) findViewById(R.id.loginCodeEditText);

        // GetCodeTask sets state 1 after a code is sent, and CheckCodeTask sets 0 on failure and 3
        // on success, so only 1 resumes at the login step.
        if (mApp.getSmsSendState() == 1) {// 验证码已发送，再次进入LoginActivity，应为‘登录’状态
            loginState();
            mState = LOGIN;
        } else {
            // 初始状态，为‘获取验证码’
            getCodeState();
            mState = GETCODE;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 获取验证码、登录二合一
            case R.id.loginBt:
                // Both conditions are needed: with mState at GETCODE but the app state still 1, a
                // tap does nothing and no second code is requested.
                if (mState == GETCODE && mApp.getSmsSendState() != 1) {
                    // 获取验证码
                    String phoneNum = mPhoneEt.getText().toString();
                    // Only an empty number is rejected, and its format is not checked before the
                    // request.
                    if (phoneNum.length() == 0) {// 电话号码不能为空
                        showCenterToast(R.string.inputPhone);
                        return;
                    }
                    new GetCodeTask().execute(phoneNum);
                } else if (mState == LOGIN) {
                    // 登录
                    String phoneNum = mPhoneEt.getText().toString();
                    String code = mCodeEt.getText().toString();
                    // The phone is checked before the code, so when both are empty only the phone
                    // prompt is shown.
                    if (TextUtils.isEmpty(phoneNum)) {
                        showCenterToast(R.string.inputPhone);
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        showCenterToast(R.string.inputCode);
                        return;
                    }
                    // The argument order (phone, code, city) must match the indices 0, 1, 2 read
                    // in CheckCodeTask.doInBackground.
                    String cityCode = (String) mPref.getData("citycode",
                            "string");
                    new CheckCodeTask().execute(phoneNum, code, cityCode);
                }
                break;
            case R.id.backLogin:
                finish();
                overridePendingTransition(0, R.anim.push_right_out);
                break;
        }
    }

    /**
     * Resets the button and the local step but leaves the application's SMS send state as it is.
     */
    @Override
    public void onCodeTimeout() {
        showCenterToast(R.string.codeTimeOut);
        getCodeState();
        mState = GETCODE;
    }

    private void getCodeState() {
        mLoginBt.setText(mRes.getString(R.string.getCode));
    }

    private void loginState() {
        mLoginBt.setText(mRes.getString(R.string.login));
    }

    /**
     * 绑定手机成功，且电话号码已经在其他的帐号绑定了若干次
     */
    private void bindManyTimes(final int userId) {
        // Whichever button id the dialog reports, the activity finishes with RESULT_OK, so the
        // caller sees a successful login.
        BindSuccessDialog dialog = new BindSuccessDialog(
                this,
                BindSuccessDialog.BINDTYPE.MANY.ordinal(),
                userId);
        dialog.setCickListener(new BindSuccessDialog.BindButtonClickListener() {

            @Override
            public void onClick(int id) {
                // 返回调用界面
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, R.anim.push_right_out);
            }
        });
        dialog.show();
    }

    private class GetCodeTask extends AsyncTask<String, Void, String> {
        /**
         * Compared with retResult only when retcode is INVOKE_SUCCESS, and kept apart from
         * BaseBuilder.RETURN_SUCCESS, which means the code was sent.
         */
        private static final int REQUEST_TOO_MANY = 1;// 请求验证码次数超过限制
        private ProgressDialog mDialog;

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and returns the raw reply, which onPostExecute parses on the
            // UI thread.
            return mHttpService.getCode(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(LoginActivity.this, "",
                    mRes.getString(R.string.gettingCode));
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // A null or empty reply counts as a network error, and mState stays as it was, so the
            // user can tap again.
            if (TextUtils.isEmpty(result)) {
                showCenterToast(R.string.getCodeNetError);
                return;
            }

            BaseBuilder builder = new BaseBuilder();
            builder.build(result);
            // On success the app state is set to 1 before the timeout check starts, and the button
            // switches to the login step.
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
                // retcode为1，且retResult为0，表示获取验证码成功
                showCenterToast(R.string.codeSent);
                mApp.setSmsSendState(1);
                mApp.checkCodeTimeOut();
                mState = LOGIN;
                loginState();
            } else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == REQUEST_TOO_MANY) {
                // retcode为1，且retResult为1，表示请求验证码次数超过限制
                showCenterToast(R.string.requestTooManyCode);
                mState = GETCODE;
            } else {
                // 其他，表示获取验证码失败
                showCenterToast(R.string.getCodeNetError);
                mState = GETCODE;
            }

        }
    }

    /**
     * Ordinals are compared with the server's retResult: LOGIN 0, REGISTER 1, FAIL 2, so
     * reordering the constants changes how replies are read.
     */
    private enum LOGIN_RESULT {
        LOGIN, REGISTER, FAIL;
    }

    private class CheckCodeTask extends AsyncTask<String, Void, String> {

        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(LoginActivity.this, "",
                    mRes.getString(R.string.codeChecking));
        }

        @Override
        protected String doInBackground(String... params) {
            final String phoneNum = params[0];
            final String checkCode = params[1];
            final String cityCode = params[2];
            // cityCode is passed to bindMobile before checkCode, an order that differs from the
            // task parameters.
            String result = mHttpService.bindMobile(phoneNum, cityCode,
                    checkCode);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (result != null) {
                BindResultBuilder builder = new BindResultBuilder();
                builder.build(result);
                final int retResult = builder.getRetResult();
                // The user id is written to preferences for every non-null reply, before retResult
                // is checked, so a failed check also stores whatever id the builder parsed.
                final int userId = builder.getUserid();
                // 保存userid
                mPref.saveData("userid", userId);
                // For example, retResult 1 with retcode INVOKE_SUCCESS takes this branch, which
                // finishes without setResult, so the caller gets the default RESULT_CANCELED while
                // the user goes on to CompleteUserInfoActivity.
                if (LOGIN_RESULT.REGISTER.ordinal() == retResult
                        && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    // retcode为1，且retResult为REGISTER，表示注册成功
                    // 通知用户登录了
                    mApp.setNotifyUserLogin(true);
                    mApp.setSmsSendState(3);

                    showCenterToast(R.string.registerSuccess);
                    Intent intent = new Intent(LoginActivity.this,
                            CompleteUserInfoActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, R.anim.push_right_out);
                } else if (LOGIN_RESULT.LOGIN.ordinal() == retResult
                        && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    // retcode为1，且retResult为LOGIN，表示登录成功
                    mApp.setNotifyUserLogin(true);
                    mApp.setSmsSendState(3);

                    // On login the activity stays open until a button in the bind dialog finishes
                    // it.
                    bindManyTimes(userId);
                } else if (LOGIN_RESULT.FAIL.ordinal() == retResult
                        && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    // The FAIL and fallback branches act the same: they return to the get-code
                    // step and set the app state to 0, so the next tap requests a fresh code.
                    showCenterToast(R.string.checkCodeFail);
                    getCodeState();
                    mState = GETCODE;
                    mApp.setSmsSendState(0);
                } else {
                    showCenterToast(R.string.checkCodeFail);
                    getCodeState();
                    mState = GETCODE;
                    mApp.setSmsSendState(0);
                }

            } else {
                // A null reply gets the network-error message and the same reset to the code step.
                showCenterToast(R.string.checkCodeNetError);
                getCodeState();
                mState = GETCODE;
                mApp.setSmsSendState(0);
            }
        }
    }

    /**
     * Shows a long toast centred on the screen, with the text taken from a string resource id.
     */
    private void showCenterToast(int strRes) {
        Toast t = Toast
                .makeText(LoginActivity.this, mRes.getString(strRes),
                        Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Back is handled on ACTION_DOWN and consumed by returning true, closing with the same
     * slide-out as the back image, while other keys keep the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(0, R.anim.push_right_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
