/*
 * Returns true only when the external storage state, read fresh on each call, equals
 * MEDIA_MOUNTED.
 */
package com.android.torrania.zhekou.util;

import android.os.Environment;

/**
 * @Description: 检测sd卡是否存在
 *
 */
public class SdcardDetecter {
	public static boolean isValid() {

		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}
}
