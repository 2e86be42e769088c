/*
 * Centered, wrap-content dialog built from the loading layout, whose message text can be changed
 * while it is shown.
 */
package com.android.torrania.zhekou.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

public class LoadingDialog extends Dialog {
    private TextView mLoadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.baseDialog);
        this.setContentView(R.layout.loading);
        mLoadingText = (TextView) this.findViewById(R.id.loadingText);
        // getAttributes returns the window's params; they are changed here and written back with
        // setAttributes so the new gravity and size take effect.
        WindowManager.LayoutParams params = this.getWindow()
                .getAttributes();
        // 把该属性改为居中
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(params);
    }

    /**
     * 设置加载页面文字
     *
     * @param text 文字
     */
    public void setLoadingText(String text) {
        mLoadingText.setText(text);
    }
}
