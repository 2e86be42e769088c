/*
 * Puts each screen's content and menu into one SlidingMenu created in onCreate, and the
 * setContentView overrides send content there instead of to the window. Subclasses must call
 * super.onCreate before setContentView or setBehindContentView, since both use mSlidingMenu.
 */
package com.torrania.android.zhezhewang.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.android.torrania.zhekou.slidemenu.SlidingMenu;
import com.torrania.android.zhezhewang.activity.base.BaseFragmentActivity;

/**
 * A screen with a menu behind its content. setBehindContentView gives the menu and
 * setContentView the content; both end up in one SlidingMenu, so findViewById finds the views of
 * both. Back closes an open menu.
 */
public class SlidingActivity extends BaseFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// Calls the base version directly, because the override would try to put the menu inside
		// itself.
		super.setContentView(mSlidingMenu);
	}

	public void setBehindContentView(int layoutResID) {
		// Inflated with the menu as parent but not attached, so the root gets layout parameters
		// made for SlidingMenu.
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Opens the menu if it is closed, closes it if it is open. */
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			// Returning true consumes Back, so the first press only closes the menu.
			mSlidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
