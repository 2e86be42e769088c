/*
 * Two-page horizontal slider: a left page sits off screen to the left of a full-size main page,
 * and the group scrolls its content between them. Both pages are created in the constructor, laid
 * out by onLayout and moved only by animated snaps through mScroller, which computeScroll advances
 * frame by frame. A horizontal drag past the touch slop is intercepted, and on release the fling
 * velocity decides which page to snap to. The main page's switch button and the public
 * scrollLeft/scrollRight go through the same snapToPage, so mCurPage and the scroll position
 * change together.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.torrania.android.zhezhewang.activity.R;

/**
 * 前段首页总布局
 */
public class FrontPageViewGroup extends ViewGroup {
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * LEFT and RIGHT are both child indices and page ids: child 0 is the left page and child 1 the
     * main page.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int ANIM_DURATION = 800; // 800ms
    /**
     * Compared against velocity from computeCurrentVelocity(1000), so the unit is pixels per
     * second.
     */
    public static int SNAP_VELOCITY = 600; // the velocity check for fast slip
    // page
    private int LEFT_OFFSET;
    private Scroller mScroller;

    private VelocityTracker mVelocityTracker;
    /**
     * REST until a horizontal move passes mTouchSlop, then SCROLLING until UP or CANCEL; it
     * decides whether onInterceptTouchEvent steals the gesture.
     */
    private int mTouchState = TOUCH_STATE_REST;
    private int mTouchSlop;
    private float mLastMotionX = 0;

    private MainPageView mMainPage;// 主页

    /**
     * Starts on the main page, which matches the initial scrollX of 0.
     */
    private int mCurPage = RIGHT; // 当前页

    public FrontPageViewGroup(Context context) {
        super(context);
        init(context);
    }

    public FrontPageViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FrontPageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 1 is the MainPageView added by init, because the constructor runs before any
        // inflated children are appended.
        mMainPage = (MainPageView) getChildAt(1);
        // 设置主页的转换监听器
        mMainPage.setSwitchListener(new MainPageView.onSwitchClickListener() {
            @Override
            public void switchPage() {
                // The main page's switch button toggles: from the main page it opens the left
                // page, otherwise it returns.
                if (mCurPage == RIGHT) {
                    scrollLeft();
                } else {
                    scrollRight();
                }
            }
        });
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    private void init(Context context) {
        // 向ViewGroup中添加子View，将动态生成的View添加到ViewGroup中，这种方法被覆写的时候子类一定要调用childView.measure()和
        // childView.layout()方法才能将位置给确定下来，否则该View不会显示出来。
        MyPageView leftView = new MyPageView(context);
        MainPageView mainView = new MainPageView(context);
        addView(leftView);
        addView(mainView);
        // 滚动条
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Width of the main page strip that stays visible on the right while the left page is
        // open.
        LEFT_OFFSET = context.getResources().getDimensionPixelOffset(
                R.dimen.pageOffset);
    }

    /**
     * 测量View的宽和高
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // 设置尺寸
        setMeasuredDimension(width, height);
        View firstView = getChildAt(0);
        // 测量View的尺寸
        firstView.measure(widthMeasureSpec, heightMeasureSpec);
        View secondView = getChildAt(1);
        // 测量View的尺寸
        secondView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 定位ViewView
     *
     * @param changed 如果这是true， this view 子View的布局被改变
     * @param l       左边的位置，相对于view的父view
     * @param t       顶部的位置，相对于父view
     * @param r       右部的位置，相对于父view
     * @param b       底部的位置，相对于父view
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 定位左侧View
        View leftView = getChildAt(LEFT);
        // The left page spans x from LEFT_OFFSET - width to 0, fully off screen; e.g. width 1080
        // and offset 200 give -880..0, an 880 px wide page.
        leftView.layout(LEFT_OFFSET - getWidth(), 0, 0, getHeight());
        // 定位主页View
        View mainPageView = getChildAt(RIGHT);
        mainPageView.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the AdvertsView flag is set, nothing is intercepted, so the child keeps the whole
        // gesture.
        if (AdvertsView.isHandleTouchEvent) {
            return false;
        }
        final int action = event.getAction();
        // Once dragging, each later move goes straight to onTouchEvent without re-checking the
        // slop.
        if ((action == MotionEvent.ACTION_MOVE)
                && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch
                mLastMotionX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                // mLastMotionX is set only on DOWN, so this is the total horizontal distance from
                // the touch-down point.
                final int xDiff = (int) Math.abs(mLastMotionX - x);
                if (xDiff > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                } else {
                    // 保证下次接收到ACTION_MOVE的时候还会进入此case
                    mTouchState = TOUCH_STATE_REST;
                }
                break;

            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        /*
         * The only time we want to intercept motion events is if we are in the
		 * drag mode.
		 */
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained per gesture and recycled on UP.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        // Add a user's movement to the tracker.
        mVelocityTracker.addMovement(event);

        final float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mScroller != null) {
                    if (!mScroller.isFinished()) {
                        // DOWN stops a running snap so the content stays where the finger caught
                        // it; the next UP snaps from that position.
                        mScroller.abortAnimation();
                    }
                }
                mLastMotionX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTrack = mVelocityTracker;
                // 初始化滑动速度
                velocityTrack.computeCurrentVelocity(1000);
                int xVelocity = (int) velocityTrack.getXVelocity();

                // Positive velocity means the finger moved right, which opens the left page. From
                // the main page, 700 px/s snaps LEFT and 300 px/s snaps back RIGHT; from the left
                // page, -700 snaps RIGHT and -300 stays LEFT.
                if (xVelocity >= SNAP_VELOCITY && mCurPage == RIGHT) {
                    snapToPage(LEFT);
                } else if (xVelocity < SNAP_VELOCITY && mCurPage == RIGHT) {
                    snapToPage(RIGHT);
                } else if (xVelocity <= -SNAP_VELOCITY && mCurPage == LEFT) {
                    snapToPage(RIGHT);
                } else if (xVelocity > -SNAP_VELOCITY && mCurPage == LEFT) {
                    snapToPage(LEFT);
                } else {
                    // 利用滚动距离作为比较判断翻页
                    snapToDestination();
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        return true;
    }

    /**
     * scroll currPage to where it should be when snapping to whichPage
     *
     * @param which 目的页
     */
    private void snapToPage(int which) {
        // mCurPage changes before the animation starts, so a switch pressed mid-animation heads
        // the other way.
        mCurPage = which;
        int dx = 0;
        int destX = 0;
        final int width = getWidth();
        if (mCurPage == LEFT) {
            // Scrolling to a negative x shows the left page; with width 1080 and offset 200, destX
            // is -880, leaving 200 px of the main page visible.
            destX = LEFT_OFFSET - width;
        } else {
            destX = 0;
        }
        final int mScrollX = getScrollX();
        dx = destX - mScrollX;
        // The animation starts from the current scroll, so a snap interrupted by a touch resumes
        // from wherever it stopped.
        mScroller.startScroll(mScrollX, 0, dx, 0, ANIM_DURATION);

        // invalidate triggers a draw, which calls computeScroll and starts the animation loop.
        invalidate();
    }

    /**
     * 计算用户一次Touch事件后翻页的选择
     */
    private void snapToDestination() {
        final int mScrollX = getScrollX();
        int which;
        if (mCurPage == LEFT) {
            int pageWith = getWidth() - LEFT_OFFSET;
            which = (pageWith / 2 + mScrollX) / pageWith;
        } else {
            which = (getWidth() / 2 + mScrollX) / getWidth();
        }
        // Only results that are a page index (0 or 1) snap; any other result leaves the scroll as
        // it is.
        if ((which == LEFT) || (which == RIGHT)) {
            snapToPage(which);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset stays true until the animation ends; each frame scrolls to the
        // current point and posts another draw, ending the loop.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    public void scrollRight() {
        snapToPage(RIGHT);
    }

    public void scrollLeft() {
        snapToPage(LEFT);
    }
}
