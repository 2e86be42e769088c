/*
 * Checks three data-layer rules against Robolectric's application context. DBHelper.delete by shop
 * id returns how many rows it removed. RequestCacheUtils answers a stored body only while its row
 * is under 60 seconds old. MD5.getMD5ofStr yields lower-case hex. The tests share the DBHelper
 * singleton, so rows written in one step are what the next step reads.
 */
package com.android.torrania.zhekou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.util.MD5;
import com.android.torrania.zhekou.util.RequestCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the data layer's callers rely on: delete by shop id, the 60 s request cache, MD5.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void deleteByShopIdRemovesOnlyThatShopsRows() {
		DBHelper db = DBHelper.getInstance(ctx);
		// Two rows share shop id 3, so the count shows that every matching row goes, not just the
		// first: three rows in, two removed, one left.
		for (int shopId : new int[] { 3, 3, 7 }) {
			ContentValues cv = new ContentValues();
			cv.put("shop_id", shopId);
			cv.put("shop_name", "shop" + shopId);
			db.insert("shop_collect", cv);
		}
		assertEquals(2, db.delete("shop_collect", 3));
		Cursor c = db.query("shop_collect", new String[] { "shop_id" }, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(7, c.getInt(0));
		c.close();
		// Deleting the same id again finds nothing and returns 0 instead of failing.
		assertEquals(0, db.delete("shop_collect", 3));
	}

	@Test
	public void requestCacheServesBodyFor60SecondsOnly() {
		String params = "<key>tea</key><pageno>1</pageno>";
		new RequestCacheUtils(ctx).setCache(params, "{\"public\":{\"retcode\":1}}");
		// A new instance has an empty memory map, so the row and its file are what answer.
		assertEquals("{\"public\":{\"retcode\":1}}", new RequestCacheUtils(ctx).requestCache(params));

		ContentValues cv = new ContentValues();
		// Back-dating the row by 61 s, one second past the window, makes it stale without waiting.
		// The row is found by the MD5 of the params string, which is the form the cache stores in
		// request_url.
		cv.put("timestamp", System.currentTimeMillis() - 61000);
		DBHelper.getInstance(ctx).update("request_cache", cv, "request_url=?",
				new String[] { new MD5().getMD5ofStr(params) });
		// Once the row is older than 60 s, requestCache returns null instead of the stored body.
		assertNull(new RequestCacheUtils(ctx).requestCache(params));
	}

	@Test
	public void md5OfKnownString() {
		// getMD5ofStr must give the full 32-digit lower-case hex form; upper case or a dropped
		// leading zero would fail here.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5().getMD5ofStr("abc"));
	}
}
