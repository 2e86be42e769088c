/*
 * Reads the user id from reqdata.id after BaseBuilder's status parsing. Unlike in
 * LoginResultBuilder the id is optional, and without it getUserid keeps 0 on a new instance.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginBuilder extends BaseBuilder {
	private int userid;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jObj = new JSONObject(jsonStr).getJSONObject("reqdata");
			if (jObj.has("id")) {
				this.userid = jObj.getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getUserid() {
		return userid;
	}
}
