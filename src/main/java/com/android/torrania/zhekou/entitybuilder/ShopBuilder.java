/*
 * Parses a JSON shop-detail reply into one Shop, including its photo gallery, and a separate list
 * of Discount objects. Required shop fields are read first. The optional keys are checked before
 * use: park, attend, groupid and shop_photos, and within each photo its url, bigimage and label.
 * Each discount is stamped with the shop's id, name, address and phone.
 */
package com.android.torrania.zhekou.entitybuilder;

import com.android.torrania.zhekou.entity.Discount;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entity.ShopPhoto;
import com.android.torrania.zhekou.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 商铺信息json字符串组装器
 *
 */
public class ShopBuilder extends BaseBuilder {

	private Shop shop = null;
	private List<Discount> discounts;
	
	@Override
	public void build(String jsonStr) {
		super.build(jsonStr);
		try {
			// A new Shop is made before parsing, so getShop() returns a non-null Shop after any
			// build, possibly empty if parsing fails. The discounts are reset with it, so a shop
			// without discounts, or a failed build, returns null instead of the previous shop's
			// list; an empty array also gives null.
			shop = new Shop();
			discounts = null;
			JSONObject obj = new JSONObject(jsonStr);
			JSONObject reqdata = obj.getJSONObject("reqdata");
			
			JSONObject shopinfo = reqdata.getJSONObject("shopinfo");
			// These keys are required; a missing one throws and ends the build, leaving the new
			// Shop without the values set below.
			int shopId 			= shopinfo.getInt("shopid");
			String shopname		= shopinfo.getString("shopname");
			String shopphoto	= shopinfo.getString("photo");
			int price			= shopinfo.getInt("price");
			int remark			= shopinfo.getInt("remark");		// 点评数量
			String phone		= shopinfo.getString("phone");
			String address		= shopinfo.getString("address");
			String longitude	= shopinfo.getString("longitude");
			String latitude		= shopinfo.getString("latitude");
			String introduce	= shopinfo.getString("introduce");
			
			int star			= shopinfo.getInt("star");
			int envire			= shopinfo.getInt("envire");
			int service			= shopinfo.getInt("service");
			String bus			= shopinfo.getString("bus");
			// park is set only when non-empty by TextUtils.isEmpty; unlike attend and groupid it
			// is not guarded by has, so a missing key throws.
			if (!TextUtils.isEmpty(shopinfo.getString("park"))) {
				shop.setPark(shopinfo.getString("park"));
			}
			String box			= shopinfo.getString("box");
			int bstcard			= shopinfo.getInt("bstcard");
			if (shopinfo.has("attend")) {
				int attend = shopinfo.getInt("attend");
				shop.setAttend(attend);
			}
			if (shopinfo.has("groupid")) {
				String groupid = shopinfo.getString("groupid");
				shop.setGroupid(groupid);
			}
			
			shop.setAddress(address);
			shop.setBox(box);
			// Numeric ratings and counts are stored as strings, e.g. a price of 50 becomes "50".
			shop.setBstcard(String.valueOf(bstcard));
			shop.setEnvie(String.valueOf(envire));
			shop.setId(shopId);
			shop.setIntroduce(introduce);
			shop.setLatitude(latitude);
			shop.setLongitude(longitude);
			shop.setName(shopname);
			shop.setPhone(phone);
			shop.setPhoto(shopphoto);
			shop.setPrice(String.valueOf(price));
			shop.setService(String.valueOf(service));
			shop.setStar(String.valueOf(star));
			shop.setBus(bus);
			shop.setRemark(remark);
			if (shopinfo.has("shop_photos")) {
				JSONObject shopPhotoObj;
				JSONArray shopPhotoArray = shopinfo.getJSONArray("shop_photos");
				if (shopPhotoArray != null && shopPhotoArray.length() > 0) {
					// setShopPhotos is called only for a non-empty array.
					List<ShopPhoto> shopPhotos = new ArrayList<ShopPhoto>();
					for (int i=0; i<shopPhotoArray.length(); i++) {
						JSONObject _shopPhotoObj = shopPhotoArray.getJSONObject(i);
						shopPhotoObj = _shopPhotoObj.getJSONObject("shop_photo");
						String url, bigimage, label;
						ShopPhoto sp = new ShopPhoto();
						// A photo entry may lack any of these keys; its ShopPhoto is still added
						// with only the values present.
						if (shopPhotoObj.has("url")) {
							url = shopPhotoObj.getString("url");
							sp.setUrl(url);
						}
						if (shopPhotoObj.has("bigimage")) {
							bigimage = shopPhotoObj.getString("bigimage");
							sp.setShopImages(bigimage);
						}
						if (shopPhotoObj.has("label")) {
							label = shopPhotoObj.getString("label");
							sp.setLabel(label);
						}
						shopPhotos.add(sp);
					}
					shop.setShopPhotos(shopPhotos);
				}
			}
			
			
			// 获取优惠列表数据, 获取打折信息
			if (shopinfo.has("discounts")) {
				JSONObject _disObj;	
				JSONObject discountObj;
				
				JSONArray array = shopinfo.getJSONArray("discounts");
				if (array != null && array.length() > 0) {
					discounts = new ArrayList<Discount>();
					for(int i=0; i<array.length(); i++) {
						_disObj = array.getJSONObject(i);
						discountObj 	= _disObj.getJSONObject("discount");
						int id 			= discountObj.getInt("id");
						String name 	= discountObj.getString("name");
						// The "notes" value becomes the discount's description.
						String notes 	= discountObj.getString("notes");
						String photo    = discountObj.getString("photo");
						String endtime  = discountObj.getString("endtime");
						String percent  = discountObj.getString("percent");
						int vip			= discountObj.getInt("vip");
						
						Discount discount = new Discount();
						discount.setId(id);
						discount.setName(name);
						discount.setDescription(notes);
						discount.setPhoto(photo);
						discount.setEndtime(endtime);
						discount.setPercent(percent);
						discount.setVip(vip);
						
						// Copies the shop's details into each discount, so every Discount holds
						// its shop's id, name, address and phone.
						discount.setShopName(shopname);
						discount.setShopAddress(address);
						discount.setShopPhone(phone);
						discount.setShopId(shopId);
						
						discounts.add(discount);   // 将优惠列表添加到列表中
					}
				}
			}
		} catch (JSONException e) {
			// Discounts and shop fields set before the error are kept.
			e.printStackTrace();
		}
	}

	public Shop getShop() {
		return shop;
	}

	public List<Discount> getDiscounts() {
		return discounts;
	}
	
	
	
}
