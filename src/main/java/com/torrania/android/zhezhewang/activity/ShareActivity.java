/*
 * Lets the user edit and post a short text, optionally with a picture, to Sina Weibo or QQ Weibo,
 * chosen by the source extra. onCreate reads the extras, sets the title, preloads the text and
 * decodes the image. A text watcher keeps a remaining-character counter against the 140 limit.
 * Pressing share checks the text, then either starts authorisation or shows a progress dialog and
 * sends through the base-class senders with one of two callbacks. Both callbacks dismiss the
 * shared mDialog and close the screen only on success.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.base.BaseActivity;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

public class ShareActivity extends BaseActivity implements View.OnClickListener{
	
	public static final String SOURCE = "source";
	public static final String CONTENT = "content";
	public static final String IMG_PATH = "imgpath";
	
	private int mSource;
	private EditText mContent;
	private String mImgPath;
	private Bitmap mBitmap;
	private ProgressDialog mDialog;
	
	private static final int TEXTNUM_LIMIT = 140;
	
	/**
	 * Sina send result handler. Each callback posts its work with runOnUiThread, so the toast and
	 * the dialog dismissal run on the main thread whatever thread the SDK calls from. Errors leave
	 * the screen open; only onComplete finishes it.
	 */
	RequestListener requestListener = new RequestListener() {
		
		@Override
		public void onIOException(final IOException e) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showShortToast(e.getMessage());
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			});
		}
		
		@Override
		public void onError(final WeiboException e) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showShortToast(e.getMessage());
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			});
		}
		
		@Override
		public void onComplete(String response) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showShortToast(R.string.sinaSendOver);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					defaultFinish();
				}
			});
		}
	};
	
	/**
	 * QQ send result handler. The dialog is dismissed first, and a null result then does nothing
	 * more. An expired result or any other failure shows the server's error message and keeps the
	 * screen open; only success toasts and finishes.
	 */
	HttpCallback qqCallback = new HttpCallback() {

		@Override
		public void onResult(Object object) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (object != null) {
				ModelResult result = (ModelResult) object;
				if (result.isExpires()) {
					showShortToast(result.getError_message());
				} else {
					if (result.isSuccess()) {
						showShortToast(R.string.qqWeiboSendSuccess);
						defaultFinish();
					} else {
						showShortToast(result.getError_message());
					}
				}
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_review);
		Intent data = getIntent();
		// 1 means Sina Weibo, anything else QQ Weibo
		mSource = data.getIntExtra(SOURCE, 1);
		String titleContent =getString(R.string.shareTo);
		String content = data.getStringExtra(CONTENT);
		if (mSource == 1) {
			titleContent = String.format(titleContent, getString(R.string.sinaWeibo));
		} else {
			titleContent = String.format(titleContent, getString(R.string.qqWeibo));
		}
		TextView title =(TextView) findViewById(R.id.shareTitle);
		title.setText(titleContent);
		
		ImageButton back = (ImageButton) findViewById(R.id.backShare);
		TextView share = (TextView) findViewById(R.id.share);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		
		final TextView textNumLeft =(TextView) findViewById(R.id.shareContentNumLimit);
		mContent = (EditText) findViewById(R.id.shareContent);
		// The watcher is added before the preset text is set below, so that setText also triggers
		// it and the counter shows the initial remaining count.
		mContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int len =  s.length();
				int numLeft = 0;
				String number = null;
				if (len <= TEXTNUM_LIMIT) {
					numLeft = TEXTNUM_LIMIT - len;
					number = String.format(getString(R.string.textNumLeft), numLeft);
					textNumLeft.setText(number);
				} else  {
					// Over the limit numLeft is negative, and a colour span covers offsets 5 to 5
					// plus its digit count. For example, 150 characters give -10, a span over
					// offsets 5 to 8.
					numLeft = TEXTNUM_LIMIT - len;
					number = String.format(getString(R.string.textNumLeft), numLeft);
					SpannableString string = new SpannableString(number);
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.categoryTitleFontColor));
					string.setSpan(colorSpan, 5, 5 + String.valueOf(numLeft).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					textNumLeft.setText(string);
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
		
		if (content != null) {
			mContent.setText(content);
			// Puts the cursor after the preset text.
			mContent.setSelection(content.length());
		}
		ImageView sharePic = (ImageView) findViewById(R.id.sharePic);
		mImgPath = data.getStringExtra(IMG_PATH);
		if (TextUtils.isEmpty(mImgPath)) {
			sharePic.setVisibility(View.GONE);
		} else {
			// decodeFile yields null for a missing or undecodable file; in that case the preview
			// stays hidden and gets no click listener.
			mBitmap = BitmapFactory.decodeFile(mImgPath);
			if (mBitmap == null) {
				sharePic.setVisibility(View.GONE);
			} else {
				sharePic.setVisibility(View.VISIBLE);
				sharePic.setImageBitmap(mBitmap);
				sharePic.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backShare:
			defaultFinish();
			break;
		case R.id.sharePic:
			showPicDialog();
			break;
		case R.id.share:
			String content = mContent.getText().toString();
			// Checks run in order: empty text first, then more than 140 characters. Only text that
			// passes both is sent.
			if (TextUtils.isEmpty(content)) {
				showShortToast(R.string.inputShareData);
			} else if(content.length() > TEXTNUM_LIMIT) {
				showShortToast(R.string.contentTooLong);
			} else {
				if (mSource == 1) {
					if (isSinaLogin()) {
						// The dialog is shown before sending so that the callback has something to
						// dismiss, and the listener is registered before the send call so that the
						// result is delivered here.
						mDialog = ProgressDialog.show(ShareActivity.this, "", getString(R.string.sharing));
						setRequestListener(requestListener);
						if (mImgPath != null) {
							sendSinaWeiboWithPic(content, mImgPath);
						} else {
							sendSinaWeibo(content);
						}						
					} else {
						// When not logged in, authorisation starts instead and nothing is sent on
						// this tap.
						sinaOauth();
					}
				} else {
					if (isQqLogin()) {
						mDialog = ProgressDialog.show(ShareActivity.this, "", getString(R.string.sharing));
						setQqCallback(qqCallback);
						if (mImgPath != null) {
							// QQ is given the bitmap decoded in onCreate, while Sina is given the
							// file path.
							sendQqWeibo(content, mBitmap);
						} else {
							sendQqWeibo(content);
						}
					} else {
						qqAuth();
					}
				}
			}
			break;
		default:
			break;
		}				
	}

	/**
	 * Shows the picture in a dialog, decoding the file again only if no bitmap is held.
	 */
	private void showPicDialog() {
		Dialog dialog = new Dialog(ShareActivity.this, R.style.helperDialog);
		dialog.setContentView(R.layout.share_pic);
		ImageView img = (ImageView) dialog.findViewById(R.id.shareImg);
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeFile(mImgPath);
		}
		img.setImageBitmap(mBitmap);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.show();
	}
	
	/**
	 * Back is consumed and routed through defaultFinish, like the back button; other keys get
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stop = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			defaultFinish();
			stop = true;
		}else{
			stop = super.onKeyDown(keyCode, event);
		}
		return stop;
	}
}
