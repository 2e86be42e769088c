/*
 * Runs a countdown on the view's own message queue. startCount posts mTicker, which redraws the
 * time left and reposts itself every second until the end time has passed. The end time and the
 * listener are plain fields read at each tick, so changing them while the count runs takes effect
 * on the next tick. Detaching from the window drops the pending tick, and the count then stops.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down to an end time, showing the time left as mm:ss. At the end the ClockListener is
 * told.
 */
public class CustomDigitalClock extends TextView {

    private long mEndTime;
    private ClockListener mClockListener;

    private Runnable mTicker = new Runnable() {

        @Override
        public void run() {
            // Measured against the wall clock at each tick, so delays in the message queue don't
            // add up.
            long left = mEndTime - System.currentTimeMillis();
            if (left <= 0) {
                setText("00:00");
                if (mClockListener != null) {
                    mClockListener.timeEnd();
                }
                return;
            }
            // Whole seconds, rounded down: 125,900 ms left shows 02:05. Past 99 minutes the
            // minutes field takes more than two digits.
            long seconds = left / 1000;
            setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            postDelayed(this, 1000);
        }
    };

    public interface ClockListener {
        void timeEnd();
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The end time in milliseconds since 1970. */
    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setClockListener(ClockListener clockListener) {
        mClockListener = clockListener;
    }

    /**
     * Starts, or restarts, the count. The first tick is posted, so a listener set right after this
     * call is the one told of the end.
     */
    public void startCount() {
        // Removing first ensures only one ticker chain runs after a restart.
        removeCallbacks(mTicker);
        post(mTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mTicker);
    }
}
