/*
 * ORs the underline flag into the paint flags once, in the constructor, and keeps the flags
 * already set.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with underlined text, shown as a link.
 */
public class LinedTextView extends TextView {

    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
