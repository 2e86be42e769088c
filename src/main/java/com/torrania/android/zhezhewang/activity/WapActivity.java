/*
 * Loads one URL into a WebView with JavaScript on. WebChromeClient updates drive a progress bar,
 * and the Back key walks the WebView's history. Both the title-bar back button and the final Back
 * press call defaultFinish, so the screen closes with the same animation either way.
 */
package com.torrania.android.zhezhewang.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.base.BaseActivity;

/**
 * Shows the web page given in the "url" extra. Links open in the same view, the bar under the
 * title shows the loading progress, and Back steps back through the pages before it closes the
 * screen.
 */
public class WapActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wap);

		TextView back = (TextView) findViewById(R.id.backWap);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.wapProgressBar);
		mWebView = (WebView) findViewById(R.id.wap);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Giving the view its own WebViewClient keeps followed links inside this WebView instead
		// of handing them to a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// Hidden at 100, and shown again when the next page starts loading below 100.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// With pages A, B and C loaded in turn, Back shows B, then A, then closes the screen.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				defaultFinish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
