/*
 * Full-screen dialog that shows one drawable resource stretched to fill the window, with the
 * helper style and window animation, and closes on any touch it receives.
 */
package com.android.torrania.zhekou.view;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torrania.android.zhezhewang.activity.R;

/**
 * 实现帮助对话框
 */
public class HelperDialog extends Dialog {

    public HelperDialog(Context context, int resId) {
        // requestWindowFeature must run before addContentView, because Android rejects window
        // features once content has been added.
        super(context, R.style.helperDialog);
        // 不显示标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(resId);
        // 根据宽高填充
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        this.addContentView(imageView, params);
        this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the dialog closes it, whatever its position or action.
        if (this.isShowing()) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }
}
