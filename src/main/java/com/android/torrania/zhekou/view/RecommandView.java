/*
 * A full-width dialog pinned near the top of the window that pages through three recommendation
 * images in an AutoSwitchGallery, with a cursor bar below that slides to the selected page. A
 * Timer thread fires first after 5 s and then every 5 s, and posts a SWITCH message; the handler
 * advances the gallery on the UI thread. Each selection change records the previous and new index
 * and animates the cursor between them. Tapping the tag area dismisses the dialog, which cancels
 * the timer and notifies the dismiss listener. showRecommand sets the window position and creates
 * a new timer only when none exists.
 */
package com.android.torrania.zhekou.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrania.android.zhezhewang.activity.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecommandView extends Dialog {

    private Context mContext;
    private Resources mRes;
    /**
     * Drives both the gallery item count and the cursor width, so adding an image widens neither
     * by hand: each page gets screen width divided by length.
     */
    private int[] mDrawables;
    private AutoSwitchGallery mGallery;
    private ImageAdapter mImageAdapter;
    private ImageView mCursor;
    private int mCursorWidth;
    private RelativeLayout mFlag;
    private AutoSwitchTask mSwitchTask;
    private Timer mTimer;
    private onDialogDismissListener disMissListener;

    /**
     * Current and previous gallery positions; the cursor animation runs from previous times cursor
     * width to current times cursor width.
     */
    private int mCommandSelectedIndex = 0;
    private int mPreCommandSelectedIndex = 0;

    private static final int SWITCH = 1;
    private static final int TIME_DELAY = 5000;
    private static final int REPEAT_RATE = 5000;
    private static final int ANIM_DURATION = 500;

    /**
     * Views may only be touched on the UI thread, so the Timer thread sends messages here instead
     * of calling the gallery directly.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case SWITCH:
                // arg1 holds the position the timer task worked out.
                mGallery.setSelection(msg.arg1);
                break;
            }
        };
    };

    public RecommandView(Context context) {
        super(context, R.style.baseDialog);
        this.mContext = context;
        mRes = mContext.getResources();
        mDrawables = new int[]{R.drawable.recommand_image1, R.drawable.recommand_image2, R.drawable.recommand_image3};
        initWidgets();
        loadCommandData();
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                // The timer goes with the dialog; showRecommand starts a new one for a next show.
                mTimer.cancel();
                mTimer = null;
                // disMissListener must be set before the dialog can be dismissed.
                disMissListener.onDismiss();
            }
        });
    }

    private void initWidgets(){
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recommand, null);
        // The content view is set before the findViewById calls below, which look up children of
        // this inflated view.
        setContentView(view);

        mGallery = (AutoSwitchGallery) view.findViewById(R.id.recommandPages);
        mCursor = (ImageView) view.findViewById(R.id.cursor);
        mFlag = (RelativeLayout) view.findViewById(R.id.recommandTag);
        mFlag.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }
    
    public void showRecommand(){
        Window window = getWindow();
        // Window animation and placement are set on every show, before show() is called.
        window.setWindowAnimations(R.style.recommandAnim);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        params.x = 0;
        // With gravity TOP, y is the distance down from the top edge, taken from the
        // windowMarginTop dimension.
        params.y = mRes.getDimensionPixelOffset(R.dimen.windowMarginTop);
        window.setAttributes(params);
        // Without this check a second timer would run beside the first, and the gallery would
        // advance twice in each period.
        if (mTimer == null) {
            autoSwitch();
        }
        show();
    }
    
    private void loadCommandData() {

        mImageAdapter = new ImageAdapter();
        mGallery.setAdapter(mImageAdapter);
        
        // The timer starts here, in the constructor; showRecommand starts it again only after a
        // dismiss has cancelled it.
        autoSwitch();
        // Must run after mDrawables is set in the constructor, since the width is divided by its
        // length.
        setCursorWidth();

        mGallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The previous index is saved before it is overwritten; otherwise both indexes
                // would be equal and the cursor would not move.
                mPreCommandSelectedIndex = mCommandSelectedIndex;
                mCommandSelectedIndex = position;
                cursorMove();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    private void autoSwitch(){
        mTimer = new Timer();
        mSwitchTask = new AutoSwitchTask();
        // Fixed-rate scheduling keeps ticks near 5 s apart even if one run is late.
        mTimer.scheduleAtFixedRate(mSwitchTask, TIME_DELAY, REPEAT_RATE);
    }
    
    private void setCursorWidth() {
        DisplayMetrics metrics = mRes.getDisplayMetrics();
        // Example: a 1080 px wide screen with three images gives a 360 px cursor.
        mCursorWidth = metrics.widthPixels / mDrawables.length;
        ViewGroup.LayoutParams params = mCursor.getLayoutParams();
        params.width = mCursorWidth;
        mCursor.setLayoutParams(params);
    }
    
    private void cursorMove() {
        
        // Example: with a 360 px width, a move from page 0 to page 2 slides from x=0 to x=720.
        // fillAfter keeps the cursor at 720, and the next move starts from there.
        TranslateAnimation anim = new TranslateAnimation(mCursorWidth
                * mPreCommandSelectedIndex, mCursorWidth
                * mCommandSelectedIndex, 0, 0);
        anim.setDuration(ANIM_DURATION);
        anim.setFillAfter(true);
        mCursor.startAnimation(anim);
    }
    
    private class ImageAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mDrawables.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            // Each image is sized by recommandWidth and recommandImageHeight, and CENTER_INSIDE
            // scales the drawable down to fit without cropping.
            ImageView image = new ImageView(mContext);
            image.setImageResource(mDrawables[position]);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Gallery.LayoutParams params = new Gallery.LayoutParams(mRes.getDimensionPixelOffset(R.dimen.recommandWidth), mRes.getDimensionPixelOffset(R.dimen.recommandImageHeight));
            image.setLayoutParams(params);
            return image;
        }
        
    }
    
    private class AutoSwitchTask extends TimerTask{
        
        private int imageIndex = 0;
        
        @Override
        public void run() {
            // Starts from the gallery's current selection, so after a manual swipe the next tick
            // continues from that page.
            imageIndex = mGallery.getSelectedItemPosition();
            imageIndex++;
            // Wraps past the last page: with three images, selection 2 gives 3, which is greater
            // than 2, so the next page is 0.
            if(imageIndex > mImageAdapter.getCount() - 1){
                imageIndex = 0;
            }
            Message msg = mHandler.obtainMessage(SWITCH);
            msg.arg1 = imageIndex;
            msg.sendToTarget();
        }
    }
    
    public interface onDialogDismissListener{
        public void onDismiss();
    }
    
    public void setDisMissListener(onDialogDismissListener disMissListener) {
        this.disMissListener = disMissListener;
    }
}
