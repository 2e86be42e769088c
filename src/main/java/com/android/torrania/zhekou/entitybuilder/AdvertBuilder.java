/*
 * Builds a list of Advert from reqdata.ads after BaseBuilder has read the status fields, taking
 * each entry's ad.path as the image path and ad.href as the link.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Advert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertBuilder extends BaseBuilder {
	List<Advert> adverts;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONObject reqdata = jObj.getJSONObject("reqdata");
			JSONArray array = reqdata.getJSONArray("ads");
			// The list is created only for a non-empty array, so getAdverts returns null both for
			// an empty ads array and when ads is missing; a failure mid-array keeps the adverts
			// parsed so far.
			if (array != null && array.length() > 0) {
				adverts = new ArrayList<Advert>();
				for (int i = 0; i < array.length(); ++i) {
					Advert advert = new Advert();
					JSONObject jsonadv = array.getJSONObject(i);
					JSONObject jSon = jsonadv.getJSONObject("ad");
					String path = jSon.getString("path");
					String href = jSon.getString("href");
					advert.setHref(href);
					advert.setImgPath(path);
					adverts.add(advert);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Advert> getAdverts() {
		return adverts;
	}

}
