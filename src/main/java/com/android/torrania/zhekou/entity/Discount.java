/*
 * Holds one coupon together with the shop it belongs to, its user state and a position, and copies
 * itself field by field through a Parcel. The text fields, including end time, download time,
 * percent and coordinates, are kept as strings exactly as given; nothing here parses or checks
 * them. The int fields are 0 on a new object until set. writeToParcel and createFromParcel must
 * list the same fields in the same order, because a Parcel carries no field names.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shop's coupon. Parcelable, so it travels to DiscountActivity with all its fields.
 */
public class Discount implements Parcelable {

	/**
	 * The coupon's own id, which is distinct from shopId, the id of the shop.
	 */
	private int id;
	private String name;
	private String description;
	private String photo;
	private String endtime;
	private String percent;
	private int vip;
	private String shopName;
	private String shopAddress;
	private String shopPhone;
	private int shopId;
	private String code;
	private int userFlag;
	private String downloadTime;
	private int overday;
	/**
	 * Coordinates are kept as text, so a caller must parse them and handle null. A null value
	 * survives a parcel trip as null.
	 */
	private String longitude;
	private String latitude;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getEndtime() {
		return endtime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public int getVip() {
		return vip;
	}
	public void setVip(int vip) {
		this.vip = vip;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getShopAddress() {
		return shopAddress;
	}
	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}
	public String getShopPhone() {
		return shopPhone;
	}
	public void setShopPhone(String shopPhone) {
		this.shopPhone = shopPhone;
	}
	public int getShopId() {
		return shopId;
	}
	public void setShopId(int shopId) {
		this.shopId = shopId;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getUserFlag() {
		return userFlag;
	}
	public void setUserFlag(int userFlag) {
		this.userFlag = userFlag;
	}
	public String getDownloadTime() {
		return downloadTime;
	}
	public void setDownloadTime(String downloadTime) {
		this.downloadTime = downloadTime;
	}
	public int getOverday() {
		return overday;
	}
	public void setOverday(int overday) {
		this.overday = overday;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(photo);
		dest.writeString(endtime);
		dest.writeString(percent);
		dest.writeInt(vip);
		dest.writeString(shopName);
		dest.writeString(shopAddress);
		dest.writeString(shopPhone);
		dest.writeInt(shopId);
		dest.writeString(code);
		dest.writeInt(userFlag);
		dest.writeString(downloadTime);
		dest.writeInt(overday);
		dest.writeString(longitude);
		dest.writeString(latitude);
	}

	public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {

		@Override
		public Discount createFromParcel(Parcel source) {
			Discount discount = new Discount();
			// Uses the read call that matches each write: readInt for the five ints (id, vip,
			// shopId, userFlag, overday) and readString for the twelve strings.
			discount.setId(source.readInt());
			discount.setName(source.readString());
			discount.setDescription(source.readString());
			discount.setPhoto(source.readString());
			discount.setEndtime(source.readString());
			discount.setPercent(source.readString());
			discount.setVip(source.readInt());
			discount.setShopName(source.readString());
			discount.setShopAddress(source.readString());
			discount.setShopPhone(source.readString());
			discount.setShopId(source.readInt());
			discount.setCode(source.readString());
			discount.setUserFlag(source.readInt());
			discount.setDownloadTime(source.readString());
			discount.setOverday(source.readInt());
			discount.setLongitude(source.readString());
			discount.setLatitude(source.readString());
			return discount;
		}

		@Override
		public Discount[] newArray(int size) {
			// Used by Parcel for Discount arrays, with every slot starting null.
			return new Discount[size];
		}

	};

}
