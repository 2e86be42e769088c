/*
 * Collects a shop review (text, spending per person, two slider scores and an optional photo) and
 * posts it to the server on a background task. A photo is chosen from the camera or the gallery.
 * onActivityResult shows a thumbnail over a background image and writes a 600x600-bounded copy
 * into a cache folder; that copy's path is kept in the static field mScaledImagePath. The original
 * photo path is kept in the static field img_path and saved across recreation. submit checks the
 * text length and starts SubmitRemarkTask, which uploads the picture first and then the review. On
 * success the new NewRemark is returned to the caller under REMARK with RESULT_OK.
 */
package com.torrania.android.zhezhewang.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.PicUploadBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 发表店铺点评界面
 * 
 * 
 */
public class AddRemarkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that submit reads from the launching intent to get the shop id.
     */
    public static final String SHOPID = "shopid";

    /**
     * Result extra key under which the created NewRemark is returned to the caller.
     */
    public static final String REMARK = "remark";

    public static final int REQUEST_CODE = 0x0b;

    /**
     * Request codes for startActivityForResult. onActivityResult checks only GET_FROM_PICALBUM, so
     * any other successful request is handled as a camera capture.
     */
    private final int GET_FROM_CAMERA = 0x01;

    private final int GET_FROM_PICALBUM = 0x02;

    private ImageView mUploadImage;

    private ImageView mRemarkPic;

    private EditText mRemarkEditText;

    private Resources mRes;

    // 人均消费
    private EditText mPerFeeEditText;

    // 输入字数统计
    private TextView mTextNumberLeft;

    // 环境评分，服务评分
    private SeekBar mEnvironmentBar, mServiceBar;

    /**
     * Scores from "1" to "5" written by mSeekBarListener. The task parses them as integers.
     */
    private String mEnvironment, mService;

    /**
     * Folder under the external storage root where camera captures are written.
     */
    private static final String IMAGE_PATH = "/zhekou/image";

    /**
     * Used only by the remaining-characters label. submit checks the minimum alone.
     */
    private static final int TEXT_NUMBER_MAX = 100;

    private static final int TEXT_NUMBER_MIN = 15;

    /**
     * Bundle key under which onSaveInstanceState stores img_path and onCreate reads it back.
     */
    private static final String IMAGE_URL = "image_url";

    /**
     * Bounds passed to BitmapUtils.getScaledBitmap when making the copy that is uploaded.
     */
    private static final int PIC_WIDTH = 600;

    private static final int PIC_HEIGHT = 600;

    // 用来缓存等全尺寸拍摄照片的图片地址，生成缩小的图片
    private static String img_path = null;

    // 缩放后图片的缓冲路径
    private static String mScaledImagePath = null;

    // 缓存容量为1G
    private static final long CACHE_MAX_CAPACITY = 1024 * 1024 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_remark);
        mRes = getResources();
        // The static paths outlive the activity instance, so a fresh start clears both. A restore
        // brings back only img_path; mScaledImagePath keeps whatever static value is already
        // there.
        if (savedInstanceState == null) {
            img_path = null;
            mScaledImagePath = null;
        } else {
            img_path = savedInstanceState.getString(IMAGE_URL);
        }
        initWidgets();
    }

    /**
     * Finds the views, wires click handlers and the character counter, and starts both score bars
     * at 100.
     */
    private void initWidgets() {
        // 初始化SeekBar
        ImageView back = (ImageView) findViewById(R.id.backAddRemark);
        back.setOnClickListener(this);
        mEnvironmentBar = (SeekBar) findViewById(R.id.environSeekBar);
        mServiceBar = (SeekBar) findViewById(R.id.serviceSeekBar);
        // The listener is registered before setProgress, so the initial position is reported
        // through it and fills mEnvironment and mService before any submit.
        mEnvironmentBar.setOnSeekBarChangeListener(mSeekBarListener);
        mEnvironmentBar.setProgress(100);
        mServiceBar.setOnSeekBarChangeListener(mSeekBarListener);
        mServiceBar.setProgress(100);

        // 初始化选择照片
        mUploadImage = (ImageView) findViewById(R.id.remarkPhoto);
        mUploadImage.setOnClickListener(this);

        mRemarkPic = (ImageView) findViewById(R.id.cameraImage);
        mRemarkPic.setOnClickListener(this);

        // 点评提交按钮
        TextView submit = (TextView) findViewById(R.id.submitRemark);
        submit.setOnClickListener(this);

        mTextNumberLeft = (TextView) findViewById(R.id.textNumberLeft);

        mPerFeeEditText = (EditText) findViewById(R.id.perFeeEditText);
        mRemarkEditText = (EditText) findViewById(R.id.remarkEditText);
        mRemarkEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Shows how many characters are left. For example, 40 typed gives 100 - 40 = 60 in
                // the textNumLeft format; 100 or more shows the over-limit message instead.
                if (length < TEXT_NUMBER_MAX) {
                    String text = getResources().getString(R.string.textNumLeft);
                    text = String.format(text, TEXT_NUMBER_MAX - length);
                    mTextNumberLeft.setText(text);
                } else {
                    mTextNumberLeft.setText("已超出字数限制");
                }
            }
        });
    }

    public void onClick(View v) {
        // The placeholder opens the source picker. The shown picture opens the removal
        // confirmation.
        switch (v.getId()) {
            case R.id.backAddRemark:
                defaultFinish();
                break;
            case R.id.remarkPhoto:
                getPicDialog();
                break;
            case R.id.cameraImage:
                deletePicDialog();
                break;
            case R.id.submitRemark:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * 获取照片对话框
     * 
     */
    private void getPicDialog() {
        // Choosing item 0 launches the camera and any other item opens the gallery. The dialog is
        // dismissed after a tap; the preselected item does nothing until tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mRes.getString(R.string.picUpload));
        builder.setSingleChoiceItems(mRes.getStringArray(R.array.picUploadWays), 0,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            getFromCamera();
                        } else {
                            getFromPicAlbum();
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 照片删除对话框
     * 
     */
    private void deletePicDialog() {
        // The negative button has a null listener, so it only closes the dialog and keeps the
        // picture.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mRes.getString(R.string.cancelPicUpload));
        builder.setMessage(mRes.getString(R.string.cancelPicUpload));
        builder.setPositiveButton(mRes.getString(R.string.sure), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Clears the original image path and restores the upload placeholder. The
                // scaled upload path is cleared too, so the removed photo is not uploaded.
                img_path = null;
                mScaledImagePath = null;
                mUploadImage.setVisibility(View.VISIBLE);
                mRemarkPic.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton(mRes.getString(R.string.no), null);
        builder.show();
    }

    private void getFromCamera() {
        // getTimeStamp has day granularity, so every capture on the same day gets the same name,
        // and createFile deletes the earlier file first.
        String fileName = getTimeStamp() + ".jpg";
        File tmpFile = createFile(fileName);
        if (tmpFile != null) {
            Uri originalUri = Uri.fromFile(tmpFile);
            // img_path is set before the camera starts because the camera returns no path;
            // onActivityResult reads this static value, which onSaveInstanceState also preserves.
            img_path = tmpFile.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
            startActivityForResult(intent, GET_FROM_CAMERA);
        }
    }

    private void getFromPicAlbum() {
        // Asks any app offering images for content. onActivityResult resolves the returned Uri to
        // a file path.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, GET_FROM_PICALBUM);
    }

    private File createFile(String fileName) {
        String imgPath;
        // Uses a fixed folder on mounted external storage. Otherwise it falls back to the app's
        // external cache path, or its internal cache when there is no external one.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + IMAGE_PATH;
        } else {
            imgPath = getAppExternalCacheDir() + "/img";
        }
        File myfile = new File(imgPath, fileName);
        // An existing file with the same name is deleted, so a new capture replaces it.
        if (myfile.exists()) {
            myfile.delete();
        }
        // 目录不存在时先创建
        myfile.getParentFile().mkdirs();
        try {
            // A creation failure is only printed, and the File object is returned anyway.
            myfile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myfile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored and leave the current picture state as it is.
        if (resultCode == RESULT_OK) {
            // Decoded on every result. The thumbnail is drawn over it to make the preview that is
            // shown.
            Bitmap background = BitmapFactory.decodeResource(mRes, R.drawable.bg_uploadphoto);
            Bitmap uploadBitmap = null, thumbnailBitmap = null, targetBitmap = null;
            if (requestCode == GET_FROM_PICALBUM) {
                Uri uri = data.getData();
                String[] proj = { MediaStore.Images.Media.DATA };
                // Maps the content Uri to a file path through the media store's DATA column,
                // because BitmapUtils works on paths.
                Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
                // An app outside the media store may answer no cursor, no data column or no row.
                int actual_image_column_index = actualimagecursor == null ? -1
                        : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                img_path = actual_image_column_index >= 0 && actualimagecursor.moveToFirst()
                        ? actualimagecursor.getString(actual_image_column_index) : null;
                if (img_path != null) {
                    // The thumbnail is a square whose side comes from the dimension resource.
                    int width = mRes.getDimensionPixelSize(R.dimen.remarkThumbnailWidth);
                    thumbnailBitmap = BitmapUtils.getScaledBitmap(img_path, width, width);
                    if (thumbnailBitmap != null) {
                        targetBitmap = BitmapUtils.getOverlyingBitmap(background, thumbnailBitmap);
                        mUploadImage.setVisibility(View.GONE);
                        mRemarkPic.setVisibility(View.VISIBLE);
                        mRemarkPic.setImageBitmap(targetBitmap);
                    } else {
                        // Even when no thumbnail can be made, the upload copy below is still tried
                        // from the same path.
                        showShortToast(R.string.cannotHandleThisPic);
                    }
                    // 生成上传用的照片
                    uploadBitmap = BitmapUtils.getScaledBitmap(img_path, PIC_WIDTH, PIC_HEIGHT);
                    if (uploadBitmap != null) {
                        // The cache path is replaced only when scaling succeeds; otherwise the
                        // earlier value stays and would be uploaded.
                        mScaledImagePath = writeBitmapToCache(uploadBitmap);
                    }

                }
            } else {
                // 当是相机拍摄的照片时，直接显示即可，img_path变量的值已经设定
                if (!TextUtils.isEmpty(img_path)) {
                    // Same preview and upload-copy steps as the gallery branch, using the path
                    // fixed in getFromCamera or restored in onCreate.
                    int width = mRes.getDimensionPixelSize(R.dimen.remarkThumbnailWidth);
                    thumbnailBitmap = BitmapUtils.getScaledBitmap(img_path, width, width);
                    targetBitmap = BitmapUtils.getOverlyingBitmap(background, thumbnailBitmap);
                    mUploadImage.setVisibility(View.GONE);
                    mRemarkPic.setVisibility(View.VISIBLE);
                    mRemarkPic.setImageBitmap(targetBitmap);
                    // 生成上传用的照片
                    uploadBitmap = BitmapUtils.getScaledBitmap(img_path, PIC_WIDTH, PIC_HEIGHT);
                    if (uploadBitmap != null) {
                        mScaledImagePath = writeBitmapToCache(uploadBitmap);
                    }

                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the original photo path is saved. The scaled path relies on its static field
        // surviving.
        if (!TextUtils.isEmpty(img_path)) {
            outState.putString(IMAGE_URL, img_path);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed through defaultFinish, the same exit the back icon
        // uses.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            defaultFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 点评提交
     * 
     */
    private void submit() {
        String content = mRemarkEditText.getText().toString();
        // Empty text shows one prompt. Text of 1 to 14 characters, say 10, shows the too-short
        // prompt. Only 15 or more characters proceed.
        if (TextUtils.isEmpty(content)) {
            showShortToast(R.string.saySomething);
        } else {
            int length = content.length();
            if (length < TEXT_NUMBER_MIN) {
                showShortToast(R.string.textNumTooSmall);
            } else {
                String perFee = mPerFeeEditText.getText().toString();
                String shopId = getIntent().getStringExtra(SHOPID);
                // The argument order must match the indices read in doInBackground. The empty
                // string at index 3 fills the total-score slot, which the task recomputes. A null
                // mScaledImagePath means no picture.
                new SubmitRemarkTask().execute(shopId, content, mScaledImagePath, "", mEnvironment, mService, perFee);
            }
        }
    }

    /**
     * 缩放至合适尺寸，写入磁盘缓存
     * 
     * @param b
     */
    private String writeBitmapToCache(Bitmap b) {
        String timeStamp = getTimeStamp();
        String path = null;
        // The app's internal cache is used when SdcardDetecter reports no valid card; otherwise
        // the external cache from getAppExternalCacheDir is used.
        if (!SdcardDetecter.isValid()) {
            path = getCacheDir().getAbsolutePath() + File.separator;
        } else {
            path = getAppExternalCacheDir() + File.separator;
        }
        // The capacity check runs before the new file is written, so the new file is not counted
        // in this pass.
        examineCacheCapacity(path);
        // The name is the day stamp plus ".jpg", so a second photo on the same day overwrites the
        // first copy.
        path = new StringBuffer().append(path).append(timeStamp).append(".jpg").toString();
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // JPEG at quality 100. The 600x600 scaling, not the compression level, is what limits
            // the size.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned even when creating or writing the file failed; the failure is only
        // printed.
        return path;
    }

    /**
     * 计算缓存路径的下文件总容量大小，如果大于规定容量，则全部删除，以保证客户端不会占用太大磁盘空间
     * 
     * @param cachePath
     */
    private void examineCacheCapacity(String cachePath) {
        File cacheDir = new File(cachePath);
        // Only the direct entries of the folder are summed, using File.length() for each one.
        File[] fileList = cacheDir.listFiles();
        long cacheSize = 0;
        if (fileList.length != 0) {
            for (File f : fileList) {
                cacheSize += f.length();
            }
        }
        // Once the total exceeds 1024*1024*1024 = 1,073,741,824 bytes, every listed entry is
        // deleted, not just the oldest.
        if (cacheSize > CACHE_MAX_CAPACITY) {
            for (File f : fileList) {
                f.delete();
            }
        }
    }

    /**
     * 读取应用外部缓存目录，SDK 8以上有系统API，之下采取手动拼接
     * 
     * @return
     */
    @SuppressLint("NewApi")
    private String getAppExternalCacheDir() {
        String path;
        // From API 8 the platform's external cache is used, falling back to the internal cache
        // when it is unavailable. Older versions build the standard Android/data/<package>/cache
        // path under the external storage root.
        if (Build.VERSION.SDK_INT >= 8) {
            path = (getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir()).getPath();
        } else {
            path = "/Android/data/" + getPackageName() + "/cache";
            path = Environment.getExternalStorageDirectory().getPath() + path;
        }
        return path;
    }

    /**
     * 获取日期字符串
     * 
     * @return
     */
    private String getTimeStamp() {
        // Gives eight digits for the current day in the default locale, so every call within one
        // day returns the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String timeStamp = sdf.format(new Date());
        return timeStamp;
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Any bar other than the environment bar is treated as the service bar.
            if (seekBar == mEnvironmentBar) {
                mEnvironment = convertToPoint(progress);
            } else {
                mService = convertToPoint(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        private String convertToPoint(int progress) {
            // Maps progress in 20-wide bands: 0-20 gives "1", 21-40 "2", 41-60 "3", 61-80 "4",
            // 81-100 "5". For example, 55 gives "3". Values outside 0-100 give an empty string.
            String point = "";
            if (progress >= 0 && progress <= 20)
                point = "1";
            else if (progress > 20 && progress <= 40)
                point = "2";
            else if (progress > 40 && progress <= 60)
                point = "3";
            else if (progress > 60 && progress <= 80)
                point = "4";
            else if (progress > 80 && progress <= 100)
                point = "5";
            return point;
        }

    };

    /**
     * 提交点评任务
     * 
     * 
     */
    private class SubmitRemarkTask extends AsyncTask<String, Void, String> {

        /**
         * These fields are filled in doInBackground and read in onPostExecute. AsyncTask runs the
         * two in that order, which is what makes the "0" defaults only placeholders.
         */
        private ProgressDialog mDialog;

        private String mContent;

        // 环境评分
        private String mEnviroment = "0";

        // 服务评分
        private String mService = "0";

        private String mPicUrl = "";

        private String mPrice;

        @Override
        protected String doInBackground(String... params) {
            // Positional arguments in the order built by submit: shop id, content, scaled image
            // path, score placeholder, environment, service, and spending.
            String sid = params[0];
            mContent = params[1];
            String image = params[2];
            String scoreTot = params[3];
            mEnviroment = params[4];
            mService = params[5];
            mPrice = params[6];
            HttpService httpService = new HttpService(AddRemarkActivity.this);
            // The picture is uploaded only when a scaled path exists. If the upload answer is
            // empty, mPicUrl stays "" and the review is posted without a picture.
            if (!TextUtils.isEmpty(image)) {
                String picJson = httpService.uploadPic(image);
                if (!TextUtils.isEmpty(picJson)) {
                    PicUploadBuilder picBuilder = new PicUploadBuilder();
                    picBuilder.build(picJson);
                    mPicUrl = picBuilder.getImgUrl();
                }
            }
            // Integer average of the two scores, replacing the placeholder argument. For example,
            // environment 5 and service 4 give (5 + 4) / 2 = 4.
            scoreTot = String.valueOf((Integer.parseInt(mEnviroment) + Integer.parseInt(mService)) / 2);
            String result = httpService.addShopRemark(sid, mContent, mPicUrl, scoreTot, mEnviroment, mService, mPrice);
            return result;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts, and dismissed in
            // onPostExecute.
            mDialog = ProgressDialog.show(AddRemarkActivity.this, "", mRes.getString(R.string.addRemarking));
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // An empty response counts as a failure. Otherwise both the invocation code and the
            // return result must signal success.
            if (TextUtils.isEmpty(result)) {
                showLongToast(R.string.addRemarkError);
            } else {
                BaseBuilder builder = new BaseBuilder();
                builder.build(result);
                if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
                    showLongToast(R.string.addRemarkSuccess);
                    // 把新增加的点评返回给需求方
                    NewRemark remark = new NewRemark();
                    // Author name, type and logo come from the stored preferences, not from the
                    // server response.
                    String userName = (String) mPref.getData("nick", "string");
                    String userType = (String) mPref.getData("type", "string");
                    // 点评者
                    remark.setAuthor(userName);
                    // 点评内容
                    remark.setContent(mContent);

                    remark.setAuthor_type(userType);
                    remark.setPrice(mPrice);
                    Calendar c = Calendar.getInstance();
                    String timeStr = "%s月%s日 %s:%s";
                    // Calendar.MONTH is zero-based, hence the +1. The hour and minute are not
                    // zero-padded, so 9:05 shows as "9:5".
                    timeStr = String.format(timeStr, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    // 点评时间
                    remark.setTime(timeStr);
                    // 点评来源
                    remark.setSource(Enums.REMARK_ADDTYPE.ANDROID.ordinal());
                    // 点评分数
                    int star = (Integer.parseInt(mEnviroment) + Integer.parseInt(mService)) / 2;
                    // Recomputed with the same integer average that was sent as the total score.
                    remark.setStar(String.valueOf(star));

                    String userLogo = (String) mPref.getData("logo", "string");
                    remark.setAuthor_logo(userLogo);

                    // The picture is set only when the upload returned a URL.
                    if (!TextUtils.isEmpty(mPicUrl)) {
                        remark.setPic(mPicUrl);
                    }

                    Intent intent = new Intent();
                    intent.putExtra(REMARK, remark);
                    // The caller receives the new remark as an extra under REMARK, then the screen
                    // closes through defaultFinish.
                    setResult(RESULT_OK, intent);
                    defaultFinish();
                } else {
                    showLongToast(R.string.addRemarkError);
                }
            }
        }

    }

}
