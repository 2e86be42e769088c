/*
 * Plain data for one business circle: an id and a name, set and read with no checks.
 */
package com.android.torrania.zhekou.entity;

/**
 * A business circle of a district; the "all" entry has the id "".
 */
public class AreaOfStore {

	private String id;
	private String name;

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
}
