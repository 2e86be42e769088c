/*
 * Loads a shop and its remarks off the UI thread, then opens ShopActivity with them. onPreExecute
 * shows a loading dialog, and doInBackground fetches both JSON texts for the shop id passed to
 * execute. onPostExecute dismisses the dialog, parses the shop text first and the remarks text
 * second, and starts the activity only when both parsers report INVOKE_SUCCESS; any failure shows
 * the netError toast. The context must be an Activity, since it is cast to one for the transition.
 */
package com.android.torrania.zhekou.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.RemarksBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.activity.R;
import com.torrania.android.zhezhewang.activity.ShopActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看商家的任务类
 * 
 */
public class GetShopTask extends AsyncTask<Integer, Void, String>{
	private Context mCtx;
	private LoadingDialog mDialog;
	
	public GetShopTask(Context ctx){
		mCtx = ctx;
	}

	@Override
	protected String doInBackground(Integer... arg0) {
		// Only the first argument is read, as the shop id; the remarks call gets it as an int,
		// with 1 as its second argument.
		HttpService service = new HttpService(mCtx);
		String sjson = service.getShop(String.valueOf(arg0[0]));
		String rjson = service.getShopRemarks(arg0[0], 1);
		// The two JSON strings are joined with a NUL, which no JSON text holds unescaped, and split
		// again in onPostExecute. The separator must match in both places.
		return new StringBuilder(String.valueOf(sjson)).append("\0").append(rjson).toString();
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mDialog.dismiss();
		if(android.text.TextUtils.isEmpty(result)){
			showLongToast(R.string.netError);
		}else{
			// A limit of -1 keeps a trailing empty piece, so strs[1] exists even when the remarks
			// text is empty.
			String[] strs = result.split("\0", -1);
			String sJson = strs[0];
			String rJson = strs[1];
			ShopBuilder sbuilder = new ShopBuilder();
			sbuilder.build(sJson);
			Bundle data = new Bundle();
			if(sbuilder.getRetcode() == BaseBuilder.INVOKE_SUCCESS){//解析存放商家和折扣信息的json串
				data.putParcelable("shop", sbuilder.getShop());
				data.putParcelableArrayList("discounts", (ArrayList<? extends Parcelable>) sbuilder.getDiscounts());
				RemarksBuilder rbuilder = new RemarksBuilder();
				rbuilder.build(rJson);
				if(rbuilder.getRetcode() == BaseBuilder.INVOKE_SUCCESS){//解析存放留言信息的json串
					data.putInt("remark_num", rbuilder.getNumber());
					List<NewRemark> remarks  = rbuilder.getmRemarks();
					// Only the first remark goes into the bundle, under "remarks"; remark_num
					// carries the builder's count.
					if(remarks != null && remarks.size() > 0){
						NewRemark remark = remarks.get(0);
						data.putParcelable("remarks", remark);
					}
					Intent intent = new Intent(mCtx, ShopActivity.class);
					intent.putExtras(data);
					mCtx.startActivity(intent);
					((Activity) mCtx).overridePendingTransition(R.anim.push_left_in,android.R.anim.fade_out);
				}else{
					showLongToast(R.string.netError);
				}
			}else{
				showLongToast(R.string.netError);
			}
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created here, before doInBackground runs, and onPostExecute relies on it
		// being set when it dismisses it.
		mDialog = new LoadingDialog(mCtx);
		mDialog.show();
	}
	private void showLongToast(int strRes){
		Toast.makeText(mCtx, strRes, Toast.LENGTH_LONG).show();
	}

}
