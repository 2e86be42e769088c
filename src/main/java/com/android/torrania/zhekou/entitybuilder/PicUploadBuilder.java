/*
 * Reads the uploaded image's address from the "url" entry of reqdata in a JSON upload reply.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析图片上传后的服务器返回字符串组装器
 *
 */
public class PicUploadBuilder extends BaseBuilder {
	private String imgUrl;	// 图片链接地址
	
	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jobj = new JSONObject(jsonStr);
			JSONObject reqdata = jobj.getJSONObject("reqdata");
			// Without "url" the previous value is kept, null before any build.
			if (reqdata.has("url")) {
				this.imgUrl = reqdata.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getImgUrl() {
		return imgUrl;
	}
	
}
