/*
 * Turns reqdata's cities array into City objects, each built from the citycode and cityname of an
 * element's inner city object, kept in reply order.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.City;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the list of supported cities.
 */
public class SupportCitiesBuilder extends BaseBuilder {

	/**
	 * Never null, and each build appends to it.
	 */
	private List<City> cities = new ArrayList<City>();

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject object = new JSONObject(jsonStr);
			JSONObject reqdata = object.getJSONObject("reqdata");
			// A missing key stops the loop at that element; the cities already added stay and the
			// error is only printed.
			JSONArray array = reqdata.getJSONArray("cities");
			for (int i = 0; i < array.length(); i++) {
				JSONObject cityObj = array.getJSONObject(i).getJSONObject("city");
				City city = new City();
				city.setCitycode(cityObj.getString("citycode"));
				city.setCityname(cityObj.getString("cityname"));
				cities.add(city);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<City> getCities() {
		return cities;
	}
}
