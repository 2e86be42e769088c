/*
 * Shared base for fragment screens. onCreate fills mPref, mRes and mApp and registers the WeChat
 * API, and the other helpers build on those. Navigation helpers start activities with the
 * push_left_in animation. User fields are stored in preferences under fixed keys, and sharing goes
 * out as an SMS intent or a WeChat text request. onResume and onPause report to Baidu's
 * StatService.
 */
package com.torrania.android.zhezhewang.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entity.User;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.torrania.android.zhezhewang.activity.R;

/**
 * Base for the screens built on support fragments. Like BaseActivity it stores shared helpers in
 * onCreate and offers toasts, navigation, SMS and WeChat text sharing, and the user saved in
 * preferences.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * The process-wide instance, the same object in every screen.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();

	public ZhekouApp mApp;

	public PreferencesUtils mPref;

	public Resources mRes;

	/** Registered with WEIXINAPP_ID in onCreate, so WeChat sends assume onCreate has run. */
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

	// 微信开放平台申请到的app id
	private static final String WEIXINAPP_ID = "YOUR_WEIXIN_APP_ID";
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses read mPref, mRes and mApp, so they must call super.onCreate before using
		// them.
		super.onCreate(savedInstanceState);

		mPref = new PreferencesUtils(this);

		mRes = getResources();

		// Throws ClassCastException if the application class is not ZhekouApp.
		mApp = (ZhekouApp) getApplication();

		// 将该app注册到微信
		api.registerApp(WEIXINAPP_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService gets onResume and onPause in matching pairs, one pair for each period the
		// screen is in front.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	protected void showShortToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	protected void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showLongToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	// 根据activity名字打开一个activity
	protected void openActivity(Class<?> pClass, Bundle bunlde) {
		Intent intent = new Intent(this, pClass);
		if (bunlde != null)
			intent.putExtras(bunlde);
		startActivity(intent);
		// overridePendingTransition has to follow startActivity directly to apply to that
		// transition.
		overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
	}

	protected void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	protected void openActivity(String pAction, Bundle bunlde) {
		// Resolved by action alone; startActivity throws ActivityNotFoundException when nothing
		// matches.
		Intent intent = new Intent(pAction);
		if (bunlde != null)
			intent.putExtras(bunlde);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
	}

	protected void openActivity(String pAction) {
		openActivity(pAction, null);
	}

	/**
	 * Unlike finish(), this plays the push_right_out exit animation.
	 */
	public void defaultFinish() {
		// Calls super.finish directly, so an override of finish in a subclass is skipped.
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	/**
	 * 判断网络连接是否可用
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			// One connected network is enough, for example mobile data while Wi-Fi is off. With no
			// manager or no entries the result is false.
			NetworkInfo[] network = manager.getAllNetworkInfo();
			if (network != null) {
				for (int i = 0; i < network.length; i++) {
					if (network[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void sendSms(String content) {
		// smsto: with no number leaves the user to choose the recipient in the SMS app.
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		// 短信内容
		it.putExtra("sms_body", content);
		startActivity(it);
	}

	public boolean isUserLogin() {
		// A stored userid of 0 means no user.
		int userid = (Integer) mPref.getData("userid", "int");
		return userid != 0;
	}

	/**
	 * Reads back the keys saveUser writes, so a key renamed in one method has to change in the
	 * other too. The casts assume the stored types match.
	 */
	public User getSavedUser() {
		User user = new User();
		user.setAvator((String) mPref.getData("logo", "string"));
		user.setId((Integer) mPref.getData("userid", "int"));
		user.setMobile((String) mPref.getData("phone", "string"));
		user.setNick((String) mPref.getData("nick", "string"));
		user.setVip((String) mPref.getData("type", "string"));
		user.setPoint((String) mPref.getData("point", "string"));
		user.setBirthday((String) mPref.getData("birth", "string"));
		user.setCity((String) mPref.getData("city", "string"));
		return user;
	}

	public void saveUser(User u) {
		mPref.saveData("phone", u.getMobile());
		mPref.saveData("point", u.getPoint());
		mPref.saveData("type", u.getVip());
		mPref.saveData("logo", u.getAvator());
		mPref.saveData("check", u.getCheck());
		mPref.saveData("userid", u.getId());
		mPref.saveData("nick", u.getNick());
		mPref.saveData("birth", u.getBirthday());
		mPref.saveData("city", u.getCity());
	}

	public void sendWeixinText(String text, boolean isToFriend) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The description repeats the text.
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// transaction字段用于唯一标识一个请求
		req.transaction = "text" + System.currentTimeMillis();
		req.message = msg;
		// 设置发送到朋友圈还是会话
		req.scene = isToFriend ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	public void sendWeixinText(String text) {
		// Sends to a chat; sendWeixinFriends sends to the timeline.
		sendWeixinText(text, false);
	}

	public void sendWeixinFriends(String text) {
		sendWeixinText(text, true);
	}

	/**
	 * Check this before sending to the timeline: it needs a WeChat API level of at least
	 * TIMELINE_SUPPORTED_VERSION.
	 */
	public boolean isSupportFriendsCircle() {
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}
}
