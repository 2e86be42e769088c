/*
 * Runs a marquee on a single-line TextView by having it report itself as focused, so scrolling
 * never stops.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text, when too long, scrolls all the time, not only while focused.
 */
public class AlwaysScrollTextView extends TextView {

    public AlwaysScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // The marquee runs only in a focused view.
        return true;
    }
}
