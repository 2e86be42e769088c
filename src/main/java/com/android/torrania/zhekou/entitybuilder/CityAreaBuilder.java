/*
 * Parses reqdata.areas into a two-level list after BaseBuilder reads the status fields. Each Area
 * takes its code as id, keeps its name, and carries AreaOfStore entries (id and name) taken from
 * its optional business_areas array.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Area;
import com.android.torrania.zhekou.entity.AreaOfStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityAreaBuilder extends BaseBuilder {

	private List<Area> areas = null;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONObject reqDataObj = jsonObj.getJSONObject("reqdata");
			JSONArray array = reqDataObj.getJSONArray("areas");
			// Created only after areas was found, so a missing areas key leaves getAreas returning
			// null, while an empty array gives an empty list.
			areas = new ArrayList<Area>();
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); ++i) {
					Area area = new Area();
					JSONObject areaItem = array.getJSONObject(i);
					JSONObject aObj = areaItem.getJSONObject("area");
					String code = aObj.getString("code");
					String name = aObj.getString("name");
					
					area.setId(code);
					area.setName(name);
					List<AreaOfStore> stores = new ArrayList<AreaOfStore>();
					// Every Area gets a stores list, empty when business_areas is absent or empty,
					// so callers need no null check on it. A missing key in a sub-entry aborts the
					// whole parse and drops the current Area.
					if (aObj.has("business_areas")) {
						JSONArray businessAreasArray = aObj
								.getJSONArray("business_areas");
						if (businessAreasArray.length() > 0) {
							for (int j = 0; j < businessAreasArray.length(); ++j) {
								AreaOfStore as = new AreaOfStore();
								JSONObject bAreaItem = businessAreasArray.getJSONObject(j);
								JSONObject subAO = bAreaItem.getJSONObject("area");
								String id = subAO.getString("id");
								String bName = subAO.getString("name");
								as.setId(id);
								as.setName(bName);
								stores.add(as);
							}
						}
					}
					area.setStores(stores);
					areas.add(area);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Area> getAreas() {
		return areas;
	}

}
