/*
 * Shows two lists side by side from one inflated layout and reports which row was tapped in either
 * list. Callers supply each list's adapter and a listener for each list; a tap passes on only the
 * row position. Both listeners must be set before the first tap, because the internal click
 * handlers call them without a null check.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrania.android.zhezhewang.activity.R;

public class AreaCriterionList extends LinearLayout {

    private Context mContext;

    private ListView mLeftList;
    private BaseAdapter mLeftBaseAdapter;
    private ListView mRightList;
    private BaseAdapter mRightBaseAdapter;

    private onLeftListItemClickListener leftListItemClickListener;
    private onRightListItemClickListener rightListItemClickListener;

    public AreaCriterionList(Context context) {
        super(context);
        init(context);
    }

    public AreaCriterionList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.areas_search_criterion, null);
        addView(view);

        mLeftList = (ListView) view.findViewById(R.id.areaList1);
        mRightList = (ListView) view.findViewById(R.id.areaList2);

        mLeftList.setOnItemClickListener(mLeftListItemClickListener);
        mRightList.setOnItemClickListener(mRightListItemClickListener);
    }

    /**
     * Drops the row's view and id and forwards only the position.
     */
    private AdapterView.OnItemClickListener mLeftListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            leftListItemClickListener.onItemClick(position);
        }
    };

    public void setLeftListItemClickListener(onLeftListItemClickListener leftListItemClickListener) {
        this.leftListItemClickListener = leftListItemClickListener;
    }

    public interface onLeftListItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Works the same way as the left handler, but for the second list.
     */
    private AdapterView.OnItemClickListener mRightListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            rightListItemClickListener.onItemClick(i);
        }
    };

    public void setRightListItemClickListener(onRightListItemClickListener rightListItemClickListener) {
        this.rightListItemClickListener = rightListItemClickListener;
    }

    public interface onRightListItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Keeps a reference to the adapter and attaches it to the left list at once.
     */
    public void setLeftBaseAdapter(BaseAdapter mLeftBaseAdapter) {
        this.mLeftBaseAdapter = mLeftBaseAdapter;
        mLeftList.setAdapter(mLeftBaseAdapter);
    }

    public void setRightBaseAdapter(BaseAdapter mRightBaseAdapter) {
        this.mRightBaseAdapter = mRightBaseAdapter;
        mRightList.setAdapter(mRightBaseAdapter);
    }
}
