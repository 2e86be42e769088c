/*
 * Holds the text, source and time of an append as data that can be set but not read here, since
 * there are no getters. Its only way out is a Parcel, written and read field by field.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text appended to a remark by its author. Parcelable, since it travels inside a NewRemark.
 */
public class Append implements Parcelable {

	private String content;
	private String source;
	private String time;

	public void setContent(String content) {
		this.content = content;
	}
	public void setSource(String source) {
		this.source = source;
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
		dest.writeString(content);
		dest.writeString(source);
		dest.writeString(time);
	}

	public static final Parcelable.Creator<Append> CREATOR = new Parcelable.Creator<Append>() {

		@Override
		public Append createFromParcel(Parcel source) {
			// Called once for each element when a NewRemark reads its append list. Any change to
			// the field order must be made in both methods, or every append in that list reads
			// wrong.
			Append append = new Append();
			append.setContent(source.readString());
			append.setSource(source.readString());
			append.setTime(source.readString());
			return append;
		}

		@Override
		public Append[] newArray(int size) {
			return new Append[size];
		}

	};

}
