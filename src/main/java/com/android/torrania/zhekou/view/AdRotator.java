/*
 * Shows a self-advancing advert carousel: a full-size ViewPager with a row of indicator dots laid
 * over it, whose images, count, placement and visibility come from XML attributes. The owner sets
 * the pager adapter, calls addAdPoints with the page count, then calls startRolling. Each page
 * change swaps the dot images and re-arms a five-second timer that moves to the next page,
 * wrapping to the first. The dot list, the two selected-index fields and the posted runnable are
 * the state these steps share; detaching or stopRolling cancels the pending advance.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrania.android.zhezhewang.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义组件
 * 封装ViewPager，实现广告循环轮播效果
 *
 */
public class AdRotator extends FrameLayout implements
		ViewPager.OnPageChangeListener {

	private ViewPager mAd;
	private LinearLayout mPointsContainer;
	private int mPointsNum;
	
	private List<ImageView> mPoints = new ArrayList<ImageView>();
	private int mPointNormalSrc;
	private int mPointSelectedSrc;
	private PagerAdapter mAdapter;
	/**
	 * Shared by every instance; each view posts and removes only its own runnable, so one
	 * carousel's timer does not cancel another's.
	 */
	private static Handler mHandler = new Handler();
	private static final int ROTATOR_DELAY = 5000;//轮播延迟时间
	private int mPreSelectedPointIndex = 0;
	private int mNowSelectedPointIndex = 0;
	private int mPointsMargin;
	private boolean mShowPoints;
	private int mPointsLayoutMargin;

	public AdRotator(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.AdRotator,
				0, 0);
		try {
			// The position attribute defaults to RIGHT_BOTTOM.
			mPointsNum = a.getInt(R.styleable.AdRotator_pointsNumber, 0);
			mShowPoints = a.getBoolean(R.styleable.AdRotator_isShowPoints, true);
			mPointsPos = a.getInteger(R.styleable.AdRotator_pointPosition, RIGHT_BOTTOM);
			mPointNormalSrc = a.getResourceId(R.styleable.AdRotator_normalPointSrc, 0);
			mPointSelectedSrc = a.getResourceId(R.styleable.AdRotator_selectedPointSrc, 0);
			mPointsMargin = a.getDimensionPixelOffset(R.styleable.AdRotator_pointsMargin, 0);
			mPointsLayoutMargin = a.getDimensionPixelOffset(R.styleable.AdRotator_pointsLayoutMargin, 0);
		} finally {
			a.recycle();
		}
		
		mAd = new ViewPager(context);
		// Gives the pager an id, which the saving and restoring of view state are keyed on.
		mAd.setId(R.id.adrotatorPage);
		mAd.setOnPageChangeListener(this);
		FrameLayout.LayoutParams paramsAd = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Added before the dot container, so the dots draw on top of the pages in this
		// FrameLayout.
		addView(mAd, paramsAd);

		mPointsContainer = new LinearLayout(context);
		mPointsContainer.setOrientation(LinearLayout.HORIZONTAL);
		if(mPointsNum != 0){
			addAdPoints(mPointsNum);
		}
		FrameLayout.LayoutParams paramsPoints = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		paramsPoints.gravity = getPointsGravity(mPointsPos);
		// A margin of zero or less leaves the container flush against the edges its gravity
		// chooses.
		if (mPointsLayoutMargin > 0) {
			paramsPoints.setMargins(mPointsLayoutMargin, mPointsLayoutMargin, mPointsLayoutMargin, mPointsLayoutMargin);
		}
		addView(mPointsContainer, paramsPoints);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// This runs after XML inflation, which is when the isShowPoints attribute takes effect;
		// setShowPoints changes it later.
		if (!mShowPoints) {
			mPointsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据数量添加points
	 * @param number 添加point的数量
	 */
	public void addAdPoints(int number){
		// A reload after a city with no adverts leaves the pager past the new count: back to the first.
		if (mAd.getCurrentItem() >= number) mAd.setCurrentItem(0);
		// Old dots are removed first, so repeated calls rebuild the row instead of appending to
		// it.
		clearPoints();
		for (int i = 0; i < number; i++) {
			ImageView point = new ImageView(getContext());
			point.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			point.setImageResource(mPointNormalSrc);

			params.leftMargin = mPointsMargin;
			mPoints.add(point);
			mPointsContainer.addView(point, params);			
		}
		mPoints.get(mNowSelectedPointIndex).setImageResource(mPointSelectedSrc);
	}
	
	/**
	 * 
	 * @param adapter 广告页的PagerAdapter
	 */
	public void setAdAdapter(PagerAdapter adapter){
		mAdapter = adapter;
		mAd.setAdapter(mAdapter);
	}

	/**
	 * 开始轮播
	 */
	public void startRolling(){
		// Posts a single advance; later advances are queued by onPageSelected, which each page
		// change triggers, so the loop keeps itself going.
		mHandler.postDelayed(mRotatorRunnable, ROTATOR_DELAY);
	}
	
	/**
	 * 终止轮播
	 */
	public void stopRolling(){
		mHandler.removeCallbacks(mRotatorRunnable);
	}

	/**
	 * 清除当前所有的索引点.开始重新设置.
	 */
	public void clearPoints(){
		if(mPoints.size() > 0){
			mPointsContainer.removeAllViews();
			mPoints.clear();
		}
	}
	
	/**
	 * 轮播Runnable
	 */
	private Runnable mRotatorRunnable = new Runnable() {
		
		@Override
		public void run() {
			int currentIndex = mAd.getCurrentItem();
			++currentIndex;
			// Wraps by the number of dots rather than the adapter's count: with three dots, page 2
			// becomes 3, which exceeds 2, so the pager goes back to page 0.
			if(currentIndex > mPoints.size() - 1){
				currentIndex = 0;
			}
			mAd.setCurrentItem(currentIndex);

		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int pos) {
		//用于记录当前索引点与之前索引点，为了更新标记
		if(mNowSelectedPointIndex != pos){
			mPreSelectedPointIndex = mNowSelectedPointIndex;
			mNowSelectedPointIndex = pos;
		}
		mPoints.get(mNowSelectedPointIndex).setImageResource((mPointSelectedSrc));
		mPoints.get(mPreSelectedPointIndex).setImageResource((mPointNormalSrc));

		//重置轮播
		mHandler.removeCallbacks(mRotatorRunnable);
		mHandler.postDelayed(mRotatorRunnable, ROTATOR_DELAY);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The static handler outlives the view, so any pending advance is cancelled once the view
		// leaves the window.
		mHandler.removeCallbacks(mRotatorRunnable);
	}
	
	public boolean isShowPoints() {
		return mShowPoints;
	}

	public void setShowPoints(boolean show) {
		mShowPoints = show;
		int visibility = show ? View.VISIBLE : View.GONE;
		mPointsContainer.setVisibility(visibility);
	}

	private int mPointsPos;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	public static final int CENTER_HORIZANTOL = 4;
	public static final int CENTER_VERTICAL = 5;
	public static final int RIGHT_BOTTOM = 6;
	public static final int LEFT_BOTTOM = 7;

	private int getPointsGravity(int pos) {
		// Positions outside the eight constants keep NO_GRAVITY, which places the dot row at the
		// top-left corner of the frame.
		int gravity = Gravity.NO_GRAVITY;
		switch (pos) {
		case LEFT:
			gravity = Gravity.LEFT;
			break;
		case RIGHT:
			gravity = Gravity.RIGHT;
			break;
		case TOP:
			gravity = Gravity.TOP;
			break;
		case BOTTOM:
			gravity = Gravity.BOTTOM;
			break;
		case CENTER_HORIZANTOL:
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case CENTER_VERTICAL:
			gravity = Gravity.CENTER_VERTICAL;
			break;
		case RIGHT_BOTTOM:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case LEFT_BOTTOM:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		}
		return gravity;
	}
}
