/*
 * Shows a splash screen for a fixed delay and then opens a guide screen on first launch or the
 * home page on later launches. The boolean preference "firstlogin" tells the two cases apart. On
 * first run it is written as true right after the default preferences, so every later launch takes
 * the home-page route. Both routes post a delayed Runnable on one Handler, and InitAppService is
 * started on every creation.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.torrania.zhekou.util.PreferencesUtils;

public class WelcomeActivity extends Activity {
	/**
	 * The delay is in milliseconds, so 2000 gives two seconds, used on both routes.
	 */
	private final static int ENTER_DELAY=2000;


    PreferencesUtils mPref;
	private Handler mHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		mHandler=new Handler();
        mPref=new PreferencesUtils(this);
        // A true value means the defaults were written on an earlier launch.
        boolean hasUsed=(Boolean)mPref.getData("firstlogin","boolean");
        if(!hasUsed){
        	  //初始化preferences
            initPrefData();
            // The marker is saved before the delay, so leaving during the splash still sends the
            // next launch to the home page.
            mPref.saveData("firstlogin", true);
        	mHandler.postDelayed(enterGuideRunnable, ENTER_DELAY);
        }else{
    		mHandler.postDelayed(enterRunnable, ENTER_DELAY);	
        }
        
        
		// The service starts on both routes, alongside the pending delay.
		Intent mService=new Intent(this,InitAppService.class);
		startService(mService);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash by back within the delay opens no next screen.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	private Runnable enterRunnable=new Runnable(){

		@Override
		public void run() {
			Intent mMainIntent = new Intent(WelcomeActivity.this, HomePageActivity.class);
	    	// The home intent carries FLAG_ACTIVITY_NEW_TASK; the guide intent does not.
	    	mMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(mMainIntent);
			// Finishing removes the splash from the back stack, so back from the next screen does
			// not return to it.
			finish();			
		}
		
	};
	
	private Runnable enterGuideRunnable=new Runnable(){

		@Override
		public void run() {
			Intent mGuideIntent=new Intent(WelcomeActivity.this,GuideActivity.class);
			startActivity(mGuideIntent);
			finish();
		}
		
	};
	
	private ImageView initWelcomeImage(){
    	ImageView iv=new ImageView(this);
    	iv.setBackgroundResource(R.drawable.welcome);
    	iv.setScaleType(ImageView.ScaleType.FIT_XY);
    	iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	return iv;
    }
	
	private void initPrefData(){
		mPref.saveData("picshow", true);
		mPref.saveData("show_search_cretiria", false);
		// The default city code and city name are stored as a matching pair of strings.
		mPref.saveData("citycode", "100571");
		mPref.saveData("cityname", "杭州市");
		mPref.saveData("show_my_help", true);
		mPref.saveData("show_sort_help", true);
		mPref.saveData("show_search_help", true);	
		mPref.saveData("cachedata", true);
	}

}
