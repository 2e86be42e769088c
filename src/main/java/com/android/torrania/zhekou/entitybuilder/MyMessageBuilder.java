/*
 * Parses a JSON reply whose reqdata holds a total message count and an array of wrapped message
 * objects, turning each into a Message with HTML tags stripped from its content. build fills the
 * fields that the two getters then read.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息返回字符串builder
 *
 */
public class MyMessageBuilder extends BaseBuilder {
	private int msgTotalNumber;
	private List<Message> messages;
	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject reqdata = jb.getJSONObject("reqdata");
			// The total comes from "number" separately from the array, so it need not match the
			// size of the returned list.
			this.msgTotalNumber = reqdata.getInt("number");
			JSONArray msgsObj = reqdata.getJSONArray("messages");
			if (msgsObj != null && msgsObj.length() > 0) {
				// The list is created only when the array has entries, so getMessages() returns
				// null for an empty array.
				messages = new ArrayList<Message>();
				for (int i=0; i<msgsObj.length(); i++) {
					JSONObject msgO = msgsObj.getJSONObject(i);
					JSONObject msgObj = msgO.getJSONObject("message");
					Message m = new Message();
					int id = msgObj.getInt("id");
					String author = msgObj.getString("author");
					String title = msgObj.getString("title");
					String content = msgObj.getString("content");
					String time = msgObj.getString("time");
					int status = msgObj.getInt("status");
					m.setId(id);
					m.setAuthor(author);
					// Only the content is stripped; author and title are stored as received.
					content = getHtmlTagText(content);
					m.setContent(content);
					m.setStatus(status);
					m.setTime(time);
					m.setTitle(title);
					messages.add(m);
				}
			}
		} catch (JSONException e) {
			// On a malformed reply, the values already parsed and the messages already added are
			// kept.
			e.printStackTrace();
		}
	}
	/**
	 * 去掉标签文本
	 */
	private String getHtmlTagText(String tagContext) {
		// Removes each run from '<' to the next '>', so "<p>Hi <b>there</b></p>" becomes "Hi
		// there".
		String regExp = "<[^>]+>";
		tagContext = tagContext.replaceAll(regExp, "");
		return tagContext;
	}
	public int getMsgTotalNumber() {
		return msgTotalNumber;
	}
	public List<Message> getMessages() {
		return messages;
	}
	
}
