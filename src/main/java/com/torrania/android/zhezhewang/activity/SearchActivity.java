/*
 * Builds a search screen from three sources: a fixed category list from resources, district names
 * for the stored city code, and a search history kept in preferences as one &-joined string.
 * District names come from a local table, or are downloaded when that row is missing or more than
 * 30 days old. Tapping a hot word or a history entry, or submitting a query, opens the result
 * screen with a keyword extra, while the last hot word of each set opens a browse screen instead.
 * The search view's edit and reset states swap the hot sections for the history list.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Area;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.CityAreaBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.view.GoSearchView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SearchActivity extends BaseActivity implements GoSearchView.onKeyEventPreImeHandler{
	/**
	 * Maximum summed character count of the words that addHotView places in one row.
	 */
	private static final  int WORDS_PER_LINE_LIMIT=12;
	/**
	 * Age in whole days beyond which a cached district row is fetched again: a row 31 days old is
	 * stale, one 30 days old is not.
	 */
	private static final  int UPDATE_TIME = 30;
	/**1.获取区域热词*/
	private String [] mHotDistincts=new String[6]; 
	/**2.获取历史搜索热词*/
	private List<String>mSearchKeywords=new ArrayList<String>();
	
	private Resources mRes;
	private GoSearchView mGoSearchView;
	private LinearLayout mKindsHotLayout;
	private LinearLayout mDistinctsHotLayout;
	private ListView mSearchHistoryList;
	private LinearLayout mDistinctsWords;
	private HistoryWordsAdapter mWordsAdapter;
	private DBHelper mDbHelper;
	/**
	 * Joins history entries in the stored preference string; a keyword that itself contains &
	 * comes back as several entries when the string is read on the next load.
	 */
	private static final String SEPARATOR="&";
	/**
	 * History cap: once the list holds 8 entries, onSearch drops the oldest before it appends.
	 */
	private static final int KEYWORDS_NUMBER = 8;
	
	/**
	 * Category labels and their ids come from two resource arrays read in parallel, so entry i of
	 * one must belong to entry i of the other.
	 */
	private String []mHotWords;
	private String []mHotWordsIds;
	
	/**
	 * Set by queryDistinctDB and reused in GetCityAreasTask's update and insert filters, so the
	 * task relies on that method having run first.
	 */
	private String mCityCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Order matters: initWidgets reads mRes and needs mDbHelper for the district lookup, and
		// both are set in init.
		init();
		initWidgets();
		initSearchHistory();
	}

	private void init(){
		mRes = getResources();
		mDbHelper = DBHelper.getInstance(this);
	}
	
	private void initWidgets() {
		//1.搜索热门分类
		LinearLayout kindsHotLayout = (LinearLayout) findViewById(R.id.searchHotKinds);
		mHotWords = mRes.getStringArray(R.array.hotKinds);
		mHotWordsIds = mRes.getStringArray(R.array.hotKindsIds);
		addHotView(kindsHotLayout,mHotWords,mHotKindsClickListener);
		//2.搜索热门区域
		//依据当前城市查询数据库,若数据过期则连接网络下载
		mDistinctsWords = (LinearLayout) findViewById(R.id.searchHotDistinct);
		// Either renders the district row at once from the cached row or starts a download that
		// renders it later in onPostExecute.
		queryDistinctDB();
		//3.返回按钮
		TextView back = (TextView) findViewById(R.id.searchBack);
		back.setText(mRes.getString(R.string.home));
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
	}
	
	/**
	 * 搜索分类或区域点击事件的接口
	 */
	public interface onTextItemClickListener{
		public void click(View view);
	}
	

	
	/**
	 * 初始化历史记录列表
	 */
	private void initSearchHistory(){
		mDistinctsHotLayout = (LinearLayout) findViewById(R.id.searchHotDistinctLayout);
		mKindsHotLayout = (LinearLayout) findViewById(R.id.searchHotKindsLayout);
		mSearchHistoryList = (ListView) findViewById(R.id.searchHistoryList);
		
		mGoSearchView = (GoSearchView) findViewById(R.id.goSearchView);
		mGoSearchView.setKeyEventPreImeHandler(this);
		
		// History is stored as one string, oldest first; for example "pizza&tea" gives two
		// entries, and an empty value leaves the list empty.
		String searchKeyString = (String) mPref.getData("searchkeys", "string");
		
		if(!TextUtils.isEmpty(searchKeyString)){
			String[] searchKeys = searchKeyString.split(SEPARATOR);
			for(String key : searchKeys){
				mSearchKeywords.add(key);
			}
		}
		// The adapter holds mSearchKeywords itself, so entries that onSearch appends are in the
		// same list the adapter reads.
		mWordsAdapter = new HistoryWordsAdapter(mSearchKeywords);
		mSearchHistoryList.setAdapter(mWordsAdapter);
		mSearchHistoryList.setOnItemClickListener(itemClickListener);

		// The edit state shows the history list and hides both hot sections; the reset state
		// reverses this.
		mGoSearchView.setStateChangeListener(new GoSearchView.onStateChangeListener() {
			@Override
			public void reset() {
				mDistinctsHotLayout.setVisibility(View.VISIBLE);
				mKindsHotLayout.setVisibility(View.VISIBLE);
				mSearchHistoryList.setVisibility(View.GONE);
			}
			
			@Override
			public void edit() {
				mDistinctsHotLayout.setVisibility(View.GONE);
				mKindsHotLayout.setVisibility(View.GONE);
				mSearchHistoryList.setVisibility(View.VISIBLE);
			}
		});
		mGoSearchView.setSearchListener(searchListener);
	}
	
	/**
	 * 给区域或品类添加Textview
	 * @param container 容器布局
	 * @param keywords 热词内容
	 */
	private void addHotView(LinearLayout container,String []keywords,final onTextItemClickListener textItemClickListener){
		// Words are packed greedily into rows by summed length: with a limit of 12 and word
		// lengths 4, 4, 4, 3, the first three fill 12 and the fourth raises the total to 15, so it
		// starts a second row. The last word flushes the row being built, and index counts every
		// row added, so it ends equal to wordGroups.size().
		List<List<String>> wordGroups = new ArrayList<List<String>>();
		
		int index = 0;
		int lineLength = 0;
		List<String> wordsList = new ArrayList<String>();
		
		for(int i=0;i< keywords.length;i++){
			String word = keywords[i];
			lineLength += word.length();
			if(lineLength <= WORDS_PER_LINE_LIMIT){
				wordsList.add(word);
			}else{
				// A copy is stored because wordsList is cleared and reused for the next row.
				List<String> wordsListCopy = new ArrayList<String>();
				wordsListCopy.addAll(wordsList);
				wordGroups.add(wordsListCopy);
				wordsList.clear();
				wordsList.add(word);
				index++;
				lineLength = word.length();
			}
			if(i == keywords.length - 1){
				if(wordsList.size() != 0){
					List<String> wordsListCopy = new ArrayList<String>();
					wordsListCopy.addAll(wordsList);
					wordGroups.add(wordsListCopy);
					index++;
				}
			}
		}
		
		LayoutInflater inflater = getLayoutInflater();
		int item = 0;
		if(index == wordGroups.size()){
			for(int i=0;i<wordGroups.size(); i++){
				LinearLayout layoutRow = new LinearLayout(this);
				layoutRow.setOrientation(LinearLayout.HORIZONTAL);
				List<String> words = wordGroups.get(i);
				for(int j=0;j< words.size();j++){
					TextView textView = (TextView) inflater.inflate(R.layout.search_keyword_item, null);
					// Tags number the words 0, 1, 2 and onward across all rows, matching their
					// positions in keywords; the click listeners use the tag as an index into that
					// same array, so the order must not change.
					textView.setTag(item);
					item++;
					textView.setText(words.get(j));
					textView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							textItemClickListener.click(v);
						}
					});
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, mRes.getDimensionPixelSize(R.dimen.searchHotWordsMarginRight),mRes.getDimensionPixelSize(R.dimen.searchHotWordsMarginBottom));
					layoutRow.addView(textView,params);
				}
				container.addView(layoutRow);
			}
		}
	}
	

	/**
	 * 历史记录列表适配器
	 *
	 */
	private class HistoryWordsAdapter extends BaseAdapter{

		private List<String> contents;
		
		public HistoryWordsAdapter(List<String> contents) {
			this.contents = contents;
		}

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the word; the click listener reads the word from
			// mSearchKeywords directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;
			// Rows are recycled: the TextView is cached in the row's tag on the first inflate and
			// read back from the tag when convertView is reused.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.history_words_item, null);
				text = (TextView) convertView.findViewById(R.id.historyWords);
				convertView.setTag(text);
			}else{
				text = (TextView) convertView.getTag();
			}
			text.setText(contents.get(position));
			return convertView;
		}
		
	}
	/**
	 * 品类点击事件
	 */
	private onTextItemClickListener mHotKindsClickListener = new onTextItemClickListener() {
		@Override
		public void click(View view) {
			int item = (Integer) view.getTag();
			// The last category entry opens the full category screen; every other index sends its
			// label and its parallel id to the result screen.
			if(item == mHotWords.length - 1){
				openActivity(CategoryActivity.class);
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("keyword", mHotWords[item]);
				bundle.putString("mainkind", mHotWordsIds[item]);
				openActivity(SearchResultActivity.class, bundle);
			}
		}
	};
	
	/**
	 * 区域点击事件
	 */
	private onTextItemClickListener mHotDistinctClickListener = new onTextItemClickListener() {
		@Override
		public void click(View view) {
			int item = (Integer) view.getTag();
			// The last district slot holds the fixed final entry added after the area names and
			// opens the business-circle screen; with the hotPlaces resource fallback, that array's
			// last element plays this role.
			if(item == mHotDistincts.length - 1){
				openActivity(BusinessCirclesActivity.class);
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("keyword", mHotDistincts[item]);
				openActivity(SearchResultActivity.class, bundle);
			}
			
		}
	};
	
	
	
	private GoSearchView.onSearchListener searchListener = new GoSearchView.onSearchListener() {
		
		@Override
		public void onSearch(String keyword) {	
			Bundle bundle = new Bundle();
			bundle.putString("keyword", keyword);
			openActivity(SearchResultActivity.class, bundle);
			// Trimming runs before the duplicate check, so a search at the 8-entry cap drops the
			// oldest entry even when the keyword is already listed and is therefore not added
			// again.
			if(mSearchKeywords.size() == KEYWORDS_NUMBER){
				mSearchKeywords.remove(0);
			}
			if(!isRepeated(keyword)){
				mSearchKeywords.add(keyword);
			}
			// The whole list is rewritten on each search; for example, [a, b] is saved as "a&b".
			saveKeywordsToPreference(mSearchKeywords);
			//开关控制
			mGoSearchView.clearFocus();
			mGoSearchView.setResetState();
			// RESET is what onKeyDown checks before letting back finish this screen directly.
			mGoSearchView.setState(GoSearchView.RESET);
			mDistinctsHotLayout.setVisibility(View.VISIBLE);
			mKindsHotLayout.setVisibility(View.VISIBLE);
			mSearchHistoryList.setVisibility(View.GONE);
		}
	};
	
	/**
	 * 列表项点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes mSearchKeywords directly because the adapter shows that list in
			// the same order.
			String keyword = mSearchKeywords.get(position);
			mGoSearchView.setText(keyword);
			Bundle bundle = new Bundle();
			bundle.putString("keyword", keyword);
			openActivity(SearchResultActivity.class, bundle);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true so that a back press which finishes the screen is reported as consumed.
		boolean handled = true;
		// Back finishes the screen only in search view state RESET, which onSearch sets. In any other
		// state the event goes to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN 
				&& mGoSearchView.getState() == GoSearchView.RESET){
			defaultFinish();
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}



	@Override
	public void preIme() {
		// Called through the handler registered in initSearchHistory, and puts the search view
		// back in its reset state.
		mGoSearchView.setResetState();
	}
	
	//判断重复
	private boolean isRepeated(String keyword){
		boolean isRepeated = false;
		// Compares exactly and case-sensitively against every stored entry.
		for(String word:mSearchKeywords){
			if(word.equals(keyword)){
				isRepeated = true;
			}
		}
		return isRepeated;
	}
	
	
	/**
	 * 保存列表到sharepreference
	 * @param keywords
	 */
	private void saveKeywordsToPreference(List<String>keywords){
		StringBuilder builder = new StringBuilder();
		for(String keyword:keywords){
			builder.append(keyword+SEPARATOR);
		}
		builder.deleteCharAt(builder.length() - 1);//去掉尾部放置&符号
		String savedKeywords = builder.toString();
		mPref.saveData("searchkeys", savedKeywords);
	}
	
	private void queryDistinctDB(){
		mCityCode = (String) mPref.getData("citycode", "string");
		// Rows are keyed by city code, and the code is placed into the where clause as it is
		// stored.
		Cursor c = mDbHelper.query("city_distinct", null, "code="+mCityCode, null);
		// A missing row for this city starts a download, and so does a row older than UPDATE_TIME
		// days; otherwise the cached JSON is rendered.
		if(c.getCount()>0){
			if (c.moveToFirst()) {
				String distinctsJson = c.getString(c.getColumnIndex("distincts"));
				String updateDate = c.getString(c.getColumnIndex("update_time"));
				String nowTime = getNowDateStr();
				if(isOutOfDate(nowTime, updateDate)){
					new GetCityAreasTask().execute((String)mPref.getData("citycode", "string"));
				}else{
					CityAreaBuilder builder = new CityAreaBuilder();
					builder.build(distinctsJson);
					List<Area> areas = builder.getAreas();
					// If the cached JSON yields no areas, no district row is added.
					if(areas.size() > 0){
						List<String> words = new ArrayList<String>();
						for(Area area : areas){
							words.add(area.getName());
						}
						// Five or fewer names are all shown, followed by the fixed final entry, so
						// 3 names give a 4-slot array. With more names, the preset 6-slot array
						// takes 5 random picks plus that entry, and each pick is removed from
						// words so that no name repeats.
						if(words.size() <= 5){
							String [] wordsArray = words.toArray(new String[0]);
							mHotDistincts = new String[wordsArray.length + 1];
							for(int i=0;i<wordsArray.length;i++){
								mHotDistincts[i] = wordsArray[i];
							}
							mHotDistincts[wordsArray.length] = "更多";
							addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
						}else{
							//随机选取区域
							Random ran = new Random();
							for(int i=0;i<mHotDistincts.length-1;i++){
								int index = ran.nextInt(words.size());
								mHotDistincts[i] = words.get(index);
								words.remove(index);
							}
							mHotDistincts[mHotDistincts.length-1] = "更多";
							addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
						}
					}
				}
			}
		}else{
			new GetCityAreasTask().execute((String)mPref.getData("citycode", "string"));
		}
	}
	
	private String getNowDateStr(){
		// This pattern must match the ones in isOutOfDate and onPostExecute, because stored
		// update_time strings are parsed back with it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy－MM－dd");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	private boolean isOutOfDate(String now , String before){
		boolean isOut = false;
		SimpleDateFormat format = new SimpleDateFormat("yyyy－MM－dd");
		try {
			Date nowDate = format.parse(now);
			Date befDate = format.parse(before);
			long diff = nowDate.getTime() - befDate.getTime();
			// Both dates parse to midnight, so the division yields whole days; a row stamped 31
			// days ago gives 31.
			long diffDay = diff / (1000 * 60 * 60 * 24);
			if(diffDay > UPDATE_TIME){
				isOut = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An unparsable date leaves isOut false, so the cached row is used.
		return isOut;
		
	}
	
	/**
	 * Downloads the district JSON for a city code off the main thread behind a loading dialog,
	 * then caches it and renders the district row; an empty or unsuccessful response renders the
	 * hotPlaces resource array instead.
	 */
	private class GetCityAreasTask extends AsyncTask<String, Void, String>{

		private LoadingDialog mDialog;
		@Override
		protected String doInBackground(String... strings) {
			HttpService service = new HttpService(SearchActivity.this);	
			String json = service.getCityArea(strings[0]);
			return json;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(SearchActivity.this);
			mDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if(TextUtils.isEmpty(result)){
				mHotDistincts = mRes.getStringArray(R.array.hotPlaces);
				addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
			}else{
				CityAreaBuilder builder = new CityAreaBuilder();
				builder.build(result);
				// Only a response that passes both the call check and the result check is cached;
				// any other response falls back to the resource array.
				if(builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS){
					//下载的data存数据库
					Cursor c = mDbHelper.query("city_distinct", new String []{"code"}, "code="+mCityCode, null);
					
					// An existing row is updated, otherwise one is inserted, stamped with today's
					// date so that isOutOfDate measures its age from this download.
					ContentValues values = new ContentValues();
					values.put("code", (String)mPref.getData("citycode", "string"));
					values.put("distincts", result);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy－MM－dd");
					Date date = new Date();
					values.put("update_time", dateFormat.format(date));
					if(c.getCount()>0){
						mDbHelper.update("city_distinct", values, "code="+mCityCode, null);
					}else{
						mDbHelper.insert("city_distinct", values);
					}
					
					// Applies the same selection rules as queryDistinctDB.
					List<Area> areas = builder.getAreas();
					if(areas.size() > 0){
						List<String> words = new ArrayList<String>();
						for(Area area : areas){
							words.add(area.getName());
						}
						if(words.size() <= 5){
							String [] wordsArray = words.toArray(new String[0]);
							mHotDistincts = new String[wordsArray.length + 1];
							for(int i=0;i<wordsArray.length;i++){
								mHotDistincts[i] = wordsArray[i];
							}
							mHotDistincts[wordsArray.length] = "更多";
							addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
						}else{
							//随机选取区域
							Random ran = new Random();
							for(int i=0;i<mHotDistincts.length-1;i++){
								int index = ran.nextInt(words.size());
								mHotDistincts[i] = words.get(index);
								words.remove(index);
							}
							mHotDistincts[mHotDistincts.length-1] = "更多";
							addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
						}
					}else{
						mHotDistincts = mRes.getStringArray(R.array.hotPlaces);
						addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
					}
				}else{
					mHotDistincts = mRes.getStringArray(R.array.hotPlaces);
					addHotView(mDistinctsWords, mHotDistincts,mHotDistinctClickListener);
				}
			}
		}
		
		
	}
}
