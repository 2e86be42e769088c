/*
 * Fills a new User from the user object inside reqdata, copying id as an int and every other key
 * as a string.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the logged-in user's information.
 */
public class UserInfoBuilder extends BaseBuilder {
	/**
	 * Null until build runs; each build replaces it with a fresh User.
	 */
	private User user;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			// Made before parsing, so getUser() is never null after a build.
			user = new User();
			JSONObject reqdata = new JSONObject(jsonStr).getJSONObject("reqdata");
			JSONObject uObj = reqdata.getJSONObject("user");
			// Keys are copied in this order; a missing key stops the copy there, and the later
			// fields stay null in the returned User.
			user.setId(uObj.getInt("id"));
			user.setMobile(uObj.getString("mobile"));
			user.setNick(uObj.getString("nick"));
			user.setAvator(uObj.getString("avator"));
			user.setBirthday(uObj.getString("birthday"));
			user.setCity(uObj.getString("city"));
			user.setPoint(uObj.getString("point"));
			user.setVip(uObj.getString("vip"));
			user.setCheck(uObj.getString("check"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public User getUser() {
		return user;
	}
}
