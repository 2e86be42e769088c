/*
 * Asks the user to pick a share channel. The mode given at construction picks the noun that is
 * formatted into the title. showDialog then builds and shows a separate AlertDialog whose
 * single-choice list comes from a string array. Picking an entry passes its index to the
 * registered listener and dismisses the dialog.
 */
package com.android.torrania.zhekou.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.torrania.android.zhezhewang.activity.R;

public class ShareDialog extends AlertDialog {

	/**
	 * Channel constants run from 0 to 4, while SHOP to CLIENT below reuse 1 to 4 as title modes,
	 * so the two sets must not be mixed.
	 */
	public static final int SMS = 0;
	public static final int SINA =1;
	public static final int QQ = 2;
	public static final int WEIXIN_FRIENDS = 3;
	public static final int WEIXIN_CIRCLES = 4;

	public static final int SHOP = 1;
	public static final int REMARK = 2;
	public static final int DISCOUNT = 3;
	public static final int CLIENT = 4;
	
	public onShareClickedListener onShareListener;
	private Context mCtx;
	private int mMode = 0;

	public ShareDialog(Context context, int mode) {
		super(context);
		mCtx = context;
		mMode = mode;
	}

	/**
	 * An unknown mode leaves the title null. The list starts with index 0 checked. The listener
	 * must be set before a choice is made, because it is called without a null check.
	 */
	public void showDialog() {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(mCtx);
		Resources res = mCtx.getResources();
		
		mDialog.setIcon(res.getDrawable(android.R.drawable.ic_dialog_info));
		String title = null;
		switch (mMode) {
		case SHOP:
			title = String.format(res.getString(R.string.shareMessage),
					res.getString(R.string.shop));
			break;
		case REMARK:
			title = String.format(res.getString(R.string.shareMessage),
					res.getString(R.string.shareRemark));
			break;
		case DISCOUNT:
			title = String.format(res.getString(R.string.shareMessage),
					res.getString(R.string.discount));
			break;
		case CLIENT:
			title = String.format(res.getString(R.string.shareMessage),
					res.getString(R.string.app_name));
			break;
		default:
			break;
		}
		mDialog.setTitle(title);
		mDialog.setSingleChoiceItems(res.getStringArray(R.array.shareList), 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onShareListener.onShare(which);
						dialog.dismiss();
					}
				});
		mDialog.show();
	}

	public interface onShareClickedListener {
		public abstract void onShare(int which);
	}

	public void setOnShareListener(onShareClickedListener onShareListener) {
		this.onShareListener = onShareListener;
	}
}
