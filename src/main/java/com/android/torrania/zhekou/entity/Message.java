/*
 * Holds one message and copies it through a Parcel, so it can be handed to another screen with all
 * six fields.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message to the user; status 0 is unread and 1 read.
 */
public class Message implements Parcelable {

	private int id;
	private int status;
	private String author;
	private String title;
	private String content;
	private String time;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order.
		dest.writeInt(id);
		// author and time have no getters, yet they are written here so that a copy made through
		// the parcel keeps them.
		dest.writeInt(status);
		dest.writeString(author);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(time);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

		@Override
		public Message createFromParcel(Parcel source) {
			Message message = new Message();
			// Reads two ints and then four strings, the same sequence writeToParcel uses. A new
			// field needs a matching write and read at the same place.
			message.setId(source.readInt());
			message.setStatus(source.readInt());
			message.setAuthor(source.readString());
			message.setTitle(source.readString());
			message.setContent(source.readString());
			message.setTime(source.readString());
			return message;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

	};

}
