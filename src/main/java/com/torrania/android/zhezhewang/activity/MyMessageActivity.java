/*
 * Shows the user's messages in a paged list, loaded from the server or, when there is no network,
 * from an SD-card cache, and lets the user open, mark read and delete them. onCreate wires the
 * widgets and then starts the first load. GetMyMsgTask fetches pages of 10 at start, when the list
 * scrolls to its end and when the error page is refreshed; each page is appended to mMessages and
 * mPage goes up. In edit mode each row shows a checkbox whose state is kept in mSelectedArray by
 * position, and leaving edit mode sends the checked ids to DeleteMsgTask. showEmptyView and
 * showErrorView each show one state and hide the other two.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.entity.Message;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.MyMessageBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MyMessageActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Status values compared with Message.getStatus(); the adapter shows the unread mark for any
	 * status other than READ, but a row tap only changes status UNREAD.
	 */
	private static final int READ = 1;
	private static final int UNREAD = 0;
	private ImageView mEmptyView;
	private ErrorPage mErrorPage;
	private List<Message> mMessages = new ArrayList<Message>();
	private MessageAdapter mAdapter;
	private LoadListView mMyMessageList;
	private HttpService mHttp;
	private ZhekouApp mApp;
	private TextView mEdit;
	/**
	 * Mirrors mMode for the adapter: true only in EDIT mode, when rows show their checkboxes.
	 */
	private boolean mEditable = false;
	/**
	 * Next server page to request; it rises only after a page with messages loads or the cache is
	 * read, so a failed page is requested again with the same number.
	 */
	private int mPage = 1;
	private static final int NORMAL = 1;
	private static final int EDIT = 2;
	private int mMode = NORMAL;
	/**
	 * Limits the no-more-messages toast to once per activity instance.
	 */
	private boolean mShowJustOnce = true;
	/**
	 * Server total of messages, lowered by one per deleted message; list size plus mDelNums is
	 * compared against it to tell that no page is left.
	 */
	private int mTotalNumeber = 0;
	/**
	 * Counts deleted messages that were unread at deletion.
	 */
	private int mDelNums = 0;
	/**
	 * Checked state by list position, not by message id; a position with no key reads as false.
	 */
	private SparseBooleanArray mSelectedArray = new SparseBooleanArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_messages);
		mHttp = new HttpService(this);
		mApp = (ZhekouApp) getApplication();
		initWidgets();
		initListData();
	}

	private void initWidgets() {
		ImageView back = (ImageView) findViewById(R.id.backMyMsg);
		mEdit = (TextView) findViewById(R.id.editMyMessages);
		back.setOnClickListener(this);
		mEdit.setOnClickListener(this);
		mErrorPage = (ErrorPage) findViewById(R.id.errorMessages);
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {

			@Override
			public void refresh() {
				if (isNetworkAvailable()) {
					new GetMyMsgTask().execute(mPage);
				}
			}
		});
		mEmptyView = (ImageView) findViewById(R.id.emptyLayout);
		mMyMessageList = (LoadListView) findViewById(R.id.myMessagesList);
		mAdapter = new MessageAdapter();
		mMyMessageList.setAdapter(mAdapter);
		AutoLoadListener loadListener = new AutoLoadListener(autoLoadCallBack);
		mMyMessageList.setOnScrollListener(loadListener);
		mMyMessageList.setOnItemClickListener(this);
	}

	private void initListData() {
		if (isNetworkAvailable()) {
			new GetMyMsgTask().execute(mPage);
		} else {
			readMessagesFromSd();
		}
	}
	/**
	 * An instance field initializer runs when the activity is constructed, so this is already set
	 * when onCreate passes it to AutoLoadListener.
	 */
	AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {

		@Override
		public void execute() {
			new GetMyMsgTask().execute(mPage);
		}
	};
	private class MessageAdapter extends BaseAdapter {
		/**
		 * Content longer than this is shortened in getView.
		 */
		private static final int CONTENT_LENGTH = 38;

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mMessages.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so no listener or
			// check state from an earlier row carries over.
			View myMessagesView = getLayoutInflater().inflate(
					R.layout.my_message_item, null);
			TextView content = (TextView) myMessagesView
					.findViewById(R.id.msgContent);
			TextView title = (TextView) myMessagesView
					.findViewById(R.id.msgTitle);
			CheckBox edit = (CheckBox) myMessagesView
					.findViewById(R.id.editMyMsg);
			ImageView read = (ImageView) myMessagesView
					.findViewById(R.id.unReadMsgMark);
			Message msg = mMessages.get(position);
			if (mEditable) {
				edit.setVisibility(View.VISIBLE);
			} else {
				edit.setVisibility(View.GONE);
			}
			if (msg.getStatus() == READ) {
				read.setVisibility(View.INVISIBLE);
			} else {
				read.setVisibility(View.VISIBLE);
			}
			title.setText(msg.getTitle());
			String contentStr = msg.getContent();
			if (contentStr.length() > CONTENT_LENGTH) {
				// Keeps the first 37 characters and adds "...": a 50-character text shows as 40
				// characters.
				contentStr = contentStr.substring(0, CONTENT_LENGTH - 1) + "...";
			}
			content.setText(contentStr);
			// A row shows the selection kept for its position, so what is checked is what is deleted.
			edit.setChecked(mSelectedArray.get(position));
			edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSelectedArray.put(position, isChecked);
				}
			});
			return myMessagesView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The hardware back key finishes without the push_right_out transition that the
			// on-screen back button adds, and returning true stops the default handling.
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backMyMsg) {
			defaultFinish();
			overridePendingTransition(0, R.anim.push_right_out);
		} else {
			// Only the back image and the edit label use this listener, so any other click toggles
			// between the two modes.
			if (mMode != NORMAL) {
				// Checkboxes hide before the delete is sent; the checked states stay in
				// mSelectedArray until a delete succeeds.
				mMode = NORMAL;
				mEdit.setText(getResources().getString(R.string.edit));
				mEditable = false;
				mAdapter.notifyDataSetChanged();
				List<Integer> delIdList = new ArrayList<Integer>();
				// Reads every list position; a position with no key (the cached list adds none)
				// reads as unchecked.
				for (int i = 0; i < mMessages.size(); i++) {
					if (mSelectedArray.get(i)) {
						delIdList.add(mMessages.get(i).getId());
					}
				}
				if (delIdList.size() > 0) {
					StringBuilder builder = new StringBuilder();
					for (Integer id : delIdList) {
						builder.append(id).append(",");
					}
					String delIds = builder.toString();
					// Drops the trailing comma: ids 5 and 9 give "5,9," and then "5,9". The size
					// check above ensures there is a character to remove.
					delIds = delIds.substring(0, delIds.length() - 1);
					new DeleteMsgTask().execute(delIds);
				}
			} else {
				mMode = EDIT;
				mEdit.setText(getResources().getString(R.string.del));
				mEditable = true;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Message msg = mMessages.get(position);
		// The change is made locally first and the app-wide unread count goes down by one; the
		// server is told in the background and its reply is ignored.
		if (msg.getStatus() == UNREAD) {
			msg.setStatus(READ);
			int number = mApp.getUnReadMessageNumber() - 1;
			mApp.setUnReadMessageNumber(number);
			mApp.setNotifyUserLogin(true);
			mAdapter.notifyDataSetChanged();
			new UpdateReadStatusTask().execute(msg.getId());
		}
		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("message", msg);
		startActivity(intent);
	}

	private class UpdateReadStatusTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			mHttp.updateMsg(params[0]);
			return null;
		}

	}

	private class GetMyMsgTask extends AsyncTask<Integer, Void, String> {
		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(Integer... params) {
			// Requests page params[0] with 10 messages per page.
			return mHttp.getMyMessage(params[0], 10);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MyMessageActivity.this);
			// Example: total 25, 25 loaded, mPage 4, so the task is cancelled; a task cancelled
			// before it runs never calls doInBackground or onPostExecute. The first page is never
			// skipped.
			if ((mMessages.size() + mDelNums) >= mTotalNumeber && mPage != 1) {
				cancel(true);
				if (mShowJustOnce) {
					showLongToast(R.string.noMoreMessages);
					mShowJustOnce = false;
				}
			} else if (mPage == 1 && !mErrorPage.isShown()) {
				mDialog.show();
			} else if (mErrorPage.isShown() && isNetworkAvailable()) {
				mDialog.show();
			} else if (mPage > 1 && mMyMessageList.isShown()) {
				mMyMessageList.setFootViewVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// mDialog is always set in onPreExecute, so this only checks whether it was shown; if
			// it wasn't, the footer spinner is hidden instead.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			} else {
				mMyMessageList.setFootViewVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(result)) {
				showErrorView();
			} else {
				MyMessageBuilder builder = new MyMessageBuilder();
				builder.build(result);
				// Both the overall result and the call's retcode must report success.
				if (builder.getRetResult() == BaseBuilder.RETURN_SUCCESS && builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					mTotalNumeber = builder.getMsgTotalNumber();
					if (mTotalNumeber != 0) {
						List<Message> msgs = builder.getMessages();
						for (int i = 0; i < msgs.size(); i++) { // 配置选定状态为未选中
							// New keys continue from the current key count: with 10 keys and 10
							// new messages, keys 10 to 19 are added.
							mSelectedArray.append(mSelectedArray.size(), false);
						}
						mMessages.addAll(msgs);
						mAdapter.notifyDataSetChanged();
						mMyMessageList.setVisibility(View.VISIBLE);
						mErrorPage.setVisibility(View.GONE);
						// The page number moves on only after a non-empty successful page.
						mPage++;
					} else {
						showEmptyView();
					}
				} else {
					showErrorView();
				}
			}
		}
	}

	private class DeleteMsgTask extends AsyncTask<String, Void, String> {

		private ProgressDialog mDialog;

		@Override
		protected String doInBackground(String... params) {
			// Sends the comma-separated id string built in onClick.
			return mHttp.deleteMsg(params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(MyMessageActivity.this, "",
					getResources().getString(R.string.delingMessage));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if (TextUtils.isEmpty(result)) {
				showShortToast(R.string.netError);
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				// A non-empty reply with any other retcode shows nothing and leaves the list and
				// selection as they were.
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					showShortToast(R.string.delSuccess);
					// Remove from the end so earlier indices stay valid
					for (int i = mMessages.size() - 1; i >= 0; i--) {
						if (mSelectedArray.get(i)) {
							Message msg = mMessages.get(i);
							if (msg.getStatus() == UNREAD) {
								// A deleted message that was still unread also lowers the app-wide
								// unread count.
								int number = mApp.getUnReadMessageNumber() - 1;
								mApp.setUnReadMessageNumber(number);
								mApp.setNotifyUserLogin(true);
								mDelNums += 1;
							}
							mMessages.remove(i);
							// Keeps the end-of-list check in GetMyMsgTask in step with the smaller
							// list.
							mTotalNumeber -= 1;
						}
					}
					// Reset selection states to match the remaining positions
					mSelectedArray.clear();
					for (int i = 0; i < mMessages.size(); i++) {
						// Rebuilt with one unchecked entry per remaining message, keys 0 to size
						// minus 1.
						mSelectedArray.append(i, false);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Shown when the server reports no messages or the cache yields nothing usable.
	 */
	private void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		// isShown is true only when the view and all its ancestors are visible, so views already
		// hidden are left alone.
		if (mMyMessageList.isShown()) {
			mMyMessageList.setVisibility(View.GONE);
		}
		if (mErrorPage.isShown()) {
			mErrorPage.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown on an empty reply or a failed result; its refresh handler retries page mPage.
	 */
	private void showErrorView() {
		mErrorPage.setVisibility(View.VISIBLE);
		if (mMyMessageList.isShown()) {
			mMyMessageList.setVisibility(View.GONE);
		}
		if (mEmptyView.isShown()) {
			mEmptyView.setVisibility(View.GONE);
		}
	}
	protected void readMessagesFromSd() {
		new ReadMessagesTask().execute();
	}

	private class ReadMessagesTask extends AsyncTask<Void, Void, String> {
		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// Without a valid SD card the result stays null and onPostExecute shows the empty
			// view.
			if (SdcardDetecter.isValid()) {
				final ConfigCache cache = ConfigCache.getInstance();
				result = cache.readCacheFile(FileUtils.CACHE_MY, "messages");
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(MyMessageActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			// android.text.TextUtils is written in full because the imported TextUtils is the
			// app's own class.
			if (!android.text.TextUtils.isEmpty(result)) {
				MyMessageBuilder builder = new MyMessageBuilder();
				builder.build(result);
				// Cached data is accepted on retcode 1 with at least one message (the builder leaves
				// none for an empty list). It is added without selection entries, and it is the
				// server's first page, so the end of the list goes on with the next one.
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getMessages() != null) {
					// The total comes from the cached reply, so the next server page is checked
					// against it.
					mTotalNumeber = builder.getMsgTotalNumber();
					mPage++;
					mMessages.addAll(builder.getMessages());
					mAdapter.notifyDataSetChanged();
					mMyMessageList.setFootViewVisibility(View.GONE);
				} else {
					showEmptyView();
				}
			} else {
				showEmptyView();
			}
		}
	}
}
