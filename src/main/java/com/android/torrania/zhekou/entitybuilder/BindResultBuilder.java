/*
 * Reads the required integer reqdata.id as the user id once BaseBuilder has parsed the status
 * fields; if it is absent, the error is printed and getUserid keeps 0 on a fresh instance.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BindResultBuilder extends BaseBuilder {

	private int userid;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jsonobj = new JSONObject(jsonStr);
			JSONObject jObj = jsonobj.getJSONObject("reqdata");
			this.userid = jObj.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getUserid() {
		return userid;
	}
}
