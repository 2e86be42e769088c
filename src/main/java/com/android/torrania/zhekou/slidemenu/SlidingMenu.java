/*
 * Stacks a hidden menu layer under a content layer and switches between them at once. showMenu
 * sets the menu's visibility and moves the content only by translation, so the content keeps its
 * layout size. mMenuShowing is the single piece of state, and setBehindOffsetRes and onSizeChanged
 * both reapply it, because the shift depends on the current width and offset.
 */
package com.android.torrania.zhekou.slidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A menu behind the content. Child 0 holds the menu (the behind view), child 1 is the
 * CustomViewAbove that holds the content. toggle shows the menu by moving the above view to the
 * right, leaving the behind offset of it on screen, and hides it by moving it back.
 */
public class SlidingMenu extends FrameLayout {

	/** A horizontal swipe anywhere on the content opens or closes the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private FrameLayout mViewBehind;
	private CustomViewAbove mViewAbove;
	/**
	 * Pixels of content that stay visible at the right edge while the menu is open.
	 */
	private int mBehindOffset;
	private boolean mMenuShowing;

	// The menu is shown and hidden at once, with no slide to fade or shadow; these keep the
	// values the callers give.
	private float mFadeDegree;
	private boolean mFadeEnabled;
	private Drawable mShadowDrawable;

	public SlidingMenu(Context context) {
		super(context);
		// Added first, so it is drawn under the content.
		mViewBehind = new FrameLayout(context);
		mViewBehind.setVisibility(View.INVISIBLE);
		addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewAbove = new CustomViewAbove(context);
		addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mViewBehind.removeAllViews();
		mViewBehind.addView(view);
	}

	public void setContent(View view) {
		mViewAbove.removeAllViews();
		mViewAbove.addView(view);
	}

	/** The width of content left on screen while the menu shows, from a dimension resource. */
	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getResources().getDimensionPixelOffset(resID);
		((LayoutParams) mViewBehind.getLayoutParams()).rightMargin = mBehindOffset;
		mViewBehind.requestLayout();
		showMenu(mMenuShowing);
	}

	public void setFadeDegree(float fadeDegree) {
		mFadeDegree = fadeDegree;
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		mFadeEnabled = fadeEnabled;
	}

	public void setShadowDrawable(Drawable shadowDrawable) {
		mShadowDrawable = shadowDrawable;
	}

	public void setTouchModeAbove(int touchMode) {
		// Only TOUCHMODE_FULLSCREEN lets swipes through; any other value blocks them.
		mViewAbove.setTouchMode(touchMode);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		// Also called by CustomViewAbove at the end of a qualifying swipe.
		showMenu(!mMenuShowing);
	}

	private void showMenu(boolean show) {
		mMenuShowing = show;
		mViewBehind.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		// With a width of 1080 and an offset of 120, the content moves 960 px right, leaving its
		// left 120 px in view at the right edge.
		mViewAbove.setTranslationX(show ? getWidth() - mBehindOffset : 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An open menu keeps the offset of the new width.
		showMenu(mMenuShowing);
	}
}
