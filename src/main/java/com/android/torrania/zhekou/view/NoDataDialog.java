/*
 * Shows a prompt that there is no data, with a single back button that closes it and then runs the
 * caller's callback. showDialog shows a fresh dialog built by AlertDialog.Builder, not this
 * instance, so this object only holds the context and the callback. Each call to showDialog shows
 * one more dialog.
 */
package com.android.torrania.zhekou.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.torrania.android.zhezhewang.activity.R;

public class NoDataDialog extends AlertDialog {
    
    private NoDataCallBack callBack;
    private Context mContext;

    public NoDataDialog(Context context, NoDataCallBack callBack) {
        super(context);
        this.mContext = context;
        this.callBack = callBack;
    }

    public void showDialog(){
        AlertDialog.Builder builder = new Builder(mContext);
        Resources res = mContext.getResources();
        builder.setTitle(res.getString(R.string.prompt));
        builder.setMessage(res.getString(R.string.noKeyStores));
        builder.setNegativeButton(res.getString(R.string.back), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
                // The callback is given in the constructor and must be non-null; it runs after
                // dismiss has been requested.
                callBack.execute();
            }
        });
        
        builder.show();
    }
    
    /**
     * 可以重写改变点击取消按钮的动作
     *
     */
    public interface NoDataCallBack{
        public void execute();
    }
}
