/*
 * Keeps the button's text in step with its checked state by overriding setChecked, the method that
 * CompoundButton's own toggling on a tap also calls.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.torrania.android.zhezhewang.activity.R;

/**
 * An on/off button: a tap flips it, and its text shows the state.
 */
public class Switch extends CompoundButton {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CompoundButton's constructor has already set the state, and with it the text.
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        setText(checked ? R.string.ON : R.string.OFF);
    }
}
