/*
 * Creates and opens the app's single SQLite file and gives callers thin wrappers for query,
 * insert, update and delete. Each wrapper opens the database on first use. getInstance hands out
 * one shared helper per application context. The first open runs onCreate, which builds every
 * table. A version rise runs onUpgrade, which drops every table listed in TABLES and builds them
 * again, losing their rows. The two shop tables share one column set, so a shop row has the same
 * shape in both.
 */
package com.android.torrania.zhekou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: request cache, viewed and collected shops, saved coupons, the cached city
 * lists, keywords and districts, and each user's last shake. One instance per application, shared
 * by the UI and background threads.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "zhekou.db";
	/**
	 * Raising this makes existing installs run onUpgrade on their next open, which empties every
	 * table.
	 */
	private static final int DB_VERSION = 1;
	private static final String SHOP_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, shop_name TEXT, "
			+ "pic TEXT, address TEXT, discount_name TEXT, type INTEGER, discount_id TEXT)";
	/**
	 * Must name every table that onCreate builds. A table left out survives onUpgrade, and its
	 * CREATE TABLE, which has no IF NOT EXISTS, then fails.
	 */
	private static final String[] TABLES = { "request_cache", "shop_view", "shop_collect", "discounts",
			"city_keywords", "city_list", "city_distinct", "user_shake" };

	private static DBHelper mInstance;
	/**
	 * The application context, which getInstance compares to tell whether the helper belongs to
	 * the current application.
	 */
	private Context mContext;

	private DBHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
		mContext = ctx;
	}

	public static synchronized DBHelper getInstance(Context ctx) {
		// Holding the application context rather than the caller's context lets the helper outlive
		// any screen that asked for it.
		Context app = ctx.getApplicationContext();
		// A new application (as each Robolectric test has) gets its own helper.
		if (mInstance == null || mInstance.mContext != app) {
			mInstance = new DBHelper(app);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE request_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, request_url TEXT, "
				+ "request_result TEXT, timestamp INTEGER)");
		db.execSQL("CREATE TABLE shop_view " + SHOP_COLUMNS);
		db.execSQL("CREATE TABLE shop_collect " + SHOP_COLUMNS);
		db.execSQL("CREATE TABLE discounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, discount_id INTEGER, name TEXT, "
				+ "photo TEXT, vip INTEGER, description TEXT, shopname TEXT, shopid INTEGER, shopphone TEXT, "
				+ "address TEXT, endtime TEXT, code TEXT, overday INTEGER, userflag INTEGER, downloadTime TEXT, "
				+ "longtitude TEXT, latitude TEXT, percent TEXT)");
		// code is TEXT, so the callers' unquoted "code=100571" matches the stored text.
		db.execSQL("CREATE TABLE city_keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, keywords TEXT, "
				+ "update_time TEXT)");
		db.execSQL("CREATE TABLE city_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, cities TEXT, update_time TEXT)");
		db.execSQL("CREATE TABLE city_distinct (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, distincts TEXT, "
				+ "update_time TEXT)");
		db.execSQL("CREATE TABLE user_shake (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, "
				+ "last_shake_time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
		// No grouping or ordering is passed, so rows come back in no set order. The caller owns
		// the returned cursor and must close it.
		return getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, null);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Returns the number of rows changed, which is 0 when the where clause matches none.
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Deletes the shop's rows from a shop table and returns how many were deleted.
	 */
	public int delete(String table, int shopId) {
		// Works only for tables with a shop_id column, shop_view and shop_collect. The id goes in
		// as a bound argument.
		return getWritableDatabase().delete(table, "shop_id=?", new String[] { String.valueOf(shopId) });
	}

	public void deleteAll(String table) {
		// A null where clause removes every row but keeps the table itself.
		getWritableDatabase().delete(table, null, null);
	}
}
