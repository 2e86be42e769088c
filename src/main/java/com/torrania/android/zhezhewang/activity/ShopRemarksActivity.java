/*
 * Shows a shop's remarks as a paged list that loads more pages as the user scrolls. onCreate reads
 * the shop id and total remark count from the Intent and starts GetRemarksTask for page 1. Each
 * successful page is appended to mRemarks and advances mPage, and the AutoLoadListener callback
 * fetches the next page. mRemarks backs the adapter and is shared by the paging task,
 * AddLikeAsyncTask and the remark returned by AddRemarkActivity, so list positions index it
 * directly. Adding a remark needs a logged-in user; otherwise a dialog leads to LoginActivity.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.adapter.RemarksAdapter;
import com.android.torrania.zhekou.adapter.RemarksAdapter.onRemarkLikeClickListener;
import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.RemarksBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.AutoLoadListener.AutoLoadCallBack;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.ErrorPage.onErrorRefreshHandler;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.android.torrania.zhekou.view.LoginDialog;
import com.android.torrania.zhekou.view.LoginDialog.GoLoginClickListener;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ShopRemarksActivity extends BaseActivity implements OnClickListener {
	/**
	 * Intent extra keys; SHOPID and REMARKS_TOTALNUM are read as ints in onCreate.
	 */
	public static final String SHOPID = "shopid";
	public static final String REMARKS_TOTALNUM = "totalnum";
	public static final String REMARKS = "remarks";

	private LoadListView mRemarksList;
	private RemarksAdapter mAdapter;
	private LoadingDialog mLoadingDialog;
	private ErrorPage mErrorView;
	private ImageView mEmptyView;

	private int mShopId;
	/**
	 * Next page to request. It starts at 1 and only advances after a successful page, so a failed
	 * or rejected load asks for the same page again.
	 */
	private int mPage = 1;
	/**
	 * Total remark count from the caller. onPreExecute stops paging once mRemarks holds this many:
	 * with a total of 20 and 20 remarks loaded after page 2, the next request for page 3 is
	 * cancelled.
	 */
	private int mTotalNumber = 0;
	private List<NewRemark> mRemarks = new ArrayList<NewRemark>();

	/**
	 * Keeps the "no more remarks" toast to the first cancelled fetch rather than every scroll to
	 * the end.
	 */
	private boolean mShowJustOnce = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop_remarks);
		ImageView addRemark = (ImageView) findViewById(R.id.addShopRemark);
		ImageView back = (ImageView) findViewById(R.id.backShopRemarks);
		addRemark.setOnClickListener(this);
		back.setOnClickListener(this);

		mErrorView = (ErrorPage) findViewById(R.id.errorRemarks);
		mEmptyView = (ImageView) findViewById(R.id.emptyLayout);

		Intent intent = getIntent();

		mRemarksList = (LoadListView) findViewById(R.id.shopRemarksList);
		// The adapter is built over mRemarks itself, so changing that list and calling
		// notifyDataSetChanged refreshes the rows.
		mAdapter = new RemarksAdapter(this, mRemarks, imageLoader);
		mRemarksList.setAdapter(mAdapter);
		AutoLoadListener listener = new AutoLoadListener(mLoadCallback);
		mRemarksList.setOnScrollListener(listener);
		mAdapter.setOnRemarkLikeClickListener(onRemarkLikeClickListener);

		mTotalNumber = intent.getIntExtra(REMARKS_TOTALNUM, 0);
		mShopId = intent.getIntExtra(SHOPID, 0);
		mLoadingDialog = new LoadingDialog(this);
		// First load with mPage 1, which onPreExecute never cancels, even when the total is 0.
		new GetRemarksTask().execute(mShopId, mPage);
	}

	/**
	 * The scroll listener calls this to load more. It requests whatever page mPage holds, and the
	 * cap check in onPreExecute decides whether the request goes ahead.
	 */
	AutoLoadCallBack mLoadCallback = new AutoLoadCallBack() {
		@Override
		public void execute() {
			new GetRemarksTask().execute(mShopId, mPage);
		}
	};

	onRemarkLikeClickListener onRemarkLikeClickListener = new onRemarkLikeClickListener() {
		@Override
		public void onRemarkLikeClick(int remarkItem, ImageView replyLikePic, TextView replyLikeNums) {
			// The row position picks the remark whose id is sent, and the row's views are handed
			// over so the result can update that row.
			new AddLikeAsyncTask(remarkItem, replyLikePic, replyLikeNums).execute(String.valueOf(mRemarks.get(remarkItem).getId()));
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addShopRemark:
			if (this.isUserLogin()) {
				Intent intent = new Intent(this, AddRemarkActivity.class);
				// The shop id goes to AddRemarkActivity as a String under the literal key, unlike
				// the int extra read in onCreate.
				intent.putExtra("shopid", String.valueOf(this.mShopId));
				startActivityForResult(intent, AddRemarkActivity.REQUEST_CODE);
				overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
			} else {
				showLoginDialog();
			}
			break;
		case R.id.backShopRemarks:
			defaultFinish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// A back-key press closes through defaultFinish and is consumed. Other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private class GetRemarksTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			HttpService service = new HttpService(ShopRemarksActivity.this);
			int shopId = params[0];
			int page = params[1];
			String remarks = service.getShopRemarks(shopId, page);
			return remarks;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Once every remark is loaded, any page after the first is cancelled before the
			// request. A task cancelled here never gets onPostExecute, so mPage and the list stay
			// unchanged.
			if (mRemarks.size() >= mTotalNumber && mPage != 1) {
				cancel(true);
				if (mShowJustOnce) {
					showLongToast(R.string.noMoreRemarks);
					mShowJustOnce = false;
				}
			} else {
				// A first-page load, or a retry from the error page while the network is up, uses
				// the full loading dialog. Later pages show only the list footer.
				if (mPage == 1 && !mErrorView.isShown()) {
					mLoadingDialog.show();
				} else if (mErrorView.isShown() && isNetworkAvailable()) {
					mLoadingDialog.show();
				} else {
					if (mPage > 1 && mRemarksList.isShown()) {
						mRemarksList.setFootViewVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Whichever progress indicator onPreExecute used is hidden: the dialog if it is
			// showing, otherwise the footer.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			} else {
				mRemarksList.setFootViewVisibility(View.GONE);
			}
			// A null or empty response swaps the list for the error page, whose refresh retries
			// the same shop and page.
			if (TextUtils.isEmpty(result)) {
				if (mRemarksList.isShown()) {
					mRemarksList.setVisibility(View.GONE);
				}
				mErrorView.setVisibility(View.VISIBLE);
				mErrorView.setOnErrorRefreshHandler(new onErrorRefreshHandler() {
					@Override
					public void refresh() {
						new GetRemarksTask().execute(mShopId, mPage);
					}
				});
			} else {

				if (mErrorView.isShown()) {
					mErrorView.setVisibility(View.GONE);
				}
				if (!mRemarksList.isShown()) {
					mRemarksList.setVisibility(View.VISIBLE);
				}
				RemarksBuilder builder = new RemarksBuilder();
				builder.build(result);
				// Only a success retcode appends the page and advances mPage. Any other code
				// leaves both unchanged, so the next trigger asks for the same page again.
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					List<NewRemark> remarks = builder.getmRemarks();
					mRemarks.addAll(remarks);
					mPage++;
					mAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AddRemarkActivity.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			NewRemark remark = data.getParcelableExtra("remark");
			// A remark returned from AddRemarkActivity goes to the top. It is added to the total
			// too, so the "no more" check still fetches the server's last page.
			mRemarks.add(0, remark);
			mTotalNumber++;
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showLoginDialog() {
		LoginDialog dialog = new LoginDialog(ShopRemarksActivity.this, mRes.getString(R.string.addRemarkLoginFirst));
		dialog.setGoLoginClickListener(new GoLoginClickListener() {
			@Override
			public void goLogin() {
				Intent intent = new Intent(ShopRemarksActivity.this, LoginActivity.class);
				ShopRemarksActivity.this.startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_CODE);
				overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
				mApp.mLoginActionStr = Enums.ACTION_ENUM.getActivityAction(Enums.ACTION_ENUM.SHOPREMARKS.ordinal());
			}
		});
		dialog.show();
	}

	private class AddLikeAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * Values compared with builder.getRetResult(). Each is acted on only when the retcode is
		 * also INVOKE_SUCCESS.
		 */
		private static final int SUCCESS = 0;
		private static final int ADDED = 1;
		private static final int SELF = 2;
		private static final int FAIL = 3;

		private ImageView mReplyLikePic;
		private TextView mReplyLikeNums;
		private int mRemarkItem;

		public AddLikeAsyncTask(int remarkItem, ImageView replyLikePic, TextView replyLikeNums) {
			this.mReplyLikePic = replyLikePic;
			this.mReplyLikeNums = replyLikeNums;
			this.mRemarkItem = remarkItem;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpService service = new HttpService(ShopRemarksActivity.this);
			String result = service.addRemarkLike(params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (TextUtils.isEmpty(result)) {
				showLongToast(R.string.netError);
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				if (builder.getRetResult() == SUCCESS && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					// The count view's tag holds the current like count as an Integer. At 0, the
					// icon turns red and animates, and the count is raised in animListener when
					// the animation ends. Otherwise it is raised at once: tag 4 becomes 5, and the
					// remark's favourite becomes "5" so the adapter shows it on rebind.
					if ((Integer) mReplyLikeNums.getTag() == 0) {
						TranslateAnimation anim = new TranslateAnimation(0.5f, 0.0f, 0.0f, 0.0f);
						anim.setDuration(500);
						anim.setInterpolator(new LinearInterpolator());
						anim.setFillAfter(true);
						mReplyLikePic.setImageResource(R.drawable.reply_like_red);
						mReplyLikePic.startAnimation(anim);
						anim.setAnimationListener(animListener);
					} else {
						int nums = (Integer) mReplyLikeNums.getTag();
						nums++;
						mReplyLikeNums.setTag(nums);
						mRemarks.get(mRemarkItem).setFavourite(String.valueOf(nums));
						mAdapter.notifyDataSetChanged();
					}
				} else if (builder.getRetResult() == SELF && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					showLongToast(R.string.addLikeSelf);
				} else if (builder.getRetResult() == ADDED && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					showLongToast(R.string.likeAdded);
				} else {
					showLongToast(R.string.netError);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		AnimationListener animListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// This runs only from the zero-count path, so a tag of 0 makes the hidden count
				// view visible, then becomes 1 and is stored as favourite "1".
				int remarkLikeNum = (Integer) mReplyLikeNums.getTag();
				if (remarkLikeNum == 0) {
					mReplyLikeNums.setVisibility(View.VISIBLE);
				}
				remarkLikeNum++;
				mReplyLikeNums.setTag(remarkLikeNum);
				mRemarks.get(mRemarkItem).setFavourite(String.valueOf(remarkLikeNum));
				mAdapter.notifyDataSetChanged();
			}
		};
	}
}
