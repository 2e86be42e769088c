/*
 * Runs each account flow end to end through real activities. AppDriver launches screens and
 * follows the intents they start, StubServer answers the HTTP calls and hands out the SMS codes it
 * issued, and the helpers at the bottom act as the user by tapping, typing and pressing dialog
 * buttons. Every tap and button press then runs the main looper for a fixed time, so toasts,
 * dialogs and started screens exist before the next assertion. What carries between steps
 * (preferences, DBHelper tables, cache files) is read back through pref, the database and File
 * checks.
 */
package com.torrania.android.zhezhewang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.BindSuccessDialog;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;
import com.weibo.sdk.android.api.StatusesAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: login, registration, password reset, profile and settings, each run from the start
 * against the stand-in server (codes from StubServer.lastCode) and the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * KNOWN is an existing ordinary user (userid 1), VIP an existing user who gets the VIP box,
	 * and UNKNOWN has no account until a test registers it.
	 */
	private static final String KNOWN = "13800000001", VIP = "13800000002", UNKNOWN = "13900000009";
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		// A new driver per test, stopped in tearDown, so screens, server state and logins do not
		// leak from one test into the next.
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	// 1. password login from the home menu: unknown number, wrong password, then logged in and home shows the user
	@Test
	public void passwordLoginFromTheHomeMenu() throws Exception {
		Activity home = driver.home();
		tap(home, R.id.myRemarks);
		// As a guest, myRemarks opens a dialog whose positive button leads to the login screen.
		button(AlertDialog.BUTTON_POSITIVE);
		Activity login = driver.next();
		login(login, UNKNOWN, "123456");
		assertToast(R.string.userNotExist);
		// A failed login empties the second field, which carries the password on this screen
		// despite its id.
		assertEquals("", text(login, R.id.loginCodeEditText));
		login(login, KNOWN, "654321");
		assertToast(R.string.psdError);
		assertEquals("", text(login, R.id.loginCodeEditText));
		// a page that is not the service's JSON (a network's sign-in page) logs no one in
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> { ex.sendResponseHeaders(200, 13); ex.getResponseBody().write("<html></html>".getBytes()); ex.close(); });
		portal.start();
		String api = HttpService.BASE_URLNEW;
		HttpService.BASE_URLNEW = "http://127.0.0.1:" + portal.getAddress().getPort() + "/api";
		login(login, KNOWN, "123456");
		// BASE_URLNEW is restored before the next login so it reaches StubServer again; the screen
		// must still be open, because the HTML reply logged no one in.
		HttpService.BASE_URLNEW = api;
		portal.stop(0);
		assertFalse(login.isFinishing());
		login(login, KNOWN, "123456");
		assertToast(R.string.loginSuccess);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, pref("userid", "int"));
		// Home reads the user again on resume, so only after this does it show the nick.
		driver.resume(home);
		assertEquals("小杭", text(home, R.id.userName));
	}

	// 2. SMS login from a shop: wrong code, expiry, then the existing user's bind dialog returns
	@Test
	public void smsLoginFromAShop() {
		Activity shop = shop(driver.home());
		Activity login = smsLogin(shop);
		type(login, R.id.loginTelEditText, KNOWN);
		// The same button first requests a code (codeSent toast) and then changes its label to
		// login; a wrong code changes it back to getCode.
		tap(login, R.id.loginBt);
		assertToast(R.string.codeSent);
		assertEquals(s(R.string.login), text(login, R.id.loginBt));
		type(login, R.id.loginCodeEditText, "000000");
		tap(login, R.id.loginBt);
		assertToast(R.string.checkCodeFail);
		assertEquals(s(R.string.getCode), text(login, R.id.loginBt));
		tap(login, R.id.loginBt);
		// Advancing the main looper by 61 s runs past the 60 s code lifetime, so the expiry toast
		// and button reset happen without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertToast(R.string.codeTimeOut);
		assertEquals(s(R.string.getCode), text(login, R.id.loginBt));
		tap(login, R.id.loginBt);
		// lastCode returns the code the server issued for that number, so the test types the real
		// one.
		type(login, R.id.loginCodeEditText, driver.server.lastCode(KNOWN));
		tap(login, R.id.loginBt);
		assertTrue(ShadowDialog.getLatestDialog() instanceof BindSuccessDialog);
		// An existing user gets BindSuccessDialog. The 2500 ms settle lets the login screen finish
		// afterwards with RESULT_OK.
		AppDriver.settle(2500);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, pref("userid", "int"));
	}

	// 2. the fourth code in a minute is refused; a new number completes its profile and the shop comes back
	@Test
	public void smsLoginRefusesTooManyCodesAndANewUserCompletesTheProfile() {
		Activity home = driver.home();
		Activity shop = shop(home);
		Activity login = smsLogin(shop);
		type(login, R.id.loginTelEditText, "13900000008");
		// Each round requests a code and submits a wrong one, three requests in all; the fourth
		// request within the minute gets requestTooManyCode.
		for (int i = 0; i < 3; i++) {
			tap(login, R.id.loginBt);
			type(login, R.id.loginCodeEditText, "1");
			tap(login, R.id.loginBt);
		}
		tap(login, R.id.loginBt);
		assertToast(R.string.requestTooManyCode);
		assertEquals(s(R.string.getCode), text(login, R.id.loginBt));
		type(login, R.id.loginTelEditText, UNKNOWN);
		tap(login, R.id.loginBt);
		// An unknown number passing SMS login is registered on the spot (registerSuccess) and sent
		// to CompleteUserInfoActivity.
		type(login, R.id.loginCodeEditText, driver.server.lastCode(UNKNOWN));
		tap(login, R.id.loginBt);
		assertToast(R.string.registerSuccess);
		Activity complete = driver.next();
		assertTrue(complete instanceof CompleteUserInfoActivity);
		type(complete, R.id.userNickNameEt, "新人");
		pickDate(complete, R.id.userBirthEt, 1990, 0, 2);
		tap(complete, R.id.loginRegisterInfo);
		assertTrue(complete.isFinishing());
		// deliver hands the finished screens' results back to the shop; the new account got userid
		// 5.
		driver.deliver(shop);
		assertEquals(5, pref("userid", "int"));
		// back home, the whole user is shown as after any login
		driver.resume(home);
		// The user block is read as the joined texts of userLogo's parent; a trailing " |" is cut
		// off before comparing.
		assertEquals("新人 | 积分：0  | 签到领5积分", AppDriver.texts((View) home.findViewById(R.id.userLogo).getParent()).replaceAll(" \\|$", ""));
		assertEquals(UNKNOWN, pref("phone", "string"));
	}

	// 3. register from settings: pattern, wrong code, taken number, then profile completed and settings reloads
	@Test
	public void registerFromSettingsCompletesTheProfile() {
		Activity set = settings();
		tap(set, R.id.goRegisterBt);
		Activity reg = driver.next();
		// A number failing the phone pattern gets inputRightPhine, and the getCode label does not
		// change to sent.
		type(reg, R.id.registerPhoneEt, "15412345678");
		tap(reg, R.id.getCode);
		assertToast(R.string.inputRightPhine);
		type(reg, R.id.registerPhoneEt, UNKNOWN);
		tap(reg, R.id.getCode);
		assertEquals(s(R.string.sent), text(reg, R.id.getCode));
		type(reg, R.id.psdEditText, "abc123");
		type(reg, R.id.loginCodeEditText, "999");
		// The wrong code "999" empties the code field and returns the button to getCode.
		tap(reg, R.id.registerBt);
		assertToast(R.string.codeError);
		assertEquals("", text(reg, R.id.loginCodeEditText));
		assertEquals(s(R.string.getCode), text(reg, R.id.getCode));
		type(reg, R.id.registerPhoneEt, KNOWN);
		type(reg, R.id.loginCodeEditText, "999");
		// With a registered number the answer is userExsited, not a code error.
		tap(reg, R.id.registerBt);
		assertToast(R.string.userExsited);
		type(reg, R.id.registerPhoneEt, UNKNOWN);
		type(reg, R.id.loginCodeEditText, driver.server.lastCode(UNKNOWN));
		tap(reg, R.id.registerBt);
		assertTrue(reg.isFinishing());
		Activity complete = driver.next();
		type(complete, R.id.userNickNameEt, "新人");
		pickDate(complete, R.id.userBirthEt, 1990, 0, 2);
		// The birthday is written without zero padding, and the picker's 0-based month 0 becomes
		// 1: 1990, 0, 2 gives "1990-1-2".
		assertEquals("1990-1-2", text(complete, R.id.userBirthEt));
		tap(complete, R.id.loginRegisterInfo);
		assertToast(R.string.dataUploaded);
		// Settings reloads from the delivered result and switches to the logged-in layout showing
		// the new profile.
		driver.deliver(set);
		assertEquals(View.VISIBLE, set.findViewById(R.id.loginedLayout).getVisibility());
		assertEquals("新人", text(set, R.id.userNickName));
		assertEquals("1990-1-2", text(set, R.id.userBirth));
		assertEquals(UNKNOWN, text(set, R.id.userPhone));
	}

	// slip: NewRegisterActivity never registered for the code expiry, so its button never came back
	@Test
	public void registerCodeButtonComesBackWhenTheCodeExpires() {
		Activity set = settings();
		tap(set, R.id.goRegisterBt);
		Activity reg = driver.next();
		type(reg, R.id.registerPhoneEt, UNKNOWN);
		tap(reg, R.id.getCode);
		// The same 61 s idle as in the SMS login: the expiry toast appears and the getCode label
		// comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertToast(R.string.codeTimeOut);
		assertEquals(s(R.string.getCode), text(reg, R.id.getCode));
	}

	// 4. the old SMS registration, started by its intent: an existing user's dialog opens settings
	@Test
	public void oldSmsRegistrationOfAnExistingUserOpensSettings() {
		Activity set = settings();
		// RegisterActivity is started straight from its intent, with settings already open so
		// deliver can hand it the result.
		Activity reg = driver.start(RegisterActivity.class, new Intent(AppDriver.app(), RegisterActivity.class));
		type(reg, R.id.registerPhoneEt, KNOWN);
		tap(reg, R.id.registerBt);
		// After a code request the button reads register; a wrong code turns it back to getCode.
		assertEquals(s(R.string.register), text(reg, R.id.registerBt));
		type(reg, R.id.registerCodeEt, "000000");
		tap(reg, R.id.registerBt);
		assertToast(R.string.codeError);
		assertEquals(s(R.string.getCode), text(reg, R.id.registerBt));
		tap(reg, R.id.registerBt);
		type(reg, R.id.registerCodeEt, driver.server.lastCode(KNOWN));
		tap(reg, R.id.registerBt);
		// The existing user's dialog runs out within the 2500 ms, and its result reloads settings
		// with that user's nick.
		AppDriver.settle(2500);
		driver.deliver(set);
		assertEquals("小杭", text(set, R.id.userNickName));
	}

	// 5. reset the password from the login screen; an unknown number is offered registration
	@Test
	public void resetPasswordFromTheLoginScreen() {
		Activity set = settings();
		tap(set, R.id.goLoginBt);
		Activity login = driver.next();
		tap(login, R.id.forgetPassword);
		Activity find = driver.next();
		type(find, R.id.loginTelEditText, KNOWN);
		tap(find, R.id.getCode);
		assertEquals(s(R.string.sent), text(find, R.id.getCode));
		type(find, R.id.psdEditText, "111111");
		// The wrong code "12" empties the code field and keeps the screen open.
		type(find, R.id.loginCodeEditText, "12");
		tap(find, R.id.loginBt);
		assertToast(R.string.codeError);
		assertEquals("", text(find, R.id.loginCodeEditText));
		tap(find, R.id.getCode);
		type(find, R.id.loginCodeEditText, driver.server.lastCode(KNOWN));
		tap(find, R.id.loginBt);
		assertToast(R.string.changingPsdSuccess);
		assertTrue(find.isFinishing());
		// Logging in with the new password gives RESULT_OK, so the reset reached the server.
		login(login, KNOWN, "111111");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Started directly for the unknown-number case. The server's userNotExist becomes an alert
		// whose positive button opens NewRegisterActivity.
		find = driver.start(FindPsdActivity.class, new Intent(AppDriver.app(), FindPsdActivity.class));
		type(find, R.id.loginTelEditText, UNKNOWN);
		tap(find, R.id.getCode);
		type(find, R.id.psdEditText, "111111");
		type(find, R.id.loginCodeEditText, driver.server.lastCode(UNKNOWN));
		tap(find, R.id.loginBt);
		assertEquals(s(R.string.userNotExist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(driver.next() instanceof NewRegisterActivity);
	}

	// slip: FindPsdActivity tested KEYCODE_UNKNOWN, so Back left without its slide-out
	@Test
	public void resetPasswordBackKeyLeavesWithTheSlideOut() {
		Activity find = driver.start(FindPsdActivity.class, new Intent(AppDriver.app(), FindPsdActivity.class));
		// onKeyDown must consume Back, finish the screen and set push_right_out as the exit
		// animation.
		assertTrue(find.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(find.isFinishing());
		assertEquals(R.anim.push_right_out, shadowOf(find).getPendingTransitionExitAnimationResourceId());
	}

	// 6. profile: shown, nick and birthday edited, avatar from the album and from the camera
	@Test
	public void profileIsShownEditedAndTheAvatarUploaded() throws Exception {
		Activity set = settingsAs(KNOWN, "123456");
		// Profile fields are checked as one string in the order nick, birthday, city, phone,
		// points.
		assertEquals("小杭 1990-05-01 杭州市 13800000001 120", text(set, R.id.userNickName) + " " + text(set, R.id.userBirth)
				+ " " + text(set, R.id.userLocate) + " " + text(set, R.id.userPhone) + " " + text(set, R.id.userPoint));
		// KNOWN is not a VIP, so the VIP box stays hidden.
		assertEquals(View.GONE, set.findViewById(R.id.setLoginedVipBox).getVisibility());
		tap(set, R.id.userBirthLayout);
		// The intent is peeked before driver.next consumes it, so it can be handed to
		// receiveResult afterwards.
		Intent editIntent = shadowOf(set).peekNextStartedActivity();
		Activity edit = driver.next();
		type(edit, R.id.userNameEdit, "阿杭");
		pickDate(edit, R.id.userBirthEt, 1980, 2, 4);
		tap(edit, R.id.userInfoSubmit);
		// The edit screen's result is passed back by hand with no data; settings then shows the
		// new nick and the 0-based month 2 as 3.
		shadowOf(set).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		assertEquals("阿杭 1980-3-4", text(set, R.id.userNickName) + " " + text(set, R.id.userBirth));

		// FileUtils keeps the SD path of the first test in this JVM; on a phone the start makes this folder
		new File(Environment.getExternalStorageDirectory(), "zhekou/image").mkdirs();
		// A 320×320 solid bitmap is what the crop screen returns. Its width is checked again after
		// uploading and downloading.
		Bitmap pic = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		pic.eraseColor(0xff3366cc);
		// Item 0 of the avatar dialog is the album, item 1 the camera.
		Intent album = avatarSource(set, 0);
		shadowOf(set).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		crop(set, pic);
		assertToast(R.string.logoUploaded);
		// The logo preference holds the address the upload returned; downloading it must give back
		// the 320-pixel width.
		assertEquals(320, BitmapUtils.downloadPic((String) pref("logo", "string")).getWidth());

		// The camera path needs external storage mounted. Its intent names an EXTRA_OUTPUT file,
		// which the test fills with a JPEG as a camera would.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent camera = avatarSource(set, 1);
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(shot)) {
			pic.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(set).receiveResult(camera, Activity.RESULT_OK, null);
		// After the camera result, the crop is started on that same file's Uri.
		assertEquals(Uri.fromFile(shot), shadowOf(set).peekNextStartedActivity().getData());
		String before = (String) pref("logo", "string");
		crop(set, pic);
		assertToast(R.string.logoUploaded);
		// A second upload must replace the stored logo address.
		assertFalse(before.equals(pref("logo", "string")));
	}

	// 7. log out: user and offline cache cleared, guest look in settings and at home
	@Test
	public void logOutClearsTheUserAndTheOfflineCache() {
		Activity home = driver.home();
		driver.login(KNOWN, "123456");
		tap(home, R.id.settingBt);
		Activity set = driver.next();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A cache file written before logout must be gone afterwards, showing that logout clears
		// the offline cache.
		ConfigCache.getInstance().writeCacheFile(FileUtils.CACHE_MY, "collects", "[]");
		tap(set, R.id.loginOutBt);
		button(AlertDialog.BUTTON_POSITIVE);
		assertToast(R.string.unbindSuccess);
		assertEquals(0, pref("userid", "int"));
		assertEquals("", pref("nick", "string"));
		assertFalse(new File(FileUtils.CACHE_MY, "collects").exists());
		assertEquals(View.GONE, set.findViewById(R.id.loginedLayout).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.unLoginLayout).getVisibility());
		tap(set, R.id.backSetting);
		driver.resume(home);
		// Home shows the visitors label once it resumes.
		assertEquals(s(R.string.visitors), text(home, R.id.userName));
	}

	// 8. log in from settings: the result brings the logged-in look with the VIP box
	@Test
	public void loginFromSettingsShowsTheVipUser() {
		// settingsAs logs in through settings' login button and feeds the result back by hand.
		Activity set = settingsAs(VIP, "654321");
		assertEquals(View.VISIBLE, set.findViewById(R.id.loginedLayout).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.setLoginedVipBox).getVisibility());
		assertEquals("吃货阿明 860", text(set, R.id.userNickName) + " " + text(set, R.id.userPoint));
	}

	// 9. version check: latest, then a newer one downloaded through the update service
	@Test
	public void versionCheckOffersTheNewerVersion() throws Exception {
		Activity set = settings();
		tap(set, R.id.versionBlock);
		// With the server's default version, the first tap only gets the setVersion toast.
		assertToast(R.string.setVersion);
		// The installed versionName is set to 1.9. A server offering 1.10 must still count as
		// newer, so the parts are compared as numbers, not as text.
		shadowOf(set.getPackageManager()).getInternalMutablePackageInfo(set.getPackageName()).versionName = "1.9";
		driver.server.setSoftVersion("1.10", "1.0");
		tap(set, R.id.versionBlock);
		assertEquals(s(R.string.newVersion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		driver.server.setSoftVersion("2.0", "1.0");
		tap(set, R.id.versionBlock);
		assertEquals(s(R.string.newVersion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		button(AlertDialog.BUTTON_POSITIVE);
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The HTTP proxy properties send the update download, whatever host it names, to
		// StubServer's port, taken as everything after the base URL's last colon. They are cleared
		// in finally so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", driver.server.getBaseUrl().replaceAll(".*:", ""));
		try {
			// runStartedServices runs the service the positive button started. until polls until
			// the first notification is titled as finished.
			driver.runStartedServices();
			AppDriver.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString().equals("下载完成"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(s(R.string.downloadComplete), shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		// The downloaded apk lands in FileUtils.BASE_URL and is not empty.
		assertTrue(new File(FileUtils.BASE_URL, "app.apk").length() > 0);
	}

	// 10. recommend the app by SMS, Sina (sent with the picture), QQ, WeChat session and timeline
	@Test
	public void recommendTheAppEverywhereWithTheSharePicture() {
		Activity set = settings();
		// Share items: 0 SMS, 1 Sina, 2 QQ, 3 WeChat session, 4 WeChat timeline. The WeChat items
		// start no screen, so share returns null and the request is read from
		// WXAPIFactory.lastReq.
		Intent sms = share(set, 0);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains("http://download.example"));
		// The Sina intent carries imgpath, a non-empty picture written before sharing; the same
		// path goes to WeChat.
		String img = share(set, 1).getStringExtra("imgpath");
		assertTrue(new File(img).length() > 0);
		assertEquals(2, share(set, 2).getIntExtra("source", 0));
		assertNull(share(set, 3));
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastReq.scene);
		assertEquals(img, ((WXImageObject) WXAPIFactory.lastReq.message.mediaObject).imagePath);
		assertNull(share(set, 4));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);

		// Opening the Sina screen for real: the first share tap authorises, and the second sends
		// the text with that same picture.
		tap(set, R.id.recommendBlock);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.settle(300);
		Activity sina = driver.next();
		tap(sina, R.id.share);
		assertEquals("新浪微博认证成功", ShadowToast.getTextOfLatestToast());
		tap(sina, R.id.share);
		assertToast(R.string.sinaSendOver);
		assertEquals(img, StatusesAPI.lastPicPath);
	}

	// 11. rate, call, the points rule, about, feedback
	@Test
	public void otherSettingsRowsAndFeedback() throws Exception {
		Activity set = settings();
		tap(set, R.id.setEvaluate);
		// getNextStartedActivity consumes each intent, so every row's check sees only the screen
		// that row opened.
		assertEquals("market://details?id=" + set.getPackageName(), shadowOf(set).getNextStartedActivity().getDataString());
		tap(set, R.id.contactUsBlock);
		Intent dial = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:4000000000", dial.getAction() + " " + dial.getDataString());
		tap(set, R.id.ruleSettingBlock);
		assertTrue(driver.next() instanceof SetRuleActivity);
		tap(set, R.id.aboutUsBlock);
		assertEquals(String.format(s(R.string.aboutVersions), "1.0"), text(driver.next(), R.id.aboutVersions));
		tap(set, R.id.giveSuggestLayout);
		Activity suggest = driver.next();
		// Content of only spaces counts as empty and is refused locally.
		type(suggest, R.id.suggestContent, "  ");
		tap(suggest, R.id.suggestSubmit);
		assertEquals("您还未提出宝贵的意见哦~", ShadowToast.getTextOfLatestToast());
		type(suggest, R.id.suggestPhone, KNOWN);
		type(suggest, R.id.suggestContent, " 很好用 ");
		tap(suggest, R.id.suggestSubmit);
		assertEquals("提交成功,感谢您对我们的支持", ShadowToast.getTextOfLatestToast());
		assertTrue(suggest.isFinishing());
		// The server counted one sendFeedBack, so the blank attempt never went out.
		assertEquals(1, driver.server.received("sendFeedBack"));
	}

	// the spinner of a suggestion still being sent goes with the screen
	@Test
	public void feedbackLeftWhileSendingTakesItsSpinnerAlong() {
		Activity set = settings();
		tap(set, R.id.giveSuggestLayout);
		// Built with ActivityController instead of the driver so the test can take this screen
		// through pause, stop and destroy itself.
		ActivityController<SetSuggestActivity> c = Robolectric.buildActivity(SetSuggestActivity.class,
				shadowOf(set).getNextStartedActivity()).setup();
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Collecting the AsyncTasks instead of running them keeps the send pending, so the spinner
		// is still showing.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		type(c.get(), R.id.suggestContent, "很好用");
		tap(c.get(), R.id.suggestSubmit);
		Dialog spinner = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) spinner = d;
		assertTrue(spinner.isShowing());
		// Destroying the screen while the send is pending must dismiss its spinner.
		c.pause().stop().destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertFalse(spinner.isShowing());
		// The held tasks run after the screen is gone, and the settle lets their completion run
		// with no screen left.
		for (Runnable r : waiting) r.run();
		AppDriver.settle(100);
	}

	// 12. weibo accounts: bind both through the stand-in authorisation, then unbind (slip: isQqTokenValid)
	@Test
	public void weiboAccountsBindAndUnbind() {
		Activity set = settings();
		tap(set, R.id.accoutBlock);
		BaseActivity acc = (BaseActivity) driver.next();
		// Both accounts start unconnected; the two labels are checked together.
		assertEquals(s(R.string.unconnected) + s(R.string.unconnected), text(acc, R.id.sinaConnected) + text(acc, R.id.qqConnected));
		tap(acc, R.id.sinaLayout);
		// The dialog's positive button runs the authorisation and binds the account, showing the
		// stored Sina user name.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s(R.string.connected), text(acc, R.id.sinaConnected));
		assertEquals(pref("sinausername", "string"), text(acc, R.id.sinaName));
		tap(acc, R.id.qqLayout);
		button(AlertDialog.BUTTON_POSITIVE);
		// The QQ row shows connected only after the screen resumes.
		driver.resume(acc);
		assertEquals(s(R.string.connected), text(acc, R.id.qqConnected));
		assertTrue(text(acc, R.id.qqName).startsWith("qq_"));
		assertTrue(acc.isQqTokenValid());
		// Tapping a connected row asks to unbind; afterwards the name labels fall back to the
		// platform names.
		tap(acc, R.id.sinaLayout);
		button(AlertDialog.BUTTON_POSITIVE);
		tap(acc, R.id.qqLayout);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s(R.string.sinaWeibo) + s(R.string.unconnected), text(acc, R.id.sinaName) + text(acc, R.id.sinaConnected));
		assertEquals(s(R.string.qqWeibo) + s(R.string.unconnected), text(acc, R.id.qqName) + text(acc, R.id.qqConnected));
		assertFalse(acc.isQqTokenValid());
	}

	// 13. system settings: the switches are kept; clear cache empties the tables and the folder
	@Test
	public void systemSettingsKeepTheSwitchesAndClearTheCache() {
		Activity set = settings();
		tap(set, R.id.systemSettingBlock);
		Activity sys = driver.next();
		// The three switches map in order to the preferences show_search_cretiria, picshow and
		// cachedata.
		int[] ids = { R.id.hideBlockSwitch, R.id.listWithPicSwitch, R.id.cacheOutLine };
		boolean[] was = new boolean[3];
		for (int i = 0; i < 3; i++) {
			was[i] = ((CompoundButton) sys.findViewById(ids[i])).isChecked();
			// Clicking each switch once must flip its preference to the opposite of its starting
			// state.
			sys.findViewById(ids[i]).performClick();
		}
		assertEquals(!was[0] + " " + !was[1] + " " + !was[2],
				pref("show_search_cretiria", "boolean") + " " + pref("picshow", "boolean") + " " + pref("cachedata", "boolean"));
		tap(sys, R.id.backSet);
		tap(set, R.id.systemSettingBlock);
		sys = driver.next();
		// Reopened, the screen shows the flipped states read back from the preferences.
		for (int i = 0; i < 3; i++) assertEquals(!was[i], ((CompoundButton) sys.findViewById(ids[i])).isChecked());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConfigCache.getInstance().writeCacheFile(FileUtils.CACHE_MY, "remarks", "[]");
		DBHelper db = DBHelper.getInstance(AppDriver.app());
		String[] tables = { "city_distinct", "city_keywords", "request_cache", "shop_view", "city_list" };
		for (String t : tables) {
			ContentValues row = new ContentValues();
			// Each table gets one row in a column it has: cities, request_url, shop_name, or else
			// code. insert returning above 0 confirms the row went in.
			row.put(t.equals("city_list") ? "cities" : t.equals("request_cache") ? "request_url" : t.equals("shop_view")
					? "shop_name" : "code", "x");
			assertTrue(db.insert(t, row) > 0);
		}
		// Clearing the cache must empty all five tables and delete the cache file.
		tap(sys, R.id.clearCacheLayout);
		assertToast(R.string.clearCacheSuccess);
		for (String t : tables) {
			Cursor c = db.query(t, null, null, null);
			assertEquals(t, 0, c.getCount());
			c.close();
		}
		assertFalse(new File(FileUtils.CACHE_MY, "remarks").exists());
	}

	// ---- steps a user takes ----

	private Activity settings() {
		Activity home = driver.home();
		tap(home, R.id.settingBt);
		return driver.next();
	}

	private Activity settingsAs(String mobile, String password) {
		Activity set = settings();
		tap(set, R.id.goLoginBt);
		// The intent is peeked so that, once login finishes, its result can be handed back to
		// settings; the 1000 ms settle covers the reload.
		Intent intent = shadowOf(set).peekNextStartedActivity();
		Activity login = driver.next();
		login(login, mobile, password);
		shadowOf(set).receiveResult(intent, shadowOf(login).getResultCode(), null);
		AppDriver.settle(1000);
		return set;
	}

	private static void login(Activity login, String mobile, String password) {
		type(login, R.id.loginTelEditText, mobile);
		// On the password screen the field with this id takes the password.
		type(login, R.id.loginCodeEditText, password);
		tap(login, R.id.loginBt);
	}

	/** Home, hot shops, the first one. */
	private Activity shop(Activity home) {
		tap(home, R.id.goToHotShops);
		ListView list = (ListView) driver.next().findViewById(R.id.hotShopsList);
		// Using the header count as the position clicks the first real shop row even when the list
		// has headers; 1000 ms lets the shop load.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		AppDriver.settle(1000);
		return driver.next();
	}

	/** The shop's remark button asks a guest to log in: the SMS login screen. */
	private Activity smsLogin(Activity shop) {
		tap(shop, R.id.commentShop);
		button(AlertDialog.BUTTON_POSITIVE);
		Activity login = driver.next();
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	private static Intent avatarSource(Activity set, int item) {
		tap(set, R.id.userLogo);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Returns the intent the chosen source started, so the caller can answer it with a result.
		return shadowOf(set).getNextStartedActivity();
	}

	/** The crop screen answers with the picture. */
	private static void crop(Activity set, Bitmap pic) {
		// Checks that the next started screen is the system crop action, then answers it with the
		// bitmap in the "data" extra; 1500 ms covers the upload.
		Intent crop = shadowOf(set).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(set).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", pic));
		AppDriver.settle(1500);
	}

	/** Picks a share target in the recommend dialog; the screen it opened, if any. */
	private static Intent share(Activity set, int item) {
		tap(set, R.id.recommendBlock);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppDriver.settle(300);
		return shadowOf(set).getNextStartedActivity();
	}

	private static void pickDate(Activity a, int id, int year, int month, int day) {
		// The birthday field opens its picker on a touch-down, not a click, so a synthetic
		// ACTION_DOWN is dispatched.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertNotNull(picker);
		// The month is 0-based as in DatePickerDialog, so 2 means March.
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
	}

	private static Object pref(String key, String type) {
		// The second argument picks how the value is read ("int", "string" or "boolean") and so
		// the type of the returned object.
		return new PreferencesUtils(AppDriver.app()).getData(key, type);
	}

	private static String s(int id) {
		return AppDriver.app().getString(id);
	}

	private static void assertToast(int id) {
		assertEquals(s(id), ShadowToast.getTextOfLatestToast());
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Every tap is followed by a 500 ms settle, so toasts, dialogs and started screens exist
		// before the caller checks them.
		AppDriver.settle(500);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		AppDriver.settle(500);
	}
}
