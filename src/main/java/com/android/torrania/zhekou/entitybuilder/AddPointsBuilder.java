/*
 * Reads the integer reqdata.integral after BaseBuilder's status parsing; if the key or reqdata is
 * missing, the stack trace is printed and getIntegral keeps its previous value, 0 on a new
 * instance.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPointsBuilder extends BaseBuilder {
	private int integral;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONObject reqdata = jObj.getJSONObject("reqdata");
			this.integral = reqdata.getInt("integral");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getIntegral() {
		return integral;
	}
}
