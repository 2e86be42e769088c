/*
 * Holds one user's fields for UserInfoBuilder, which fills each of them from the user object of a
 * server reply; the getters and setters only store and return values, with no checks or
 * conversion.
 */
package com.android.torrania.zhekou.entity;

/**
 * The logged-in user as the server reports it. point, vip and check are numbers kept as text;
 * check is today's sign-in reward.
 */
public class User {

	/**
	 * The only number here, because UserInfoBuilder reads id with getInt and every other key with
	 * getString.
	 */
	private int id;
	private String mobile;
	private String nick;
	private String avator;
	private String birthday;
	private String city;
	/**
	 * point and vip stay strings as they come from getString, so a caller must parse them before
	 * comparing or adding them.
	 */
	private String point;
	private String vip;
	private String check;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getAvator() {
		return avator;
	}
	public void setAvator(String avator) {
		this.avator = avator;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getPoint() {
		return point;
	}
	public void setPoint(String point) {
		this.point = point;
	}
	public String getVip() {
		return vip;
	}
	public void setVip(String vip) {
		this.vip = vip;
	}
	public String getCheck() {
		return check;
	}
	public void setCheck(String check) {
		this.check = check;
	}
}
