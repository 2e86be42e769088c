/*
 * Shows an error screen whose refresh image calls a handler supplied by the caller. The layout is
 * inflated once in init and added as the only child. A tap with no handler set does nothing.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrania.android.zhezhewang.activity.R;

public class ErrorPage extends RelativeLayout {

    private ErrorPage.onErrorRefreshHandler onErrorRefreshHandler;

    public ErrorPage(Context context) {
        super(context);
        init(context);
    }

    public ErrorPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ErrorPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors funnel into this method, so the layout and the click wiring exist
     * however the view is created.
     */
    private void init(Context ctx) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.error_view, null);
        addView(view);

        ImageView refresh = (ImageView) view.findViewById(R.id.refreshNet);
        refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The handler is checked on each tap, so it can be set or replaced after
                // construction.
                if (onErrorRefreshHandler != null) {
                    onErrorRefreshHandler.refresh();
                }
            }
        });
    }

    public void setOnErrorRefreshHandler(onErrorRefreshHandler onErrorRefreshHandler) {
        this.onErrorRefreshHandler = onErrorRefreshHandler;
    }

    public interface onErrorRefreshHandler {
        void refresh();
    }

}
