/*
 * Shows a merchant's introduction passed in as intent extras: a tag line, body text and three
 * feature rows keyed by BOX, PARK and BSTCARD. A feature row is hidden only when its extra is
 * exactly "0"; any other value, including a missing extra, keeps it visible. When all three are
 * hidden, the businessNull view is shown instead. Back, from the button or the key, finishes with
 * a slide-out animation.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 商家介绍
 */
public class BusinessIntroduceActivity extends Activity {

	public static final String TAG = "tag";
	public static final String INTRODUCE = "introduce";
	public static final String BOX = "box";
	public static final String PARK = "park";
	public static final String BSTCARD = "bstcard";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_introduce);
		ImageView back = (ImageView) findViewById(R.id.businessCircleBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
		});
		Intent intent = getIntent();
		TextView keywords = (TextView) findViewById(R.id.businessIntroduceKeywords);
		String tags = intent.getStringExtra(TAG);
		// Null or empty tags still show the formatted line, filled with the placeholder text.
		if (TextUtils.isEmpty(tags)) {
			keywords.setText(String.format(
					getString(R.string.businessIntroduceKeywords), "无"));
		} else {
			keywords.setVisibility(View.VISIBLE);
			keywords.setText(String.format(
					getString(R.string.businessIntroduceKeywords), tags));
		}

		TextView content = (TextView) findViewById(R.id.businessIntroduceContent);
		content.setText(intent.getStringExtra(INTRODUCE));

		// Stays true only if every one of the three extras equals "0".
		boolean allNull = true;
		TextView businessIntroduceBox = (TextView) findViewById(R.id.businessIntroduceBox);
		// box
		if ("0".equals(intent.getStringExtra(BOX))) {
			businessIntroduceBox.setVisibility(View.GONE);
		} else {
			allNull = false;
		}

		// park
		TextView businessIntroducePark = (TextView) findViewById(R.id.businessIntroducePark);
		if ("0".equals(intent.getStringExtra(PARK))) {
			businessIntroducePark.setVisibility(View.GONE);
		} else {
			allNull = false;
		}
		TextView businessIntroduceBstcard = (TextView) findViewById(R.id.businessIntroduceBstcard);
		// bstcard
		if ("0".equals(intent.getStringExtra(BSTCARD))) {
			businessIntroduceBstcard.setVisibility(View.GONE);
		} else {
			allNull = false;
		}
		TextView businessNull = (TextView) findViewById(R.id.businessNull);
		if (allNull) {
			businessNull.setVisibility(View.VISIBLE);
		} else {
			businessNull.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
		}
		// The result of super is returned even after finish(), so the back press is not reported
		// as handled here.
		return super.onKeyDown(keyCode, event);
	}
}
