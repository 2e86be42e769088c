/*
 * Reads one pushed message's id, log id, content and resource type and id from the reqdata object
 * of a JSON reply into fields exposed by getters.
 */
package com.android.torrania.zhekou.entitybuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 解析拉取未读消息返回字符串构造器
 *
 */
public class PullMessageBuilder extends BaseBuilder {
	private int id;			// 消息ID
	private int logid;
    private String content; 	// 内容
    private int restype;	// 资源类型
    private int resid;		// 资源ID
	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject reqdata = jb.getJSONObject("reqdata");
			// Keys are read in order; if one is missing, the fields after it keep their earlier
			// values, zero or null before any build.
			this.id = reqdata.getInt("id");
			this.logid = reqdata.getInt("logid");
			this.content = reqdata.getString("content");
			this.restype = reqdata.getInt("restype");
			this.resid   = reqdata.getInt("resid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getId() {
		return id;
	}

	public int getLogid() {
		return logid;
	}

	public String getContent() {
		return content;
	}

	public int getRestype() {
		return restype;
	}

	public int getResid() {
		return resid;
	}
	
}
