/*
 * Parses reqdata into a total count and a list of Discount, after BaseBuilder reads the status
 * fields. Each entry combines a coupon's fields with its nested shop's id, name, address and
 * phone.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Discount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDiscountsBuilder extends BaseBuilder {

	private int discountNumber;

	public List<Discount> getDiscounts() {
		return discounts;
	}

	private List<Discount> discounts;

	@Override
	public void build(String jsonStr) {

		super.build(jsonStr);

		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONObject reqdata = jsonObj.getJSONObject("reqdata");
			discountNumber = reqdata.getInt("number");

			JSONArray array = reqdata.getJSONArray("discounts");
			// Created only after number and discounts are both found; if either is missing,
			// getDiscounts returns null. Any missing required key in an entry stops the loop,
			// keeping earlier entries.
			discounts = new ArrayList<Discount>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject discountObj = array.getJSONObject(i);
				JSONObject disObj = discountObj.getJSONObject("discount");

				Discount dis = new Discount();

				JSONObject shopObj = disObj.getJSONObject("shop");
				dis.setShopId(shopObj.getInt("id"));
				dis.setShopName(shopObj.getString("name"));
				dis.setShopAddress(shopObj.getString("addr"));
				dis.setShopPhone(shopObj.getString("tel"));
				// Coordinates are optional here, unlike in DownCouponBuilder; absent ones are left
				// unset on the Discount.
				if (shopObj.has("longitude")) {
					dis.setLongitude(shopObj.getString("longitude"));
				}
				if(shopObj.has("latitude")) {
					dis.setLatitude(shopObj.getString("latitude"));
				}
				// notes maps to the description and dhtime to the download time, as in
				// DownCouponBuilder.
				dis.setId(disObj.getInt("id"));
				dis.setName(disObj.getString("name"));
				dis.setDescription(disObj.getString("notes"));
				dis.setPhoto(disObj.getString("photo"));
				dis.setCode(disObj.getString("code"));
				dis.setUserFlag(disObj.getInt("userflag"));
				dis.setDownloadTime(disObj.getString("dhtime"));
				dis.setEndtime(disObj.getString("endtime"));
				dis.setOverday(disObj.getInt("overday"));
				dis.setVip(disObj.getInt("vip"));
				discounts.add(dis);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getDiscountNumber() {
		return discountNumber;
	}

}
