/*
 * Location strip for the nearby screen, with a text label, a progress spinner and a refresh
 * button. The owner drives it with locating(), located(text) and locateFail(); each one swaps
 * which of label and spinner is visible and records one of three state codes. A refresh tap is
 * passed to the registered listener only when the state is not LOCATING, so taps during a locate
 * are dropped.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

public class NearbyLocationBar extends RelativeLayout implements View.OnClickListener{

    private Context mContext;
    private TextView mLocation;
    private ImageView mRefresh;
    private ProgressBar mLoadingBar;
    
    /**
     * Optional; when it is null, refresh taps are dropped.
     */
    private onRefreshClickListener onRefreshClickListener;
    
    public static final int LOCATING = 1;
    public static final int LOCATED = 2;
    public static final int LOCATE_FAIL = 3;
    /**
     * init sets this to LOCATING at once, so a new bar ignores refresh taps until located or
     * locateFail runs.
     */
    private int mState = 0;
    
    public NearbyLocationBar(Context context) {
        super(context);
        init(context);
    }

    public NearbyLocationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NearbyLocationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context ctx){
        this.mContext = ctx;
        View view = LayoutInflater.from(mContext).inflate(R.layout.nearby_locate_bar, null);
        addView(view);
        
        mLocation = (TextView) view.findViewById(R.id.nearbyLocation);
        mRefresh = (ImageView) view.findViewById(R.id.nearbyRefreshLocation);
        mLoadingBar = (ProgressBar) view.findViewById(R.id.nearbyLoadingBar);
        mRefresh.setOnClickListener(this);
        
        mState = LOCATING;
    }
    
    @Override
    public void onClick(View view) {
        // Both conditions must hold: not busy locating, and a listener set.
        if(mState != LOCATING && onRefreshClickListener != null){
            onRefreshClickListener.refresh();
        }
    }
    
    public interface onRefreshClickListener{
        public void refresh();
    }
    
    public void setOnRefreshClickListener(
            onRefreshClickListener onRefreshClickListener) {
        this.onRefreshClickListener = onRefreshClickListener;
    }
    
    /**
     * The label is hidden and the spinner shown; the refresh icon stays as it is, but taps on it
     * are ignored until the state leaves LOCATING.
     */
    public void locating(){
        mLocation.setVisibility(View.GONE);
        mLoadingBar.setVisibility(View.VISIBLE);
        
        mState = LOCATING;
    }
    
    /**
     * Puts the given text into the label and unlocks refresh by leaving the LOCATING state.
     */
    public void located(String location){
        mLocation.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        mLocation.setText(location);
        
        mState = LOCATED;
    }
    
    public void locateFail(){
        mLocation.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        // The failure text from resources replaces any earlier location in the label, and refresh
        // becomes available again.
        mLocation.setText(getResources().getString(R.string.locateFail));
        
        mState = LOCATE_FAIL;
    }
}
