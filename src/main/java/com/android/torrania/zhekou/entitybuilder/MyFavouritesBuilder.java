/*
 * Parses reqdata into a list of Shop entries (id, name, photo, tag, address and an optional
 * discount) and an optional total count, after BaseBuilder reads the status fields.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Shop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavouritesBuilder extends BaseBuilder {

	private int totalShopNum;
	private List<Shop> shops;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jobj = new JSONObject(jsonStr);
			JSONObject reqdata = jobj.getJSONObject("reqdata");
			// number is optional; without it totalShopNum keeps 0 on a new instance.
			if(reqdata.has("number")) {
				totalShopNum = reqdata.getInt("number");
			}
			// Created before shops is looked up, so a missing shops key still leaves an empty list
			// rather than null.
			shops = new ArrayList<Shop>();
			JSONArray array = reqdata.getJSONArray("shops");
			if(array != null) {
				for(int i = 0; i < array.length(); ++i) {
					Shop shop = new Shop();
					JSONObject jsonObj = array.getJSONObject(i);
					JSONObject sobj = jsonObj.getJSONObject("shop");
					int id = sobj.getInt("id");
					String name = sobj.getString("name");
					String photo = sobj.getString("photo");
					String tag = sobj.getString("tag");
					String address = sobj.getString("address");
					// discount is optional; when present, its integer id is stored as a string
					// alongside its name, so 42 becomes "42". Without it the shop's discount
					// fields stay unset.
					if(sobj.has("discount")) {
						JSONObject discountobj = sobj.getJSONObject("discount");
						int discountID = discountobj.getInt("id");
						String discountName = discountobj.getString("name");
						shop.setDiscountID(String.valueOf(discountID));
						shop.setDiscountName(discountName);
					} 
					shop.setId(id);
					shop.setName(name);
					shop.setPhoto(photo);
					shop.setTag(tag);
					shop.setAddress(address);
					shops.add(shop);
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	

	public List<Shop> getShops() {
		return shops;
	}



	public int getTotalShopNum() {
		return totalShopNum;
	}



}
