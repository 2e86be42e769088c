/*
 * Shows a location bar with a text label, a refresh icon and a progress bar, and keeps a locate
 * state that callers drive through locating(), located() and locateFail(). Each of those three
 * methods swaps which of label and spinner is visible and records the new state. A tap on the
 * refresh icon goes to the registered listener only when the state is not LOCATING.
 */
package com.android.torrania.zhekou.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

public class NearbyLocationBarFragment extends Fragment implements View.OnClickListener {
	private TextView mLocation;//定位信息
	private ImageView mRefresh;//刷新定位
	private ProgressBar mLoadingBar;//加载提示

	private onRefreshClickListener onRefreshClickListener;
	
	/**
	 * Starts at 0, which matches none of the constants; onCreateView sets LOCATING, so refresh
	 * taps are ignored until located or locateFail runs.
	 */
	private int mState = 0;
	
	public static final int LOCATING = 1;
	public static final int LOCATED = 2;
	public static final int LOCATE_FAIL = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.nearby_locate_bar, container, false);
		
		mLocation = (TextView) v.findViewById(R.id.nearbyLocation);
		mRefresh = (ImageView) v.findViewById(R.id.nearbyRefreshLocation);
		mLoadingBar = (ProgressBar) v.findViewById(R.id.nearbyLoadingBar);
		
		//注册点击监听器
		mRefresh.setOnClickListener(this);
		
		mState = LOCATING;
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Both checks matter: taps while a locate is in progress are dropped, and with no listener
		// set a tap does nothing.
		if (mState != LOCATING&&onRefreshClickListener!=null){
			onRefreshClickListener.refresh();
		}
	}
	
	public void setOnRefreshClickListener(onRefreshClickListener l){
		onRefreshClickListener = l;
	}
	
	public interface onRefreshClickListener{
		public void refresh();			
	}
	
	/**
	 * Like located and locateFail, this needs onCreateView to have run, since the view fields stay
	 * null until then.
	 */
	public void locating(){
		mLocation.setVisibility(View.GONE);
		mLoadingBar.setVisibility(View.VISIBLE);
		mState = LOCATING;
	}
	
	public void located(String msg){
		mLocation.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
		mLocation.setText(msg);;
		mState = LOCATED;
	}
	
	/**
	 * getResources needs the fragment to be attached to an activity when this is called.
	 */
	public void locateFail(){
		mLocation.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
		mLocation.setText(getResources().getString(R.string.locateFail));
		mState = LOCATE_FAIL;
	}
}
