/*
 * Holds one reply as data that can be set but, with no getters, not read here, and copies it
 * through a Parcel. This is how replies travel inside a NewRemark's list.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reply to a remark (to is the replied remark's text, toId its id). Parcelable, since it
 * travels inside a NewRemark.
 */
public class Reply implements Parcelable {

	private String content;
	private String from;
	private String logo;
	private String time;
	private String to;
	private int fromId;
	private int fromVip;
	private int source;
	private int toId;

	public void setContent(String content) {
		this.content = content;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	public void setFromVip(int fromVip) {
		this.fromVip = fromVip;
	}
	public void setSource(int source) {
		this.source = source;
	}
	public void setToId(int toId) {
		this.toId = toId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order.
		dest.writeString(content);
		// Five strings and then four ints. NewRemark reads its reply list by calling
		// createFromParcel once per reply, so a mismatch here garbles that reply and everything
		// after it in the parcel.
		dest.writeString(from);
		dest.writeString(logo);
		dest.writeString(time);
		dest.writeString(to);
		dest.writeInt(fromId);
		dest.writeInt(fromVip);
		dest.writeInt(source);
		dest.writeInt(toId);
	}

	public static final Parcelable.Creator<Reply> CREATOR = new Parcelable.Creator<Reply>() {

		@Override
		public Reply createFromParcel(Parcel source) {
			Reply reply = new Reply();
			// Each value goes through its setter in write order. The four ints are read last with
			// readInt, matching their writeInt calls.
			reply.setContent(source.readString());
			reply.setFrom(source.readString());
			reply.setLogo(source.readString());
			reply.setTime(source.readString());
			reply.setTo(source.readString());
			reply.setFromId(source.readInt());
			reply.setFromVip(source.readInt());
			reply.setSource(source.readInt());
			reply.setToId(source.readInt());
			return reply;
		}

		@Override
		public Reply[] newArray(int size) {
			// Lets Parcel make Reply arrays, with every slot starting null.
			return new Reply[size];
		}

	};

}
