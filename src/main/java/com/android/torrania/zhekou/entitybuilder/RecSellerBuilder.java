/*
 * Parses a JSON list of recommended shops into RecSeller entries holding each shop's id and photo
 * address.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.RecSeller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐卖家列表json串构建器
 * 
 */
public class RecSellerBuilder extends BaseBuilder {

	private List<RecSeller> sellers;
	public List<RecSeller> getSellers() {
		return sellers;
	}
	public RecSellerBuilder() {
		// Created once here, so each build appends to the same list and repeated builds accumulate
		// sellers from every reply.
		sellers = new ArrayList<RecSeller>();
	}
	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject object = new JSONObject(jsonStr);
			JSONObject reqdata = object.getJSONObject("reqdata");
			// A reply without "shops" leaves the list unchanged.
			if (reqdata.has("shops")) {
				JSONArray shops = reqdata.getJSONArray("shops");
				JSONObject shopObj;
				if (shops != null && shops.length() > 0) {
					for (int i=0; i<shops.length(); i++) {
						shopObj = shops.getJSONObject(i);
						JSONObject _shopInfo 	= shopObj.getJSONObject("shop");
						RecSeller seller = new RecSeller();
						int id = _shopInfo.getInt("id");
						// The "photo" value becomes the seller's url.
						String url = _shopInfo.getString("photo");
						
						seller.setId(id);
						seller.setUrl(url);
						
						sellers.add(seller);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
