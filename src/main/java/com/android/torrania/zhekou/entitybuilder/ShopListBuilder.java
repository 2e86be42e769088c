/*
 * Turns the shops array of a reply's reqdata into Shop objects. build walks the array in order and
 * copies the four required keys of each inner shop object, then whichever optional keys are
 * present. The total number, when sent, is kept apart from the list, so getShopTotalNumber and
 * getShops().size() need not agree.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Shop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the shop list of a shop-list reply.
 */
public class ShopListBuilder extends BaseBuilder {

	/**
	 * Stays 0 when the reply has no number key.
	 */
	private int shopTotalNumber;
	/**
	 * Never null: a reply without shops leaves it empty.
	 */
	private List<Shop> shops = new ArrayList<Shop>();

	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			JSONObject jobj = new JSONObject(jsonStr);
			JSONObject reqdata = jobj.getJSONObject("reqdata");
			if (reqdata.has("number")) {
				shopTotalNumber = reqdata.getInt("number");
			}
			// A missing shops array, or a missing required key in any entry, throws; the catch
			// only prints it, and the shops added before that entry stay in the list.
			JSONArray array = reqdata.getJSONArray("shops");
			for (int i = 0; i < array.length(); ++i) {
				// Each array element wraps its data in an inner object, as {"shop":{...}}.
				JSONObject sobj = array.getJSONObject(i).getJSONObject("shop");
				Shop shop = new Shop();
				shop.setId(sobj.getInt("id"));
				shop.setName(sobj.getString("name"));
				shop.setPhoto(sobj.getString("photo"));
				shop.setAddress(sobj.getString("address"));
				// Every other key is optional, since the favourites reply is parsed here too.
				if (sobj.has("tag")) {
					shop.setTag(sobj.getString("tag"));
				}
				if (sobj.has("vip")) {
					shop.setVip(sobj.getInt("vip"));
				}
				// The discount's id is kept as a string, and its vip takes the place of the shop's.
				if (sobj.has("discount")) {
					JSONObject dobj = sobj.getJSONObject("discount");
					// The id is read as an int first, so a discount id of 7 is stored as "7".
					shop.setDiscountID(String.valueOf(dobj.getInt("id")));
					shop.setDiscountName(dobj.getString("name"));
					if (dobj.has("vip")) {
						shop.setVip(dobj.getInt("vip"));
					}
				}
				if (sobj.has("distance")) {
					shop.setDistance(sobj.getString("distance"));
				}
				if (sobj.has("longitude")) {
					shop.setLongitude(sobj.getString("longitude"));
				}
				if (sobj.has("latitude")) {
					shop.setLatitude(sobj.getString("latitude"));
				}
				if (sobj.has("mainkind")) {
					shop.setMainkind(sobj.getInt("mainkind"));
				}
				// Added only after every present key was copied, so a shop that fails partway is
				// left out.
				shops.add(shop);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Shop> getShops() {
		return shops;
	}

	public int getShopTotalNumber() {
		return shopTotalNumber;
	}
}
