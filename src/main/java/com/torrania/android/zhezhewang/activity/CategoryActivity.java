/*
 * Shows search keywords grouped by category and opens the search screen for a tapped keyword.
 * onCreate takes keyword text from preferences, or from a GBK raw resource when none is stored,
 * and parses it with CategoryBuilder. It binds the resulting categories to an ExpandableListView
 * through CategoryAdapter and expands every group at start. Group clicks, expand and collapse
 * callbacks, label clicks and the scroll listener all share mGroupExpandPosition and isExpanding
 * to keep a pinned category label in step with the tracked group. The scroll listener also slides
 * that label up as the next group's rows reach it.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.Category;
import com.android.torrania.zhekou.entitybuilder.CategoryBuilder;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.GridTable;
import com.android.torrania.zhekou.view.GridTable.OnItemClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 分类Activity
 */
public class CategoryActivity extends GestureActivity {
	/**
	 * Index of the group the pinned label tracks, or -1 when none is tracked; it also indexes
	 * drawables and keywords, so any value other than -1 must stay below their length.
	 */
	private int mGroupExpandPosition = -1;
	/**
	 * True while the pinned label belongs to an open group; the collapse and label-click handlers
	 * hide the label only when it is set.
	 */
	private boolean isExpanding = false;
	private List<Category> categories;
	private RelativeLayout mCategoryLabel;
	private Resources mRes;
	private TextView mCTitle;
	private ImageView mCIcon;
	/**
	 * Height in pixels of the group row last seen under the list's top edge; onScroll returns
	 * early while it is still 0 and a row is found at the top.
	 */
	private int mIndicatorGroupHeight;

	private String[] keywords;
	int[] mLabelPosition = new int[2];
	int[] mItemLabelPosition = new int[2];
	/**
	 * Icons for the group rows; the length of this array (5) sets the group count, so keywords and
	 * categories need at least that many entries.
	 */
	private int[] drawables = new int[] { R.drawable.search_hot_food,
			R.drawable.search_hot_entertain, R.drawable.search_hot_shopping,
			R.drawable.search_hot_trip, R.drawable.search_hot_photo };

	/**
	 * Wiring order matters: the label's icon and title views are looked up only near the end,
	 * after the listeners that use them are attached. This works because those listeners run only
	 * on later user events, and the initial expandGroup loop runs before any expand listener
	 * exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		mCategoryLabel = (RelativeLayout) findViewById(R.id.categoriesLabel);
		mRes = getResources();
		keywords = mRes.getStringArray(R.array.typeNames);
		// 优先从SharedPreferences中取出分类关键字
		final PreferencesUtils pref = new PreferencesUtils(this);
		// Cached keyword text takes priority; an empty or missing value falls back to the bundled
		// raw file.
		String keywordsStr = (String) pref.getData("keywords", "string");
		if (TextUtils.isEmpty(keywordsStr)) {
			// 如果SharedPreferences中没有分类关键字则从raw文件夹中读取
			keywordsStr = readFromRaw();
		}

		CategoryBuilder cBuilder = new CategoryBuilder();
		cBuilder.build(keywordsStr);

		categories = cBuilder.getCategories();

		final ExpandableListView parentList = (ExpandableListView) findViewById(R.id.parentList);
		CategoryAdapter ctgryAdapter = new CategoryAdapter();
		parentList.setAdapter(ctgryAdapter);

		// Opens every group so all keyword grids show; the expand listener is attached afterwards,
		// so these calls leave the label state at its -1 / false defaults.
		for (int i = 0; i < ctgryAdapter.getGroupCount(); i++) {
			parentList.expandGroup(i);
		}

		// Runs on every expansion, including those started by the click handler: records the
		// group, shows the label and fills in that group's icon and title.
		parentList.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				mGroupExpandPosition = groupPosition;
				mCategoryLabel.setVisibility(View.VISIBLE);
				isExpanding = true;
				if (mGroupExpandPosition != -1) {
					mCIcon.setImageResource(drawables[mGroupExpandPosition]);
					mCTitle.setText(keywords[mGroupExpandPosition]);
				}
			}
		});

		// Hides the label only if it was showing for an open group, then resets the tracking
		// state; when switching groups this runs before the new group's expand callback sets the
		// state again.
		parentList.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				if (isExpanding) {
					mCategoryLabel.setVisibility(View.GONE);
				}
				mGroupExpandPosition = -1;
				isExpanding = false;
			}
		});
		parentList.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				Bundle b = new Bundle();
				b.putString("keyword", keywords[groupPosition]);
				// 通过修改mainkind这个属性来设置最大分类
				b.putString("mainkind", String
						.valueOf(categories.get(groupPosition).getClassid()));
				openActivity(SearchResultActivity.class, b);
				return true;
			}
		});

		// Tapping the pinned label closes the group it tracks and hides the label.
		mCategoryLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExpanding) {
					mCategoryLabel.setVisibility(View.GONE);
					parentList.collapseGroup(mGroupExpandPosition);
					isExpanding = false;
				}
			}
		});

		// Handles every group click and returns true, so the list's own toggle never runs.
		// Example: with nothing tracked (-1), tapping group 2 expands and selects it and shows the
		// label; tapping 2 again collapses it and resets to -1; tapping 3 while 2 is tracked
		// collapses 2, then expands and selects 3.
		parentList.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (mGroupExpandPosition == -1) {
					parentList.expandGroup(groupPosition);
					parentList.setSelectedGroup(groupPosition);
					mGroupExpandPosition = groupPosition;
					mCategoryLabel.setVisibility(View.VISIBLE);
					isExpanding = true;
				} else if (mGroupExpandPosition == groupPosition) {
					mCategoryLabel.setVisibility(View.GONE);
					parentList.collapseGroup(groupPosition);
					mGroupExpandPosition = -1;
					isExpanding = false;
				} else {
					parentList.collapseGroup(mGroupExpandPosition);
					parentList.expandGroup(groupPosition);
					parentList.setSelectedGroup(groupPosition);
					mGroupExpandPosition = groupPosition;
				}
				return true;
			}
		});

		parentList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Keeps the pinned label matched to the group whose rows are under the top edge, then
			// offsets it so the next group's rows push it up.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 这是获得当前第一个列表项的位置值
				int npos = view.pointToPosition(0, 0);
				// pointToPosition gives a flat list position; getExpandableListPosition turns it
				// into a packed group/child value that the static helpers split.
				if (npos != AbsListView.INVALID_POSITION) {
					long pos = parentList.getExpandableListPosition(npos);
					int childPos = ExpandableListView.getPackedPositionChild(pos);
					int groupPos = ExpandableListView.getPackedPositionGroup(pos);
					// A child index of -1 means the top row is a group header, so its height
					// becomes the reference height for the label.
					if (childPos == AbsListView.INVALID_POSITION) {
						// 第一个项是组布局,获取当前组的高度
						View groupView = parentList.getChildAt(npos - parentList.getFirstVisiblePosition());
						mIndicatorGroupHeight = groupView.getHeight();
					}
					
					if (mIndicatorGroupHeight == 0) {
						return;
					}
					
					// While a group is tracked, the label is shown only when the topmost row
					// belongs to that group and hidden when another group's rows are at the top.
					if(isExpanding){
						
						if(mGroupExpandPosition!=-1){
							mCIcon.setImageResource(drawables[mGroupExpandPosition]);
							mCTitle.setText(keywords[mGroupExpandPosition]);
						}
						
						if(mGroupExpandPosition!=groupPos){
							mCategoryLabel.setVisibility(View.GONE);
						}else{
							mCategoryLabel.setVisibility(View.VISIBLE);
						}
					}
				
				}
				

				// 有展开的组时,根据下一组的位置调整分类栏的上边距
				if (mGroupExpandPosition != -1) {
					// By default the label sits fully visible, with showHeight equal to the header
					// height.
					int showHeight = mIndicatorGroupHeight;
					// Looks at the row just below the label's bottom edge; if it belongs to
					// another group, that row's top becomes the visible height.
					int nEndPos = parentList.pointToPosition(0, mIndicatorGroupHeight);
					if (nEndPos != AbsListView.INVALID_POSITION) {
						long pos = parentList.getExpandableListPosition(nEndPos);
						int groupPos = ExpandableListView.getPackedPositionGroup(pos);
						if (groupPos != mGroupExpandPosition) {
							View viewNext = parentList.getChildAt(nEndPos - parentList.getFirstVisiblePosition());
							showHeight = viewNext.getTop();
						}
					}
					
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCategoryLabel.getLayoutParams();
					// Example: a header height of 60 with the next group's row top at 45 gives
					// topMargin -15, moving the label up 15 px; with no other group in reach,
					// showHeight stays 60 and the margin is 0.
					layoutParams.topMargin = -(mIndicatorGroupHeight-showHeight);
				} 
			}

		});

		ImageView back = (ImageView) findViewById(R.id.categoryBack);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		
		// Finds the label container again along with its title and icon, which the listeners above
		// need once events start arriving.
		mCategoryLabel = (RelativeLayout) findViewById(R.id.categoriesLabel);
		mCTitle = (TextView) findViewById(R.id.categoryLabelText);
		mCIcon = (ImageView) findViewById(R.id.categoryLabelImage);
		
		// Returns false so touches still reach the list's own scrolling and click handling.
		parentList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}

	/**
	 * Decodes the bundled keyword file as GBK and joins its lines with no separator. If reading
	 * fails, the text read so far (possibly empty) is returned, and the stream is closed in every
	 * case.
	 */
	private String readFromRaw() {
		StringBuffer buffer = new StringBuffer();
		InputStream is = mRes.openRawResource(R.raw.keywords);
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(is, "GBK"));
			buffer = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				buffer.append(line);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}

	/**
	 * A back key press finishes through defaultFinish instead of the default back behavior.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps categories onto an expandable list: each group is one category row, and its single
	 * child is a grid of that category's words.
	 */
	private class CategoryAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return drawables.length;
		}

		/**
		 * One child per group, because the whole word list is drawn inside one GridTable.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		/**
		 * With one child per group, childPosition is 0, so this returns the category's first word.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return categories.get(groupPosition).getWords()
					.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The child id is the category's class id, which is the same for every child of a group.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return categories.get(groupPosition).getClassid();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses the row view through the ParentViewHolder stored as its tag; the divider image
		 * shows whether the group is expanded or closed.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ParentViewHolder pvh;
			if (convertView == null) {
				pvh = new ParentViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.category_title, null);
				pvh.image = (ImageView) convertView
						.findViewById(R.id.categoryTitleImage);
				pvh.text = (TextView) convertView
						.findViewById(R.id.categoryTitleText);
				pvh.line = (ImageView) convertView
						.findViewById(R.id.categoryTitleLine);
				
				convertView.setTag(pvh);
			} else {
				pvh = (ParentViewHolder) convertView.getTag();
			}
			pvh.image.setImageResource(drawables[groupPosition]);
			pvh.text.setText(keywords[groupPosition]);
			pvh.line.setImageResource(R.drawable.search_hot_line_expanded);
			if (isExpanded) {
				pvh.line.setImageResource(R.drawable.search_hot_line_expanded);
			} else {
				pvh.line.setImageResource(R.drawable.search_hot_line_closed);
			}
			return convertView;
		}

		/**
		 * Builds a fresh GridTable on each call without reusing convertView, sized to the
		 * category's word count and filled with its words.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			GridTable table = new GridTable(CategoryActivity.this);
			table.init(categories.get(groupPosition).getWords()
					.size());
			table.addTextItems(categories.get(groupPosition).getWords()
					.toArray(new String[1]));
			table.setPadding(0, 20, 0, 0);
			// Tapping a cell opens the search result screen with that cell's text as the keyword,
			// using a slide-in transition.
			table.setItemClickListener(new OnItemClickListener() {

				@Override
				public void OnItemClick(View v, int position) {
					TextView textView = (TextView) v;
					String keyword = textView.getText().toString();
					Intent i = new Intent(CategoryActivity.this,
							SearchResultActivity.class);
					i.putExtra("keyword", keyword);
					startActivity(i);
					overridePendingTransition(R.anim.push_left_in,
							android.R.anim.fade_out);
				}
			});
			return table;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class ParentViewHolder {
			ImageView image;
			TextView text;
			ImageView line;
		}
	}

}
