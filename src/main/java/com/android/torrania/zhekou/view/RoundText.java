/*
 * A TextView subclass that passes each of the three standard constructor forms straight to
 * TextView and adds no behaviour.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundText extends TextView{

	public RoundText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public RoundText(Context context) {
		super(context);
	}
	public RoundText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
