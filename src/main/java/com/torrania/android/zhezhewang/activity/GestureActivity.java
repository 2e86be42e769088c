/*
 * Serves as a base activity that closes itself on a rightward fling or the back key. Every touch
 * that reaches the activity goes through a gesture detector, whose listener compares the x
 * positions where the fling starts and ends.
 */
package com.torrania.android.zhezhewang.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.torrania.zhekou.util.StrictModeUtils;
import com.torrania.android.zhezhewang.activity.base.BaseFragmentActivity;

public class GestureActivity extends BaseFragmentActivity {
	private String TAG = "GestureActivity";
	private GestureDetector mGestureDector;
	/**
	 * Minimum rightward travel, in pixels, between the fling's first and last events before the
	 * activity finishes.
	 */
	private static final int FLIP_LENGTH = 150;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictModeUtils.enableStrictMode();
		mGestureDector = new GestureDetector(this, mGestureListener);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return  mGestureDector.onTouchEvent(event);
	}
	
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float start = e1.getX();
			float end = e2.getX();
			// Only rightward travel counts. From x 100 to 300 the difference is 200, which is
			// above 150, so the activity finishes. Any leftward fling gives a negative difference
			// and returns false.
			if ((end - start) > FLIP_LENGTH) {
				defaultFinish();
				return true;
			} else {
				return false;
			}
			
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
