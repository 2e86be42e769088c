/*
 * Resolves a city name to the code of a supported city. It matches the name against a city list,
 * taken from the reply cached in preferences or, failing that, from the bundled raw resource.
 * readCityListFromRaw supplies the fallback text, and trimCity normalises both sides of every
 * comparison.
 */
package com.android.torrania.zhekou.util;

import android.content.res.Resources;

import com.android.torrania.zhekou.entity.City;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.SupportCitiesBuilder;
import com.torrania.android.zhezhewang.activity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Maps a located city name to the code of a supported city.
 */
public class CityCodeUtils {

	/**
	 * The bundled city list (raw/cities, UTF-8), in the shape of a getCityList reply.
	 */
	public static String readCityListFromRaw(Resources res) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					res.openRawResource(R.raw.cities), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The lines are joined with no separator, so line breaks in the resource are
				// dropped.
				sb.append(line);
			}
			reader.close();
		} catch (IOException e) {
			// On a read error the text read so far is still returned.
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * The code of the supported city named cityName ("杭州市" and "杭州" match alike), or "" when it
	 * is not supported. The list comes from the pref "cities", or from raw/cities when the pref is
	 * empty or not a successful reply.
	 */
	public static String getCityCodeByAddr(PreferencesUtils pref, Resources res, String cityName) {
		SupportCitiesBuilder builder = new SupportCitiesBuilder();
		String cities = (String) pref.getData("cities", PreferencesUtils.STRING);
		if (!TextUtils.isEmpty(cities)) {
			builder.build(cities);
		}
		if (builder.getRetcode() != BaseBuilder.INVOKE_SUCCESS) {
			// A fresh builder, so nothing from the failed parse is left over.
			builder = new SupportCitiesBuilder();
			builder.build(readCityListFromRaw(res));
		}
		String name = trimCity(cityName);
		// The first matching city wins when the list has duplicates.
		for (City city : builder.getCities()) {
			if (trimCity(city.getCityname()).equals(name)) {
				return city.getCitycode();
			}
		}
		return "";
	}

	private static String trimCity(String name) {
		name = name.trim();
		// Trimming comes first so trailing spaces don't hide the suffix: "杭州市 " becomes "杭州". Only
		// one trailing 市 is removed.
		return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
	}
}
