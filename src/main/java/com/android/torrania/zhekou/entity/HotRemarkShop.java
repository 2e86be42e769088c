/*
 * Plain data for a remark listed with its shop: author, text, photo, shop name, time, and the
 * numeric ids and source, all filled through setters with no checks.
 */
package com.android.torrania.zhekou.entity;

/**
 * A hot remark with the shop it was written on.
 */
public class HotRemarkShop {

	private String author;
	private String content;
	private String photo;
	private String shopname;
	private String time;
	private int shopid;
	private int source;
	/**
	 * authorid and remarkid have setters but no getters in this class, so other code cannot read
	 * them back from it.
	 */
	private int authorid;
	private int remarkid;

	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getShopname() {
		return shopname;
	}
	public void setShopname(String shopname) {
		this.shopname = shopname;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getShopid() {
		return shopid;
	}
	public void setShopid(int shopid) {
		this.shopid = shopid;
	}
	public int getSource() {
		return source;
	}
	public void setSource(int source) {
		this.source = source;
	}
	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}
	public void setRemarkid(int remarkid) {
		this.remarkid = remarkid;
	}
}
