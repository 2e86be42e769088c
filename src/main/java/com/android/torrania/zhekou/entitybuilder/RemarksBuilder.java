/*
 * Parses a JSON page of remarks into NewRemark objects, each possibly carrying its own appended
 * follow-ups and replies. For every remark it reads the author, ratings, picture and source. It
 * passes each timestamp, whether of the remark, its appends or its replies, through timeFormat. It
 * attaches Append and Reply lists when those keys are present. The total from "number" and the
 * remark list are read through the getters after build.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Append;
import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entity.Reply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表信息解析
 * 
 */
public class RemarksBuilder extends BaseBuilder {

	private int number;
	private List<NewRemark> mRemarks;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jobj = new JSONObject(jsonStr);
			JSONObject reqdata = jobj.getJSONObject("reqdata");
			this.number = reqdata.getInt("number");
			JSONArray array = reqdata.getJSONArray("remarks");
			JSONObject object, rObj;
			// Created before the loop, so a reply with an empty remarks array gives an empty list;
			// the previous list survives only if parsing fails before this point.
			this.mRemarks = new ArrayList<NewRemark>();
			if (array != null && array.length() > 0) {
				for (int i=0; i<array.length(); i++) {
					object = array.getJSONObject(i);
					rObj = object.getJSONObject("remark");
					NewRemark nr = new NewRemark();
					int remark_id 		= rObj.getInt("remark_id");
					String author 		= rObj.getString("author");
					int author_id 		= rObj.getInt("author_id");
					int vip             = rObj.getInt("vip");
					String logo 		= rObj.getString("logo");
					String pic 			= rObj.getString("pic");
					String content 		= rObj.getString("content");
					int star      		= rObj.getInt("star");
					int enviroment		= rObj.getInt("enviroment");
					int service			= rObj.getInt("service");
					int price			= rObj.getInt("price");
					String time			= rObj.getString("time");
					// Shortened for display; see timeFormat for the exact shape.
					time = timeFormat(time);
					int source 			= rObj.getInt("source");
					int favourite       = rObj.getInt("favourite");
					
					nr.setId(remark_id);
					nr.setAuthor(author);
					nr.setAuthor_id(String.valueOf(author_id));
					nr.setAuthor_logo(logo);
					// The vip value is stored as the author type, converted to a string.
					nr.setAuthor_type(String.valueOf(vip));
					nr.setContent(content);
					nr.setEnvironment(String.valueOf(enviroment));
					nr.setFavourite(String.valueOf(favourite));
					nr.setPic(pic);
					nr.setPrice(String.valueOf(price));
					nr.setService(String.valueOf(service));
					nr.setSource(source);
					nr.setStar(String.valueOf(star));
					nr.setTime(time);
					
					// Without "appends" the remark's appends are not set; a present but empty
					// array gives an empty list.
					if (rObj.has("appends")) {
						List<Append> appends = new ArrayList<Append>();
						JSONObject appendO;
						JSONArray appendsObj = rObj
								.getJSONArray("appends");
						if (appendsObj != null && appendsObj.length() > 0) {
							for (int j = 0; j < appendsObj.length(); j++) {
								Append append = new Append();
								appendO = appendsObj.getJSONObject(j);
								JSONObject appendObj = appendO
										.getJSONObject("append");
								String aContent = appendObj
										.getString("content");
								String aTime = appendObj
										.getString("time");
								aTime = timeFormat(aTime);
								int aSource = appendObj
										.getInt("source");
								append.setContent(aContent);
								append.setSource(String
										.valueOf(aSource));
								append.setTime(aTime);
								appends.add(append);
							}
						}
						nr.setAppends(appends);
					}
					// A present "replies" key always yields a list, possibly empty; without it the
					// replies are not set.
					if (rObj.has("replies")) {
						List<Reply> replies = new ArrayList<Reply>();
						JSONArray repliesObj = rObj.getJSONArray("replies");
						JSONObject repliObj;
						for (int z = 0; z < repliesObj.length(); z++) {
							repliObj = repliesObj.getJSONObject(z);
							JSONObject replyObj = repliObj
									.getJSONObject("reply");
							String from = replyObj
									.getString("from");
							String rlogo = replyObj
									.getString("logo");
							int from_id = replyObj.getInt("from_id");
							int from_vip = replyObj.getInt("from_vip");
							String rContent = replyObj
									.getString("content");
							String to_remark = replyObj
									.getString("to_remark");
							int to_remark_id = replyObj
									.getInt("to_remark_id");
							String rtime = replyObj.getString("time");
							rtime = timeFormat(rtime);
							int rsource = replyObj.getInt("source");
							Reply r = new Reply();
							r.setContent(rContent);
							r.setFrom(from);
							r.setFromId(from_id);
							r.setFromVip(from_vip);
							r.setLogo(rlogo);
							r.setSource(rsource);
							r.setTime(rtime);
							r.setTo(to_remark);
							r.setToId(to_remark_id);
							replies.add(r);
						}
						nr.setRelies(replies);
					}
					mRemarks.add(nr);
				}
			}
		} catch (JSONException e) {
			// Remarks parsed before the error are kept; the current one is lost because it is
			// added only at the end of its iteration.
			e.printStackTrace();
		}
	}

	/**
	 * 将 2016-06-08 08:08:08 字符串转换为 06月08日 08:08
	 * @param originTime
	 * @return 转换时间字符串
	 */
	public String timeFormat(String originTime) {
		// Example: "2016-06-08 08:08:08" splits into "2016-06-08" and "08:08:08", giving
		// "06月08日08:08", with year and seconds dropped and no space after 日.
		StringBuilder sb = new StringBuilder();
		// A string without a space, such as "2016-06-08", is returned unchanged.
		if (originTime.indexOf(" ") > -1) {
			String []strs = originTime.split(" ");
			if (strs.length > 0) {
				String []dates = strs[0].split("-");
				sb.append(dates[1]).append("月");
				sb.append(dates[2]).append("日");
				String []time = strs[1].split(":");
				sb.append(time[0]).append(":");
				sb.append(time[1]);
				originTime = sb.toString();
			}
		}
		return originTime;
	}
	public int getNumber() {
		return number;
	}
	public List<NewRemark> getmRemarks() {
		return mRemarks;
	}
}
