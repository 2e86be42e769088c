/*
 * Parses reqdata.classes into Category objects, each holding a classid and the list of words split
 * from its comma-separated word string, after BaseBuilder reads the status fields.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryBuilder extends BaseBuilder {
	private List<Category> categories;

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			JSONObject jData = jObj.getJSONObject("reqdata");
			if (jData != null) {
				JSONArray array = jData.getJSONArray("classes");
				if (array != null) {
					categories = new ArrayList<Category>();
					for (int i = 0; i < array.length(); ++i) {
						JSONObject jObject = array.getJSONObject(i);
						Category category = new Category();
						int classid = jObject.getInt("classid");
						category.setClassid(classid);
						List<String> words = new ArrayList<String>();
						String word = jObject.getString("word");
						if(word != null) {
							// String.split drops trailing empty pieces, so "a,b," gives [a, b],
							// while an empty word gives a single empty string. A failure mid-array
							// keeps the categories already added.
							String[] splits = word.split(",");
							for(String s: splits) {
								words.add(s);
							}
							category.setWords(words);
						}
						categories.add(category);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Category> getCategories() {
		return categories;
	}
}
