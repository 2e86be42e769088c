/*
 * Takes the required integer reqdata.id as the user id after BaseBuilder reads the status fields;
 * a missing id prints the error and leaves getUserId at 0 on a fresh instance.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResultBuilder extends BaseBuilder {

	private int userId;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);

		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONObject reqdata = jObj.getJSONObject("reqdata");
			userId = reqdata.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getUserId() {
		return userId;
	}
}
