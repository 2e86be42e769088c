/*
 * Holds one shop's listing and detail data and copies it through a Parcel, so a screen can pass a
 * whole shop on. The id is the key ZhekouApp uses for its viewed-shop record, so two Shop objects
 * with one id count as one shop there. Distance, coordinates, ratings and fields such as box, park
 * and bstcard are strings kept as given. remark, attend, vip and mainkind are ints that start at
 * 0. writeToParcel sends one int, twenty strings, four ints and the photo list, and
 * createFromParcel must read them in exactly that order.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A shop as listed, viewed or collected. Parcelable, so it travels to ShopActivity with all
 * its fields; shopPhotos comes back as an ArrayList.
 */
public class Shop implements Parcelable {

	/**
	 * Identifies the shop. addViewShopRecord keys its map by this value.
	 */
	private int id;
	private String name;
	private String photo;
	private String address;
	private String discountName;
	/**
	 * Held as a string here, while Discount keeps its own id as an int, so compare as text or
	 * parse first.
	 */
	private String discountID;
	private String distance;
	/**
	 * Kept as text and parsed by callers if at all. A null value stays null through a parcel.
	 */
	private String latitude;
	private String longitude;
	private String phone;
	private String introduce;
	private String box;
	private String bstcard;
	private String park;
	private String envie;
	private String service;
	private String star;
	private String groupid;
	private String tag;
	private String price;
	private String bus;
	private int remark;
	private int attend;
	private int vip;
	private int mainkind;
	private List<ShopPhoto> shopPhotos;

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
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getDiscountName() {
		return discountName;
	}
	public void setDiscountName(String discountName) {
		this.discountName = discountName;
	}
	public String getDiscountID() {
		return discountID;
	}
	public void setDiscountID(String discountID) {
		this.discountID = discountID;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getIntroduce() {
		return introduce;
	}
	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
	public String getBox() {
		return box;
	}
	public void setBox(String box) {
		this.box = box;
	}
	public String getBstcard() {
		return bstcard;
	}
	public void setBstcard(String bstcard) {
		this.bstcard = bstcard;
	}
	public String getPark() {
		return park;
	}
	public void setPark(String park) {
		this.park = park;
	}
	public String getEnvie() {
		return envie;
	}
	public void setEnvie(String envie) {
		this.envie = envie;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getStar() {
		return star;
	}
	public void setStar(String star) {
		this.star = star;
	}
	public String getGroupid() {
		return groupid;
	}
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	/**
	 * price, bus and remark have setters but no getters here. They still go into the parcel, so a
	 * copy keeps them.
	 */
	public void setPrice(String price) {
		this.price = price;
	}
	public void setBus(String bus) {
		this.bus = bus;
	}
	public void setRemark(int remark) {
		this.remark = remark;
	}
	public int getAttend() {
		return attend;
	}
	public void setAttend(int attend) {
		this.attend = attend;
	}
	public int getVip() {
		return vip;
	}
	public void setVip(int vip) {
		this.vip = vip;
	}
	public int getMainkind() {
		return mainkind;
	}
	public void setMainkind(int mainkind) {
		this.mainkind = mainkind;
	}
	public List<ShopPhoto> getShopPhotos() {
		return shopPhotos;
	}
	public void setShopPhotos(List<ShopPhoto> shopPhotos) {
		this.shopPhotos = shopPhotos;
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
		dest.writeString(photo);
		dest.writeString(address);
		dest.writeString(discountName);
		dest.writeString(discountID);
		dest.writeString(distance);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(phone);
		dest.writeString(introduce);
		dest.writeString(box);
		dest.writeString(bstcard);
		dest.writeString(park);
		dest.writeString(envie);
		dest.writeString(service);
		dest.writeString(star);
		dest.writeString(groupid);
		dest.writeString(tag);
		dest.writeString(price);
		dest.writeString(bus);
		dest.writeInt(remark);
		dest.writeInt(attend);
		dest.writeInt(vip);
		dest.writeInt(mainkind);
		// A null photo list is written as null and comes back null rather than empty.
		dest.writeTypedList(shopPhotos);
	}

	public static final Parcelable.Creator<Shop> CREATOR = new Parcelable.Creator<Shop>() {

		@Override
		public Shop createFromParcel(Parcel source) {
			Shop shop = new Shop();
			// Reads in write order: id, the twenty strings from name to bus, then remark, attend,
			// vip and mainkind, then the photos. A new field needs a write and a read at matching
			// places, or every later field reads the wrong data.
			shop.setId(source.readInt());
			shop.setName(source.readString());
			shop.setPhoto(source.readString());
			shop.setAddress(source.readString());
			shop.setDiscountName(source.readString());
			shop.setDiscountID(source.readString());
			shop.setDistance(source.readString());
			shop.setLatitude(source.readString());
			shop.setLongitude(source.readString());
			shop.setPhone(source.readString());
			shop.setIntroduce(source.readString());
			shop.setBox(source.readString());
			shop.setBstcard(source.readString());
			shop.setPark(source.readString());
			shop.setEnvie(source.readString());
			shop.setService(source.readString());
			shop.setStar(source.readString());
			shop.setGroupid(source.readString());
			shop.setTag(source.readString());
			shop.setPrice(source.readString());
			shop.setBus(source.readString());
			shop.setRemark(source.readInt());
			shop.setAttend(source.readInt());
			shop.setVip(source.readInt());
			shop.setMainkind(source.readInt());
			shop.setShopPhotos(source.createTypedArrayList(ShopPhoto.CREATOR));
			return shop;
		}

		@Override
		public Shop[] newArray(int size) {
			return new Shop[size];
		}

	};

}
