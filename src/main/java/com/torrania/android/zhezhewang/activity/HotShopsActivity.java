/*
 * Lists popular shop remarks for the saved city, ten per page. A new page loads when the list's
 * auto-load listener fires, and tapping a row opens that shop. Every load goes through getShops,
 * which starts a GetHotShopsTask with the city code, the current page and the page size; on
 * success the task appends rows to mShops and advances mPage. These fields are shared state:
 * onPreExecute reads them to show a dialog or a footer spinner, or to cancel once all rows are
 * loaded, and onPostExecute uses the reply to switch between the list, an empty image and an error
 * page.
 */
package com.torrania.android.zhezhewang.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.HotRemarkShop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.HotCommendListBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HotShopsActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Next page to request, starting at 1. It advances only after a page loads successfully, and
	 * clearShopList resets it to 1.
	 */
	private int mPage = 1;
	private ErrorPage mErrorPage;
	private ImageView mEmptyView;
	private LoadListView mShopList;
	private List<HotRemarkShop> mShops = new ArrayList<HotRemarkShop>();
	private HotShopsAdapter mAdapter;
	private String mCityCode;
	/**
	 * Total row count reported by the server; onPreExecute compares mShops.size() with it to stop
	 * paging.
	 */
	private int mTotalNum;
	/**
	 * Lets the no-more-shops toast appear once, until clearShopList resets it.
	 */
	private boolean mShowJustOnce = true;
	AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {
			getShops();
		}
	};
	private class HotShopsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mShops.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.hot_shops_item, null);
				holder = new ViewHolder();
				holder.content = (TextView)convertView.findViewById(R.id.hotShopCommend);
				holder.name = (TextView)convertView.findViewById(R.id.hotShopTitle);
				holder.shopLogo = (ImageView)convertView.findViewById(R.id.hotShopImage);
				holder.source = (TextView)convertView.findViewById(R.id.hotShopSource);
				holder.time = (TextView)convertView.findViewById(R.id.hotShopTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			HotRemarkShop shop = mShops.get(position);
			imageLoader.displayImage(shop.getPhoto(), holder.shopLogo);
			holder.time.setText(shop.getTime());
			holder.source.setText(Enums.REMARK_ADDTYPE.getTypeById(shop.getSource()));
			String name = shop.getAuthor();
			String shopName = shop.getShopname();
			// For author "ab" and shop "cd" the title is "ab@cd". The span runs from index 2 to 5,
			// so "@cd" is coloured in cursorColor.
			String title = name + "@" + shopName;
			SpannableString span = new SpannableString(title);
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cursorColor)), 
					name.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.name.setText(span);
			holder.content.setText(shop.getContent());
			return convertView;
		}
		class ViewHolder {
			TextView name;
			TextView source;
			TextView time;
			TextView content;
			ImageView shopLogo;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_shops);
		initWidgets();	
		mCityCode = (String)new PreferencesUtils(this).getData("citycode", "string");
		getShops();
	}
	private void getShops() {
		// Each call builds a new task because an AsyncTask instance can run only once; the last
		// argument is the page size.
		new GetHotShopsTask().execute(mCityCode, String.valueOf(mPage), String.valueOf(10));
	}
	private void initWidgets() {
		TextView back = (TextView)findViewById(R.id.backHotShops);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
			
		});
		mEmptyView = (ImageView)findViewById(R.id.emptyLayout);
		mErrorPage = (ErrorPage)findViewById(R.id.errorShops);
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {
			@Override
			public void refresh() {
				getShops();
			}
		});
		mShopList = (LoadListView)findViewById(R.id.hotShopsList);
		mAdapter = new HotShopsAdapter();
		mShopList.setAdapter(mAdapter);
		AutoLoadListener loadListener = new AutoLoadListener(autoLoadCallBack);
		mShopList.setOnScrollListener(loadListener);
		mShopList.setOnItemClickListener(this);
	}
	private class GetHotShopsTask extends AsyncTask<String, Void, String> {
		 private LoadingDialog mDialog;
		 private HttpService mHttp = new HttpService(HotShopsActivity.this);
		 @Override
		 protected void onPostExecute(String result) {
			 super.onPostExecute(result);
			 // Hides whichever indicator onPreExecute showed: the dialog if it is up, otherwise
			 // the list footer.
			 if (mDialog != null && mDialog.isShowing()) {
				 mDialog.dismiss();
			 } else {
				 mShopList.setFootViewVisibility(View.GONE);
			 }
			 // An empty result counts as a network failure. If rows are already shown, only a
			 // toast appears and the loaded rows stay visible; if there are none, the error page
			 // replaces the list.
			 if (TextUtils.isEmpty(result)) {
				 if (mShops.size() > 0) {
					 showShortToast(R.string.netError);
				 } else {
				    mShopList.setVisibility(View.GONE);
				    mErrorPage.setVisibility(View.VISIBLE);
				 }
			 } else {
				 HotCommendListBuilder builder = new HotCommendListBuilder();
				 builder.build(result);
				 if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					 mTotalNum = builder.getTotalNum();
					 // A total of zero shows the empty image and clears the list, which also
					 // resets paging.
					 if (mTotalNum == 0) {
						 mEmptyView.setVisibility(View.VISIBLE);
						 mShopList.setVisibility(View.GONE);
						 mErrorPage.setVisibility(View.GONE);
						 clearShopList();
					 } else {
						 mShopList.setVisibility(View.VISIBLE);
						 mEmptyView.setVisibility(View.GONE);
						 mErrorPage.setVisibility(View.GONE);
						 mShops.addAll(builder.getHotShops());
						 // Because the page advances only here, a failed request is retried for
						 // the same page.
						 mPage ++;
						 mAdapter.notifyDataSetChanged();
					 }
				 } else {
					 mErrorPage.setVisibility(View.VISIBLE);
					 mShopList.setVisibility(View.GONE);
					 mEmptyView.setVisibility(View.GONE);
				 }
			 }
		 }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(HotShopsActivity.this);
	        // Once every row is loaded, later scroll triggers are cancelled before the fetch runs.
	        // With ten per page and a total of 30, after three pages mShops holds 30 and mPage is
	        // 4, so the fourth request is cancelled. The first page is never blocked, because of
	        // the mPage check.
	        if (mShops.size() >= mTotalNum && mPage != 1) {
	        	cancel(true); 
	        	if (mShowJustOnce) {
		        	showLongToast(R.string.noMoreShops);
		        	mShowJustOnce = false;
		        }
	        } else if (mPage == 1 && !mErrorPage.isShown()) {
		    	mDialog.show();
		    } else if (mErrorPage.isShown() && isNetworkAvailable()) {
		    	mDialog.show();
		    } else if (mPage > 1 && mShopList.isShown()) {
		    	mShopList.setFootViewVisibility(View.VISIBLE);
		    } 
		}

		@Override
		protected String doInBackground(String... params) {
			return mHttp.getHotCommendList(params[0], params[1], params[2]);
		}
		 
	}
	
	/**
	 * Resets paging so the next getShops starts again from page 1.
	 */
	private void clearShopList() {
		mShops.clear();
		mPage = 1;
		mShowJustOnce = true;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HotRemarkShop shop = mShops.get(position);
		new GetShopTask(HotShopsActivity.this).execute(shop.getShopid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
