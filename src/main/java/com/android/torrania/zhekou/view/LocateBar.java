/*
 * Status bar for city location with three states: located, which shows the city name; locating,
 * which shows a progress bar; and failed, which shows a failure message. setState picks the
 * matching view changes and records the state. The refresh button asks the listener to locate
 * again unless a location is already in progress.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

/**
 * 城市定位状态栏自定义view
 */
public class LocateBar extends RelativeLayout {
    // 已定位状态
    public static final int LOCATED = 1;
    // 定位中状态
    public static final int LOCATING = 2;
    // 定位失败状态
    public static final int LOCATE_FAIL = 3;
    private Context mContext;

    // 控件
    private TextView mLocateCity;
    private ProgressBar mPb;
    private ImageView mRefresh;
    private TextView mLocateBarStateText;

    // 状态：沒有定位或正在定位或定位成功或定位失败哪种状态
    private int state = 0;
    private RefreshLocationListener refreshLocationListener;

    private Resources mRes;

    public LocateBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public LocateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LocateBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // 设置默认控件的样式
        View view = null;
        LayoutInflater myInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = myInflater.inflate(R.layout.locate_bar, null);
        addView(view);
        mLocateBarStateText = (TextView) view.findViewById(R.id.locateBarStateText);
        mLocateCity = (TextView) view.findViewById(R.id.locateBarCityname);
        mPb = (ProgressBar) view.findViewById(R.id.locateBarPb);
        mRefresh = (ImageView) view.findViewById(R.id.locateBarRefreshCity);
        // The bar starts in LOCATED, though the views keep their layout defaults until setState
        // runs.
        mRes = mContext.getResources();

        // 默认为定位成功状态
        state = LOCATED;
        // 刷新城市控件点击事件监听器：点击此刷新按钮重新定位城市
        mRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while LOCATING, so repeated taps do not start another location
                // request; a listener must be set before the first tap.
                if (state != LOCATING) {
                    refreshLocationListener.refresh();
                }
            }
        });
    }

    /**
     * 设置定位中状态
     */
    private void setLocatingState() {
        mPb.setVisibility(View.VISIBLE);
        mLocateCity.setVisibility(View.GONE);
        mLocateBarStateText.setText(mRes.getString(R.string.locating));
    }

    /**
     * 设置已定位状态
     *
     * @param cityName 城市名字
     */
    private void setLocatedState(String cityName) {
        mPb.setVisibility(View.GONE);
        mLocateCity.setVisibility(View.VISIBLE);
        mLocateCity.setText(cityName);
        mLocateBarStateText.setText(mRes.getString(R.string.nowLocateCity));
    }

    /**
     * 设置定位失败状态
     */
    private void setLocateFailState() {
        // Leaves the city view's visibility and text as they were, so a city shown earlier stays
        // on screen.
        mPb.setVisibility(View.GONE);
        mLocateBarStateText.setText(mRes.getString(R.string.locateFail));
    }

    public int getState() {
        return state;
    }

    /**
     * 设置状态
     *
     * @param state 当前状态
     */
    public void setState(int state, String cityName) {
        // The field is updated only after a valid case runs, so an unknown value throws and the
        // old state is kept; cityName is used only for LOCATED.
        switch (state) {
            // 已定位成功状态
            case LOCATED:
                setLocatedState(cityName);
                break;
            // 定位中状态
            case LOCATING:
                setLocatingState();
                break;
            // 定位失败状态
            case LOCATE_FAIL:
                setLocateFailState();
                break;
            default:
                throw new RuntimeException(
                        "state must be LocateBar.LOCATED,LOCATING or LOCATE_FAIL");
        }
        this.state = state;
    }

    public void setRefreshLocationListener(RefreshLocationListener rl) {
        this.refreshLocationListener = rl;
    }

    public void setCityName(String text) {
        // Changes the shown name without changing the state.
        mLocateCity.setText(text);
    }

    /**
     * 重新定位监听器接口
     *
     */
    public interface RefreshLocationListener {
        public void refresh();
    }
}
