/*
 * Builds the settings screen, which shows either a logged-in panel filled from a saved User or a
 * logged-out panel with register and login buttons, and routes every row tap through one onClick
 * switch on the view id. Network work runs in AsyncTask inner classes that call HttpService off
 * the main thread and update views and preferences in onPostExecute. These tasks check the
 * version, refresh the user, download the avatar, log out and upload an avatar. Changing the
 * avatar is a chain of activity results. A gallery pick or camera shot goes to startPhotoZoom's
 * crop request. The cropped bitmap is then written to a fixed file, uploaded, and followed by a
 * user refetch and redraw. Share choices post runnables to handler, and each one first saves a
 * bundled image to storage and passes its path on.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.entity.User;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.PicUploadBuilder;
import com.android.torrania.zhekou.entitybuilder.SoftVersionBuilder;
import com.android.torrania.zhekou.entitybuilder.UserInfoBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.util.SystemUtils;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.ShareDialog;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The activity registers itself as the click listener for every clickable view it binds, so a new
 * row needs both a setOnClickListener call and a case in onClick.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The target of every ShowUserLogoTask started here, both on first fill and after a successful
     * upload.
     */
    private ImageView userLogo;

    /**
     * Created in onCreate and shared by QueryVersionTask, LoginOutTask and upLoadImageFile;
     * GetUserTask builds its own HttpService instead.
     */
    private HttpService mHttp;
    private TextView userNickName;
    private TextView userBirth;
    private TextView userLocate;
    private TextView userPhone;
    private TextView userPoint;
    /**
     * Hidden by initUserData when the user's vip value is "0"; no code here makes it visible
     * again.
     */
    private RelativeLayout setLoginedVipBox;

    /**
     * Exactly one of these two panels is visible at a time, switched only by showLoginLayout and
     * showUnLoginLayout.
     */
    private LinearLayout loginedLayout;
    private LinearLayout unLoginLayout;

    /**
     * The order matters: showDialog treats index 0 as the gallery pick and index 1 as the camera,
     * so reordering the array means changing its cases.
     */
    private String[] items = new String[]{"选择本地图片", "拍照"};
    /* 头像名称 */
    private static final String IMAGE_FILE_NAME = FileUtils.radomFileName() + ".jpg";
    /**
     * Joined with the external storage directory in three places in different ways; the leading
     * and trailing slashes make all three produce the same path. IMAGE_FILE_NAME is fixed once the
     * class initializes, so the camera output, the file handed to the crop, and the file written
     * before upload are one and the same file.
     */
    private static final String IMAGE_FILE_PATH = "/zhekou/image/";
    /**
     * These three codes are checked only after the login and edit-profile codes in
     * onActivityResult, so they must differ from EditUserInfoActivity.REQUEST_CODE and
     * NewLoginActivity.LOGIN_REQUEST_CODE.
     */
    private static final int IMAGE_REQUEST_CODE = 500;
    private static final int CAMERA_REQUEST_CODE = 501;
    private static final int RESULT_REQUEST_CODE = 502;
    /**
     * Built when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread after the share dialog callback has returned.
     */
    private Handler handler = new Handler();

    /**
     * Opens ShareActivity with source 2, while mSendSinaWeibo uses source 1; apart from that value
     * the two runnables build the same bundle.
     */
    private Runnable mSendQqWeibo = new Runnable() {

        @Override
        public void run() {
            // The drawable decode and file write in savePicToSd run here on the main thread,
            // because the runnable is posted through handler.
            String image_path = savePicToSd();

            Bundle bundle = new Bundle();
            bundle.putInt("source", 2);
            // The share text is repeated literally in every share path, including the SMS branch
            // in showShareDialog, so a wording change has to be made in each place.
            bundle.putString("content", "点击http://download.example下载“114折扣”手机客户端，上万条" +
                    "消费折扣券免费下载。");

            bundle.putString("imgpath", image_path);
            openActivity(ShareActivity.class, bundle);
        }
    };
    private Runnable mSendSinaWeibo = new Runnable() {

        @Override
        public void run() {
            String image_path = savePicToSd();

            Bundle bundle = new Bundle();
            bundle.putInt("source", 1);
            bundle.putString("content", "点击http://download.example下载“114折扣”手机客户端，上万条" +
                    "消费折扣券免费下载。");

            bundle.putString("imgpath", image_path);
            openActivity(ShareActivity.class, bundle);
        }
    };

    /**
     * Hands the text and the saved image path straight to sendWeixinTextAndPic, without the extra
     * capability check that the friends-circle runnable makes.
     */
    private Runnable mWeixinRunnable = new Runnable() {

        @Override
        public void run() {
            String image_path = savePicToSd();
            sendWeixinTextAndPic("点击http://download.example下载“114折扣”" +
                    "手机客户端，上万条消费折扣券免费下载。", image_path);
        }
    };

    private Runnable mWeixinFriendsCircleRunnable = new Runnable() {

        @Override
        public void run() {
            // When isSupportFriendsCircle returns false, nothing is saved or sent, and no message
            // is shown.
            if (isSupportFriendsCircle()) {
                String image_path = savePicToSd();
                sendWeixinTextAndPicToFriends("点击http://download.example下载“114折扣”" +
                        "手机客户端，上万条消费折扣券免费下载。", image_path);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // mHttp exists before any click handler can start a task that dereferences it.
        mHttp = new HttpService(this);

        initWidgets();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back to the front, so a token that expired while
        // another screen was open is re-initialized here; this happens only for an account that is
        // logged in and whose token is no longer valid.
        if (isQqLogin()) {
            // decide token expired ?
            if (!isQqTokenValid()) {
                initQqWeibo();
            }
        }
        if (isSinaLogin()) {
            // decide token expired ?
            if (!isSinaTokenValid()) {
                initSinaWeibo();
            }
        }

    }

    /**
     * Both panels are bound before one is chosen, so that login, onNewIntent and logout can later
     * switch panels and fill fields without binding again.
     */
    private void initWidgets() {
        loginedLayout = (LinearLayout) this.findViewById(R.id.loginedLayout);
        unLoginLayout = (LinearLayout) this.findViewById(R.id.unLoginLayout);
        ImageView backSetting = (ImageView) this.findViewById(R.id.backSetting);
        backSetting.setOnClickListener(this);
        initLoginedLayout();
        initUnLoginLayout();
        if (isUserLogin()) {
            initLoginedLayout();
            showLoginLayout();
            User user = getSavedUser();
            // initUserData writes into the views bound by initLoginedLayout, so it may only run
            // after that binding; it also dereferences the user returned by getSavedUser.
            initUserData(user);
        } else {
            showUnLoginLayout();
        }
        // Called in both states because the rows below, including the profile rows inside the
        // logged-in panel, are bound regardless of login.
        initSettingBlock();
    }

    private void showLoginLayout() {
        loginedLayout.setVisibility(View.VISIBLE);
        unLoginLayout.setVisibility(View.GONE);
    }

    private void showUnLoginLayout() {
        loginedLayout.setVisibility(View.GONE);
        unLoginLayout.setVisibility(View.VISIBLE);
    }

    private void initUnLoginLayout() {
        Button goRegisterBt = (Button) this.findViewById(R.id.goRegisterBt);
        Button goLoginBt = (Button) this.findViewById(R.id.goLoginBt);

        goRegisterBt.setOnClickListener(this);
        goLoginBt.setOnClickListener(this);
    }

    /**
     * Binds the fields that initUserData, onActivityResult and the upload task write to; the logo
     * view opens the avatar picker through onClick.
     */
    private void initLoginedLayout() {
        userLogo = (ImageView) this.findViewById(R.id.userLogo);
        userNickName = (TextView) this.findViewById(R.id.userNickName);
        userBirth = (TextView) this.findViewById(R.id.userBirth);
        userLocate = (TextView) this.findViewById(R.id.userLocate);
        userPhone = (TextView) this.findViewById(R.id.userPhone);
        userPoint = (TextView) this.findViewById(R.id.userPoint);
        setLoginedVipBox = (RelativeLayout) this.findViewById(R.id.setLoginedVipBox);
        Button loginOutBt = (Button) this.findViewById(R.id.loginOutBt);

        loginOutBt.setOnClickListener(this);
        userLogo.setOnClickListener(this);
    }

    /**
     * Each text field is set only when its value is non-empty, so an empty value keeps whatever
     * text the view already had, either the layout default or an earlier user's value.
     */
    private void initUserData(User user) {
        if (!TextUtils.isEmpty(user.getNick())) {
            userNickName.setText(user.getNick());
        }

        if (!TextUtils.isEmpty(user.getBirthday())) {
            userBirth.setText(user.getBirthday());
        }

        if (!TextUtils.isEmpty(user.getCity())) {
            userLocate.setText(user.getCity());
        }

        if (!TextUtils.isEmpty(user.getMobile())) {
            userPhone.setText(user.getMobile());
        }

        if (!TextUtils.isEmpty(user.getPoint())) {
            userPoint.setText(user.getPoint());
        }

        // The download runs in the background, and the current image stays until the task returns
        // a non-null bitmap.
        if (!TextUtils.isEmpty(user.getAvator())) new ShowUserLogoTask(userLogo).execute(user.getAvator());

        // Only the exact string "0" hides the box; any other value leaves its visibility
        // unchanged.
        if (user.getVip().equals("0")) setLoginedVipBox.setVisibility(View.GONE); // 隐藏vip logo
    }

    /**
     * Binds the rows that open the other settings screens. The two profile rows, userNameLayout
     * and userBirthLayout, are looked up here too, even though they sit with the logged-in fields.
     */
    private void initSettingBlock() {
        TableRow accoutBlock = (TableRow) this.findViewById(R.id.accoutBlock); // 账号绑定
        TableRow suggest = (TableRow) this.findViewById(R.id.giveSuggestLayout); //意见反馈
        TableRow systemSettingBlock = (TableRow) this.findViewById(R.id.systemSettingBlock); // 系统设置

        TableRow versionBlock = (TableRow) this.findViewById(R.id.versionBlock); // 客户端版本
        TableRow recommendBlock = (TableRow) this.findViewById(R.id.recommendBlock); // 推荐好友
        TableRow aboutUsBlock = (TableRow) this.findViewById(R.id.aboutUsBlock); // 关于我们
        TableRow contactUsBlock = (TableRow) this.findViewById(R.id.contactUsBlock); // 联系我们

        TableRow setEvaluate = (TableRow) this.findViewById(R.id.setEvaluate); // 给与评价
        TableRow ruleSettingBlock = (TableRow) this.findViewById(R.id.ruleSettingBlock); //消息通知设置

        RelativeLayout userNameLayout = (RelativeLayout) this.findViewById(R.id.userNameLayout);
        RelativeLayout userBirthLayout = (RelativeLayout) this.findViewById(R.id.userBirthLayout);

        accoutBlock.setOnClickListener(this);
        suggest.setOnClickListener(this);
        systemSettingBlock.setOnClickListener(this);

        versionBlock.setOnClickListener(this);
        recommendBlock.setOnClickListener(this);
        aboutUsBlock.setOnClickListener(this);
        contactUsBlock.setOnClickListener(this);

        userNameLayout.setOnClickListener(this);
        userBirthLayout.setOnClickListener(this);

        setEvaluate.setOnClickListener(this);
        ruleSettingBlock.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userLogo:
                // The avatar chooser starts the pick, crop and upload chain that onActivityResult
                // continues.
                showDialog();
                break;
            case R.id.accoutBlock: // 账号绑定
                openActivity(WeiboAccountActivity.class);
                break;
            case R.id.systemSettingBlock: // 系统设置
                openActivity(SystemSettingActivity.class);
                break;
            case R.id.ruleSettingBlock: { // 打开设置界面
                // Uses an explicit Intent rather than openActivity so that a custom transition can
                // be applied right after startActivity.
                Intent intent = new Intent(SettingActivity.this, SetRuleActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
                break;
            }
            case R.id.versionBlock:
                // Each tap starts a new task, and its progress dialog covers the screen until the
                // server answers.
                new QueryVersionTask().execute();
                break;
            case R.id.setEvaluate: { // 给与评价
                // The market: scheme with this app's own package name opens the store page for the
                // installed app.
                String mAddress = "market://details?id=" + getPackageName();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(mAddress));
                startActivity(marketIntent);
                break;
            }
            case R.id.giveSuggestLayout:
                openActivity(SetSuggestActivity.class);
                break;
            case R.id.recommendBlock: // 共享给朋友
                showShareDialog();
                break;
            case R.id.aboutUsBlock:// 关于我们
                openActivity(SetAboutActivity.class);
                break;
            case R.id.contactUsBlock: { // 联系我们
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call, so no call permission is used here.
                Intent intentDial = new Intent(Intent.ACTION_DIAL);
                Uri uri = Uri.parse("tel:4000000000");
                intentDial.setData(uri);
                startActivity(intentDial);
                break;
            }
            case R.id.userNameLayout: {
                // Both profile rows build the same bundle from mPref, so EditUserInfoActivity
                // always receives the birth, nick and userid values whichever row was tapped.
                Bundle bundle = new Bundle();
                String userBirth = (String) mPref.getData("birth", "string");
                bundle.putString("userbirth", userBirth);
                String userName = (String) mPref.getData("nick", "string");
                bundle.putString("username", userName);
                int userid = (Integer) mPref.getData("userid", "int");
                bundle.putInt("uid", userid);
                Intent intent = new Intent(this, EditUserInfoActivity.class);
                intent.putExtras(bundle);
                // The result comes back to onActivityResult, which rereads nick and birth from
                // mPref and not from the returned Intent.
                startActivityForResult(intent, EditUserInfoActivity.REQUEST_CODE);
                overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
                break;
            }
            case R.id.userBirthLayout: {
                Intent intent = new Intent(this, EditUserInfoActivity.class);
                Bundle bundle = new Bundle();
                String userBirth = (String) mPref.getData("birth", "string");
                bundle.putString("userbirth", userBirth);
                String userName = (String) mPref.getData("nick", "string");
                bundle.putString("username", userName);
                int userid = (Integer) mPref.getData("userid", "int");
                bundle.putInt("uid", userid);
                intent.putExtras(bundle);
                startActivityForResult(intent, EditUserInfoActivity.REQUEST_CODE);
                overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
                break;
            }
            case R.id.loginOutBt:
                showLoginoutDialog();
                break;
            case R.id.goRegisterBt:
                openActivity(NewRegisterActivity.class);
                // Records the action string for SETTINGACTIVITY, looked up by its ordinal, in the
                // app-wide mLoginActionStr. The register and login paths both set it.
                mApp.mLoginActionStr = Enums.ACTION_ENUM.getActivityAction(Enums.ACTION_ENUM.SETTINGACTIVITY.ordinal());
                break;
            case R.id.goLoginBt: {
                Intent intent = new Intent(this, NewLoginActivity.class);
                // A RESULT_OK from this request is handled by the first branch of
                // onActivityResult, which shows the logged-in panel and refetches the user.
                startActivityForResult(intent, NewLoginActivity.LOGIN_REQUEST_CODE);
                overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
                mApp.mLoginActionStr = Enums.ACTION_ENUM.getActivityAction(Enums.ACTION_ENUM.SETTINGACTIVITY.ordinal());
                break;
            }
            case R.id.backSetting:
                defaultFinish();
                break;
            default:
                break;
        }

    }

    /**
     * Only the positive button starts LoginOutTask; the negative button has a null listener, so it
     * just closes the dialog.
     */
    private void showLoginoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mRes.getString(R.string.promote));
        builder.setMessage(mRes.getString(R.string.sureLoginOut));
        builder.setPositiveButton(mRes.getString(R.string.sure), new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new LoginOutTask().execute();
            }
        });
        builder.setNegativeButton(mRes.getString(R.string.no), null);
        builder.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branch order matters: login and profile-edit results are matched first, and only other
        // request codes reach the avatar chain. For a camera shot the chain runs
        // CAMERA_REQUEST_CODE, then startPhotoZoom on the saved file, then RESULT_REQUEST_CODE,
        // then getImageToView.
        if (requestCode == NewLoginActivity.LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            showLoginLayout();
            new GetUserTask().execute();
        } else if (requestCode == EditUserInfoActivity.REQUEST_CODE && resultCode ==
                Activity.RESULT_OK) {
            // The edit screen is expected to have stored the new values in mPref; empty values
            // leave the shown text as it was.
            String name = (String) mPref.getData("nick", "string");
            String birth = (String) mPref.getData("birth", "string");
            if (!TextUtils.isEmpty(name)) userNickName.setText(name);
            if (!TextUtils.isEmpty(birth)) userBirth.setText(birth);
        } else {
            // A cancelled step at any stage ends the chain here, and no later step is started.
            if (resultCode != Activity.RESULT_CANCELED) {
                switch (requestCode) {
                    case IMAGE_REQUEST_CODE:
                        // The gallery returns a content URI in data.getData(), which is handed to
                        // the crop unchanged.
                        startPhotoZoom(data.getData());
                        break;
                    case CAMERA_REQUEST_CODE:
                        // The camera wrote to this file only if storage was valid when it was
                        // launched. Storage is checked again here before the same path is handed
                        // to the crop.
                        if (SdcardDetecter.isValid()) {
                            File tempFile = new File(Environment.getExternalStorageDirectory() +
                                    IMAGE_FILE_PATH, IMAGE_FILE_NAME);
                            startPhotoZoom(Uri.fromFile(tempFile));
                        } else {
                            Toast.makeText(SettingActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG)
                                    .show();
                        }
                        break;
                    case RESULT_REQUEST_CODE:
                        // The crop result may arrive without an Intent, and in that case no upload
                        // is attempted.
                        if (data != null) {
                            getImageToView(data);
                        }
                        break;
                }
            }
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any new Intent delivered to this activity is treated as a completed login: the logged-in
        // panel is shown and the user is fetched again.
        showLoginLayout();
        new GetUserTask().execute();
    }

    private void showDialog() {
        // The item indices follow the items array: 0 opens a content picker for any image type,
        // and 1 opens the camera.
        new AlertDialog.Builder(this)
                .setTitle("设置头像")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intentFromGallery = new Intent();
                                intentFromGallery.setType("image/*"); // 设置文件类型
                                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
                                break;
                            case 1:
                                Intent intentFromCapture = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                // 判断存储卡是否可以用，可用进行存储
                                if (SdcardDetecter.isValid()) {
                                    // The output file is set only when storage is available.
                                    // Without it the camera starts with no target file, and the
                                    // CAMERA_REQUEST_CODE branch then shows the no-storage toast
                                    // if storage is still unavailable.
                                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(new File(Environment
                                                    .getExternalStorageDirectory(),
                                                    IMAGE_FILE_PATH + IMAGE_FILE_NAME)));
                                }
                                startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * 截取返回上传SERVER
     *
     * @param picdata
     */
    private void getImageToView(Intent picdata) {
        // The crop was asked for return-data, so the cropped image arrives as a Bitmap in the
        // "data" extra, not as a file. It is written over the fixed avatar path and then uploaded
        // from that path.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            File sdCard = new File(Environment.getExternalStorageDirectory() + IMAGE_FILE_PATH +
                    IMAGE_FILE_NAME);
            try {
                FileOutputStream outStreamz = new FileOutputStream(sdCard);
                // JPEG quality is on a 0 to 100 scale, so 50 trades image detail for a smaller
                // upload.
                photo.compress(Bitmap.CompressFormat.JPEG, 50, outStreamz);
                outStreamz.close();
            } catch (IOException e) {
                // Without the written file there is nothing to upload.
                showLongToast(R.string.logoUploadFail);
                return;
            }
            // The upload reads back the file written just above, and it starts only when that
            // write finished without an IOException.
            new upLoadImageFile(Environment.getExternalStorageDirectory() + IMAGE_FILE_PATH +
                    IMAGE_FILE_NAME).execute();

        }
    }

    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square crop: aspect 1:1 and output 320 by 320 pixels. The
        // result comes back inline because of return-data and arrives under RESULT_REQUEST_CODE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.newVersion);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts DownloadApkService with no extras, so the service itself must know what
                // to download.
                Intent intent = new Intent(SettingActivity.this, DownloadApkService.class);
                startService(intent);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Runs the version check in the background. An empty response or a failed retcode shows the
     * network-error toast. Only a successful parse reaches the comparison, which offers an update
     * or reports that the client is current.
     */
    private class QueryVersionTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog mProgressDialog;

        @Override
        protected String doInBackground(Void... params) {
            return mHttp.getSoftVersion();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = ProgressDialog.show(SettingActivity.this, "", "正在检查新版本...");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before every return path, so it never stays on screen after
            // the task ends.
            if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (android.text.TextUtils.isEmpty(result)) {
                showLongToast(R.string.netError);
                return;
            }
            SoftVersionBuilder builder = new SoftVersionBuilder();
            builder.build(result);
            if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                String version = builder.getVersion();
                SystemUtils utils = SystemUtils.getInstance(SettingActivity.this);
                String nativeVersion = utils.getClientVersion();
                // Versions compare part by part, so "1.10" is newer than "1.9"; an update is offered
                // only when the server's version is the newer one.
                if (SystemUtils.isNewerVersion(version, nativeVersion)) {
                    //更新客户端
                    showUpdateDialog();
                } else {
                    showLongToast(R.string.setVersion);
                }
            } else {
                showLongToast(R.string.netError);
            }
        }
    }

    /**
     * SMS is sent directly in the callback. The other targets are posted to handler, so their
     * image saving and activity launches run after the share dialog callback returns. Indices that
     * match no constant are ignored.
     */
    private void showShareDialog() {
        final ShareDialog shareDialog = new ShareDialog(this, ShareDialog.CLIENT);
        shareDialog.setOnShareListener(new ShareDialog.onShareClickedListener() {
            public void onShare(int index) {
                if (index == ShareDialog.SMS) {
                    //短信
                    sendSms("点击http://download.example下载“114折扣”" +
                            "手机客户端，上万条消费折扣券免费下载。");
                } else if (index == ShareDialog.QQ) {
                    //qqweibo
                    handler.post(mSendQqWeibo);
                } else if (index == ShareDialog.SINA) {
                    //sina
                    handler.post(mSendSinaWeibo);
                } else if (index == ShareDialog.WEIXIN_CIRCLES) {
                    //weixin friend circle
                    handler.post(mWeixinFriendsCircleRunnable);
                } else if (index == ShareDialog.WEIXIN_FRIENDS) {
                    //weixin
                    handler.post(mWeixinRunnable);
                }
            }
        });
        shareDialog.showDialog();

    }

    /**
     * Decodes the bundled share drawable, converts it to bytes and writes it under
     * FileUtils.CACHE_PIC with the fixed name share_client.jpg, so each share overwrites the
     * previous copy. It returns the path that saveDrawableToSdcard gives back.
     */
    private String savePicToSd() {
        ConfigCache mCache = ConfigCache.getInstance();
        Bitmap bitmap = BitmapFactory.decodeResource(mRes, R.drawable.img_share);
        byte[] data = BitmapUtils.bitmap2Bytes(bitmap);
        return mCache.saveDrawableToSdcard(data,
                FileUtils.CACHE_PIC, "share_client.jpg");
    }

    /**
     * Fetches the current user after login. On success it saves the user and refills the logged-in
     * panel; an empty response shows the network-error toast, and a failed retcode changes nothing
     * and shows no message.
     */
    private class GetUserTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog mDialog;

        @Override
        protected String doInBackground(Void... params) {
            HttpService mHttp = new HttpService(SettingActivity.this);
            return mHttp.getUserInfo();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R
                    .string.initUserData));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            if (TextUtils.isEmpty(result)) {
                showLongToast(R.string.netError);
            } else {
                UserInfoBuilder builder = new UserInfoBuilder();
                builder.build(result);
                if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    User user = builder.getUser();
                    saveUser(user);
                    initUserData(user);
                }
            }
        }
    }

    /**
     * Downloads the avatar in the background and draws it as a circle. For example, if
     * shopLogoWidth resolves to 80 pixels, the bitmap is scaled to 80 by 80 and then rounded with
     * that same 80-pixel size. A null download leaves the current image in place.
     */
    private class ShowUserLogoTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView logoImage;

        public ShowUserLogoTask(ImageView imageview) {
            this.logoImage = imageview;
        }

        protected Bitmap doInBackground(String... params) {
            return BitmapUtils.downloadPic(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                int imageWidth = mRes.getDimensionPixelOffset(R.dimen.shopLogoWidth);
                Bitmap bm = BitmapUtils.scalePic(result, imageWidth, imageWidth);
                logoImage.setImageBitmap(BitmapUtils.toRoundBitmap(bm, imageWidth));
            }
        }
    }

    /**
     * Logs out by calling unBindMobile. Success here is judged by getRetResult against
     * RETURN_SUCCESS, not by the retcode that the other tasks check.
     */
    private class LoginOutTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(SettingActivity.this, "", getString(R.string.unbinding));
        }

        @Override
        protected String doInBackground(Void... params) {
            return mHttp.unBindMobile();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();

            if (TextUtils.isEmpty(result)) {
                showShortToast(R.string.unbindFail);
            } else {
                BaseBuilder builder = new BaseBuilder();
                builder.build(result);
                if (builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
                    showShortToast(R.string.unbindSuccess);
                    // Runs only after the server confirms: the saved user is cleared, the panel
                    // switches to logged out, the cached user data is removed and the app-wide
                    // notify flag is set.
                    clearUser();
                    showUnLoginLayout();
                    clearSDCache();
                    mApp.setNotifyUserLogin(true);
                } else {
                    showShortToast(R.string.unbindFail);
                }
            }
        }

        /**
         * Clears the FileUtils.CACHE_MY cache, and only when storage is present; without storage
         * the step is skipped silently.
         */
        private void clearSDCache() {
            if (SdcardDetecter.isValid()) {
                ConfigCache mCache = ConfigCache.getInstance();
                mCache.clearCache(FileUtils.CACHE_MY);
            }
        }
    }

    /**
     * Chains three requests on the background thread: upload the file, store the returned image
     * URL on the user, then refetch the user. It returns null unless the update call reports both
     * a success retcode and a success retResult.
     */
    private class upLoadImageFile extends AsyncTask<Void, Void, String> {

        private String img_path;
        private ProgressDialog mDialog;

        private upLoadImageFile(String _path) {
            this.img_path = _path;
        }

        @Override
        protected String doInBackground(Void... params) {
            String picUploadStr = mHttp.uploadPic(img_path);
            PicUploadBuilder builder = new PicUploadBuilder();
            builder.build(picUploadStr);
            String picUrl = builder.getImgUrl();
            // The user id comes from mPref, so this path depends on a logged-in session having
            // stored it.
            int userId = (Integer) mPref.getData("userid", "int");
            // Only the picture URL is sent; the two null arguments are passed for the other
            // fields.
            String uploadUserStr = mHttp.updateUserInfo(String.valueOf(userId), picUrl, null, null);

            BaseBuilder base = new BaseBuilder();
            base.build(uploadUserStr);

            if (base.getRetcode() == BaseBuilder.INVOKE_SUCCESS && base.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
                return mHttp.getUserInfo();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R
                    .string.picUploading));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
            if (!TextUtils.isEmpty(result)) {
                UserInfoBuilder builder = new UserInfoBuilder();
                builder.build(result);
                // On success the new avatar URL is stored under "logo" in mPref and downloaded
                // again for display. A failed parse or a null result from doInBackground shows the
                // same failure toast.
                if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    User user = builder.getUser();
                    mPref.saveData("logo", user.getAvator());
                    showLongToast(R.string.logoUploaded);
                    new ShowUserLogoTask(userLogo).execute(user.getAvator());
                } else {
                    showLongToast(R.string.logoUploadFail);
                }
            } else {
                showLongToast(R.string.logoUploadFail);
            }
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back press finishes through defaultFinish and consumes the event; every other key goes
        // to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                defaultFinish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
