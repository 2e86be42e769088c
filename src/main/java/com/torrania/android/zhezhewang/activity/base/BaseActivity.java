/*
 * Base activity that screens extend to get lifecycle logging, Baidu statistics paired in onResume
 * and onPause, toast and navigation helpers, a stored local user profile, and sharing to Sina
 * Weibo, Tencent Weibo and WeChat. onCreate builds the preference helper, resources and
 * application reference, then sets up the three share clients from tokens already stored on the
 * device. After a successful Sina or Tencent login, the auth callback re-runs the matching init
 * method so the new token is used. It then posts any pending ZhekouApp.WeiboEntity whose type
 * matches (0 Sina, 1 Tencent). Send results go through requestListener and qqCallback, which show
 * toasts and notify the optional onWeiboSendSuccessListener.
 */
package com.torrania.android.zhezhewang.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entity.User;
import com.android.torrania.zhekou.util.AccessTokenKeeper;
import com.android.torrania.zhekou.util.LogUtil;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.util.TextUtils;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrania.android.zhezhewang.activity.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BaseActivity extends Activity {
	
	private static final String TAG = "BaseActivity";
	
	/**
	 * getSinaUserName appends access_token and uid query parameters to this address.
	 */
	public static String URL_GET_USERINFO = "https://api.weibo.com/2/users/show.json";
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	// 发送新浪微博的发送接口和OAuth2.0接口
	public StatusesAPI mStatusAPI;

	// 新浪微博
	private Weibo mWeibo;
	/**
	 * Filled from AccessTokenKeeper in initSinaWeibo, replaced by a successful Sina login and set
	 * to null by sinaLoginOut; isSinaTokenValid reads it.
	 */
	private Oauth2AccessToken mAccessToken;
	/**
	 * Set only when sinaOauth takes the SSO path; onActivityResult forwards results only while it
	 * is non-null.
	 */
	private SsoHandler mSsoHandler;
	
	public ZhekouApp mApp;

	public PreferencesUtils mPref;
	
	public Resources mRes;

	// 腾讯微博API
	public WeiboAPI mWeiboAPI;

	/**
	 * Created during field initialization, before onCreate runs, with this activity as context;
	 * registerWeixin later registers the app id on it.
	 */
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);
	
	// 微信开放平台申请到的app id
	private static final String WEIXINAPP_ID = "YOUR_WEIXIN_APP_ID";
	/**
	 * Edge length in pixels of the square thumbnail built in sendWeixinTextAndPic.
	 */
	private static final int THUMB_SIZE = 75;
	/**
	 * isSupportFriendsCircle compares the installed WeChat's reported API level against this.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	/**
	 * Optional; while null, send results only show toasts.
	 */
	private onWeiboSendSuccessListener weiboSendSuccessListener;
	
	private onSinaAuthListener sinaAuthListener;
	
	/**
	 * 新浪微博发送成功后的回调接口
	 */
	RequestListener requestListener = new RequestListener() {

		@Override
		public void onComplete(String response) {
			// Posts to the UI thread because the toast and the listener must run there, whatever
			// thread the SDK calls back on.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLongToast(R.string.sinaSendOver);
					if (weiboSendSuccessListener != null) {
						weiboSendSuccessListener.onSinaWeiboSend();
					}
				}
			});
		}

		@Override
		public void onIOException(IOException e) {
			// IO errors and Weibo errors show the same network-error toast and do not notify the
			// listener.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLongToast(R.string.weiboNetError);
				}
			});

		}

		@Override
		public void onError(WeiboException e) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showLongToast(R.string.weiboNetError);
				}
			});
		}
	};

	/**
	 * QQ微博发送成功后的回调函数
	 * 
	 */
	HttpCallback qqCallback = new HttpCallback() {

		@Override
		public void onResult(Object object) {
			// A null result is ignored; an expired token and a failed post both toast the server's
			// error message, and only a successful post calls onQqWeiboSend.
			if (object != null) {
				ModelResult modelResult = (ModelResult) object;
				if (modelResult.isExpires()) {
					showLongToast(modelResult.getError_message());
				} else {
					if (modelResult.isSuccess()) {
						showLongToast("腾讯微博发送成功");
						if (weiboSendSuccessListener != null) {
							weiboSendSuccessListener.onQqWeiboSend();
						}
					} else {
						showLongToast(modelResult.getError_message());
					}
				}
			}

		}
	};

	/**
	 * One method per service, called after that service's post succeeds; register it with
	 * setWeiboSendSuccessListener.
	 */
	public interface onWeiboSendSuccessListener {
		void onSinaWeiboSend();

		void onQqWeiboSend();
	}
	
	/**
	 * Called at the end of a successful Sina login, after any pending Sina post has been started.
	 */
	public interface onSinaAuthListener {
		void onAuthSuccess();
	}
	@Override
	protected void onStart() {
		LogUtil.d(TAG,getClass().getSimpleName() + " onStart() invoked");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		LogUtil.d(TAG,getClass().getSimpleName() + " onRestart() invoked");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		LogUtil.d(TAG,getClass().getSimpleName() + " onResume() invoked");
		super.onResume();
		// Paired with StatService.onPause in onPause so the statistics SDK can measure time on
		// each screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		LogUtil.d(TAG,getClass().getSimpleName() + " onPause() invoked");
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onStop() {
		LogUtil.d(TAG,getClass().getSimpleName() + " onStop() invoked");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtil.d(TAG,getClass().getSimpleName() + " onDestroy() invoked");
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG,getClass().getSimpleName() + " onCreate() invoked");
		super.onCreate(savedInstanceState);

		// mPref must exist before any login callback or the isSinaLogin and user helpers run,
		// since they all read or write it.
		mPref = new PreferencesUtils(this);

		mRes = getResources();

		mApp = (ZhekouApp) getApplication();

		// initSinaWeibo sets mWeibo, which sinaOauth needs, so it has to run here before any login
		// is started.
		initSinaWeibo();

		initQqWeibo();
		
		registerWeixin();
		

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

	protected void showLongToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	protected boolean hasExtras(String str) {
		Intent intent = getIntent();
		// Returns false when the activity has no intent instead of throwing.
		return intent != null ? intent.hasExtra(str) : false;
	}

	// 根据activity名字打开一个activity
	protected void openActivity(Class<?> pClass, Bundle bunlde) {
		// Starts the target with the optional extras, sliding it in from the left while the
		// current screen fades out.
		Intent intent = new Intent(this, pClass);
		if (bunlde != null)
			intent.putExtras(bunlde);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
	}

	protected void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	protected void openActivity(String pAction, Bundle bunlde) {
		// Implicit intent resolved by action name; same optional extras and transition as the
		// class-based overload.
		Intent intent = new Intent(pAction);
		if (bunlde != null)
			intent.putExtras(bunlde);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
	}

	protected void openActivity(String pAction) {
		openActivity(pAction, null);
	}

	@Override
	public void finish() {
		super.finish();

	}

	/**
	 * Closes the screen with only an exit animation; the 0 means no enter animation for the screen
	 * underneath.
	 */
	public void defaultFinish() {
		super.finish();

		overridePendingTransition(0, R.anim.push_right_out);
	}

	/**
	 * 判断网络连接是否可用
	 */
	public boolean isNetworkAvailable() {
		// Returns true as soon as any network reports CONNECTED; a missing manager or a null
		// network array counts as offline.
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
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
		// 通过Uri传送短信地址
		Uri uri = Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		// 短信内容
		it.putExtra("sms_body", content);
		startActivity(it);
	}

	// 初始化新浪微博
	public void initSinaWeibo() {
		// Builds the client from the app key and redirect address, then wraps whatever token is
		// stored, valid or not, in a new StatusesAPI, so it must run again after each login.
		mWeibo = Weibo.getInstance("YOUR_SINA_APP_KEY",
				"http://www.redirect.example");
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		mStatusAPI = new StatusesAPI(mAccessToken);
	}

	// 新浪微博认证
	public void sinaOauth() {

		// SSO类可用时使用SSO认证，否则使用网页认证
		try {
			// Probes for the SSO class; when present the Sina app handles login, otherwise a web
			// dialog does, and both report to AuthDialogListener.
			Class.forName("com.weibo.sdk.android.sso.SsoHandler");
			mSsoHandler = new SsoHandler(this, mWeibo);
			mSsoHandler.authorize(new AuthDialogListener());
		} catch (ClassNotFoundException e) {
			mWeibo.authorize(this, new AuthDialogListener());
		}
	}

	/**
	 *获取新浪微博用户名
	 */
	public String getSinaUserName(String token,String uid){
		// Synchronous GET that blocks the calling thread; returns the whole JSON response body on
		// status 200, not a parsed name, and null on any other status or on an exception.
		String requestUrl = URL_GET_USERINFO + "?access_token=" + token + "&uid=" + uid;
		HttpGet get = new HttpGet(requestUrl);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = response.getEntity();
				String result = EntityUtils.toString(entity);
				return result;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 新浪微博认证结果的回调监听
	 * 
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			showLongToast("新浪微博认证成功");

			// Reads uid, access_token, expires_in and userName from the result bundle; the token
			// and these values are stored only when the session is valid, but the client rebuild
			// and pending post below run either way.
			String userid = values.getString("uid");
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String userName = values.getString("userName");
			mAccessToken = new Oauth2AccessToken(token, expires_in);
			if (mAccessToken.isSessionValid()) {

				// 保存access_token
				AccessTokenKeeper.keepAccessToken(BaseActivity.this,
						mAccessToken);

				// 保存相关信息到preference
				mPref.saveData("sinauserid", userid);
				mPref.saveData("sinatoken", token);
				mPref.saveData("sinausername", userName);
			}
			// Rebuilds mStatusAPI from the token just kept, so the pending post below uses the new
			// login.
			initSinaWeibo();

			// type 0 表示新浪微博
			ZhekouApp.WeiboEntity entity = mApp.getWeiboEntity();
			// A pending Sina share is plain text when imgPath is empty, otherwise an upload with
			// that local picture.
			if (entity != null && entity.type == 0) {
				if (TextUtils.isEmpty(entity.imgPath)) {
					sendSinaWeibo(entity.content);
				} else {
					sendSinaWeiboWithPic(entity.content, entity.imgPath);
				}
			}
			if (sinaAuthListener != null) {
				sinaAuthListener.onAuthSuccess();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			showLongToast("Auth error : " + e.getMessage());
		}

		@Override
		public void onCancel() {
			showLongToast("Auth cancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			showLongToast("Auth exception : " + e.getMessage());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			// Needed for the SSO path: the Sina app returns its login result here, and without
			// this call AuthDialogListener is never reached.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 新浪微博发送微博，无图片 params:lat,纬度 lon,经度
	 */
	public void sendSinaWeibo(String content, String lat, String lon) {
		// Latitude and longitude are passed as strings; the outcome is reported to
		// requestListener.
		mStatusAPI.update(content, lat, lon, requestListener);
	}

	/**
	 * 新浪微博发送微博，无图片 params:lat,纬度和lon,经度默认为"0.0"
	 */
	public void sendSinaWeibo(String content) {
		sendSinaWeibo(content, "0.0", "0.0");
	}

	/**
	 * 新浪微博发送微博，带图片 params:lat,纬度 lon,经度
	 */
	public void sendSinaWeiboWithPic(String content, String picPath,
			String lat, String lon) {
		mStatusAPI.upload(content, picPath, lat, lon, requestListener);
	}

	/**
	 * 新浪微博发送微博，带图片 params:lat,纬度 和lon,经度默认为"0.0"
	 */
	public void sendSinaWeiboWithPic(String content, String picPath) {
		sendSinaWeiboWithPic(content, picPath, "0.0",
				"0.0");
	}

	/**
	 * 新浪微博检查证书是否有效
	 */
	public boolean isSinaTokenValid() {
		if (mAccessToken != null && mAccessToken.isSessionValid()) {
			return true;
		}
		return false;
	}

	public void setRequestListener(RequestListener requestListener) {
		// Replaces the default callbacks for later Sina posts, so the built-in toasts and
		// onWeiboSendSuccessListener calls stop unless the new listener makes them.
		this.requestListener = requestListener;
	}

	/**
	 * 新浪微博注销
	 */
	public void sinaLoginOut() {
		// Clears the kept token and writes empty strings to the three Sina keys, so isSinaLogin
		// returns false afterwards.
		AccessTokenKeeper.clear(this);
		mAccessToken = null;
		mPref.saveData("sinauserid", "");
		mPref.saveData("sinatoken", "");
		mPref.saveData("sinausername", "");
	}

	/**
	 * true表示用户已登录，false表示未登录
	 */
	public boolean isSinaLogin() {
		// Checks only that a Sina user id is stored, not that its token is still valid;
		// isSinaTokenValid covers expiry.
		String userid = (String) mPref.getData("sinauserid", "string");
		if (TextUtils.isEmpty(userid)) {
			return false;
		} else {
			return true;
		}
	}

	public String getWeiboName() {
		return null;
		
	}

	// 初始化QQ微博API
	public void initQqWeibo() {
		// Wraps whatever Tencent token the SDK has stored, which may be absent before the first
		// login, in a new WeiboAPI.
		String access_token = Util.getSharePersistent(
				getApplicationContext(), "ACCESS_TOKEN");
		AccountModel account = new AccountModel(access_token);
		mWeiboAPI = new WeiboAPI(account);
	}

	/**
	 * 腾讯微博认证
	 * 
	 */
	public void qqAuth() {
		final Context context = getApplicationContext();
		// APP_KEY and APP_KEY_SEC come from the SDK config; Long.valueOf throws
		// NumberFormatException if the key is missing or not numeric.
		long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
		String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");

		AuthHelper.register(this, appid, app_secket, new OnAuthListener() {

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				showLongToast("腾讯微博认证成功");
				/** 通过 WeiboToken 可以获取授权后的一些信息 */
				Util.saveSharePersistent(context,
						"ACCESS_TOKEN", token.accessToken);
				Util.saveSharePersistent(context,
						"EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(context,
						"OPEN_ID", token.openID);
				Util.saveSharePersistent(context,
						"REFRESH_TOKEN", "");
				Util.saveSharePersistent(context, "NAME",
						name);
				Util.saveSharePersistent(context, "NICK",
						name);
				Util.saveSharePersistent(context,
						"CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));

				Util.saveSharePersistent(
						context,
						"AUTHORIZETIME",
						String.valueOf(System.currentTimeMillis() / 1000l));
				// Rebuilds mWeiboAPI with the new token before the pending post below is sent.
				initQqWeibo();
				// type 1 表示腾讯微博
				ZhekouApp.WeiboEntity entity = mApp.getWeiboEntity();
				if(entity != null && entity.type == 1){
					if(TextUtils.isEmpty(entity.imgPath)){
						sendQqWeibo(entity.content);
					}else{
						// The picture is decoded and posted only when SdcardDetecter.isValid
						// passes; otherwise the pending Tencent share is not sent at all.
						if(SdcardDetecter.isValid()){
							Bitmap bitmap = BitmapFactory.decodeFile(entity.imgPath);
							sendQqWeibo(entity.content,bitmap);
						}
						
					}
				}
				
			}


			@Override
			public void onAuthFail(int result, String err) {

			}

			@Override
			public void onWeiBoNotInstalled() {
				// When the Tencent app is missing or too old, login falls back to the SDK's
				// Authorize activity.
				Intent i = new Intent(BaseActivity.this,
						Authorize.class);
				startActivity(i);

			}

			@Override
			public void onWeiboVersionMisMatch() {
				Intent i = new Intent(BaseActivity.this,
						Authorize.class);
				startActivity(i);

			}
		});
		// Starts the login only after register has attached the listener that handles its result.
		AuthHelper.auth(this, "");
	}

	/**
	 * 腾讯微博登出
	 * 
	 */
	public void qqLoginOut() {
		// Clears every value the Tencent SDK stored, so isQqLogin returns false; mWeiboAPI keeps
		// its old account until initQqWeibo runs again.
		Util.clearSharePersistent(getApplicationContext());
	}

	/**
	 * 发表微博内容 content:微博内容
	 * 
	 */
	public void sendQqWeibo(String content) {
		// Posts text in JSON format with zero coordinates; the result goes to qqCallback.
		mWeiboAPI.addWeibo(getApplicationContext(), content, "json", 0.0, 0.0,
				0, 0, qqCallback, null, 4);
	}
	/**
	 * 发表带图微博
	 * @param content
	 * @param bitmap
	 */
	public void sendQqWeibo(String content, Bitmap bitmap) {
		// Same as the text post but attaches an in-memory Bitmap.
		mWeiboAPI.addPic(getApplicationContext(), content, "json", 0.0, 0.0,
				bitmap, 0, 0, qqCallback, null, 4);
	}

	/**
	 * 发表微博内容 content:微博内容 picUrl:微博配图的网络地址
	 * 
	 */
	public void sendQqWeiboWithPic(String content, String picUrl) {
		// Posts with a picture fetched by its network address instead of a local file or Bitmap.
		mWeiboAPI.addPicUrl(getApplicationContext(), content, "json", 0.0, 0.0,
				picUrl, 0, 0, qqCallback, null, 4);
	}

	/**
	 * 检查腾讯微博用户是否已登录
	 */
	public boolean isQqLogin() {
		String access_token = Util.getSharePersistent(
				getApplicationContext(), "ACCESS_TOKEN");
		// Checks only that a token is stored; isQqTokenValid asks the SDK whether it has expired.
		if (TextUtils.isEmpty(access_token)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检查腾讯微博token是否过期
	 */
	public boolean isQqTokenValid() {
		if (mWeiboAPI != null) {
			// A null mWeiboAPI is treated as an invalid token.
			return !mWeiboAPI.isAuthorizeExpired(this);
		}
		return false;
	}

	public void setQqCallback(HttpCallback qqCallback) {
		this.qqCallback = qqCallback;
	}

	public boolean isUserLogin() {
		// A stored user id of 0 means no one is logged in; clearUser writes 0 to give this result.
		int userid = (Integer) mPref.getData("userid", "int");
		if (userid != 0) {
			return true;
		} else {
			return false;
		}
	}

	public User getSavedUser() {
		// Rebuilds the profile from the same keys saveUser writes; the "check" value is saved but
		// never read back here.
		User user = new User();
		int id = (Integer) mPref.getData("userid", "int");
		String nick = (String) mPref.getData("nick", "string");
		String avator = (String) mPref.getData("logo", "string");
		String vip = (String) mPref.getData("type", "string");
		String point = (String) mPref.getData("point", "string");
		String phone = (String) mPref.getData("phone", "string");
		String birthday = (String) mPref.getData("birth", "string");
		String city = (String) mPref.getData("city", "string");

		user.setAvator(avator);
		user.setId(id);
		user.setMobile(phone);
		user.setNick(nick);
		user.setVip(vip);
		user.setPoint(point);
		user.setBirthday(birthday);
		user.setCity(city);

		return user;
	}

	public void saveUser(User u) {
		mPref.saveData("phone", u.getMobile());
		mPref.saveData("point", u.getPoint());
		mPref.saveData("type", u.getVip());
		mPref.saveData("logo", u.getAvator());
		mPref.saveData("check", u.getCheck());
		// The id is stored as an int, matching the int read in isUserLogin and getSavedUser.
		mPref.saveData("userid", u.getId());
		mPref.saveData("nick", u.getNick());
		mPref.saveData("birth", u.getBirthday());
		mPref.saveData("city", u.getCity());
	}

	public void clearUser() {
		// Strings are reset to "" and userid to 0 so the types stay consistent with the casts made
		// by the readers.
		mPref.saveData("phone", "");
		mPref.saveData("point", "");
		mPref.saveData("type", "");
		mPref.saveData("logo", "");
		mPref.saveData("check", "");
		mPref.saveData("userid", 0);
		mPref.saveData("nick", "");
		mPref.saveData("birth", "");
		mPref.saveData("city", "");

	}

	public void registerWeixin() {
		// 将该app注册到微信
		api.registerApp(WEIXINAPP_ID);
	}

	public void sendWeixinText(String text, boolean isToFriend) {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		// 设置发送到朋友圈还是会话
		req.scene = isToFriend ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// 调用api接口发送数据到微信
		api.sendReq(req);

	}

	public void sendWeixinText(String text) {
		sendWeixinText(text, false);
	}
	
	/**
	 * Timeline posting; check isSupportFriendsCircle first, since older WeChat versions lack it.
	 */
	public void sendWeixinFriends(String text){
		sendWeixinText(text, true);
	}

	public void sendWeixinTextAndPicToFriends(String text, String filePath){
		
		sendWeixinTextAndPic(text, filePath, true);
	}
	public void sendWeixinTextAndPic(String text, String filePath){
		sendWeixinTextAndPic(text, filePath, false);
	}
	public void sendWeixinTextAndPic(String text, String filePath, boolean isToFriend) {
		File file = new File(filePath);  
		// Sends only when the file exists; otherwise the method returns without sending or any
		// notice.
		if (file==null||file.exists()) {  
		    WXImageObject imgObj = new WXImageObject();  
		    imgObj.setImagePath(filePath);
		    WXMediaMessage msg = new WXMediaMessage(); 
		    msg.mediaObject = imgObj;  
		    msg.description = text;
		    Bitmap bmp = BitmapFactory.decodeFile(filePath);  
		    // Scales to a 75 by 75 square without keeping the aspect ratio, then stores it as PNG
		    // bytes for the thumbnail.
		    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		    msg.thumbData = bmpToByteArray(thumbBmp);  
		      
		    SendMessageToWX.Req req = new SendMessageToWX.Req();  
		    req.transaction = buildTransaction("img"); 
		    req.message = msg;  
		    req.scene = isToFriend?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;  
		    api.sendReq(req);
		  
		} 

	}

	/**
	 * Prefix followed by the current time in milliseconds, such as "img" plus the millis value; a
	 * null prefix gives the millis alone.
	 */
	private String buildTransaction(String string) {
		return string == null ? String.valueOf(System.currentTimeMillis())
				: string + System.currentTimeMillis();
	}

	public byte[] bmpToByteArray(Bitmap bmp ) {  
		ByteArrayOutputStream output = new ByteArrayOutputStream();  
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();  
		try {  
			// A failure closing the in-memory stream is only printed; the bytes are already copied
			// into result.
			output.close();  
		} catch (Exception e) {  
		    e.printStackTrace();  
		}  
		return result;  
	} 
	
	public boolean isSupportFriendsCircle(){
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}
	
	public void setWeiboSendSuccessListener(
			onWeiboSendSuccessListener weiboSendSuccessListener) {
		// Passing null removes the listener, leaving send results reported only by toasts.
		this.weiboSendSuccessListener = weiboSendSuccessListener;
	}
	
	public void setSinaAuthListener(onSinaAuthListener sinaAuthListener) {
		// Passing null stops notification of successful Sina logins.
		this.sinaAuthListener = sinaAuthListener;
	}
}
