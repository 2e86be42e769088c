/*
 * Shows the ranked list of users in one voting event, whose id comes from the EVENT_ID int extra.
 * GetVoteUserTask fetches the list through HttpService. Its onPostExecute switches between the
 * error page, the empty image and the list, and replaces the contents of mUsers, which UserAdapter
 * binds from. Each row shows rank, photo, name and vote count. It also shows either a vote button,
 * which opens ShakeActivity for a logged-in user, or a countdown to the next allowed vote. The
 * error page's refresh and onNewIntent both rerun the same fetch.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.ActivityUser;
import com.android.torrania.zhekou.entitybuilder.ActivityUsersBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.view.AlwaysScrollTextView;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.CustomDigitalClock;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends BaseActivity {

	/**
	 * Key for the event id extra; the value is read as an int whatever the key text says.
	 */
	public static final String EVENT_ID = "event_url";
	public static final String ACTIVITY_USER = "activity_user";
	private ListView mUserList;
	private ImageView mEmptyView;
	private HttpService mHttp;
	private View mFooter;
	/**
	 * Backing list shared by the task and the adapter. It is changed only in onPostExecute and
	 * read in the adapter, both on the main thread.
	 */
	private List<ActivityUser> mUsers = new ArrayList<ActivityUser>();
	private UserAdapter mAdapter = new UserAdapter();
	private ErrorPage mErrorPage;
	private int mActivityId;
	private int mTotalNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		// A missing extra yields 0, which is still sent to the server as the id.
		mActivityId = getIntent().getIntExtra(EVENT_ID, 0);
		mHttp = new HttpService(this);
		initWidgets();
	}

	private void initWidgets() {
		TextView back = (TextView) findViewById(R.id.backVote);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEmptyView = (ImageView) findViewById(R.id.emptyLayout);

		mErrorPage = (ErrorPage) findViewById(R.id.errorVoteList);
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {

			@Override
			public void refresh() {
				new GetVoteUserTask().execute(String.valueOf(mActivityId));
			}
		});
		initUserList();
	}

	private void initUserList() {
		mUserList = (ListView) findViewById(R.id.voteList);
		// The footer is inflated hidden and added before setAdapter, so it sits below the rows.
		mFooter = getLayoutInflater().inflate(R.layout.loading_footview, null);
		mFooter.setVisibility(View.GONE);
		mUserList.addFooterView(mFooter);
		mUserList.setAdapter(mAdapter);
		AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {
			@Override
			public void execute() {
				 
			}
		};
		AutoLoadListener loadListener = new AutoLoadListener(autoLoadCallBack);
		mUserList.setOnScrollListener(loadListener);
		// The first fetch starts once the adapter and footer are attached, so results always have
		// a list to land in.
		new GetVoteUserTask().execute(String.valueOf(mActivityId));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloads with the id read in onCreate; the new Intent's extras are not read.
		new GetVoteUserTask().execute(String.valueOf(mActivityId));
	}
	
	/**
	 * Fetches the whole user list for one event id and refreshes the screen. Each run replaces the
	 * rows rather than appending to them.
	 */
	private class GetVoteUserTask extends AsyncTask<String, Void, String> {

		private LoadingDialog mDialog;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// On an empty or null reply, the error page is shown (its refresh reruns this task)
			// and the list is hidden.
			if (TextUtils.isEmpty(result)) {
				mErrorPage.setVisibility(View.VISIBLE);
				mUserList.setVisibility(View.GONE);
			} else {
				if (mErrorPage.isShown()) {
					mErrorPage.setVisibility(View.GONE);
				}
				ActivityUsersBuilder builder = new ActivityUsersBuilder();
				builder.build(result);

				mTotalNum = builder.getTotalNum();
				// A total of zero shows the empty image and hides the list, leaving mUsers as it
				// was after any earlier load.
				if (mTotalNum == 0) {
					mEmptyView.setVisibility(View.VISIBLE);
					mUserList.setVisibility(View.GONE);
				} else {
					if (mEmptyView.isShown()) {
						mEmptyView.setVisibility(View.GONE);
					}
					if (!mUserList.isShown()) {
						mUserList.setVisibility(View.VISIBLE);
					}
					List<ActivityUser> users = builder.getUsers();
					// Clearing before addAll makes each successful load a full replacement: 20 old
					// rows followed by 15 new ones leave exactly 15.
					if (mUsers.size() > 0) {
						mUsers.clear();
					}
					mUsers.addAll(users);
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(EventActivity.this);
			// When rows are already shown, the dialog text says the list is updating instead of
			// using its default text.
			if (mUsers.size() > 0) {
				mDialog.setLoadingText(getString(R.string.listUpdating));
			}
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return mHttp.getVoteUsers(params[0]);
		}
	}
	
	private class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return mUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever a reload reorders the users.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep whatever state the previous row left, so visibility, colour and
			// text are set again on every bind.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.vote_item, null);
			}
			TextView rank = (TextView) convertView.findViewById(R.id.voteRankNum);
			ImageView logo = (ImageView) convertView.findViewById(R.id.voteUserLogo);
			final ImageButton button = (ImageButton) convertView.findViewById(R.id.voteBt);
			AlwaysScrollTextView name = (AlwaysScrollTextView) convertView.findViewById(R.id.voteUserName);
			TextView count = (TextView) convertView.findViewById(R.id.voteUserNotes);
			final CustomDigitalClock timeLeft = (CustomDigitalClock) convertView.findViewById(R.id.votedCountText);
			final ActivityUser user = mUsers.get(position);
			String votes = String.format(getString(R.string.votes), user.getVotes());
			count.setText(votes);
			name.setText(user.getName());
			int rankNum = user.getRank();
			int textColor;
			// Ranks 1 to 3 get their own colours. Every other rank, including 0 or anything above
			// 3, uses rank4Color.
			if (rankNum == 1) {
				textColor = getResources().getColor(R.color.rank1Color);
			} else if (rankNum == 2) {
				textColor = getResources().getColor(R.color.rank2Color);
			} else if (rankNum == 3) {
				textColor = getResources().getColor(R.color.rank3Color);
			} else {
				textColor = getResources().getColor(R.color.rank4Color);
			}
			rank.setTextColor(textColor);
			String rankStr = String.valueOf(rankNum);
			// Pads single digits to two characters: rank 7 becomes 07, and rank 12 stays 12.
			if(rankNum < 10) {
				rankStr = "0" + rankStr;
			}
			rank.setText(rankStr);
			imageLoader.displayImage(user.getPhoto(), logo);
			int voted = user.getVoted();
			// voted == 0 means the user can vote now. Otherwise a countdown from getNextVoteTime
			// replaces the button.
			if(voted == 0) {
				button.setVisibility(View.VISIBLE);
				timeLeft.setVisibility(View.GONE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only a logged-in user reaches ShakeActivity. The Bundle carries the
						// parcelable user, this event's id and SOURCE_WAP as the source.
						if(isUserLogin()) {
							Bundle data = new Bundle();
							data.putParcelable("user", user);
							data.putInt("activity_id", mActivityId);
							data.putInt("source", ShakeActivity.SOURCE_WAP);
							openActivity(ShakeActivity.class, data);
						} else {
							showShortToast(R.string.loginThenVote);
						}
					}
				});
			} else {
				button.setVisibility(View.GONE);
				timeLeft.setVisibility(View.VISIBLE);
				// setEndTime comes before startCount, so the clock counts toward this user's next
				// vote time.
				timeLeft.setEndTime(user.getNextVoteTime());
				timeLeft.startCount();
				timeLeft.setClockListener(new CustomDigitalClock.ClockListener() {
					
					@Override
					public void timeEnd() {
						// Resetting the ActivityUser itself means a later rebind of this row takes
						// the voted == 0 branch and attaches the click listener.
						user.setVoted(0);
						user.setNextVoteTime(0l);
						button.setVisibility(View.VISIBLE);
						timeLeft.setVisibility(View.GONE);
					}
				});
			}
			
			return convertView;
		}
		
	}
}
