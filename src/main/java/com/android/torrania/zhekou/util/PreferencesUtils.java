/*
 * Reads and writes String, int and boolean values in the one private preferences file named by
 * SHAREDPREFERENCE_NAME. getData picks the typed getter from a kind string.
 */
package com.android.torrania.zhekou.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferencesUtils {
	private static PreferencesUtils mUtils;
	private static Context mContext;
	public static final String SHAREDPREFERENCE_NAME = "114zk";
	/**
	 * 数据的类型
	 */
	public static final String STRING = "string";
	public static final String INT = "int";
	public static final String BOOLEAN = "boolean";
	
	/**
	 * 默认值
	 */
	public static final String STRING_DEFVALUE = "";
	public static final int INT_DEFVALUE = 0;
	public static final boolean BOOL_DEFVALUE = false; 
	
	public PreferencesUtils(Context ctx){
		// mContext is static, so constructing another instance replaces the context that every
		// existing instance uses.
		mContext = ctx;
	}
	
	/**
	 * 保存数据到sharepreference中
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean saveData(String key, Object value){
		// A value of any other type, including null, writes nothing, yet commit still runs and its
		// result is returned.
		SharedPreferences sp = mContext.getSharedPreferences(SHAREDPREFERENCE_NAME, Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		if(value instanceof String){
			editor.putString(key, (String)value);
		}else if(value instanceof Integer){
			editor.putInt(key, (Integer)value);
		}else if(value instanceof Boolean){
			editor.putBoolean(key, (Boolean)value);
		}
		return editor.commit();
	}
	
	public Object getData(String key,String kind){
		Object value ;
		SharedPreferences sp = mContext.getSharedPreferences(SHAREDPREFERENCE_NAME, Activity.MODE_PRIVATE);
		// A missing key yields the matching default: 0, "" or false. A kind other than the three
		// constants throws.
		if(INT.equals(kind)){
			value = sp.getInt(key, INT_DEFVALUE);
		}else if(STRING.equals(kind)){
			value = sp.getString(key, STRING_DEFVALUE);
		}else if(BOOLEAN.equals(kind)){
			value = sp.getBoolean(key, BOOL_DEFVALUE);
		}else{
			throw new IllegalArgumentException("unsupported data kind");
		}
		return value;
	}
	
}
