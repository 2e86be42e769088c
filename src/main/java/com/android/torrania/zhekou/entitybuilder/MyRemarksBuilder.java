/*
 * Parses a JSON reply listing remarks, each with ratings and the shop it belongs to, into
 * NewRemark objects plus a total count. The numeric ratings are stored as strings, and the shop id
 * and name come from a shop object nested inside each remark.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.NewRemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取我的评论列表json字符串构建器
 *
 */
public class MyRemarksBuilder extends BaseBuilder {
	private int remarkTotalNum;
	private List<NewRemark> remarks;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject reqdata = jb.getJSONObject("reqdata");
			// The count comes from "number" and is not checked against the array length.
			this.remarkTotalNum = reqdata.getInt("number");
			JSONArray array = reqdata.getJSONArray("remarks");
			JSONObject object, rObj;
			if (array != null && array.length() > 0) {
				// Created only for a non-empty array, so getRemarks() returns null when there are
				// no remarks.
				remarks = new ArrayList<NewRemark>();
				for (int i=0; i<array.length(); i++) {
					object = array.getJSONObject(i);
					rObj = object.getJSONObject("remark");
					NewRemark remark = new NewRemark();
					String content 		= rObj.getString("content");
					int star      		= rObj.getInt("star");
					int envire			= rObj.getInt("envire");
					int service			= rObj.getInt("service");
					int price			= rObj.getInt("price");
					String time			= rObj.getString("time");
					
					// A remark without a "shop" object throws here and ends parsing; remarks added
					// before it are kept.
					JSONObject shopObj	= rObj.getJSONObject("shop");
					int shopid   		= shopObj.getInt("shopid");
					String shopname  	= shopObj.getString("shopname");
				
					remark.setContent(content);
					// Integer ratings become strings, e.g. a star value of 4 is stored as "4".
					remark.setStar(String.valueOf(star));
					remark.setEnvironment(String.valueOf(envire));
					remark.setService(String.valueOf(service));
					remark.setPrice(String.valueOf(price));
					remark.setTime(time);
					remark.setShopId(shopid);
					remark.setShopName(shopname);
					
					remarks.add(remark);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getRemarkTotalNum() {
		return remarkTotalNum;
	}
	public List<NewRemark> getRemarks() {
		return remarks;
	}
	
}
