/*
 * Parses the count integer of reqdata; getCount returns it once build has run.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the number of unread messages.
 */
public class UnreadMsgNumBuilder extends BaseBuilder {
	private int count;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject reqdata = new JSONObject(jsonStr).getJSONObject("reqdata");
			// If reqdata or count is missing, count keeps its default of 0, the same value as no
			// unread messages.
			this.count = reqdata.getInt("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return count;
	}
}
