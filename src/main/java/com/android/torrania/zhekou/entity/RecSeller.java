/*
 * Carries a recommended seller's shop id and photo url through a Parcel, the int first and then
 * the string.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recommended seller: its shop id and photo url.
 */
public class RecSeller implements Parcelable {

	private int id;
	private String url;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order.
		dest.writeInt(id);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<RecSeller> CREATOR = new Parcelable.Creator<RecSeller>() {

		@Override
		public RecSeller createFromParcel(Parcel source) {
			RecSeller recSeller = new RecSeller();
			// Reads the int before the string, as they were written. Changing the order in only
			// one of the two methods breaks the copy.
			recSeller.setId(source.readInt());
			recSeller.setUrl(source.readString());
			return recSeller;
		}

		@Override
		public RecSeller[] newArray(int size) {
			return new RecSeller[size];
		}

	};

}
