/*
 * Plain data for one district: its code, its name and its business circles, filled through setters
 * with no checks.
 */
package com.android.torrania.zhekou.entity;

import java.util.List;

/**
 * A district of a city (id is its code) with its business circles.
 */
public class Area {

	private String id;
	private String name;
	private List<AreaOfStore> stores;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Null until setStores is called. The list is held as given, not copied.
	 */
	public List<AreaOfStore> getStores() {
		return stores;
	}
	public void setStores(List<AreaOfStore> stores) {
		this.stores = stores;
	}
}
