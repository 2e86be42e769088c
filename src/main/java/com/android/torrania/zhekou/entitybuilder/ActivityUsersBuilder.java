/*
 * Turns a JSON response with a reqdata object into a list of ActivityUser plus a total count and
 * an end-time string. build first lets BaseBuilder read the status fields, then parses the same
 * string again for reqdata.users. For each user who has voted, it derives nextVoteTime with
 * getNextVoteTime. Any missing key stops parsing, keeping whatever was read before the failure.
 */
package com.android.torrania.zhekou.entitybuilder;

import android.text.TextUtils;

import com.android.torrania.zhekou.entity.ActivityUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUsersBuilder extends BaseBuilder {

	/**
	 * Created once per instance, so a second build call appends to the users from the first.
	 */
	private List<ActivityUser> users = new ArrayList<ActivityUser>();
	private int totalNum;
	private String endTime;

	/**
	 * 3,600,000 milliseconds.
	 */
	public static final int ONE_HOUR = 60 * 60 * 1000;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);

		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONObject reqdata = jObj.getJSONObject("reqdata");
			this.totalNum = reqdata.getInt("number");
			this.endTime = reqdata.getString("endtime");
			JSONArray array = reqdata.getJSONArray("users");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); ++i) {
					JSONObject item = array.getJSONObject(i);
					JSONObject user = item.getJSONObject("user");

					ActivityUser au = new ActivityUser();
					au.setId(user.getInt("id"));
					au.setName(user.getString("name"));
					au.setPhoto(user.getString("photo"));
					au.setRank(user.getInt("rank"));
					au.setVotes(user.getInt("votes"));
					au.setVoted(user.getInt("voted"));
					au.setLastVote(user.getString("last_vote"));
					// Only voters with a non-empty last_vote get a nextVoteTime; all others keep
					// 0.
					if(!TextUtils.isEmpty(au.getLastVote())
							&& au.getVoted() == ActivityUser.VOTED) {
						au.setNextVoteTime(getNextVoteTime(au.getLastVote()));
					}
					users.add(au);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public List<ActivityUser> getUsers() {
		return users;
	}

	public int getTotalNum() {
		return totalNum;
	}
	
	public String getEndTime() {
		return endTime;
	}

	/**
	 * Parses starttime as yyyy/MM/dd HH:mm:ss in the device's default time zone and adds one hour,
	 * so a parse yielding 1,000,000 ms returns 4,600,000. If parsing fails, the result is the
	 * current time plus one hour instead.
	 */
	public static long getNextVoteTime(String starttime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		long time = ONE_HOUR;
		try {
			Date date = sdf.parse(starttime);
			long lastVoteTime = date.getTime();
			time += lastVoteTime;
		} catch (ParseException e) {
			e.printStackTrace();
			long currentTime = System.currentTimeMillis();
			time += currentTime;
		}
		return time;
	}
}
