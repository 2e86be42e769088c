/*
 * Inflates the main_page layout into this RelativeLayout and routes taps on its buttons and its
 * city bar through one onClick. Tapping the recommendation tag opens the AdvertsView: the view
 * shows at once, plays a push-down animation, tells the open listener, and hides the tag 200 ms
 * later. When the AdvertsView reports an exit, the tag comes back 100 ms later, rolling stops and
 * the close listener is told. The tag's visibility serves as the open or closed flag for the
 * adverts. Other taps either go to the switch listener or start the search, nearby or change-city
 * activity with a slide-in transition. The context must be an Activity, because the navigation
 * methods cast it to one.
 */
package com.android.torrania.zhekou.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrania.android.zhezhewang.activity.ChangeCityActivity;
import com.torrania.android.zhezhewang.activity.NearbyActivity;
import com.torrania.android.zhezhewang.activity.R;
import com.torrania.android.zhezhewang.activity.SearchActivity;

public class MainPageView extends RelativeLayout implements View.OnClickListener{
    private Context mContext;
    /**
     * Request code for the ChangeCityActivity launch, so the host Activity's onActivityResult can
     * pick that result out from others.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * While the adverts are open this tag is hidden, and the exit callback tests isShown() on it
     * to decide whether a close is due.
     */
    private ImageView mRecommandTag;
    private AdvertsView mAdverts;
    private Animation mUpAnim;
    private Animation mDownAnim;
    /**
     * Created at the end of init. It is used only inside callbacks that run later, so it is set by
     * the time they post to it.
     */
    private Handler mHandler;
    
    private onSwitchClickListener switchListener;
    private onAdvertsStateChangeListener mAdvertsStateChangeListener;
    
    public MainPageView(Context context) {
        super(context);
        init(context);
    }

    public MainPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MainPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx){
        this.mContext = ctx;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given, so layout_ attributes on the XML root are dropped; the addView call
        // at the end adds it with default params.
        View view = inflater.inflate(R.layout.main_page, null);
        
        initUpAnim();
        initDownAnim();
        
        mRecommandTag = (ImageView) view.findViewById(R.id.homeAdverts);
        mRecommandTag.setOnClickListener(this);
        
        ImageView gotoMy = (ImageView) view.findViewById(R.id.goToMy);
        gotoMy.setOnClickListener(this);
        
        ImageView gotoNearby = (ImageView) view.findViewById(R.id.nearbyMain);
        gotoNearby.setOnClickListener(this);
        
        LinearLayout changeCity = (LinearLayout) view.findViewById(R.id.changeCity);
        changeCity.setOnClickListener(this);
        
        mAdverts = (AdvertsView) view.findViewById(R.id.advertsView);
        mAdverts.setAdvertsExitListener(new AdvertsView.onAdvertsExitListener() {
            
            @Override
            public void exit() {
                // Acts only while the tag is hidden, that is while the adverts are open, so an
                // exit reported again after closing does nothing.
                if(!mRecommandTag.isShown()){
                    mHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Checked again when the delayed task runs, in case the tag became
                            // visible during the 100 ms wait.
                            if(!mRecommandTag.isShown()){
                                mRecommandTag.setVisibility(View.VISIBLE);
                            }
                            
                        }
                    }, 100);
                    
                    mAdverts.setRolling(false);
                    // Marks the adverts as up (closed), the counterpart of the DOWN state set when
                    // they are opened in onClick.
                    mAdverts.setShowState(AdvertsView.UP);
                    mAdvertsStateChangeListener.advertsClose();
                }
            }
        });
        
        mAdverts.setRolling(true);
        
        ImageView search = (ImageView) view.findViewById(R.id.searchMain);
        search.setOnClickListener(this);
        
        addView(view);
        // The no-argument Handler binds to the looper of the constructing thread, so delayed tasks
        // run there on the UI thread.
        mHandler = new Handler();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.homeAdverts:
            // Opening order: the adverts become visible first, then the animation starts on them,
            // and the tag is hidden only after 200 ms.
            mAdverts.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    mRecommandTag.setVisibility(View.GONE);
                    
                }
            }, 200);
            startAdvertsAnim();
            
            mAdvertsStateChangeListener.advertsOpen();
            mAdverts.setShowState(AdvertsView.DOWN);
            
            break;
        case R.id.goToMy:
            // switchListener must be set through setSwitchListener before this button is tapped.
            this.switchListener.switchPage();
            break;
        case R.id.searchMain:
            goToSearchActivity();
            break;
        case R.id.changeCity:
            goToChangeCityActivity();
            break;
        case R.id.nearbyMain:
            gotoNearbyActivity();
            break;
        }
    }
    
    public void setSwitchListener(onSwitchClickListener switchListener) {
        this.switchListener = switchListener;
    }
    
    /**
     * The end listener is attached just after startAnimation. It still fires because the animation
     * only advances on later draw passes; at the end the transparent overlay appears and rolling
     * starts.
     */
    private void startAdvertsAnim() {
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.recommand_push_down);
        mAdverts.startAnimation(anim);
        
        anim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                mAdverts.setTransparentViewVisibility(View.VISIBLE);
                mAdverts.setRolling(true);
            }
        });
    }
    
    /**
     * Started for a result so the chosen city returns to the host Activity under REQUEST_CODE.
     * overridePendingTransition must come right after the start call to apply to this switch.
     */
    private void goToChangeCityActivity(){
        Intent intent = new Intent(mContext, ChangeCityActivity.class);
        ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE);
        ((Activity)mContext).overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
    }

    private void goToSearchActivity() {
        Intent intentSearch = new Intent(mContext, SearchActivity.class);
        mContext.startActivity(intentSearch);
        ((Activity)mContext).overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
        
    }
    
    /**
     * Same launch pattern as the search screen, with no result expected back.
     */
    private void gotoNearbyActivity() {
        Intent intentNearby= new Intent(mContext, NearbyActivity.class);
        mContext.startActivity(intentNearby);
        ((Activity)mContext).overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
    }
    
    /**
     * Builds a 500 ms slide upward by mainScrollPaddingTop pixels; with a 48 px dimension the Y
     * offset goes from 0 to -48. Its listener callbacks are empty.
     */
    private void initUpAnim() {
        mUpAnim = new TranslateAnimation(0, 0, 0, 
                -getResources().getDimensionPixelOffset(R.dimen.mainScrollPaddingTop));
        mUpAnim.setDuration(500);
        mUpAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                
            }
        });
    }
    
    /**
     * Mirror of the up animation: the same distance over 500 ms, but downward, so with 48 px the Y
     * offset runs from 0 to +48.
     */
    private void initDownAnim() {
        mDownAnim = new TranslateAnimation(0, 0, 0, 
                getResources().getDimensionPixelOffset(R.dimen.mainScrollPaddingTop));
        mDownAnim.setDuration(500);
        mDownAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                
            }
        });
    }

    public interface onSwitchClickListener{
        public void switchPage();
    }
    
    /**
     * advertsOpen is called from a tag tap and advertsClose from the adverts exit callback, so
     * this listener must be set before either can happen.
     */
    public interface onAdvertsStateChangeListener{
        public void advertsOpen();
        public void advertsClose();
    }
    
    public void setAdvertsStateChangeListener(
            onAdvertsStateChangeListener advertsStateChangeListener) {
        this.mAdvertsStateChangeListener = advertsStateChangeListener;
    }
}
