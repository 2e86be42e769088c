// Stand-in for the Baidu location SDK's BDLocation: one report of a LocationClient, either the
// position set with LocationClient.setFix or a failure (TYPE_NO_FIX, no city, no address).
package com.baidu.location;

public class BDLocation {

	/** A position was found. */
	public static final int TYPE_FIX = 1;

	/** No position: the phone has no fix. */
	public static final int TYPE_NO_FIX = 0;

	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final String mCity;
	private final String mAddr;

	BDLocation(int locType, double latitude, double longitude, String city, String addr) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
		mAddr = addr;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddr;
	}
}
