/*
 * Shows the user's recently viewed shops in a list. When the network is up and the user is logged
 * in, GetViewStepsTask fetches the list through HttpService in the background. Otherwise the shops
 * held in the application's view-step map are copied in directly. Both paths fill mShops, which
 * ShopAdapter reads, so the adapter is notified after each change. An empty result shows the empty
 * image, a missing or failed response shows the error page, and tapping a row passes that shop's
 * id to GetShopTask.
 */
package com.torrania.android.zhezhewang.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.torrania.zhekou.adapter.ShopAdapter;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopListBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyStepsActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Backing list shared with mAdapter and filled by one of the two paths in initStepList.
	 */
	private List<Shop> mShops=new ArrayList<Shop>();//我的足迹
	
	//我的足迹中需要用到的控件
	private ImageView mEmptyView;
	private ErrorPage mErrorPage;
	private ListView mStepList;
	private ShopAdapter mAdapter;
	
	
	private HttpService mHttp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_steps);
		mHttp=new HttpService(this);
		initWidgets();
		initStepList();
	}
	
	private void initWidgets(){
		ImageView back=(ImageView)findViewById(R.id.backMySteps);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		
		mEmptyView=(ImageView)findViewById(R.id.emptyLayout);
		mErrorPage=(ErrorPage)findViewById(R.id.errorSteps);
		mStepList=(ListView)findViewById(R.id.myStepsList);
	}
	
	private void initStepList(){
		// The "picshow" preference decides whether the adapter shows shop pictures.
		boolean isPicShow=(Boolean)mPref.getData("picshow", "boolean");
		mAdapter=new ShopAdapter(this, mShops, imageLoader, ShopAdapter.NOT_NEARBY, isPicShow, false);
		mStepList.setAdapter(mAdapter);
		mStepList.setOnItemClickListener(this);
		
		// Remote steps need both a connection and a logged-in user. If either is missing, the
		// steps kept in the application object are used, and an empty map leads to the empty view.
		if(isNetworkAvailable()&&isUserLogin()){
			new GetViewStepsTask().execute();
		}else{
			if(mApp.getViewSteps().size()!=0){
				Set<Map.Entry<Integer, Shop>> set=mApp.getViewSteps().entrySet();
				Iterator<Map.Entry<Integer, Shop>> ite=set.iterator();
				while(ite.hasNext()){
					Map.Entry<Integer, Shop> entry=ite.next();
					mShops.add(entry.getValue());
				}
				mAdapter.notifyDataSetChanged();
			}else{
				showEmptyView();
			}
		}
	}
	
	private class GetViewStepsTask extends AsyncTask<Void,Void,String>{
		private LoadingDialog mDialog;
		
		@Override
		protected String doInBackground(Void... params) {
			return mHttp.getMyFootSteps();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=new LoadingDialog(MyStepsActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			// An empty response string counts as a failed request, not as an empty list; only a
			// successful parse with zero shops shows the empty view.
			if(TextUtils.isEmpty(result)){
				showErrorView();
			}else{
				ShopListBuilder builder=new ShopListBuilder();
				builder.build(result);
				if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS){
					if(builder.getShops().size()==0){
						showEmptyView();
					}else{
						mShops.addAll(builder.getShops());
						mAdapter.notifyDataSetChanged();
					}
				}else{
					showErrorView();
				}
			}
		
		}	
	}
	
	//显示空页面
	private void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		// isShown() is true only when the view and all its ancestors are visible, so only views
		// currently on screen get hidden.
		if(mErrorPage.isShown()){
			mErrorPage.setVisibility(View.GONE);
		}
		if(mStepList.isShown()){
			mStepList.setVisibility(View.GONE);
		}
	}
	
	//显示错误视图
	private void showErrorView(){
		mErrorPage.setVisibility(View.VISIBLE);
		if(mEmptyView.isShown()){
			mEmptyView.setVisibility(View.GONE);
		}
		if(mStepList.isShown()){
			mStepList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// position indexes mShops directly, which matches the rows because the adapter reads the
		// same list.
		Shop shop=mShops.get(position);
		new GetShopTask(this).execute(shop.getId());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes through defaultFinish like the back image, and returning true
		// stops the default back handling from also running.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
