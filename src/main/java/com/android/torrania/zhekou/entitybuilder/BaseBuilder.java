/*
 * Base for the response parsers: build reads public.retcode and, when present, reqdata.return.
 * Each subclass calls super.build before parsing the same string again for its own reqdata fields.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBuilder {

	/**
	 * Status constants that callers compare against the parsed codes.
	 */
	public static final int RETURN_SUCCESS = 0;
	public static final int INVOKE_SUCCESS = 1;

	int retcode;
	int retResult;

	public void build(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			JSONObject pObj = obj.getJSONObject("public");
			this.retcode = pObj.getInt("retcode");
			JSONObject rObj = obj.getJSONObject("reqdata");
			// return is optional; without it retResult keeps its prior value, 0 on a new instance,
			// which equals RETURN_SUCCESS.
			if (rObj.has("return")) {
				this.retResult = rObj.getInt("return");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A body that is not the service's JSON is a failure, never RETURN_SUCCESS.
			this.retResult = -1;
		}
	}

	public int getRetcode() {
		return retcode;
	}

	public int getRetResult() {
		return retResult;
	}

}
