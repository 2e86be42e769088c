/*
 * Compound search box that inflates an edit field with a search button and a clear button, and
 * uses a text watcher to run a small state machine over the buttons' visibility. Typing shows both
 * buttons, and emptying the field hides only the clear button. A tap on the search button calls
 * the registered listener only when the field has text. The clear button empties the field, and
 * that change runs back through the watcher. A history list, set separately, can be shown as a
 * drop-down popup below the widget.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

import java.util.List;

public class SearchWidget extends RelativeLayout {
	// 编辑
	private final static int EDIT = 1;
	// 空闲
	private final static int RESET = 0;
	// 清空，输入框为空
	private final static int CLEAR = 2;
	/**
	 * Called by the search button; it must be set before the user taps search with text entered,
	 * because the click handler calls it without a null check.
	 */
	private OnSearchListener onSearchListener;
	// 编辑框
	private EditText mEdit;
	// 清空
	private ImageView mClear;
	// 搜索
	private ImageView mSearch;
	// 底线
	private View mView;
	// 搜索状态，分为编辑，清除，重置
	private int mState;
	// 上下文
	private Context mContext;
	// 搜索记录
	private List<String> mHistory;
	// 搜索记录弹出对话框
	private PopupWindow mSearchHistory;

	public SearchWidget(Context context) {
		super(context);
		init(context);
	}

	public SearchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared by all three constructors: starts in RESET, inflates the layout into this widget,
	 * then wires the watcher and click listener; findViewById on this finds the line view because
	 * the inflated layout has already been added.
	 */
	private void init(Context context) {
		mState = RESET;
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.search_widget, null);
		addView(view);
		mEdit = (EditText) view.findViewById(R.id.searchWidget);
		mSearch = (ImageView) view.findViewById(R.id.searchSearch);
		mClear = (ImageView) view.findViewById(R.id.searchDelete);
		mEdit.addTextChangedListener(mWatcher);
		mSearch.setOnClickListener(mClickListener);
		mClear.setOnClickListener(mClickListener);
		mView = findViewById(R.id.searchWidgetLine);
		Resources res=this.getResources();
		setPicHint(res.getString(R.string.inputSearchKeyword),
				res.getDrawable(R.drawable.icon_search));
	}

	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// An edit from RESET or CLEAR moves to EDIT and shows both buttons, while EDIT stays
			// as it is; for example, typing "a" into a fresh widget gives EDIT with both buttons
			// visible.
			switch (mState) {

			case RESET:
				mState = EDIT;
				edit();
				break;
			case CLEAR:
				mState = EDIT;
				edit();
				break;
			default:
				break;
			}
			// When the field becomes empty, for example by deleting that "a", the clear button
			// hides while the search button stays, and the state becomes CLEAR so the next
			// keystroke shows the clear button again.
			if (s.length() == 0 && mState == EDIT) {
				mClear.setVisibility(View.GONE);
				mState = CLEAR;
			} else if (s.length() == 0 && mState != EDIT)
				mState = CLEAR;
		}
	};
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty field makes a tap on the search button do nothing.
			if (v.getId() == R.id.searchDelete) {
				clear();
			} else if (v.getId() == R.id.searchSearch) {
				if (mEdit.getText().length() != 0) {
					onSearchListener.search();
				}
			}
		}
	};

	/**
	 * setText triggers afterTextChanged, which moves the state from EDIT to CLEAR, so the state
	 * follows without being set here.
	 */
	private void clear() {
		mClear.setVisibility(View.GONE);
		mEdit.setText("");
	}

	private void reset() {
		mState = RESET;
		mClear.setVisibility(View.GONE);
		mSearch.setVisibility(View.GONE);
		mEdit.setText("");
	}

	private void edit() {
		mClear.setVisibility(View.VISIBLE);
		mSearch.setVisibility(View.VISIBLE);
	}

	public interface OnSearchListener {
		public void search();
	}

	public void setOnSearchListener(OnSearchListener onSearchListener) {
		this.onSearchListener = onSearchListener;
	}

	/**
	 * The hint is an ImageSpan over the placeholder text, then a space and the label, so the icon
	 * draws in place of the placeholder; bounds must be set first because ImageSpan draws the
	 * drawable at its bounds.
	 */
	private void setPicHint(String val, Drawable img) {
		img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());

		String str = "[smile]";
		SpannableString spannable = new SpannableString(str + " " + val);

		ImageSpan span = new ImageSpan(img, ImageSpan.ALIGN_BOTTOM);

		spannable.setSpan(span, 0, str.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		mEdit.setHint(spannable);
	}

	/**
	 * Kept by reference and read only when showSearchHistory runs, so later changes to the list
	 * appear in the next popup.
	 */
	public void setSearchHistory(List<String> history) {
		mHistory = history;
	}

	/**
	 * Rebuilds the popup, its list and its adapter on every show; the background drawable is set
	 * so that touches outside the popup can dismiss it.
	 */
	private void initSearchHistory() {
		mSearchHistory = new PopupWindow(mContext);
		mSearchHistory.setBackgroundDrawable(new BitmapDrawable());
		mSearchHistory.setTouchable(true);
		mSearchHistory.setFocusable(true);
		mSearchHistory.setOutsideTouchable(true);
		ListView list = new ListView(mContext);
		list.setDivider(new ColorDrawable(getResources().getColor(
				R.color.cityLineColor)));
		list.setDividerHeight(1);
		SearchHistoryAdapter adapter = new SearchHistoryAdapter(mContext,
				mHistory);
		list.setAdapter(adapter);
		mSearchHistory.setContentView(list);
	}

	/**
	 * Shows nothing when no history was set or the list is empty.
	 */
	public void showSearchHistory() {
		if (mHistory != null && mHistory.size() > 0) {
			initSearchHistory();
			mSearchHistory.showAsDropDown(this, 0, 0);
			mSearchHistory.update();
		}
	}

	/**
	 * Recycled rows keep their TextView in the view tag, so findViewById runs only once per
	 * inflated row; getItem returns the position rather than the history string.
	 */
	private class SearchHistoryAdapter extends BaseAdapter {
		private List<String> histories;
		private Context context;

		public SearchHistoryAdapter(Context context, List<String> histories) {
			this.histories = histories;
			this.context = context;
		}

		@Override
		public int getCount() {
			return histories.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView tx;
			if (convertView != null) {
				tx = (TextView) convertView.getTag();
			} else {
				convertView = inflator.inflate(R.layout.item_search_history,
						null);
				tx = (TextView) convertView.findViewById(R.id.searchHistoryText);
				convertView.setTag(tx);
			}
			tx.setText(histories.get(position));
			return convertView;
		}
	}
}
