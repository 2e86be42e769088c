/*
 * Parses the reqdata object of a reply and keeps its url string, which getUrl returns once build
 * has run.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the service's base url, which has no "/api" suffix.
 */
public class GetApiUrlBuilder extends BaseBuilder {
	private String url;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject reqdata = new JSONObject(jsonStr).getJSONObject("reqdata");
			// A missing reqdata or url is only printed, and url stays null.
			this.url = reqdata.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUrl() {
		return url;
	}
}
