/*
 * Login prompt: show builds and shows a new AlertDialog with the stored message and "go login" and
 * "no" buttons, and the first button calls the optional listener before closing.
 */
package com.android.torrania.zhekou.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torrania.android.zhezhewang.activity.R;

/**
 * 实现登录对话框
 *
 */
public class LoginDialog extends Dialog{
	private String mMessage;
	private Context mCtx;
	private GoLoginClickListener goLoginClickListener;  
	
	public LoginDialog(Context context) {
		super(context);
		mCtx = context;
		mMessage = context.getResources().getString(R.string.loginFirst);
	}
	
	public LoginDialog(Context ctx, String message) {
		super(ctx);
		mCtx = ctx;
		this.mMessage = message;
	}
	
	@Override
	public void show() {
		// A new AlertDialog is built on every show; this Dialog's own window is not shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.promote);
		builder.setMessage(mMessage);
		builder.setPositiveButton(R.string.goLogin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(goLoginClickListener != null){
                            goLoginClickListener.goLogin();
                        }
                        dialog.dismiss();
                    }
                });
		// With a null listener the negative button only closes the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	public void setGoLoginClickListener(GoLoginClickListener goLoginClickListener) {
		this.goLoginClickListener = goLoginClickListener;
	}
	
	public interface GoLoginClickListener{
		public void goLogin();
	}
}
