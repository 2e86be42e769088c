/*
 * Forwards ScrollView's onScrollChanged to one optional listener after the base class has handled
 * it. Setting a new listener replaces the old one.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it scrolls.
 */
public class ShopScrollView extends ScrollView {

    private onScrollChangedListener mScrollChangedListener;

    public interface onScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public ShopScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(onScrollChangedListener listener) {
        mScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // l and t are the new scroll offsets in pixels, and oldl and oldt are the previous ones.
        if (mScrollChangedListener != null) {
            mScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
