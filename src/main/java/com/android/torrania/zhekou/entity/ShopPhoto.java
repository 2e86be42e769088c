/*
 * Value object with three strings (url, shopImages and label) that can be filled through the
 * constructor or the setters and passed between Android components as a Parcelable.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ShopPhoto implements Parcelable {
	private String url;
	private String shopImages;
	private String label;
	
	public ShopPhoto(String url,String shopImages, String label) {
		super();
		this.url = url;
		this.shopImages = shopImages;
		this.label = label;
	}
	
	/**
	 * Needed by CREATOR, which fills the fields through setters after construction.
	 */
	public ShopPhoto(){}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getShopImages() {
		return shopImages;
	}

	public void setShopImages(String shopImages) {
		this.shopImages = shopImages;
	}

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(shopImages);
		dest.writeString(label);
	}
	
	public static final Parcelable.Creator<ShopPhoto> CREATOR = new Parcelable.Creator<ShopPhoto>() {

		@Override
		public ShopPhoto createFromParcel(Parcel source) {
			ShopPhoto shop = new ShopPhoto();
			shop.setUrl(source.readString());
			shop.setShopImages(source.readString());
			shop.setLabel(source.readString());
			return shop;
		}

		@Override
		public ShopPhoto[] newArray(int size) {
			return new ShopPhoto[size];
		}

	};

}
