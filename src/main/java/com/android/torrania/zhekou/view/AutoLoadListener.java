/*
 * Passes AbsListView scroll events on to one AutoLoadCallBack. Only changes of scroll state are
 * checked; onScroll does nothing.
 */
package com.android.torrania.zhekou.view;

import android.widget.AbsListView;

/**
 * Scroll listener of a paged list: when the list stops with its last item in view, the callback
 * loads the next page.
 */
public class AutoLoadListener implements AbsListView.OnScrollListener {

    private AutoLoadCallBack mCallBack;

    public interface AutoLoadCallBack {
        void execute();
    }

    public AutoLoadListener(AutoLoadCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires on every idle stop with the last position in view, so execute can run again before
        // a page arrives; a callback that must load once per page needs its own guard.
        if (scrollState == SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            mCallBack.execute();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
