// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is
// given. The stand-in client reports the fix set for it whatever the settings.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
