/*
 * Parses a single coupon from reqdata.discount into a Discount, after BaseBuilder reads the status
 * fields. It merges the nested shop's id, name, address, phone and coordinates with the coupon's
 * own fields. Every key read here is required.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Discount;

import org.json.JSONException;
import org.json.JSONObject;

public class DownCouponBuilder extends BaseBuilder {
	private Discount discount;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject obj = new JSONObject(jsonStr);
			JSONObject reqdata = obj.getJSONObject("reqdata");
			JSONObject dis = reqdata.getJSONObject("discount");
			JSONObject shop = dis.getJSONObject("shop");
			// All values are read into locals before any setter runs. On a missing key,
			// getDiscount returns null if the failure comes before this line and an empty Discount
			// if it comes after.
			discount = new Discount();
			int shopid = shop.getInt("id");
			String shopnamecn = shop.getString("name");
			String shopAddress = shop.getString("addr");
			String shopPhone = shop.getString("tel");
			String longitude = shop.getString("longitude");
			String latitude = shop.getString("latitude");

			int id = dis.getInt("id");
			String name = dis.getString("name");
			String description = dis.getString("notes");
			String photo = dis.getString("photo");
			String code = dis.getString("code");
			int userFlag = dis.getInt("userflag");
			String downloadTime = dis.getString("dhtime"); // 优惠券下载时间
			String endtime = dis.getString("endtime"); // 优惠券到期时间
			int overday = dis.getInt("overday");
			int vip = dis.getInt("vip");

			// notes becomes the description and dhtime the download time; longitude and latitude
			// stay strings.
			discount.setShopId(shopid);
			discount.setShopName(shopnamecn);
			discount.setShopAddress(shopAddress);
			discount.setShopPhone(shopPhone);

			discount.setCode(code);
			discount.setDescription(description);
			discount.setDownloadTime(downloadTime);
			discount.setEndtime(endtime);
			discount.setId(id);
			discount.setName(name);
			discount.setOverday(overday);
			discount.setPhoto(photo);
			discount.setUserFlag(userFlag);
			discount.setVip(vip);
			discount.setLongitude(longitude);
			discount.setLatitude(latitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Discount getDiscount() {
		return discount;
	}
}
