/*
 * Binds Shop entries to rows of the shop_item layout, reusing child views through a ViewHolder
 * kept in each row's tag. Name and address have their spaces removed and are cut to character
 * limits, which the constructor sets once depending on whether the shop picture is shown. The mode
 * string decides whether the distance is shown. The delete flag, which setDelable can change
 * later, decides whether each row's check box is visible. A discount icon and name appear only
 * when the shop has a discount id and its name contains none of the kfc1, kfc2 and mdl strings.
 */
package com.android.torrania.zhekou.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.util.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrania.android.zhezhewang.activity.R;

import java.util.List;

/**
 * 类功能描述 商家列表adapter（NearBy）
 */
public class ShopAdapter extends BaseAdapter {
    private Context mCtx;
    private List<Shop> mShops;
    /**
     * Only NOT_NEARBY is compared in getView, so NEARBY or any other mode string shows the
     * distance.
     */
    public static final String NEARBY = "nearby";
    public static final String NOT_NEARBY = "not_nearby";
    private Resources mRes;
    private ImageLoader mImageLoader;
    private String mMode;
    private boolean mDelable;
    private boolean mPicShow;
    private DisplayImageOptions mShopLogoOption;
    /**
     * Discount names are cut at 17 characters whatever the picture setting.
     */
    private static final int SHOPDISCOUNT_LIMIT = 17;
    /**
     * These starting values are always reassigned in the constructor: 12 and 18 with the picture,
     * 17 and 23 without.
     */
    private int SHOPNAME_LIMIT = 12;
    private int SHOPADDRESS_LIMIT = 18;
    public ShopAdapter(Context context, List<Shop> shops, ImageLoader imageLoader, String mode,
                       boolean picShow, boolean isDelable) {
        mCtx = context;
        mShops = shops;
        mRes = mCtx.getResources();
        mImageLoader = imageLoader;
        mMode = mode;

        mShopLogoOption = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().build();
        mDelable = isDelable;
        mPicShow = picShow;
        // Without the picture, both the name limit and the address limit are 5 characters larger.
        if (!mPicShow) {
            SHOPNAME_LIMIT = 17;
            SHOPADDRESS_LIMIT = 23;
        } else {
            SHOPNAME_LIMIT = 12;
            SHOPADDRESS_LIMIT = 18;
        }
    }


    @Override
    public int getCount() {
        return mShops.size();
    }

    @Override
    public Object getItem(int position) {
        return mShops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell shops apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.shop_item, null);
            holder = new ViewHolder();
            holder.shopPic = (ImageView) convertView.findViewById(R.id.shopPic);
            holder.shopName = (TextView) convertView.findViewById(R.id.shopName);
            holder.shopPlace = (TextView) convertView.findViewById(R.id.shopPlace);
            holder.discountName = (TextView) convertView.findViewById(R.id.shopDiscountName);
            holder.discountLogo = (ImageView) convertView.findViewById(R.id.shopDiscountIcon);
            holder.shopDistance = (TextView) convertView.findViewById(R.id.shopDistances);
            holder.delShopFocus = (CheckBox) convertView.findViewById(R.id.delShopFocus);
            holder.picContainer = (RelativeLayout) convertView.findViewById(R.id.shopPicContainer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Shop shop = mShops.get(position);

        String shopName = shop.getName();
        // Spaces are removed before measuring, and text over the limit is then cut and gets "...".
        // With the picture shown, a 15-character name keeps its first 12 characters plus "...".
        if (shopName.contains(" ")) {
            shopName = shopName.replaceAll(" ", "");
        }
        if (shopName.length() > SHOPNAME_LIMIT) shopName = shopName.substring(0, SHOPNAME_LIMIT) + "...";
        holder.shopName.setText(shopName);
        String address = shop.getAddress();
        if (address.contains(" ")) {
            address = address.replaceAll(" ", "");
        }
        if (address.length() > SHOPADDRESS_LIMIT) address = address.substring(0, SHOPADDRESS_LIMIT) + "...";
        holder.shopPlace.setText(address);

        if (mPicShow) {
            holder.picContainer.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(shop.getPhoto(), holder.shopPic, mShopLogoOption);
        } else {
            holder.picContainer.setVisibility(View.GONE);
        }

        boolean isKfc = false;
        // Checks the unmodified name, spaces included, against the three strings. A match hides
        // the discount even when a discount id exists.
        if (shop.getName().indexOf(mRes.getString(R.string.kfc1)) > -1 || shop.getName().indexOf(mRes.getString(R.string.kfc2)) > -1 || shop.getName().indexOf(mRes.getString(R.string.mdl)) > -1) {
            isKfc = true;
        }
        if (TextUtils.isEmpty(shop.getDiscountID()) || isKfc) {
            holder.discountLogo.setVisibility(View.GONE);
            holder.discountName.setVisibility(View.GONE);
        } else {
            holder.discountLogo.setVisibility(View.VISIBLE);
            holder.discountName.setVisibility(View.VISIBLE);
            // Any non-zero vip value uses the VIP ticket icon and the VIP text color.
            boolean isVip = shop.getVip() != 0;
            if (isVip) {
                holder.discountLogo.setImageResource(R.drawable.icon_vipticket);
                holder.discountName.setTextColor(mRes.getColor(R.color.vipDiscountTextColor));
            } else {
                holder.discountLogo.setImageResource(R.drawable.icon_ticket);
                holder.discountName.setTextColor(mRes.getColor(R.color.categoryTitleFontColor));
            }
            String discountName = shop.getDiscountName();
            if (discountName.length() > SHOPDISCOUNT_LIMIT) discountName = discountName.substring(0, SHOPDISCOUNT_LIMIT) + "...";
            holder.discountName.setText(discountName);
        }
        // A null mode would throw here, since equals is called on it.
        if (mMode.equals(NOT_NEARBY)) {
            holder.shopDistance.setVisibility(View.GONE);
        } else {
            holder.shopDistance.setVisibility(View.VISIBLE);
            holder.shopDistance.setText(shop.getDistance());
        }
        // Check box visibility is applied again on every bind. A change through setDelable
        // therefore shows only when rows are bound again.
        if (mDelable) {
            holder.delShopFocus.setVisibility(View.VISIBLE);
        } else {
            holder.delShopFocus.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView shopPic;
        TextView shopName;
        TextView shopPlace;
        TextView discountName;
        ImageView discountLogo;
        TextView shopDistance;
        CheckBox delShopFocus;
        RelativeLayout picContainer;
    }

    public void setDelable(boolean delable) {
        this.mDelable = delable;
    }


}
