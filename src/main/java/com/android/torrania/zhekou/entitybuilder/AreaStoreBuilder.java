/*
 * Parses reqdata.areas into AreaOfStore items holding each area's id and name, after BaseBuilder
 * reads the status fields.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.AreaOfStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaStoreBuilder extends BaseBuilder {

	private List<AreaOfStore> areaList = null;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);

		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONObject reqDataObj = jObj.getJSONObject("reqdata");
			// areas is optional: without it areaList stays null, while an empty array yields an
			// empty list. A missing id or name in any entry stops the loop, leaving the entries
			// read before it.
			if (reqDataObj.has("areas")) {
				areaList = new ArrayList<AreaOfStore>();
				JSONArray array = reqDataObj.getJSONArray("areas");
				for (int i = 0; i < array.length(); ++i) {
					JSONObject jsonObject = array.getJSONObject(i);
					JSONObject areatObj = jsonObject.getJSONObject("area");
					String id = areatObj.getString("id");
					String name = areatObj.getString("name");
					AreaOfStore as = new AreaOfStore();
					as.setId(id);
					as.setName(name);
					areaList.add(as);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<AreaOfStore> getAreaList() {
		return areaList;
	}
}
