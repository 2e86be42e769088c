/*
 * Builds in code a vertical list with one inflated discount_item row per Discount in its
 * arguments, and reports taps through onDiscountItemClickListener. Create it with getInstance,
 * because onCreateView reads the arguments without a check. The listener is a plain field and not
 * part of the arguments, so it must be set again after the system recreates the fragment.
 */
package com.android.torrania.zhekou.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.Discount;
import com.torrania.android.zhezhewang.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupons of a shop page, one row each with name and end date; VIP coupons in their own
 * colour. A tap on a row gives its position in the list passed to getInstance.
 */
public class DiscountsFragment extends Fragment {

	private static final String DISCOUNTS = "discounts";

	/**
	 * Null until set; taps are then ignored.
	 */
	private onDiscountItemClickListener mDiscountItemClickListener;

	public interface onDiscountItemClickListener {
		void onDiscountItemClick(int position);
	}

	public static DiscountsFragment getInstance(List<Discount> discounts) {
		DiscountsFragment fragment = new DiscountsFragment();
		// Kept in the arguments, so a fragment restored by the system still has its list.
		Bundle args = new Bundle();
		// Copied into an ArrayList because that is the type the Bundle stores, so the caller's
		// list object is not the one kept.
		args.putParcelableArrayList(DISCOUNTS, new ArrayList<Discount>(discounts));
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnDiscountItemClickListener(onDiscountItemClickListener listener) {
		mDiscountItemClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		List<Discount> discounts = getArguments().getParcelableArrayList(DISCOUNTS);
		// An empty list gives an empty layout with no rows.
		for (int i = 0; i < discounts.size(); i++) {
			Discount d = discounts.get(i);
			View item = inflater.inflate(R.layout.discount_item, list, false);
			TextView name = (TextView) item.findViewById(R.id.shopDiscountName);
			name.setText(d.getName());
			// vip 1 marks a coupon for VIP users.
			if (d.getVip() == 1) {
				name.setTextColor(getResources().getColor(R.color.vipDiscountTextColor));
			}
			TextView deadline = (TextView) item.findViewById(R.id.shopDiscountDeadline);
			// The coupon's end time fills the format slot of the validTimeDuration string.
			deadline.setText(String.format(getString(R.string.validTimeDuration), d.getEndtime()));
			// Copied into a final local so each row's listener keeps its own index; the third row,
			// for example, reports 2.
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mDiscountItemClickListener != null) {
						mDiscountItemClickListener.onDiscountItemClick(position);
					}
				}
			});
			list.addView(item);
		}
		return list;
	}
}
