/*
 * Lets the user pick a city from a list of supported cities while showing the current location
 * from Baidu location. The city list comes from the city_list table while its stored date is
 * current. Otherwise GetCitiesTask downloads it, falling back to a raw resource, caches it in
 * preferences and the table, and binds it to the ListView. Location results arrive through the
 * ZhekouApp.ILocation callbacks, which drive the LocateBar states; the activity registers itself
 * with the app on create and unregisters on destroy. Choosing a row returns the city code and name
 * to the caller with RESULT_OK.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.City;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.SupportCitiesBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.CityCodeUtils;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.android.torrania.zhekou.view.LocateBar;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChangeCityActivity extends GestureActivity implements
		ZhekouApp.ILocation, LocateBar.RefreshLocationListener, AdapterView.OnItemClickListener {
	
	/**
	 * Freshness limit in minutes for the stored city list; stored dates carry only the day, so any
	 * change of day counts as stale.
	 */
	private static final int UPDATE_TIME = 1;
	
	/** 当前城市编码 */
	private String mCityCode;
	private String mCityName;
	private Resources mRes;
	private LocateBar mLocateBar;
	private LocationClient mLocationClient;
	private ZhekouApp mApp;
	private ListView mListView;
	private InitCityAdapter mAdapter;
	private DBHelper mDbHelper;
	
	/**
	 * Registers with the app as its ILocation before the client starts and the first request goes
	 * out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_city);
		
		mRes = getResources();
		mPref = new PreferencesUtils(ChangeCityActivity.this);
		mApp = (ZhekouApp) this.getApplication();
		mLocationClient = mApp.mLocationClient;
		mApp.iLocation = this;
		
		mListView = (ListView) findViewById(R.id.cityList);
		
		mLocateBar = (LocateBar) findViewById(R.id.changeCityLocateBar);
		// 定位栏启动刷新监听
		mLocateBar.setRefreshLocationListener(this);
		
		ImageView exit = (ImageView) findViewById(R.id.changeCityExit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		
		
		// The city list query runs synchronously here; only the download path moves to a
		// background task.
		mDbHelper = DBHelper.getInstance(this);
		queryCitiesDB();
		
		// 百度定位
		mLocationClient.start();
		mApp.startCheckLocate();
		mLocationClient.requestLocation();
		// LOCATING is set whenever a location request is issued. LOCATED is set with the city name
		// on success, and LOCATE_FAIL on failure.
		mLocateBar.setState(LocateBar.LOCATING, "");
	}


	/**
	 * An empty city name counts as failure. Otherwise the name is mapped to a code; the bar shows
	 * the city even when no code is found, and a toast then reports it as unsupported. The client
	 * is stopped on both paths.
	 */
	@Override
	public void getLocation(double latitude, double longitude, BDLocation loc) {
		mCityName = loc.getCity();
		if (TextUtils.isEmpty(mCityName)) {
			// 如果获取不到地址则告诉用户定位失败
			Toast.makeText(this, mRes.getString(R.string.locateFailPromote), Toast.LENGTH_LONG).show();
			mLocateBar.setState(LocateBar.LOCATE_FAIL, "");
		}else {
			mCityCode = CityCodeUtils.getCityCodeByAddr(mPref, mRes, mCityName);
			mLocationClient.stop();
			mLocateBar.setState(LocateBar.LOCATED, mCityName);
			if (TextUtils.isEmpty(mCityCode)) {
				String unSupportCity = String.format(mRes.getString(R.string.unSupportCity), mCityName);
				Toast.makeText(this, unSupportCity, Toast.LENGTH_LONG).show();
			}
		}
		mLocationClient.stop();
	}

	/**
	 * Same failure handling as an empty city name in getLocation, but without stopping the client.
	 */
	@Override
	public void loacateFail() {
		Toast.makeText(this, mRes.getString(R.string.locateFailPromote), Toast.LENGTH_LONG).show();
		mLocateBar.setState(LocateBar.LOCATE_FAIL, "");
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fix that comes after the screen closed is not asked for any more, and no late report
		// or timeout reaches it.
		mLocationClient.stop();
		// Clears the app's listener only if it still points here, so a screen that registered
		// later keeps its callbacks.
		if (mApp.iLocation == this) {
			mApp.iLocation = null;
		}
	}

	/** 重新定位 */
	@Override
	public void refresh() {
		// Restarts the client if getLocation stopped it, then sends a new request and shows the
		// locating state.
		if(!mLocationClient.isStarted()){
			mLocationClient.start();
		}
		
		mApp.startCheckLocate();
		mLocationClient.requestLocation();
		mLocateBar.setState(LocateBar.LOCATING, "");
	}


	/**
	 * Returns the chosen city as "citycode" and "cityname" extras; taps are ignored while no list
	 * has been loaded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAdapter != null) {
			City city = (City) mAdapter.getItem(position);
			mCityCode = city.getCitycode();
			mCityName = city.getCityname();
			
			Intent intent  = new Intent();
			intent.putExtra("citycode", mCityCode);
			intent.putExtra("cityname", mCityName);
			setResult(RESULT_OK, intent);
			defaultFinish();
		}
	}
	
	
	/** 从数据库中查询存储的城市列表 */
	private void queryCitiesDB() {
		// Only the first row of the table is read.
		Cursor cursor  = mDbHelper.query("city_list", null, null, null);
		if (cursor.getCount()>0) {
			// 如果已经存储了城市列表，则判断存储日期是否过期，没有过期继续使用，否则重新下载
			if (cursor.moveToFirst()) {
				String citiesJson = cursor.getString(cursor.getColumnIndex("cities"));
				String lastSaveTime = cursor.getString(cursor.getColumnIndex("update_time"));
				String nowTime = getNowDateStr();
				// Example: a list saved today gives a difference of 0 minutes, which is not stale;
				// one saved yesterday gives 1440, which exceeds UPDATE_TIME and triggers a
				// download.
				boolean isOutOfDate = isOutOfDate(nowTime, lastSaveTime);
				
				// 如果过期则重新下载城市列表
				if(isOutOfDate){
					new GetCitiesTask().execute();
				}else {
					SupportCitiesBuilder citiesBuilder = new SupportCitiesBuilder();
					citiesBuilder.build(citiesJson);
					// RESCODE不为1，则解析失败
					int retCode = citiesBuilder.getRetcode();
					// The cached JSON is parsed again on each call; a non-success code shows the
					// network error toast and leaves the list empty.
					if (retCode == BaseBuilder.INVOKE_SUCCESS) {
						List<City> cities = citiesBuilder.getCities();
						mAdapter = new InitCityAdapter(cities);
						mListView.setAdapter(mAdapter);
						mListView.setOnItemClickListener(this);
					}else {
						showShortToast(R.string.netError);
					}
				}
			}
			cursor.close();
		}else {
			cursor.close();
			new GetCitiesTask().execute();
		}
	}
	
	/**
	 * 下载城市列表
	 */
	private class GetCitiesTask extends AsyncTask<Void, Void, String>{

		private LoadingDialog mDialog;

		/**
		 * Runs after the download; a null result means the request returned nothing, so the
		 * bundled city list is used instead.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			
			if (result==null) {
				result = CityCodeUtils.readCityListFromRaw(mRes);
			}
			
			// The result is saved to preferences before parsing, whatever its return code.
			mPref.saveData("cities", result);
			
			SupportCitiesBuilder citiesBuilder = new SupportCitiesBuilder();
			citiesBuilder.build(result);
			// RESCODE不为1，则解析失败
			int retCode = citiesBuilder.getRetcode();
			if (retCode == BaseBuilder.INVOKE_SUCCESS) {
				Cursor cursor = mDbHelper.query("city_list", null, null, null);
				ContentValues cv = new ContentValues();			
				cv.put("cities", result);
				// Uses the same date pattern as getNowDateStr and isOutOfDate, so the stored date
				// parses back in queryCitiesDB.
				SimpleDateFormat format = new SimpleDateFormat("yyyy－MM－ddd");
				Date curDate =  new Date(System.currentTimeMillis());//获取当前时间 
				String nowTime = format.format(curDate);
				cv.put("update_time", nowTime);
				// The row count is read and the cursor closed before writing; an existing row is
				// updated in place instead of adding another.
				boolean hasRecord = cursor.getCount()>0;
				cursor.close();
				if (hasRecord) {
					// 修改本地存储的地点列表
					mDbHelper.update("city_list", cv, null, null);
				}else {
					// 存储本地数据
					mDbHelper.insert("city_list", cv);
				}
				List<City> cities = citiesBuilder.getCities();
				mAdapter = new InitCityAdapter(cities);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(ChangeCityActivity.this);
			}else {
				showShortToast(R.string.netError);
			}
		}

		/**
		 * The loading dialog opened here is closed in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new LoadingDialog(ChangeCityActivity.this);
			mDialog.show();
		}

		/**
		 * Runs off the main thread; only the HTTP call happens here.
		 */
		@Override
		protected String doInBackground(Void... params) {
			HttpService hs = new HttpService(ChangeCityActivity.this);
			String cities = hs.getSupportCities();
			return cities;
		}
		
	}
	
	
	/**
	 * Plain list adapter over the parsed cities, reusing row views through a ViewHolder tag.
	 */
	private class InitCityAdapter extends BaseAdapter{
		
		private LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		private List<City> mCities;

		public InitCityAdapter(List<City> cities) {
			mCities = cities;
		}
		
		@Override
		public int getCount() {
			return mCities.size();
		}

		@Override
		public Object getItem(int position) {
			return mCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView!=null) {
				holder = (ViewHolder) convertView.getTag();
			}else {
				convertView = inflater.inflate(R.layout.citylist_item, null);
				holder = new ViewHolder();
				holder.cityName = (TextView) convertView.findViewById(R.id.cityItemName);
				convertView.setTag(holder);
			}
			holder.cityName.setText(mCities.get(position).getCityname());
			
			return convertView;
		}
		
		private class ViewHolder{
			private TextView cityName;
		}
	}
	
	
	/**
	 * 获取系统当前时间并返回
	 */
	private String getNowDateStr() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy－MM－ddd");
		Date curDate =  new Date(System.currentTimeMillis());//获取当前时间 
		return format.format(curDate);
	}
	
	/**
	 * 判断两个时间相差的分钟数是否超过UPDATE_TIME
	 */
	private boolean isOutOfDate(String now,String before){
		boolean isOut = false;
		// If either string fails to parse, the method returns false and the cached list is kept.
		SimpleDateFormat f = new SimpleDateFormat("yyyy－MM－ddd");
		try {
			Date nowDate = f.parse(now);
			Date beforeDate = f.parse(before);
			// Dividing the millisecond difference by 60000 gives whole minutes.
			long diff = (nowDate.getTime() - beforeDate.getTime())/(1000*60);//这样得到的差值是分钟级别
			
			if (diff>UPDATE_TIME)  isOut = true;
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isOut;
	}
}
