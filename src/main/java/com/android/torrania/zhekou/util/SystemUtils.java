/*
 * Gathers device and app details: telephony identifiers from a TelephonyManager fetched once in
 * the constructor, build values read from Build, and the version name of a fixed installed
 * package. One shared instance is created lazily, and isNewerVersion is a static helper for
 * comparing dotted version strings.
 */
package com.android.torrania.zhekou.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 获取系统信息
 *
 */
public class SystemUtils {

	public static final String PACKAGE_NAME = "com.torrania.android.zhezhewang.activity";
	private Context mContext;
	private TelephonyManager mManager;
	private static SystemUtils mUtils;
	
	private SystemUtils(Context context){
		mContext = context;
		mManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Only the context from the first call is kept; any context passed on later calls is ignored.
	 */
	public static SystemUtils getInstance(Context context){
		if(mUtils == null){
			mUtils = new SystemUtils(context);
		}
		return mUtils;
	}
	
	/**
	 * 手机唯一识别码IMEI
	 * @return imei
	 */
	public String getImei(){
		return mManager.getDeviceId();
	}
	
	/**
	 * 获取系统版本号
	 */
	public int getSystemVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * 获取sim卡号
	 */
	public String getSimNumber(){
		return mManager.getSimSerialNumber();
	}
	
	/**
	 * 获取客户端的版本号
	 */
	public String getClientVersion(){
		String version = null;
		try {
			// Queries the fixed package name rather than the caller's own package; if that package
			// is not installed, the exception is printed and null is returned.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Whether version is newer than nativeVersion, compared part by part, a longer number being
	 * the larger: "2.1" is newer than "2.0" and "1.10" newer than "1.9". A missing part counts as "0".
	 */
	public static boolean isNewerVersion(String version, String nativeVersion){
		String[] serverParts = version.split("\\."), nativeParts = nativeVersion.split("\\.");
		int newer = 0;
		for (int i = 0; newer == 0 && i < Math.max(serverParts.length, nativeParts.length); i++) {
			String s = i < serverParts.length ? serverParts[i] : "0";
			String n = i < nativeParts.length ? nativeParts[i] : "0";
			// The loop stops at the first part that differs. A longer digit string wins; equal
			// lengths fall back to string order, which matches numeric order for digits of the
			// same length. For "1.10" against "1.9", part one gives 0, then lengths 2 and 1 give
			// 1, so the result is true.
			newer = s.length() != n.length() ? s.length() - n.length() : s.compareTo(n);
		}
		return newer > 0;
	}
	
	/**
	 * 获取设备类型
	 */
	public String getMobileType(){
		return Build.MODEL;
	}
	
	/**
	 * 获取手机品牌
	 */
	public String getMobileBrand(){
		return Build.BRAND;
	}
	
	public String getSdkVersion(){
		return Build.VERSION.RELEASE;
	}

}
