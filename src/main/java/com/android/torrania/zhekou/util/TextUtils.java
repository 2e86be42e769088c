/*
 * Treats null, empty and the literal text "null" as empty.
 */
package com.android.torrania.zhekou.util;

public class TextUtils {
	public static boolean isEmpty(String str){
		if(android.text.TextUtils.isEmpty(str) || "null".equals(str)){
			return true;
		}
		return false;
	}
}
