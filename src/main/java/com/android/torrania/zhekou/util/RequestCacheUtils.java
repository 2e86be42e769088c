/*
 * Caches response text for each request URL for 60 seconds, across three layers: soft references
 * in memory, a file on disk, and a request_cache row that maps the URL key to that file path with
 * a timestamp. setCache writes the row, the file and the memory entry in that order. requestCache
 * tries memory first and falls back to the file, and the row's timestamp decides freshness for
 * both. The key is the getMD5ofStr result for the URL; it serves as the map key, the request_url
 * value and the file name.
 */
package com.android.torrania.zhekou.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.android.torrania.zhekou.db.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

import org.apache.http.util.EncodingUtils;

/**
 * url请求缓存类
 * 
 *
 */
public class RequestCacheUtils {
	private DBHelper mDbHelper;
	private Context mCtx;
	/**
	 * The 20 is only the initial capacity. Entries are never removed here, but the garbage
	 * collector may clear their soft references.
	 */
	private LinkedHashMap<String, SoftReference<String>> mMemoryCache = new LinkedHashMap<String, SoftReference<String>>(20);
	private static final int OUT_OF_DATE = 60000; //缓存数据的过期时间为60秒
	
	public RequestCacheUtils(Context ctx){
		mCtx = ctx;
		mDbHelper = DBHelper.getInstance(mCtx);
	}
	
	public String requestCache(String requestUrl){
		MD5 md5 = new MD5();
		String url = md5.getMD5ofStr(requestUrl);
		SoftReference<String> reference = mMemoryCache.get(url);
		String temp = null;
		if(reference != null){
			temp = reference.get();
			// A memory hit counts only while its database row is younger than OUT_OF_DATE.
			Cursor cursor = mDbHelper.query("request_cache", null, "request_url=?", new String[]{url});
			if(cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("timestamp")) > OUT_OF_DATE){
				temp = null;
			}
			cursor.close();
		}
		// Reached on a memory miss, a cleared reference or an expired hit; getFileFromLocal checks
		// the age again and deletes an expired file.
		if(TextUtils.isEmpty(temp)){
			temp = getFileFromLocal(url);
		}
		return temp;
	}
	
	public void setCache(String requestUrl, String result){
		MD5 md5 = new MD5();
		String url = md5.getMD5ofStr(requestUrl);
		String filePath ;
		// Without a mounted SD card the file goes under the internal cache directory; otherwise it
		// goes under the external request folder.
		if(!SdcardDetecter.isValid()){
			filePath = new StringBuilder(mCtx.getCacheDir().getAbsolutePath()).append(File.separator).
					append(url).toString();
		}else{
			filePath = new StringBuilder(getExternalCacheDir()).append(File.separator).
					append(url).toString();
		}
		// The row is written before the file, and its timestamp is refreshed on every call to the
		// time of the latest setCache.
		updateDb(url, filePath);
		writeFile(filePath, result);
		SoftReference<String> reference = new SoftReference<String>(result);
		mMemoryCache.put(url, reference);
	}
	
	@SuppressLint("NewApi") 
	private String getExternalCacheDir(){
		String cacheDir;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			cacheDir = new StringBuilder(mCtx.getExternalCacheDir().getPath()).append(File.separator)
					.append("request").toString();
		}else{
			cacheDir = "/Android/data/" + mCtx.getPackageName() +"/cache/request/";
			cacheDir = Environment.getExternalStorageDirectory().getPath() + cacheDir;
		}
		return cacheDir;
	}
	
	/**
	 * 更新数据库数据
	 * @param url
	 * @param result
	 */
	private void updateDb(String url, String result){
		String selection = "request_url=?";
		Cursor cursor = mDbHelper.query("request_cache", null,
				selection, new String[]{url});
		ContentValues cv = new ContentValues();
		cv.put("request_url", url);
		cv.put("request_result", result);
		cv.put("timestamp", System.currentTimeMillis());
		// An existing row for the key is updated by its _id, so each key keeps one row; otherwise
		// a new row is inserted.
		if(cursor.getCount() > 0 && cursor.moveToFirst()){
			selection = "_id=?";
			mDbHelper.update("request_cache", cv, selection, new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))});
		}else{
			mDbHelper.insert("request_cache", cv);	
		}
		cursor.close();
	}
	
	/**
	 * 从本地获取缓存数据
	 * @param url
	 * @return
	 */
	private String getFileFromLocal(String url){
		
		String result = null;
		String selection = "request_url=?";
		Cursor cursor = mDbHelper.query("request_cache", null,
				selection, new String[]{url});
		if(cursor.getCount() > 0 && cursor.moveToFirst()){
			Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			Long nowTime = System.currentTimeMillis();
			String cacheFileName = cursor.getString(cursor.getColumnIndex("request_result"));
			// Example: a row stamped at t and read at t+61000 gives 61000 > 60000, so the file is
			// deleted and null is returned; the row itself stays.
			if(nowTime - timestamp > OUT_OF_DATE){ //数据过期了
				deleteFile(cacheFileName);
			}else{
				result = readFile(cacheFileName);
			}
		}
		cursor.close();
		return result;
	}
	
	private String readFile(String fileName){
		File file = new File(fileName);
		String content = null;
		if(!file.exists()){
			
		}else{
			try {
				FileInputStream fis = new FileInputStream(file);
				// available() sizes the buffer so the whole file is taken in one read, and the
				// bytes are decoded as UTF-8. A missing file or a read error gives null.
				int length = fis.available();
				byte[] buff = new byte[length];
				fis.read(buff);
				fis.close();
				content = EncodingUtils.getString(buff, "UTF-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}
	
	private void writeFile(String path, String result){
		File file = new File(path);
		// A file that already exists is left as it is, so only the first write for a key reaches
		// disk. result.getBytes() uses the platform default charset.
		if(!file.exists()){
			File parentFile = file.getParentFile();
			if(!parentFile.exists()){
				parentFile.mkdirs();
			}
			try {
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] bytes = result.getBytes();
				fos.write(bytes);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void deleteFile(String fileName){
		File file = new File(fileName);
		if(file.exists()){
			file.delete();
		}
	}
}
