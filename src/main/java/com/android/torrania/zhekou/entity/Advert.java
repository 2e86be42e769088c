/*
 * Carries an advert's link and image path between components by writing both strings to a Parcel
 * and reading them back in the same order.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An advert: its image path and the link it opens.
 */
public class Advert implements Parcelable {

	private String href;
	private String imgPath;

	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public String getImgPath() {
		return imgPath;
	}
	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order.
		dest.writeString(href);
		dest.writeString(imgPath);
	}

	public static final Parcelable.Creator<Advert> CREATOR = new Parcelable.Creator<Advert>() {

		@Override
		public Advert createFromParcel(Parcel source) {
			Advert advert = new Advert();
			advert.setHref(source.readString());
			advert.setImgPath(source.readString());
			return advert;
		}

		@Override
		public Advert[] newArray(int size) {
			// Lets Parcel build advert arrays of the given size, with every slot starting null.
			return new Advert[size];
		}

	};

}
