/*
 * Plain data for one city, with its code and name held as strings and set with no checks.
 */
package com.android.torrania.zhekou.entity;

/**
 * A supported city: its code and name.
 */
public class City {

	private String citycode;
	private String cityname;

	public String getCitycode() {
		return citycode;
	}
	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
}
