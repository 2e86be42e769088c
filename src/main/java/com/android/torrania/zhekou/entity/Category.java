/*
 * Plain data that pairs a kind's numeric id with its list of keywords.
 */
package com.android.torrania.zhekou.entity;

import java.util.List;

/**
 * A main kind (classid) with its keywords.
 */
public class Category {

	private int classid;
	private List<String> words;

	public int getClassid() {
		return classid;
	}
	public void setClassid(int classid) {
		this.classid = classid;
	}
	/**
	 * Returns the stored list itself, and null until setWords is called.
	 */
	public List<String> getWords() {
		return words;
	}
	public void setWords(List<String> words) {
		this.words = words;
	}
}
