/*
 * Shows the outcome of a shake vote and lets the user share it. The shake count, activity id and
 * voted-for user arrive as extras. onCreate converts the count to votes with VoteRule, updates the
 * user object, renders highlighted result text, and starts background tasks that submit the vote
 * and load the user's photo. Each share button captures the result layout's drawing cache as a
 * bitmap and saves it as a JPEG in the picture cache. It then either hands the path or bitmap to
 * the BaseActivity share helpers, or, when not logged in, stores a WeiboEntity on mApp and starts
 * authorization.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entity.ActivityUser;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.MD5;
import com.android.torrania.zhekou.util.VoteRule;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.io.File;

public class ShakeResultActivity extends BaseActivity implements View.OnClickListener, BaseActivity.onWeiboSendSuccessListener {
    /**
     * ShakeActivity fills these keys when it starts this screen.
     */
    public static final String SHAKECOUNT = "count";
    public static final String ACTIVITYID = "activityid";
    public static final String ACTIVITYUSER = "activityuser";
    private FrameLayout mResultLayout;
    private int mActivityId = 0;
    private String mShareContent;
    /**
     * Set by the send callbacks; once true, the matching button shows a toast instead of sending
     * again.
     */
    private boolean mSinaShareSuccessFlag = false;
    private boolean mQqShareSuccessFlag = false;
	private HttpService mHttp;
	private ActivityUser mUser;
	private ImageView mLogo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shake_result);
        mHttp = new HttpService(this);
        TextView back = (TextView) findViewById(R.id.backShakeResult);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShakeResultActivity.this, EventActivity.class);
                // The int activity id is passed under the event_url key; onKeyDown repeats this
                // same navigation for the back key.
                intent.putExtra("event_url", mActivityId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        Intent data = getIntent();
        int shakeCount = data.getIntExtra(SHAKECOUNT, 0);
        mActivityId = data.getIntExtra(ACTIVITYID, 0);
        mUser = data.getParcelableExtra(ACTIVITYUSER);
        // The user extra is required: getParcelableExtra returns null when it is absent, and this
        // call then throws.
        String voteTo = mUser.getName();
        int voteNums = VoteRule.voteNum(shakeCount);
        
        // Only the local object changes: the voted flag is set, the vote total rises by voteNums,
        // and the next vote time is set one hour (3,600,000 ms) from now.
        mUser.setVoted(1);
        mUser.setVotes(mUser.getVotes() + voteNums);
        mUser.setNextVoteTime(3600000L + System.currentTimeMillis());
        
        TextView voteResult = (TextView) findViewById(R.id.voteResultText);
        
        String resultStr = getString(R.string.voteResultStr);
        resultStr = String.format(resultStr, shakeCount, voteTo, voteNums);
        // Both spans assume the formatted string puts shakeCount at index 2, and voteNums at count
        // length + 7 + name length. For shakeCount 25, a three-letter name and voteNums 5, the
        // first span covers 2 to 4 and the second 12 to 13. A resource string with another layout
        // shifts the highlights.
        SpannableString ss = new SpannableString(resultStr);
        ss.setSpan(new AbsoluteSizeSpan(36, true), 2, String.valueOf(shakeCount).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 2->2+n
        ss.setSpan(new AbsoluteSizeSpan(36, true), String.valueOf(shakeCount).length() + 7 + voteTo.length(), String.valueOf(shakeCount).length() + 7 + voteTo.length() + String.valueOf(voteNums).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.voteResultTextColor)), 2, String.valueOf(shakeCount).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 2->2+n
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.voteResultTextColor)), String.valueOf(shakeCount).length() + 7 + voteTo.length(), String.valueOf(shakeCount).length() + 7 + voteTo.length() + String.valueOf(voteNums).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        voteResult.setText(ss);
        
        //send vote
        new VoteTask().execute(String.valueOf(mActivityId), String.valueOf(mUser.getId()), String.valueOf(voteNums));
        
        mLogo = (ImageView) findViewById(R.id.voteTargetLogo);
        new LoadUserLogoTask().execute(mUser.getPhoto());
        
        ImageButton sina = (ImageButton) findViewById(R.id.voteShareSina);
        ImageButton qq = (ImageButton) findViewById(R.id.voteShareQq);
        ImageButton weixin = (ImageButton) findViewById(R.id.voteShareWeixin);
        
        sina.setOnClickListener(this);
        qq.setOnClickListener(this);
        weixin.setOnClickListener(this);
        
        mResultLayout = (FrameLayout) findViewById(R.id.voteResultLayout);
        
        // mUser.getName() fills the single placeholder, and the resulting text is used by all
        // three share paths.
        mShareContent = String.format("\u6211\u5f88\u559c\u6b22%s\uff0c\u6765\u81ea\u6d59\u5de5\u5927\u8ba1\u7b97\u673a\u5b66\u9662\u6821\u56ed\u5341\u4f73\u53c2\u8d5b\u6b4c\u624b\uff0c\u5e0c\u671b\u5927\u5bb6\u548c\u6211\u4e00\u6837\u559c\u6b22ta\uff01\u652f\u6301ta\uff01\u6295\u7968\u65b9\u5f0f\uff1a\u5b89\u88c5114\u6298\u6263\u5ba2\u6237\u7aef\uff0c\u73a9\u201c\u6447\u4e00\u6447\u201d\u7ed9ta\u6295\u7968\u5427\uff01\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5185\u6447\u5f97\u8d8a\u591a\uff0c\u7968\u6570\u8d8a\u9ad8\u54e6\uff01\u5ba2\u6237\u7aef\u4e0b\u8f7d\u5730\u5740\uff1ahttp://app.example/",
                mUser.getName());
        // Registers this activity for the send-success callbacks that set the two share flags.
        setWeiboSendSuccessListener(this);
        
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.voteShareSina:
            if (mSinaShareSuccessFlag) {
                showShortToast(R.string.sinaWeiboSendSuccess);
                return;
            }
            showShortToast(R.string.sinaWeiboSending);
            // Enabling the drawing cache lets getDrawingCache return the layout's current pixels.
            // SavePicTask then writes the JPEG off the main thread before shareSinaWeibo runs.
            if (!mResultLayout.isDrawingCacheEnabled()) {
                mResultLayout.setDrawingCacheEnabled(true);
            }
            Bitmap sinaBitmap = mResultLayout.getDrawingCache();
            new SavePicTask(SavePicTask.SINA).execute(sinaBitmap);
            break;
            
        case R.id.voteShareQq:
            if (mQqShareSuccessFlag) {
                showShortToast(R.string.qqWeiboSendSuccess);
                return;
            }
            shareQqWeibo();
            break;
            
        case R.id.voteShareWeixin:
            if (!mResultLayout.isDrawingCacheEnabled()) {
                mResultLayout.setDrawingCacheEnabled(true);
            }
            showShortToast(R.string.weixinSending);
            if (!mResultLayout.isDrawingCacheEnabled()) {
                mResultLayout.setDrawingCacheEnabled(true);
            }
            Bitmap weixinBitmap = mResultLayout.getDrawingCache();
            // The path produced in the background goes to shareWeixin, which has no login check or
            // repeat guard.
            new SavePicTask(SavePicTask.WEIXIN).execute(weixinBitmap);
            break;
            
        default:
            break;
        }
    }
    
    private void shareQqWeibo() {
        if (!mResultLayout.isDrawingCacheEnabled()) {
            mResultLayout.setDrawingCacheEnabled(true);
        }
        showShortToast(R.string.qqWeiboSending);
        Bitmap bitmap = mResultLayout.getDrawingCache();
        // Unlike the other two buttons, this path writes the image file on the main thread, before
        // the login check.
        String bitmapPath = getImagePath(bitmap);
        // When logged in, the bitmap itself is sent, falling back to text only if the cache
        // returned null; the saved path is used only for the pending entity.
        if (isQqLogin()) {
            if (bitmap != null) {
                sendQqWeibo(mShareContent, bitmap);
            } else {
                sendQqWeibo(mShareContent);
            }
        } else {
            // Without a login, authorization starts and the share is stored on mApp instead of
            // being sent. Type 1 marks this entry, while the Sina path uses 0.
            qqAuth();
            ZhekouApp.WeiboEntity entity = new ZhekouApp.WeiboEntity();
            entity.content = mShareContent;
            if (bitmapPath != null) {
                entity.imgPath = bitmapPath;
            }
            entity.type = 1;
            mApp.setWeiboEntity(entity);
        }
    }
    
    private void shareSinaWeibo(String bitmapPath) {
        // Same split as the QQ path, but keyed on a saved file path rather than the bitmap; an
        // invalid token starts Sina authorization and stores entity type 0.
        if (isSinaTokenValid()) {
            if (bitmapPath != null) {
                sendSinaWeiboWithPic(mShareContent, bitmapPath);
            } else {
                sendSinaWeibo(mShareContent);
            }
        } else {
            sinaOauth();
            ZhekouApp.WeiboEntity entity = new ZhekouApp.WeiboEntity();
            entity.content = mShareContent;
            if (bitmapPath != null) {
                entity.imgPath = bitmapPath;
            }
            entity.type = 0;
            mApp.setWeiboEntity(entity);
        }
    }
    
    private void shareWeixin(String bitmapPath) {
        // Friends-circle sharing is chosen when supported; otherwise the plain send is used with
        // its flag false.
        if (isSupportFriendsCircle()) {
            sendWeixinTextAndPicToFriends(mShareContent, bitmapPath);
        } else {
            sendWeixinTextAndPic(mShareContent, bitmapPath, false);
        }
    }
    
    /*
     * render the view into a bitmap
     */
    public Bitmap getViewBitmap(View view) {
        // UNSPECIFIED specs let the view take its natural size, and laying it out at the origin
        // gives it bounds before the cache is built. A view never laid out has zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }
    
    public String getImagePath(Bitmap bitmap) {
        ConfigCache cache = ConfigCache.getInstance();
        // The name is the MD5 string of a millisecond timestamp, so each call normally makes a new
        // file; the exists check only skips writing on a name clash.
        String imgName = "activity" + System.currentTimeMillis();
        MD5 md5 = new MD5();
        imgName = md5.getMD5ofStr(imgName) + ".jpeg";
        File file = new File(FileUtils.CACHE_PIC, imgName);
        if (!file.exists()) {
            byte[] bytes = BitmapUtils.bitmap2Bytes(bitmap);
            cache.setPicCache(bytes, FileUtils.CACHE_PIC, imgName);
        }
        
        // Adds an image row carrying only a display name, description and MIME type. The method
        // returns the cache path built from the same name, not a MediaStore location.
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "zhekoupic");
        values.put(MediaStore.Images.Media.DESCRIPTION, "discount");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path = FileUtils.CACHE_PIC + "/" + imgName;
        return path;
    }
    
    private class SavePicTask extends AsyncTask<Bitmap, Void, String> {
        public static final int SINA = 0;
        public static final int WEIXIN = 1;
        private int shareKind;
        
        public SavePicTask(int shareKind) {
            super();
            this.shareKind = shareKind;
        }
        
        @Override
        protected String doInBackground(Bitmap... params) {
            // Runs getImagePath off the main thread. onPostExecute then routes the path on the
            // main thread: SINA goes to shareSinaWeibo, and every other kind goes to shareWeixin.
            String picPath = getImagePath(params[0]);
            return picPath;
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (shareKind == SINA) {
                shareSinaWeibo(result);
            } else {
                shareWeixin(result);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back leaves through EventActivity, the same way as the back text, and the key is
            // consumed. CLEAR_TOP closes activities above an EventActivity already in the task.
            Intent intent = new Intent(this, EventActivity.class);
            intent.putExtra("event_url", mActivityId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSinaWeiboSend() {
        mSinaShareSuccessFlag = true;
    }

    @Override
    public void onQqWeiboSend() {
        mQqShareSuccessFlag = true;
    }
    
    private class LoadUserLogoTask extends AsyncTask<String, Void, Bitmap> {

	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	// A null bitmap from the download leaves the logo view unchanged.
	    	return mHttp.getBitmap(params[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	super.onPostExecute(result);
	    	if (result != null) {
	    		mLogo.setImageBitmap(result);
	    	}
		}
    	
    }
    
    private class VoteTask extends AsyncTask<String, Void, String> {
    	/**
    	 * These are the result codes read from BaseBuilder; SUCCESS and any code not listed here
    	 * show nothing.
    	 */
    	private final int SUCCESS = 0;
    	private final int TIME_REMAIN = 1;
    	private final int UNLOGIN = 202;
    	private final int UNKNOW = 3;
    	@Override
    	protected String doInBackground(String... params) {
    		return mHttp.vote(params[0], params[1], params[2]);
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		// TextUtils.isEmpty covers both null and empty responses, which are ignored without a
    		// toast.
    		if (!TextUtils.isEmpty(result)) {
    			BaseBuilder builder = new BaseBuilder();
    			builder.build(result);
    			if (builder.getRetResult() != SUCCESS) {
    	    		if (builder.getRetResult() == TIME_REMAIN) {
    	        		showLongToast(R.string.timeRemain);
    	        	} else if (builder.getRetResult() == UNLOGIN) {
    	        		showShortToast(R.string.loginThenVote);
    	        	} else if (builder.getRetResult() == UNKNOW) {
    	        		showShortToast(R.string.voteFailUnknown);
    	        	}
    	    	}
    		}
    	}
    }
}
