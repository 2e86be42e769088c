/*
 * ListView with a loading footer that is inflated, attached and hidden in every constructor;
 * callers show or hide it through setFootViewVisibility, or detach and reattach the same view.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.torrania.android.zhezhewang.activity.R;

/**
 * 实现加载更多ListView
 */
public class LoadListView extends ListView {
    private Context mCtx;
    private View footView;

    public LoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        initFootview();
        // Added during construction, so the footer is in place before any adapter is set, then
        // hidden until loading starts.
        addFooterView();
        setFootViewVisibility(View.GONE);
    }

    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;
        initFootview();
        addFooterView();
        setFootViewVisibility(View.GONE);
    }

    public LoadListView(Context context) {
        super(context);
        mCtx = context;
        initFootview();
        addFooterView();
        setFootViewVisibility(View.GONE);
    }

    private void initFootview() {
        footView = LayoutInflater.from(mCtx).inflate(R.layout.loading_footview, null);
    }

    public void addFooterView() {
        // Null data and false make the footer unselectable, so it is not treated as a list item.
        this.addFooterView(footView, null, false);
    }

    public void removeFooterView() {
        this.removeFooterView(footView);
    }

    /**
     * Only VISIBLE and GONE are applied; any other value, including INVISIBLE, leaves the footer
     * unchanged.
     */
    public void setFootViewVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            footView.setVisibility(View.VISIBLE);
        } else if (View.GONE == visibility) {
            footView.setVisibility(View.GONE);
        }
    }
}
