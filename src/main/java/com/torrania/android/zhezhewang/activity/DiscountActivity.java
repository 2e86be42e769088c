/*
 * Shows one discount passed in through the intent and lets the user collect it, receive it by SMS
 * or share it. Collecting goes to the server through DownTicketTask when the user is logged in;
 * otherwise the discount is saved to the local "discounts" table. SMS delivery uses DownTicketTask
 * for the user's own stored phone and SendSmsTask for any other number. Both tasks show a progress
 * dialog, call HttpService off the main thread and parse the reply with a builder. The promote
 * panel swaps between a title row and a content layout, and mState records which one is visible so
 * clicks only act in the right state.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Discount;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.DownCouponBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.MD5;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.ShareDialog;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.io.File;

public class DiscountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The server receives this flag as the third argument of downCoupon.
	 * DownTicketTask.onPostExecute then compares against it to choose between the picture success
	 * toast plus animation and the SMS success toast.
	 */
	private static final String PIC = "1";
	private static final String SMS = "2";
	public static final String DISCOUNT = "discount";
	/**
	 * HIDE and SHOW are the two values of mState; they mirror whether the promote title or the
	 * promote content is visible.
	 */
	private static final int HIDE = 1;
	private static final int SHOW = 2;
	/**
	 * An intent extra that picks the footer layout. When it is absent it defaults to
	 * FLAG_DISCOUNTS, which shows the go-to-shop row and hides the bottom action bar.
	 */
	public static final String FLAG_ACTIVITY = "flag";
	public static final int FLAG_SHOP = 1;
	public static final int FLAG_DISCOUNTS = 2;
	private RelativeLayout mDiscountProContent;
	private RelativeLayout mDiscountPromoteTitle;
	private Discount mDiscount;
	private ImageView mDownPicTicket;
	private HttpService mHttp;
	private ZhekouApp mApp;
	private ScrollView mScroll;
	private DBHelper mDbHelper;
	private RelativeLayout mDiscountContentContainer;
	/**
	 * Starts as HIDE to match initDiscountPromote, which hides the content layout at creation.
	 */
	private int mState = HIDE;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount);
		// The intent must carry a Discount under DISCOUNT, because every init call below
		// dereferences mDiscount. That is why this read comes first.
		mDiscount = getIntent().getParcelableExtra(DISCOUNT);
		mApp = (ZhekouApp) getApplication();
		mHttp = new HttpService(this);
		mDbHelper = DBHelper.getInstance(this);
		initWidgets();
		initDiscountPromote();
		initBottomBar();
	}
	
	private void initWidgets() {
		ImageView back = (ImageView) findViewById(R.id.backDiscount);
		back.setOnClickListener(this);
		TextView discountTitle = (TextView) findViewById(R.id.discountName);
		// Only a vip value of exactly 1 gets the VIP title colour; every other value gets the
		// normal category colour.
		if (mDiscount.getVip() == 1) {
			discountTitle.setTextColor(getResources().getColor(R.color.vipDiscountTextColor));
		} else {
			discountTitle.setTextColor(getResources().getColor(R.color.categoryTitleFontColor));
		}
		discountTitle.setText(mDiscount.getName());
		TextView timeDuration = (TextView) findViewById(R.id.discountDate);
		String duration = String.format(getResources().getString(R.string.validTimeDuration), mDiscount.getEndtime());
		timeDuration.setText(duration);
		TextView discountDes = (TextView) findViewById(R.id.discountContent);
		discountDes.setText(mDiscount.getDescription());
		TextView shopName = (TextView) findViewById(R.id.discountShopName);
		// append adds after any text the view already holds, so the shop fields extend their
		// existing label text rather than replacing it.
		shopName.append(mDiscount.getShopName());
		String phone = mDiscount.getShopPhone();
		TextView shopPhone = (TextView) findViewById(R.id.discountShopPhone);
		// An empty shop phone hides the whole phone row instead of showing a bare label.
		if (TextUtils.isEmpty(phone)) {
			shopPhone.setVisibility(View.GONE);
		} else {
			shopPhone.setVisibility(View.VISIBLE);
			shopPhone.append(mDiscount.getShopPhone());
		}
		TextView shopAddress = (TextView) findViewById(R.id.discountShopAddress);
		shopAddress.append(mDiscount.getShopAddress());
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.discountBottomBar);
		RelativeLayout goShopLayout = (RelativeLayout) findViewById(R.id.goShopLayout);
		// For example, an intent carrying FLAG_SHOP makes flag 1, which shows the bottom bar and
		// hides the go-to-shop row; a missing extra gives 2 and does the reverse.
		int flag =getIntent().getIntExtra(FLAG_ACTIVITY, FLAG_DISCOUNTS);
		if (flag == FLAG_DISCOUNTS) {
			bottomBar.setVisibility(View.GONE);
			goShopLayout.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
			goShopLayout.setVisibility(View.GONE);
		}
		// The listener is attached even when the row is GONE; a GONE view gets no clicks, so it
		// only fires in the FLAG_DISCOUNTS layout.
		goShopLayout.setOnClickListener(this);
		mScroll = (ScrollView) findViewById(R.id.dScrollView);
		mDiscountContentContainer = (RelativeLayout) findViewById(R.id.discountContentContainer);
	}
	
	private void initDiscountPromote() {
		mDiscountPromoteTitle = (RelativeLayout) findViewById(R.id.discountPromoteTitle);
		mDiscountProContent = (RelativeLayout) findViewById(R.id.discountPromoteLayout);
		mDiscountProContent.setVisibility(View.GONE);
		mDiscountProContent.setOnClickListener(this);
		mDiscountPromoteTitle.setOnClickListener(this);
		ImageView arrowUp = (ImageView) findViewById(R.id.discountArrowUp);
		arrowUp.setOnClickListener(this);
	}
	
	private void initBottomBar() {
		mDownPicTicket = (ImageView) findViewById(R.id.discountInputTicket);
		ImageView downSmsTicket = (ImageView) findViewById(R.id.discountDownSms);
		ImageView shareDiscount = (ImageView) findViewById(R.id.discountShare);
		mDownPicTicket.setOnClickListener(this);
		downSmsTicket.setOnClickListener(this);
		shareDiscount.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Taps are gated on mState: the title only expands when hidden, and the content or arrow
		// only collapse when shown, so repeated taps in the wrong state do nothing.
		switch (view.getId()) {
		case R.id.backDiscount:
			defaultFinish();
			break;
		case R.id.goShopLayout:
			new GetShopTask(this).execute(mDiscount.getShopId());
			break;
		case R.id.discountPromoteTitle:
			if (mState == HIDE)
				expand();
			break;
		case R.id.discountInputTicket:
			requestPicDiscount();
			break;
		case R.id.discountDownSms:
			sendSmsDialog();
			break;
		case R.id.discountShare:
			share();
			break;
		case R.id.discountPromoteLayout:
			if (mState == SHOW)
				hide();
			break;
		case R.id.discountArrowUp:
			if (mState == SHOW)
				hide();
			break;
		}
	}
	
	/**
	 * Both visibility swaps and the state change must happen together, or the click gates in
	 * onClick stop matching what is on screen.
	 */
	private void expand() {
		mDiscountPromoteTitle.setVisibility(View.GONE);
		mDiscountProContent.setVisibility(View.VISIBLE);
		mState = SHOW;
	}
	
	private void hide() {
		mDiscountPromoteTitle.setVisibility(View.VISIBLE);
		mDiscountProContent.setVisibility(View.GONE);
		mState = HIDE;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is handled the same way as the on-screen back arrow, through defaultFinish.
		// Returning true consumes the event so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private void share() {
		final ShareDialog dialog = new ShareDialog(this, ShareDialog.DISCOUNT);
		dialog.showDialog();
		dialog.setOnShareListener(new ShareDialog.onShareClickedListener() {
			
			@Override
			public void onShare(int flag) {
				// The share text is built on each share tap from the shop name and the discount
				// name. It is the same for every target.
				String content = String.format("我刚下载了%s的\"%s\"折扣券。点击http://a.coupons.example下载手机客户端可以免费获取更多折扣券", mDiscount.getShopName(), mDiscount.getName());
				// 0: SMS, 1: Sina, 2: QQ, 3: WeChat, 4: WeChat friends circle
				switch (flag) {
			
				case ShareDialog.SMS:
					sendSms(content);
					break;
				case ShareDialog.SINA:
					// The current window is captured, stored through getDisImagePath, and that
					// file path is sent to ShareActivity. The "source" value tells ShareActivity
					// which target it is: 1 here, 2 in the next case.
					Bitmap bitmap=getActivityBg();
					String picPath=getDisImagePath(bitmap);
					Bundle sinaData = new Bundle();
					sinaData.putInt("source", 1);
					sinaData.putString("content", content);
					sinaData.putString("imgpath", picPath);
					openActivity(ShareActivity.class, sinaData);
					break;
				case ShareDialog.QQ:
					Bitmap qqbitmap=getActivityBg();
					String qqPicPath=getDisImagePath(qqbitmap);
					Bundle qqData = new Bundle();
					qqData.putInt("source", 2);
					qqData.putString("content", content);
					qqData.putString("imgpath", qqPicPath);
					openActivity(ShareActivity.class, qqData);
					break;
				case ShareDialog.WEIXIN_FRIENDS:
					Bitmap wxbitmap=getActivityBg();
					String wxPicPath=getDisImagePath(wxbitmap);
					sendWeixinTextAndPic(content ,wxPicPath);
					break;
				case ShareDialog.WEIXIN_CIRCLES:
					// The friends-circle target first checks support; when it is unsupported, no
					// screenshot is taken and only a toast is shown.
					if (isSupportFriendsCircle()) {
						Bitmap fcbitmap=getActivityBg();
						String fcPicPath=getDisImagePath(fcbitmap);
						sendWeixinTextAndPicToFriends(content, fcPicPath);
					} else {
						showShortToast(R.string.weixinFriendsNotSupported);
					}
					break;
				}
			}
		});
		
	}
	/**
	 * The file name is the MD5 of "discount" plus the discount id, followed by ".jpeg", so each
	 * discount maps to one cached file. For example, id 42 hashes "discount42". The bitmap is
	 * written only when that file is absent, so later shares of the same discount reuse the first
	 * stored image. A MediaStore row is then inserted, but the returned value is always the cache
	 * file path.
	 */
	public String getDisImagePath(Bitmap bitmap){
			ConfigCache cache=ConfigCache.getInstance();
			String imgName="discount"+mDiscount.getId();
			MD5 md=new MD5();
			imgName=md.getMD5ofStr(imgName)+".jpeg";
			File file=new File(FileUtils.CACHE_PIC,imgName);
			if (!file.exists()) {
				byte[] shopbg=BitmapUtils.bitmap2Bytes(bitmap);
				cache.setPicCache(shopbg, FileUtils.CACHE_PIC, imgName);
			}
			ContentValues values =new ContentValues(3);
			values.put(MediaStore.Images.Media.DISPLAY_NAME,"zhekoupic");
			values.put(MediaStore.Images.Media.DESCRIPTION,"discount");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			ContentResolver resolver=getContentResolver();
			
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			String picPath=FileUtils.CACHE_PIC+"/"+imgName;
			return picPath;
	}
	/**
	 * The drawing cache is enabled on the decor view the first time and then left on. Later calls
	 * return the cache of the whole window as currently drawn.
	 */
	public Bitmap getActivityBg() {
		View view = getWindow().getDecorView();
		if (!view.isDrawingCacheEnabled()) {
			view.setDrawingCacheEnabled(true);
		}
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}
	
	private void requestPicDiscount() {
		// A logged-in user gets a server download keyed by the discount id and the phone stored in
		// preferences. A guest gets a local copy, and only a positive result from saveDiscountToDB
		// counts as success.
		if (isUserLogin()) {
			String discountId = String.valueOf(mDiscount.getId());
			String mobile = (String) mPref.getData("phone", "string");
			String flag = PIC;
			new DownTicketTask().execute(discountId, mobile, flag);
		} else {
			if (saveDiscountToDB(mDiscount) > 0l) {
				showShortToast(R.string.discountDownSuccess);
				playDiscountCollectAnim();
			} else {
				showShortToast(R.string.discountSaveError);
			}
		}
	}
	
	/**
	 * Upserts by discount_id: it queries for an existing row, then updates it if one exists or
	 * inserts a new one. Collecting the same discount twice overwrites the stored fields instead
	 * of adding a duplicate. The cursor is closed only after the count has been read.
	 */
	private long saveDiscountToDB(Discount discount) {
		long result = 0l;
		Cursor c = mDbHelper.query("discounts", new String[] {"discount_id"}, 
				"discount_id=?", new String[] {String.valueOf(discount.getId())});
		ContentValues cv = new ContentValues();
		cv.put("address", discount.getShopAddress());
		cv.put("code", discount.getCode());
		cv.put("description", discount.getDescription());
		cv.put("discount_id", discount.getId());
		cv.put("downloadTime", discount.getDownloadTime());
		cv.put("endtime", discount.getEndtime());
		cv.put("latitude", discount.getLatitude());
		cv.put("longtitude", discount.getLongitude());
		cv.put("name", discount.getName());
		cv.put("overday", discount.getOverday());
		cv.put("percent", discount.getPercent());
		cv.put("photo", discount.getPhoto());
		cv.put("shopid", discount.getShopId());
		cv.put("shopname", discount.getShopName());
		cv.put("shopphone", discount.getShopPhone());
		cv.put("userflag", discount.getUserFlag());
		cv.put("vip", discount.getVip());
		// A count above zero means the discount is already stored, so the same ContentValues are
		// written over it.
		if (c.getCount() > 0) {
			result = mDbHelper.update("discounts", cv, "discount_id=?", 
					new String[] {String.valueOf(discount.getId())});
		} else {
			result = mDbHelper.insert("discounts", cv);
		}
		c.close();
		return result;
	}
	
	private void sendSmsDialog() {
		// Logged-in users choose from smsDownWays: index 0 sends to their own stored phone through
		// DownTicketTask with the SMS flag, and any other index asks for a number. Guests skip the
		// choice and go straight to number entry.
		if (isUserLogin()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.downSmsDiscount);
			String[] smsDownWays = mRes.getStringArray(R.array.smsDownWays);
			builder.setSingleChoiceItems(smsDownWays, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which == 0) {
						String discountId = String.valueOf(mDiscount.getId());
						String mobile = (String) mPref.getData("phone", "string");
						String flag = SMS;
						new DownTicketTask().execute(discountId, mobile, flag);
					} else {
						showSendtoOthersDialog();
					}
					// The dialog is dismissed after either choice, so picking a single-choice item
					// closes it at once.
					dialogInterface.dismiss();
				}
			});
			
			builder.show();
		} else {
			showSendtoOthersDialog();
		}
	}
	
	private void showSendtoOthersDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入电话号码");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		final EditText edit = new EditText(this);
		builder.setView(edit);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// An empty number only shows the inputPhone toast. A non-empty one starts
				// SendSmsTask with the discount id and that number, in that order.
				String mobile = edit.getText().toString();
				if (TextUtils.isEmpty(mobile)) {
					showShortToast(R.string.inputPhone);
				} else {
					dialogInterface.dismiss();
					new SendSmsTask().execute(String.valueOf(mDiscount.getId()) ,mobile);
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * A snapshot of the discount shrinks to 10% around its own centre while it moves from the
	 * screen centre towards the picture coupon button. It is hidden again when the animation ends.
	 */
	private void playDiscountCollectAnim() {
		final ImageView discount = (ImageView) findViewById(R.id.discountSample);
		discount.setVisibility(View.VISIBLE);
		ScaleAnimation scale = new ScaleAnimation(1, 0.1f, 1, 0.1f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setInterpolator(new AccelerateInterpolator());
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int startX = screenWidth / 2;
		int startY  = screenHeight / 2;
		Rect ticketRect = new Rect();
		mDownPicTicket.getGlobalVisibleRect(ticketRect);
		int endX = ticketRect.centerX();
		// The target Y is a tenth of the non-bar height above the bottom edge. For example, with a
		// screen height of 800 and a bar height of 60, endY = 800 - 740/10 = 726, so dy = 726 -
		// 400 = 326.
		int endY = screenHeight - (screenHeight - mRes.getDimensionPixelOffset(R.dimen.barHeight)) / 10;
		// Both deltas are measured from the screen centre. For example, with a width of 480 and
		// the button centred at x 80, dx = 80 - 240 = -160.
		TranslateAnimation trans = new TranslateAnimation(0, endX - startX, 0, endY - startY);
		// false means the children keep their own interpolators, so only the scale accelerates.
		// The 500 ms duration set on the set applies to both children.
		AnimationSet set = new AnimationSet(false);
		set.setDuration(500);
		set.addAnimation(scale);
		set.addAnimation(trans);
		// fillAfter holds the shrunken end state until onAnimationEnd clears the animation and
		// hides the view, which prevents a flash back to full size.
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				discount.clearAnimation();
				discount.setVisibility(View.GONE);
			}
		});
		// The snapshot is of the content container. If no drawing cache bitmap comes back, the
		// bundled discount_sample drawable is used instead.
		Bitmap bitmap = getViewBitmap(mDiscountContentContainer);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mRes, R.drawable.discount_sample);
		}
		discount.setImageBitmap(bitmap);
		discount.startAnimation(set);
		
	}
	
	public Bitmap getViewBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its natural size. Layout then places it at
		// 0,0 with that size, so the drawing cache is built at full content size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
	       View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	       
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	       view.buildDrawingCache();
	       Bitmap bitmap=view.getDrawingCache();
	    return bitmap;
   }
	
	/**
	 * Parameters are, in order, the discount id, the mobile number and the PIC or SMS flag. mFlag
	 * is kept so onPostExecute can choose which success feedback to show.
	 */
	private class DownTicketTask extends AsyncTask<String, Void, String> {
		private static final int NOT_VIP = 3;
		private ProgressDialog mDialog;
		private String mFlag;
		
		@Override
		protected String doInBackground(String... arg0) {
			String discountId = arg0[0];
			String mobile = arg0[1];
			mFlag = arg0[2];
			return mHttp.downCoupon(discountId, mobile, mFlag);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(DiscountActivity.this, "", 
					DiscountActivity.this.getResources().getString(R.string.discountDownloading));
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog.isShowing() && mDialog != null)
				mDialog.dismiss();
			// An empty response gives an error toast. A non-empty one is parsed, and success needs
			// both INVOKE_SUCCESS and RETURN_SUCCESS.
			if (TextUtils.isEmpty(result)) {
				showLongToast(R.string.discountDownError);
			} else {
				DownCouponBuilder builder = new DownCouponBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
					if (mFlag == PIC) {
						showLongToast(R.string.discountDownSuccess);
						playDiscountCollectAnim();
					} else {
						showLongToast(R.string.discountSmsSuccess);
					}
				} else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == NOT_VIP) {
					showLongToast(R.string.notVip);
				}
			}
		}
	}
	
	/**
	 * Parameters are, in order, the discount id and the recipient number. Any reply other than a
	 * full success, including an empty one, shows the discountDownError toast.
	 */
	private class SendSmsTask extends AsyncTask<String, Void, String> {
		private ProgressDialog mDialog;
		@Override
		protected String doInBackground(String... params) {
			String discountId = params[0];
			String mobile = params[1];
			return mHttp.sendTick(discountId, mobile);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(DiscountActivity.this, "", 
					DiscountActivity.this.getResources().getString(R.string.discountDownloading));
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog.isShowing() && mDialog != null)
				mDialog.dismiss();
			if (TextUtils.isEmpty(result)) {
				showLongToast(R.string.discountDownError);
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
					showLongToast(R.string.smsSended);
				} else {
					showLongToast(R.string.discountDownError);
				}
			}
		}
		
	}
	
}
