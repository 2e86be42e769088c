/*
 * Adds nothing to Gallery except the constructor used when inflating from XML with attributes.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of RecommandView, which switches its pages itself with setSelection.
 */
public class AutoSwitchGallery extends Gallery {

    public AutoSwitchGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
