/*
 * Shows a centred, untitled dialog that confirms a binding, then closes itself. The int type is
 * compared with the ordinal of BINDTYPE.FIRST to choose which message to show. A delayed message
 * then calls the click listener with the given id and dismisses the dialog.
 */
package com.android.torrania.zhekou.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

public class BindSuccessDialog extends Dialog {

    public enum BINDTYPE {
        FIRST, MANY
    }

    private BindButtonClickListener cickListener;
    private int type;
    private int id;

    /**
     * Runs once, when the delayed message arrives. By then the constructor has stored id, but
     * cickListener must have been set.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            cickListener.onClick(id);
            dismiss();
        }
    };

    public interface BindButtonClickListener {
        void onClick(int id);
    }

    public BindSuccessDialog(Context context, int type, int id) {
        super(context, R.style.bindDialog);
        init(context, type);
        this.type = type;
        this.id = id;
    }

    private void init(Context context, int type) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bind_dialog);

        Resources res = context.getResources();
        TextView content = (TextView) findViewById(R.id.bindDialogText);
        // FIRST has ordinal 0, so only type 0 shows the first-binding text; any other value shows
        // the general success text.
        if (type == BINDTYPE.FIRST.ordinal()) {
            content.setText(res.getText(R.string.bind_first_success));
        } else {
            content.setText(res.getText(R.string.bind_success));
        }

        // The two-second timer starts when the dialog is constructed, not when it is shown.
        handler.sendEmptyMessageDelayed(0, 2000);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCickListener(BindButtonClickListener cickListener) {
        this.cickListener = cickListener;
    }

}
