/*
 * Settings screen that keeps three Switch toggles in step with boolean preferences and clears
 * cached data. Each switch starts from its stored value, and onCheckedChanged writes every change
 * back under the same key. The clear-cache row runs ClearCacheTask, which empties five database
 * tables and, when the SD card is usable, the file cache off the UI thread, then shows a toast.
 * The back button and the back key both finish with the push_right_out animation.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.view.Switch;

public class SystemSettingActivity extends Activity implements OnCheckedChangeListener{
	private PreferencesUtils mPref;
	private DBHelper mDBHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);
		mPref = new PreferencesUtils(this);
		mDBHelper = DBHelper.getInstance(this);
		ImageView back = (ImageView) findViewById(R.id.backSet);
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.push_right_out);
			}
			
		});
		Switch hideBlockSwitch = (Switch) findViewById( R.id.hideBlockSwitch);
		Switch listWithPicSwitch = (Switch) findViewById(R.id.listWithPicSwitch);
		Switch cacheData = (Switch) findViewById(R.id.cacheOutLine);
		hideBlockSwitch.setOnCheckedChangeListener(this);
		listWithPicSwitch.setOnCheckedChangeListener(this);
		cacheData.setOnCheckedChangeListener(this);
		
		// These keys match the ones written in onCheckedChanged. "picshow" is also read by
		// SubBranchActivity.
		boolean isHideBlockSwitch = (Boolean) mPref.getData("show_search_cretiria", "boolean");
		hideBlockSwitch.setChecked(isHideBlockSwitch);
		
		boolean isListWithPic = (Boolean) mPref.getData("picshow", "boolean");
		listWithPicSwitch.setChecked(isListWithPic);
		
		boolean isCacheOutLineData = (Boolean) mPref.getData("cachedata", "boolean");
		cacheData.setChecked(isCacheOutLineData);
		
		RelativeLayout clearCache = (RelativeLayout) findViewById(R.id.clearCacheLayout);
		clearCache.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				new ClearCacheTask().execute();
			}
			
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch id maps to one preference key, and any other id is ignored.
		switch(buttonView.getId()){
		case R.id.hideBlockSwitch:
			mPref.saveData("show_search_cretiria", isChecked);
			break;
		case R.id.listWithPicSwitch:
			mPref.saveData("picshow", isChecked);
			break;
		case R.id.cacheOutLine:
			mPref.saveData("cachedata", isChecked);
			break;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			// The back key closes the screen with the slide-out animation and is consumed, so the
			// default handling does not finish it again.
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * For each table, every row is queried and deleteAll runs only if there is at least one row.
	 * The cursor is closed whenever it is non-null, whether or not rows were deleted.
	 */
	private void clearCache() {
		Cursor distinctCursor = mDBHelper.query("city_distinct", null, null, null);
		if(distinctCursor != null && distinctCursor.getCount() > 0){
			mDBHelper.deleteAll("city_distinct");
		}
		if(distinctCursor != null) distinctCursor.close();
		Cursor keywordsCursor = mDBHelper.query("city_keywords", null, null, null);
		if(keywordsCursor != null && keywordsCursor.getCount() > 0){
			mDBHelper.deleteAll("city_keywords");
		}
		if(keywordsCursor != null) keywordsCursor.close();
		Cursor requestCacheCursor = mDBHelper.query("request_cache", null, null, null);
		if(requestCacheCursor != null && requestCacheCursor.getCount() > 0){
			mDBHelper.deleteAll("request_cache");
		}
		if(requestCacheCursor != null) requestCacheCursor.close();
		Cursor shopViewCursor = mDBHelper.query("shop_view", null, null, null);
		if(shopViewCursor != null && shopViewCursor.getCount() > 0){
			mDBHelper.deleteAll("shop_view");
		}
		if(shopViewCursor != null) shopViewCursor.close();
		Cursor citiesViewCursor = mDBHelper.query("city_list", null, null, null);
		if(citiesViewCursor != null && citiesViewCursor.getCount() > 0){
			mDBHelper.deleteAll("city_list");
		}
		if(citiesViewCursor != null) citiesViewCursor.close();
		// The file cache is cleared only when SdcardDetecter.isValid() holds. Otherwise only the
		// database tables are emptied.
		if(SdcardDetecter.isValid()) {
			ConfigCache cache = ConfigCache.getInstance();
			cache.clearCache(FileUtils.CACHE_MY);
		}
	}
	/**
	 * clearCache runs in doInBackground, so the database and file work stays off the UI thread.
	 * The success toast shows in onPostExecute, after all the deletions have returned.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			clearCache();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Toast.makeText(SystemSettingActivity.this, R.string.clearCacheSuccess, Toast.LENGTH_SHORT).show();
		}
	}
}
