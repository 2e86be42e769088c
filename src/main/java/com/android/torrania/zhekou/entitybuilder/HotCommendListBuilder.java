/*
 * Parses reqdata into a total count and a list of HotRemarkShop, after BaseBuilder reads the
 * status fields. Each entry flattens one remark (id, author, author id, content, time, source)
 * together with the shop it refers to (id, name, photo).
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.HotRemarkShop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotCommendListBuilder extends BaseBuilder {

	private int totalNum;
	/**
	 * Created with the instance, so getHotShops never returns null, and a repeated build appends
	 * to the earlier entries.
	 */
	private List<HotRemarkShop> hotShops = new ArrayList<HotRemarkShop>();

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			JSONObject reqdataObj = jsonObject.getJSONObject("reqdata");
			// number is required; without it neither totalNum nor the list is filled.
			totalNum = reqdataObj.getInt("number");
			JSONArray array = reqdataObj.getJSONArray("remarks");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); ++i) {
					JSONObject jObj = array.getJSONObject(i);
					JSONObject jsonRemark = jObj.getJSONObject("remark");
					int remarkid = jsonRemark.getInt("remark_id");
					String author = jsonRemark.getString("author");
					int authorid = jsonRemark.getInt("author_id");
					String content = jsonRemark.getString("content");
					String time = jsonRemark.getString("time");
					int source = jsonRemark.getInt("source");

					// Each remark must carry a shop object; a missing shop or key ends the loop,
					// keeping the remarks added before it.
					JSONObject shopObj = jsonRemark.getJSONObject("shop");
					int shopid = shopObj.getInt("shopid");
					String shopname = shopObj.getString("shopname");
					String photo = shopObj.getString("photo");

					HotRemarkShop hotShop = new HotRemarkShop();
					hotShop.setAuthor(author);
					hotShop.setAuthorid(authorid);
					hotShop.setContent(content);
					hotShop.setPhoto(photo);
					hotShop.setRemarkid(remarkid);
					hotShop.setShopid(shopid);
					hotShop.setShopname(shopname);
					hotShop.setSource(source);
					hotShop.setTime(time);

					hotShops.add(hotShop);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<HotRemarkShop> getHotShops() {
		return hotShops;
	}

	public int getTotalNum() {
		return totalNum;
	}

}
