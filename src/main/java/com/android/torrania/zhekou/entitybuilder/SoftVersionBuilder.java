/*
 * Parses reqdata's version and minversion strings for the two getters, which return null until a
 * build has read them.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the newest version and the lowest one still supported.
 */
public class SoftVersionBuilder extends BaseBuilder {
	private String version;
	private String minversion;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject reqdata = new JSONObject(jsonStr).getJSONObject("reqdata");
			this.version = reqdata.getString("version");
			// minversion is read only after version succeeds, so a missing version leaves both
			// null; the strings are kept as sent and not compared here.
			this.minversion = reqdata.getString("minversion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getVersion() {
		return version;
	}

	public String getMinversion() {
		return minversion;
	}
}
