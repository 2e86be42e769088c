/*
 * Inflates the my_page layout and adds it as the only child of this LinearLayout, filling the
 * parent both ways. Both constructors go through init, and the view has no further behaviour.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torrania.android.zhezhewang.activity.R;

public class MyPageView extends LinearLayout {

    private Context mContext;
    
    public MyPageView(Context context) {
        super(context);
        init(context);
    }

    public MyPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.my_page, null);
        // The layout was inflated without a root, so these explicit params are what make it fill
        // this container.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(view, params);
        
    }

}
