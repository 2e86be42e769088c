/*
 * A keyword page for shopping. Tapping the header picture opens SearchResultActivity with a fixed
 * keyword and mainkind "1003", and each keyword text item opens it with its own text only.
 * onCreate sets the highlight indices and background inherited from KeywordsFragment, and
 * initWidgets assigns the inherited container and registers this fragment as the text item
 * listener.
 */
package com.android.torrania.zhekou.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;
import com.torrania.android.zhezhewang.activity.SearchResultActivity;

public class ShoppingKeywordFragment extends KeywordsFragment implements
		View.OnClickListener, KeywordsFragment.onTextItemClickListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before onCreateView, so the inherited highlighting data exists when the keyword
		// views are built.
		mLightIndex = new int[]{0,6};
		
		mSpecialTextBg = R.drawable.bg_shopping_keyword;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.type_shopping_layout, container,
				false);
		
		initWidgets(v);
		
		return v;
	}

	private void initWidgets(View v) {
		FrameLayout typesAll = (FrameLayout) v
				.findViewById(R.id.typeShoppingPicLayout);
		
		typesAll.setOnClickListener(this);
		
		// Must match the layout inflated in onCreateView, or the inherited container would be
		// null.
		mContainer = (LinearLayout) v.findViewById(R.id.shoppingTypeKeywords);
		
		setTextItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.typeShoppingPicLayout:
			// Only the header picture is wired to this listener; every other id falls through to
			// default.
			Bundle b = new Bundle();
			b.putString("keyword", "购物生活");
			b.putString("mainkind", "1003");
			Intent i = new Intent(getActivity(), SearchResultActivity.class);
			i.putExtras(b);
			getActivity().startActivity(i);
			// Overrides the transition right after startActivity so it applies to this launch.
			getActivity().overridePendingTransition(R.anim.push_left_in,
					android.R.anim.fade_out);
			break;

		default:
			break;
		}

	}

	@Override
	public void click(View v) {
		Intent i = new Intent(getActivity(), SearchResultActivity.class);
		// Keyword taps pass only the text, with no mainkind extra.
		i.putExtra("keyword", (((TextView) v).getText()));
		getActivity().startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				android.R.anim.fade_out);
	}
}
