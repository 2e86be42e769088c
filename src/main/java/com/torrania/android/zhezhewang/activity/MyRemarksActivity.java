/*
 * Lists the current user's remarks, loaded from the server ten at a time. On create,
 * GetRemarksTask fetches page mPage when the network is available; otherwise ReadRemarksTask reads
 * a cached copy from the SD card. Each successful load appends to mRemarks, which the adapter
 * shares, and advances mPage, while the total reported by the server tells later requests when to
 * stop. Scrolling and the error page's refresh both start another GetRemarksTask. The list, the
 * empty image and the error page are switched by showEmptyView, showErrorView and the success
 * path.
 */
package com.torrania.android.zhezhewang.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.torrania.zhekou.adapter.RemarksAdapter;
import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.MyRemarksBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MyRemarksActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private LoadListView mRemarkList;
	private RemarksAdapter mAdapter;
	private ErrorPage mErrorPage;
	private ImageView mEmptyView;

	/**
	 * Shared by reference with RemarksAdapter; tasks append to it and then call
	 * notifyDataSetChanged.
	 */
	private List<NewRemark> mRemarks = new ArrayList<NewRemark>();
	/**
	 * The next page to request; advanced only after a page is appended, so a failed request
	 * retries the same page.
	 */
	private int mPage = 1; // 页数
	/**
	 * The server's total, 0 until the first successful load; GetRemarksTask compares it with
	 * mRemarks.size() to stop paging.
	 */
	private int mTotalNumeber = 0; // 评论总数量
	/**
	 * Makes the "no more remarks" toast appear at most once per activity instance.
	 */
	private boolean mShowJustOnce = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_remarks);
		initWidgets();
		initList();
	}

	private void initWidgets() {
		ImageView back = (ImageView) findViewById(R.id.backMyRemarks);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				defaultFinish();
			}
		});
		mEmptyView = (ImageView) findViewById(R.id.emptyLayout);

		mErrorPage = (ErrorPage) findViewById(R.id.errorRemarks);
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {

			@Override
			public void refresh() {
				new GetRemarksTask().execute(mPage);
			}
		});
	}

	private void initList() {
		mRemarkList = (LoadListView) findViewById(R.id.myRemarksList);
		// imageLoader is not declared here and comes from BaseActivity.
		mAdapter = new RemarksAdapter(this, mRemarks, imageLoader);
		mRemarkList.setAdapter(mAdapter);
		mRemarkList.setOnScrollListener(new AutoLoadListener(autoLoadCallBack));
		mRemarkList.setOnItemClickListener(this);
		initListData();
	}

	private void initListData() {
		if (isNetworkAvailable())
			new GetRemarksTask().execute(mPage); // 默认页数为1
		else
			readRemarksFromSd();
	}

	private class GetRemarksTask extends AsyncTask<Integer, Void, String> {
		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(Integer... params) {
			HttpService service = new HttpService(MyRemarksActivity.this);
			return service.getMyRemarks(params[0], 10);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MyRemarksActivity.this);
			// Example: with a total of 25 and page size 10, after three pages mRemarks holds 25
			// and mPage is 4, so the task is cancelled and onPostExecute is skipped. The later
			// branches choose feedback: a dialog for page 1, a dialog on retry from the error page
			// only when online, otherwise the list footer.
			if (mRemarks.size() >= mTotalNumeber && mPage != 1) {
				cancel(true);
				if (mShowJustOnce) {
					showLongToast(R.string.noMoreRemarks);
					mShowJustOnce = false;
				}
			} else if (mPage == 1 && !mErrorPage.isShown()) {
				mDialog.show();
			} else if (mErrorPage.isShown() && isNetworkAvailable()) {
				mDialog.show();
			} else if (mPage > 1 && mRemarkList.isShown()) {
				mRemarkList.setFootViewVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A showing dialog means the blocking path was used; otherwise the footer may be
			// showing and is hidden.
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			else
				mRemarkList.setFootViewVisibility(View.GONE);
			// An empty response opens the error page only when offline; when online a toast is
			// shown and the current view stays.
			if (TextUtils.isEmpty(result) && !isNetworkAvailable()) {
				showErrorView();
			} else if (TextUtils.isEmpty(result) && isNetworkAvailable()) {
				showShortToast(R.string.netError);
			} else {
				MyRemarksBuilder builder = new MyRemarksBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					mTotalNumeber = builder.getRemarkTotalNum();
					// A total of 0 shows the empty image and leaves mPage at its value.
					if (mTotalNumeber == 0) {
						showEmptyView();
					} else {
						mRemarks.addAll(builder.getRemarks());

						// 从配置文件中获取用户头像和用户名
						String userLogo = (String) mPref.getData("logo",
								"string");
						String userName = (String) mPref.getData("nick",
								"string");
						// Every remark, including those from earlier pages, gets the name and logo
						// stored in preferences.
						for (NewRemark remark : mRemarks) {
							remark.setAuthor(userName);
							remark.setAuthor_logo(userLogo);
						}

						mAdapter.notifyDataSetChanged();
						mRemarkList.setVisibility(View.VISIBLE);
						mErrorPage.setVisibility(View.GONE);
						mPage++;
					}
				} else {
					showShortToast(R.string.netError);
				}
			}
		}
	}

	private class ReadRemarksTask extends AsyncTask<Void, Void, String> {

		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(Void... params) {
			String content = null;
			// Without a usable card, content stays null and onPostExecute shows the empty image.
			if (SdcardDetecter.isValid()) {
				ConfigCache cache = ConfigCache.getInstance();
				content = cache.readCacheFile(FileUtils.CACHE_MY, "remarks");
			}
			return content;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MyRemarksActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String content) {
			super.onPostExecute(content);
			mDialog.dismiss();
			if (TextUtils.isEmpty(content))
				showEmptyView();
			else {
				MyRemarksBuilder builder = new MyRemarksBuilder();
				builder.build(content);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					List<NewRemark> remarks = builder.getRemarks();
					if (remarks != null && remarks.size() > 0) {
						// The cached copy is the server's first page, so the end of the list goes
						// on with the next one.
						mTotalNumeber = builder.getRemarkTotalNum();
						mPage++;
						mRemarks.addAll(remarks);
						String userLogo = (String) mPref.getData("logo",
								"string");
						// Only the logo is filled in here; author names stay as parsed from the
						// cache.
						for (NewRemark remark : mRemarks) {
							remark.setAuthor_logo(userLogo);
						}
						mAdapter.notifyDataSetChanged();
						mRemarkList.setFootViewVisibility(View.GONE);
					} else {
						showEmptyView();
					}
				} else {
					showEmptyView();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled on key down and closes through defaultFinish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The position indexes mRemarks directly, so rows and list entries must stay in the same
		// order.
		NewRemark remark = mRemarks.get(position);
		new GetShopTask(this).execute(remark.getShopId());
	}

	/**
	 * Shows the empty image and hides the list and error page if they are showing.
	 */
	private void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		if (mRemarkList.isShown())
			mRemarkList.setVisibility(View.GONE);
		if (mErrorPage.isShown())
			mErrorPage.setVisibility(View.GONE);
	}

	/**
	 * Shows the error page and hides the list and empty image if they are showing.
	 */
	private void showErrorView() {
		mErrorPage.setVisibility(View.VISIBLE);
		if (mRemarkList.isShown())
			mRemarkList.setVisibility(View.GONE);
		if (mEmptyView.isShown())
			mEmptyView.setVisibility(View.GONE);
	}

	private void readRemarksFromSd() {
		new ReadRemarksTask().execute();
	}

	/**
	 * Each call starts a GetRemarksTask for mPage; that task's onPreExecute cancels it once every
	 * remark is loaded.
	 */
	AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {

		@Override
		public void execute() {
			new GetRemarksTask().execute(mPage);
		}

	};

}
