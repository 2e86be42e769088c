/*
 * Decides from touch events whether a horizontal swipe should open or close the parent
 * SlidingMenu. ACTION_DOWN records the start point and whether the gesture is blocked, ACTION_MOVE
 * takes the gesture from children once it is clearly sideways, and ACTION_UP in onTouchEvent
 * compares the direction with the menu state before calling toggle. It must be a direct child of
 * SlidingMenu, because onTouchEvent casts its parent to that type.
 */
package com.android.torrania.zhekou.slidemenu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The content layer of a SlidingMenu. A mostly horizontal swipe on it opens the menu (to the
 * right) or closes it (to the left), unless sliding is off, the touch mode is not full screen, or
 * the swipe starts on the block view.
 */
public class CustomViewAbove extends FrameLayout {

	private boolean mSlidingEnabled = true;
	private int mTouchMode = SlidingMenu.TOUCHMODE_FULLSCREEN;
	private View mBlockView;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	/**
	 * Set at each ACTION_DOWN and held for the whole gesture.
	 */
	private boolean mBlocked;

	public CustomViewAbove(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Swipes that start on this view stay with it, so it can scroll sideways itself. */
	public void setBlockView(View blockView) {
		mBlockView = blockView;
	}

	public void setSlidingEnabled(boolean slidingEnabled) {
		mSlidingEnabled = slidingEnabled;
	}

	void setTouchMode(int touchMode) {
		mTouchMode = touchMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mBlocked = !mSlidingEnabled || mTouchMode != SlidingMenu.TOUCHMODE_FULLSCREEN
					|| isOnBlockView(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Intercepts once the sideways travel passes the touch slop and exceeds the vertical
			// travel; with a slop of 16, a move 30 right and 10 down intercepts, while 30 right
			// and 40 down does not.
			return !mBlocked && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch: follow it here if a swipe may start.
			onInterceptTouchEvent(ev);
			// Returning false when blocked sends the rest of the gesture past this view.
			return !mBlocked;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			SlidingMenu menu = (SlidingMenu) getParent();
			// Toggles only when the swipe runs against the current state: right with the menu
			// closed opens it, left with it open closes it, and right while open does nothing.
			if (!mBlocked && Math.abs(dx) > mTouchSlop && (dx > 0) != menu.isMenuShowing()) {
				menu.toggle();
			}
			break;
		}
		return true;
	}

	private boolean isOnBlockView(MotionEvent ev) {
		if (mBlockView == null || !mBlockView.isShown()) {
			return false;
		}
		int[] location = new int[2];
		mBlockView.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		// getRawX and getRawY are screen coordinates, matching getLocationOnScreen, so the check
		// holds wherever the block view sits.
		return x >= location[0] && x < location[0] + mBlockView.getWidth()
				&& y >= location[1] && y < location[1] + mBlockView.getHeight();
	}
}
