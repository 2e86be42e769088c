/*
 * Collects a contact and a suggestion and sends them through HttpService in a background task,
 * with a spinner shown while the send runs. The spinner is kept in a field so that both the task
 * and onDestroy can dismiss it. Empty content is refused with a toast before any task starts. A
 * successful reply closes the screen, and an empty reply shows a network error.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.service.HttpService;

/**
 * 意见界面
 *
 */
public class SetSuggestActivity extends Activity{

	ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.set_suggest);
		
		// finish
		ImageView imageFinish = (ImageView) findViewById(R.id.suggestFinish);
		imageFinish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.push_right_out);
			}
		});
		
		// 提交事件
		Button suggestSubmit = (Button) findViewById(R.id.suggestSubmit);
		suggestSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 获取联系方式与内容
				TextView suggestPhone = (TextView) findViewById(R.id.suggestPhone);
				TextView suggestContent = (TextView) findViewById(R.id.suggestContent);
				// Only the content is trimmed and checked; the contact is passed as typed, even
				// when it is empty.
				String suggestContentStr = suggestContent.getText().toString().trim();
				
				// 提交
				if("".equals(suggestContentStr)){
					// 提示
					Toast.makeText(SetSuggestActivity.this, "您还未提出宝贵的意见哦~", Toast.LENGTH_SHORT).show();
				} else{
					// 提交操作
					new SubmitCommendTask().execute(suggestPhone.getText().toString(),suggestContentStr);
				}
			}
		});
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
			overridePendingTransition(0,R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A suggestion still being sent leaves its spinner with the screen; the task's dismiss then
		// finds it already gone.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Sends the suggestion in the background behind a spinner, which is created in onPreExecute
	 * and dismissed in onPostExecute, or in onDestroy if the screen goes first.
	 */
	private class SubmitCommendTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// An empty response is shown as a network error; a non-empty response whose result is
			// not success leaves the screen open with no message.
			if(TextUtils.isEmpty(result)){
				Toast.makeText(SetSuggestActivity.this, getResources().getString(R.string.netError),Toast.LENGTH_LONG).show();
			}else{
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				if(builder.getRetResult() == BaseBuilder.RETURN_SUCCESS){
					Toast.makeText(SetSuggestActivity.this, "提交成功,感谢您对我们的支持",Toast.LENGTH_LONG).show();
					finish();
					overridePendingTransition(0,R.anim.push_right_out);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is created on each submit and stored in the activity's field so that
			// onDestroy can reach it.
			progressDialog = new ProgressDialog(SetSuggestActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在提交");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpService service = new HttpService(SetSuggestActivity.this);
			// Parameters arrive in the order given to execute: contact first, then content.
			String json = service.giveAdvice(params[0], params[1]);
			
			return json;
		}
		
	}
}
