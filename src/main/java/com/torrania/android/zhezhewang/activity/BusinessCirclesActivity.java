/*
 * Lets the user pick an area and then a second-level entry of the current city, and opens a search
 * for that pair. onCreate adds two fragments side by side and starts GetAreaTask, which fetches
 * the city's area JSON in the background. If that fails, it uses a per-city copy cached in
 * preferences, and then a bundled raw resource. The parsed list goes to AreaFragment; a click
 * there sets mSelectedArea and pushes that area's stores to SecondAreaFragment, whose clicks read
 * mSelectedArea to build the search extras. Every area's store list gets an extra "all" entry at
 * index 0 before display.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.Area;
import com.android.torrania.zhekou.entity.AreaOfStore;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.CityAreaBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.view.LoadingDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 商家商圈
 */
public class BusinessCirclesActivity extends GestureActivity {

	/**
	 * Read from preferences in onCreate; it is both the code sent with the area request and the
	 * suffix of the cache key.
	 */
	private String mCityCode;
	/**
	 * Format for the preferences key that caches one city's area JSON; a city code of "010" gives
	 * "areas_010".
	 */
	private static final String AREA_FILE_NAME = "areas_%s";

	/**
	 * Kept in the same order as the left list, so a click position indexes it directly; it is
	 * replaced on each load and stays null until GetAreaTask finishes.
	 */
	private List<Area> mAreas;

	private AreaFragment mAreaFragment;
	private SecondAreaFragment mAreaKeywordFragment;
	/**
	 * Shared by the two click listeners: set by a left-list click or preselected after loading,
	 * then read when a right-list item is clicked.
	 */
	private Area mSelectedArea;
	/**
	 * Thirty days in seconds, not milliseconds, so isOutofdate converts the elapsed time before
	 * comparing.
	 */
	private static final long MONTH = 30 * 24 * 60 * 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_circle);
		ImageView back = (ImageView) findViewById(R.id.businessCircleBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		mCityCode = (String) mPref.getData("citycode", "string");
		FragmentManager fm = getSupportFragmentManager();
		mAreaFragment = new AreaFragment();
		// Each fragment is added in its own transaction, and commit only schedules the add, so the
		// fragments' views and adapters exist only later; the listeners below are plain field
		// assignments and can be set at once.
		fm.beginTransaction().add(R.id.areaFragment, mAreaFragment).commit();

		mAreaKeywordFragment = new SecondAreaFragment();
		fm.beginTransaction()
				.add(R.id.secondAreaFragment, mAreaKeywordFragment).commit();
		mAreaFragment.setOnAreasItemClickListener(areaItemClickListener);
		mAreaKeywordFragment
				.setOnStreetsItemClickListener(streetsItemClickListener);
		// Starts the asynchronous load; both lists stay empty until onPostExecute fills them.
		initAreas();
	}

	AreaFragment.OnAreasItemClickListener areaItemClickListener = new AreaFragment.OnAreasItemClickListener() {
		@Override
		public void onAreasItemClick(int position) {
			// Indexes mAreas directly because AreaFragment shows a copy of it in the same order.
			mSelectedArea = mAreas.get(position);
			mAreaKeywordFragment.setStoresData(mSelectedArea.getStores());
		}
	};

	SecondAreaFragment.OnStreetsItemClickListener streetsItemClickListener = new SecondAreaFragment.OnStreetsItemClickListener() {
		@Override
		public void onItemClick(int position) {
			// The position counts the "all" entry inserted at index 0, so position 0 sends an
			// empty street_id and the "all" text as keyword.
			String streetId = mSelectedArea.getStores().get(position).getId();
			String areaId = mSelectedArea.getId();
			Bundle b = new Bundle();
			b.putString("mainkind", "");
			b.putString("keyword", mSelectedArea.getStores().get(position).getName());
			b.putString("areaid", areaId);
			b.putString("street_id", streetId);
			openActivity(SearchResultActivity.class, b);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key down is consumed and closes through defaultFinish; any other key goes to the
		// superclass.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = true;
			defaultFinish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void initAreas() {
		// The city code is the task's only parameter and is read back as params[0].
		new GetAreaTask().execute(mCityCode);
	}

	/**
	 * 判断是否过期
	 */
	private boolean isOutofdate() {
		boolean result = false;
		String beforeTimeStr = (String) mPref.getData("last_login_time",
				"string");
		// Long.parseLong throws if the stored login time is not a numeric string.
		long beforeTime = Long.parseLong(beforeTimeStr);
		long afterTime = System.currentTimeMillis();
		// Milliseconds are divided by 1000 to match MONTH; for example, 31 days elapsed is
		// 2,678,400 seconds, which exceeds 2,592,000 and returns true.
		if ((afterTime - beforeTime) / 1000 > MONTH) {
			result = true;
		}
		return result;
	}

	/**
	 * Lines are joined without separators, so the JSON must not depend on line breaks. On a read
	 * error the text read so far is returned, and on an encoding error an empty string is
	 * returned.
	 */
	private String readAreasFromRaw() {
		// get json from /res/raw/city_areas
		InputStream areaStream = mRes.openRawResource(R.raw.city_areas);
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					areaStream, "UTF-8"));
			sb = new StringBuffer();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed in finally so the raw stream is released whether or not reading failed.
				areaStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Runs the network call off the main thread and makes all list updates in onPostExecute, which
	 * runs on the main thread where the fragments may be touched.
	 */
	private class GetAreaTask extends AsyncTask<String, Void, String> {

		private LoadingDialog mDialog;

		@Override
		protected String doInBackground(String... params) {
			HttpService service = new HttpService(BusinessCirclesActivity.this);
			String cityCode = params[0];
			// A null result sends onPostExecute straight to the local fallback.
			String jsonResult = service.getCityArea(cityCode);
			return jsonResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(BusinessCirclesActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed first so the dialog closes on every path, including a failed request.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			CityAreaBuilder builder = new CityAreaBuilder();
			if (result != null) {
				// save to sharedPreferences
				builder.build(result);
				mAreas = new ArrayList<Area>();
				// Only a successful response is written to the cache, so a failed reply never
				// overwrites the last good copy.
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
					String fileName = String.format(AREA_FILE_NAME, mCityCode);
					mPref.saveData(fileName, result);
					mAreas.addAll(builder.getAreas());
				} else {
					// A non-null reply that the builder reports as unsuccessful is replaced by the
					// local copy, parsed with the same builder.
					String jsonResult = readAreaFromNative();
					builder.build(jsonResult);
					mAreas.addAll(builder.getAreas());
				}
				// Each area gets a synthetic first store with an empty id and the localised "all"
				// name, so the right list starts with an entry covering the whole area.
				for (Area area : mAreas) {
					AreaOfStore as = new AreaOfStore();
					as.setId("");
					as.setName(mRes.getString(R.string.all));
					area.getStores().add(0, as);
				}

				mAreaFragment.setAreaListData(mAreas);
				// A city without areas shows an empty list. Otherwise the first area is preselected
				// to match the adapter's default selection of 0.
				if (mAreas.isEmpty()) return;
				mSelectedArea = mAreas.get(0);
				mAreaKeywordFragment.setStoresData(mSelectedArea.getStores());
				return;
			}
			// Reached only when the request returned null. This path repeats the fallback and the
			// "all" insertion above, but keeps the builder's list itself instead of copying it.
			String jsonResult = readAreaFromNative();
			builder.build(jsonResult);
			mAreas = builder.getAreas();
			for (Area area : mAreas) {
				AreaOfStore as = new AreaOfStore();
				as.setId("");
				as.setName(mRes.getString(R.string.all));
				area.getStores().add(0, as);
			}

			mAreaFragment.setAreaListData(mAreas);
			if (mAreas.isEmpty()) return;
			mSelectedArea = mAreas.get(0);
			mAreaKeywordFragment.setStoresData(mSelectedArea.getStores());

		}

		/**
		 * Prefers the per-city JSON saved after the last successful request and falls back to the
		 * bundled raw file when nothing is saved; the raw file is the same for every city code.
		 */
		private String readAreaFromNative() {
			String fileName = String.format(AREA_FILE_NAME, mCityCode);
			String jsonResult = (String) mPref.getData(fileName, "string");
			if (TextUtils.isEmpty(jsonResult)) {
				jsonResult = readAreasFromRaw();
			}
			return jsonResult;
		}

	}

	/**
	 * Left-hand list of areas. It keeps its own list of the areas, so replacing the activity's
	 * list does not change the rows shown.
	 */
	public static class AreaFragment extends Fragment {
		private ListView mList;
		private Resources resources;
		private List<Area> mContentList;
		AreaAdapter adapter;
		OnAreasItemClickListener onAreasItemClickListener;
		private View mListLine;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			resources = getResources();
			// Created in onCreate, so setAreaListData must not be called before the fragment's
			// onCreate has run.
			mContentList = new ArrayList<Area>();
			adapter = new AreaAdapter(getActivity());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.area, container, false);

			mList = (ListView) layout.findViewById(R.id.areaList);
			mListLine = layout.findViewById(R.id.areaListBottomLine);
			mList.setAdapter(adapter);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The highlight is updated before the listener runs, so the row repaints even
					// when no listener is set.
					adapter.setSelected(position);
					if (onAreasItemClickListener != null) {
						onAreasItemClickListener.onAreasItemClick(position);
					}
				}
			});

			return layout;
		};

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		/**
		 * Clears before adding, so a repeated load replaces the rows instead of appending to them.
		 */
		public void setAreaListData(List<Area> list) {
			mContentList.clear();
			mContentList.addAll(list);
			adapter.notifyDataSetChanged();
		}

		public void setOnAreasItemClickListener(
				OnAreasItemClickListener onAreasItemClickListener) {
			this.onAreasItemClickListener = onAreasItemClickListener;
		}

		public interface OnAreasItemClickListener {
			void onAreasItemClick(int position);
		}

		class AreaAdapter extends BaseAdapter {
			private Context ctx;

			public AreaAdapter(Context context) {
				ctx = context;
			}

			@Override
			public int getCount() {
				return mContentList.size();
			}

			@Override
			public Object getItem(int arg0) {
				// Returns the position itself, not the Area; callers map positions to areas
				// through the activity's list.
				return arg0;
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				// Rows are recycled through the ViewHolder stored as the view's tag, so both
				// branches below set all three lines and the text colour to undo the state of a
				// reused row.
				ViewHolder holder = null;
				if (arg1 == null) {
					holder = new ViewHolder();
					LayoutInflater vi = (LayoutInflater) ctx
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					arg1 = vi.inflate(R.layout.area_item, null);
					holder.top = arg1.findViewById(R.id.lineTop);
					holder.right = arg1.findViewById(R.id.lineRight);
					holder.bottom = arg1.findViewById(R.id.lineBottom);
					holder.content = ((TextView) arg1
							.findViewById(R.id.textArea));
					arg1.setTag(holder);
				} else {
					holder = (ViewHolder) arg1.getTag();
				}
				String temp = mContentList.get(arg0).getName();
				if (selected == arg0) {
					// The first row keeps a white top line even when selected, while other
					// selected rows get the line colour on top.
					if (selected == 0) {
						holder.top.setBackgroundColor(getResources().getColor(
								android.R.color.white));
					} else {
						holder.top.setBackgroundColor(getResources().getColor(
								R.color.cityLineColor));
					}
					holder.bottom.setBackgroundColor(getResources().getColor(
							R.color.cityLineColor));
					holder.right.setBackgroundColor(getResources().getColor(
							android.R.color.white));
					holder.content.setTextColor(getResources().getColor(
							R.color.categoryTitleFontColor));
					holder.content.setText(temp);
				} else {
					holder.top.setBackgroundColor(getResources().getColor(
							android.R.color.white));
					holder.bottom.setBackgroundColor(getResources().getColor(
							android.R.color.white));
					holder.right.setBackgroundColor(getResources().getColor(
							R.color.cityLineColor));
					holder.content.setTextColor(getResources().getColor(
							R.color.gray));
					holder.content.setText(temp);
				}
				return arg1;
			}

			/**
			 * Defaults to 0, matching the first area that onPostExecute preselects.
			 */
			private int selected;

			public void setSelected(int p) {
				selected = p;
				notifyDataSetChanged();
			}

			class ViewHolder {
				public TextView content;
				public View top;
				public View bottom;
				public View right;
			}
		}

	}

	/**
	 * 二级fragment
	 */
	public static class SecondAreaFragment extends Fragment {
		public static final String SECONDAREA = "second_area";
		private Resources resource;
		/**
		 * Initialised at construction so setStoresData can clear it even before onCreate.
		 */
		private List<AreaOfStore> mStores = new ArrayList<AreaOfStore>();
		private ListView mSecondList;

		private SecondAreaAdapter mAdapter;
		public OnStreetsItemClickListener onStreetsItemClickListener;

		public SecondAreaFragment() {
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			resource = getResources();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The list is built in code rather than inflated, with match-parent size and no
			// divider.
			mSecondList = new ListView(getActivity());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mSecondList.setLayoutParams(params);
			mSecondList.setDivider(null);
			mAdapter = new SecondAreaAdapter();
			mSecondList.setAdapter(mAdapter);
			mSecondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (onStreetsItemClickListener != null) {
						onStreetsItemClickListener.onItemClick(position);
					}
				}
			});
			return mSecondList;
		}

		/**
		 * Uses mAdapter, which onCreateView creates, so this must only be called after the
		 * fragment's view exists.
		 */
		public void setStoresData(List<AreaOfStore> stores) {
			mStores.clear();
			mStores.addAll(stores);
			mAdapter.notifyDataSetChanged();
		}

		public void setOnStreetsItemClickListener(
				OnStreetsItemClickListener onStreetsItemClickListener) {
			this.onStreetsItemClickListener = onStreetsItemClickListener;
		}

		private class SecondAreaAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return mStores.size();
			}

			@Override
			public Object getItem(int pos) {
				return pos;
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				TextView textItem;
				// Recycled rows are always the plain TextView made by getTextItem, so the cast
				// holds.
				if (convertView != null) {
					textItem = (TextView) convertView;
				} else {
					textItem = getTextItem();
				}
				AreaOfStore area = mStores.get(pos);
				textItem.setText(area.getName());
				return textItem;
			}

			/**
			 * Builds a centred row with 12sp black text and vertical padding taken from the
			 * secondAreaTextPadding dimension.
			 */
			private TextView getTextItem() {
				TextView item = new TextView(getActivity());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				item.setLayoutParams(params);
				// TODO replace color with resources
				item.setTextColor(resource.getColor(android.R.color.black));
				item.setTextSize(12f);
				item.setGravity(Gravity.CENTER);
				int padding = resource
						.getDimensionPixelSize(R.dimen.secondAreaTextPadding);
				item.setPadding(0, padding, 0, padding);
				return item;
			}
		}

		/**
		 * 二级下标item监听
		 */
		public interface OnStreetsItemClickListener {
			void onItemClick(int position);
		}
	}
}
