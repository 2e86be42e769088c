/*
 * Holds one remark with its ratings, author details, appends and replies, and copies the whole
 * tree through a Parcel. The sixteen plain fields go first, then the two lists, each written as a
 * typed list of its own Parcelable elements. Several members have setters only: author_id,
 * author_type, environment, service, shopName and both lists. They still ride along in the parcel,
 * so a copy is complete. Ratings such as star, price and favourite are strings taken as given.
 */
package com.android.torrania.zhekou.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A remark on a shop, with its appends and replies. Parcelable, so it travels between the
 * shop and remark screens with all its fields.
 */
public class NewRemark implements Parcelable {

	private int id;
	private int source;
	private int shopId;
	private String author;
	private String author_id;
	private String author_logo;
	private String author_type;
	private String content;
	private String environment;
	private String favourite;
	private String pic;
	private String price;
	private String service;
	private String shopName;
	private String star;
	private String time;
	private List<Append> appends;
	private List<Reply> relies;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSource() {
		return source;
	}
	public void setSource(int source) {
		this.source = source;
	}
	public int getShopId() {
		return shopId;
	}
	public void setShopId(int shopId) {
		this.shopId = shopId;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setAuthor_id(String author_id) {
		this.author_id = author_id;
	}
	public String getAuthor_logo() {
		return author_logo;
	}
	public void setAuthor_logo(String author_logo) {
		this.author_logo = author_logo;
	}
	public void setAuthor_type(String author_type) {
		this.author_type = author_type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	public String getFavourite() {
		return favourite;
	}
	public void setFavourite(String favourite) {
		this.favourite = favourite;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setService(String service) {
		this.service = service;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getStar() {
		return star;
	}
	public void setStar(String star) {
		this.star = star;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setAppends(List<Append> appends) {
		this.appends = appends;
	}
	public void setRelies(List<Reply> relies) {
		this.relies = relies;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this same order.
		dest.writeInt(id);
		dest.writeInt(source);
		dest.writeInt(shopId);
		dest.writeString(author);
		dest.writeString(author_id);
		dest.writeString(author_logo);
		dest.writeString(author_type);
		dest.writeString(content);
		dest.writeString(environment);
		dest.writeString(favourite);
		dest.writeString(pic);
		dest.writeString(price);
		dest.writeString(service);
		dest.writeString(shopName);
		dest.writeString(star);
		dest.writeString(time);
		// writeTypedList writes the element count and then each element. A null list is written as
		// null and comes back null, not empty.
		dest.writeTypedList(appends);
		dest.writeTypedList(relies);
	}

	public static final Parcelable.Creator<NewRemark> CREATOR = new Parcelable.Creator<NewRemark>() {

		@Override
		public NewRemark createFromParcel(Parcel source) {
			NewRemark newRemark = new NewRemark();
			// Reads three ints, then thirteen strings, then the two lists, matching writeToParcel
			// exactly.
			newRemark.setId(source.readInt());
			newRemark.setSource(source.readInt());
			newRemark.setShopId(source.readInt());
			newRemark.setAuthor(source.readString());
			newRemark.setAuthor_id(source.readString());
			newRemark.setAuthor_logo(source.readString());
			newRemark.setAuthor_type(source.readString());
			newRemark.setContent(source.readString());
			newRemark.setEnvironment(source.readString());
			newRemark.setFavourite(source.readString());
			newRemark.setPic(source.readString());
			newRemark.setPrice(source.readString());
			newRemark.setService(source.readString());
			newRemark.setShopName(source.readString());
			newRemark.setStar(source.readString());
			newRemark.setTime(source.readString());
			// createTypedArrayList needs the creator of the element type that was written.
			// Append.CREATOR and Reply.CREATOR read each element in that class's own field order,
			// and the lists come back as new ArrayLists of new objects.
			newRemark.setAppends(source.createTypedArrayList(Append.CREATOR));
			newRemark.setRelies(source.createTypedArrayList(Reply.CREATOR));
			return newRemark;
		}

		@Override
		public NewRemark[] newArray(int size) {
			// Lets Parcel make NewRemark arrays, with every slot starting null.
			return new NewRemark[size];
		}

	};

}
