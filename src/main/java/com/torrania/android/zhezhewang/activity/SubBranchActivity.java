/*
 * Lists the branches of a shop and opens a branch when tapped. onCreate reads the shop and group
 * id strings from the Intent and starts GetSubbranchTask. That task shows a loading dialog,
 * fetches through mHttp.getSellerBranch and parses the reply with ShopListBuilder. It appends the
 * shops into mShops, which backs ShopAdapter. Tapping a row passes that shop's id to GetShopTask.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.android.torrania.zhekou.adapter.ShopAdapter;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.ShopListBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SubBranchActivity extends BaseActivity implements OnItemClickListener{
	public static final String SHOPID = "shopid";
	public static final String GROUPID = "groupid";
	
	private LoadListView mList;
	private List<Shop> mShops;
	private ShopAdapter mAdapter;
	private HttpService mHttp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subbranch);
		TextView back = (TextView) findViewById(R.id.backSubbranch);
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		mHttp = new HttpService(this);
		mShops = new ArrayList<Shop>();
		mList = (LoadListView) findViewById(R.id.subbranchShopList);
		// The "picshow" preference, set by a switch in SystemSettingActivity, decides whether the
		// list shows pictures.
		boolean isPicShow = (Boolean) mPref.getData("picshow", "boolean");
		mAdapter = new ShopAdapter(this, mShops, imageLoader, "not_nearby", isPicShow, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		
		Intent intent = getIntent();
		String shopid = intent.getStringExtra(SHOPID);
		String groupid = intent.getStringExtra(GROUPID);
		new GetSubbranchTask().execute(shopid, groupid);
	}
	private class GetSubbranchTask extends AsyncTask<String, Void, String>{

		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(String... params) {
			return mHttp.getSellerBranch(params[0], params[1]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// mDialog is created in onPreExecute, so the null check only guards the dismiss.
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			if(TextUtils.isEmpty(result)){
				showShortToast(R.string.netError);
			}else{
				ShopListBuilder builder = new ShopListBuilder();
				builder.build(result);
				List<Shop> shops = builder.getShops();
				// An empty shop list gets the same network-error toast as an empty reply, and the
				// list is left unchanged.
				if(shops.size() > 0){
					mShops.addAll(shops);
					mAdapter.notifyDataSetChanged();
				}else{
					showShortToast(R.string.netError);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(SubBranchActivity.this);
			mDialog.show();
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The position indexes mShops directly, because the adapter was built over that list.
		Shop shop = mShops.get(position);
		new GetShopTask(this).execute(shop.getId());
	}
}
