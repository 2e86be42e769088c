/*
 * Runs as an IntentService, so each request is handled on a worker thread, one at a time. It first
 * mirrors the app's in-memory shop view history into the shop_view table. Then, for a logged-in
 * user, it fetches the first pages of several personal lists and writes each non-empty reply to
 * the CACHE_MY cache.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 缓存数据的服务
 */
public class CacheDataService extends IntentService {

	public CacheDataService() {
		super("CACHEDATA");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ZhekouApp app = (ZhekouApp) getApplication();
		// With an empty history the table is left as it is; otherwise it is wiped and rewritten,
		// so it matches the map exactly.
		if (app.getViewSteps().size() > 0) {
			// 存到本地数据库
			DBHelper helper = DBHelper.getInstance(CacheDataService.this);

			helper.deleteAll("shop_view");

			Set<Map.Entry<Integer, Shop>> set = app.getViewSteps().entrySet();
			Iterator<Map.Entry<Integer, Shop>> ite = set.iterator();
			while (ite.hasNext()) {
				Map.Entry<Integer, Shop> entry = ite.next();
				// Only the map's values are stored; the Integer keys are not written.
				Shop shop = entry.getValue();
				ContentValues values = putShopIntoContentValues(shop);
				helper.insert("shop_view", values);
			}
		}

		PreferencesUtils pref = new PreferencesUtils(CacheDataService.this);
		int userid = (Integer) pref.getData("userid", "int");
		// A userid of 0 is treated as not logged in, and no network calls are made.
		if (userid != 0) {
			HttpService http = new HttpService(CacheDataService.this);
			// Each list request asks for page 1 with 10 items; the steps request takes no paging
			// arguments.
			String myTickets = http.getMyCouponList(1, 10);
			String myCollections = http.getMyfavouriteList(1, 10);
			String myViewRecords = http.getMyFootSteps();
			String myRemarks = http.getMyRemarks(1, 10);
			String myMsgs = http.getMyMessage(1, 10);

			ConfigCache cache = ConfigCache.getInstance();
			// An empty reply skips the write, so the previously cached file for that list is kept.
			if (!TextUtils.isEmpty(myTickets)) {
				cache.writeCacheFile(FileUtils.CACHE_MY, "discounts",
						myTickets);
			}
			
			if(!TextUtils.isEmpty(myRemarks)){
				cache.writeCacheFile(FileUtils.CACHE_MY, "remarks", myRemarks);
			}
			
			if (!TextUtils.isEmpty(myCollections)) {
				cache.writeCacheFile(FileUtils.CACHE_MY, "collects",
						myCollections);
			}
			if (!TextUtils.isEmpty(myViewRecords)) {

				cache.writeCacheFile(FileUtils.CACHE_MY, "steps",
						myViewRecords);
			}
			if (!TextUtils.isEmpty(myMsgs)) {
				cache.writeCacheFile(FileUtils.CACHE_MY, "messages",
						myMsgs);
			}
		}

	}

	/**
	 * Maps Shop fields to shop_view column names; id and vip are stored as integers.
	 */
	private ContentValues putShopIntoContentValues(Shop shop) {
		ContentValues values = new ContentValues();
		values.put("shop_id", Integer.valueOf(shop.getId()));
		values.put("shop_name", shop.getName());
		values.put("pic", shop.getPhoto());
		values.put("address", shop.getAddress());
		values.put("discount_name", shop.getDiscountName());
		values.put("type", Integer.valueOf(shop.getVip()));
		values.put("discount_id", shop.getDiscountID());
		return values;
	}

}
