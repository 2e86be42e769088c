/*
 * Shows the entertainment layout on top of KeywordsFragment. onCreate chooses the highlighted
 * keyword indexes and their background, onCreateView inflates the layout and hands its keyword
 * container to the base class, and the fragment listens both to the banner and to the keyword
 * texts. Either tap opens SearchResultActivity with a slide-in animation. addKeywords may run only
 * after onCreateView, once mContainer exists.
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

/**
 * Entertainment category page. The banner searches main kind 1002, and keyword items search by their own
 * text.
 */
public class EntertainKeywordFragment extends KeywordsFragment implements
		View.OnClickListener, KeywordsFragment.onTextItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate, so it is in place before onCreateView builds the view.
		mLightIndex = new int[]{0,6};

		mSpecialTextBg = R.drawable.bg_entertain_keyword;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.type_entertain_layout, container, false);

		initWidgets(v);

		return v;
	}

	private void initWidgets(View v) {
		FrameLayout typesAll = (FrameLayout) v
				.findViewById(R.id.typeEntertainPicLayout);

		typesAll.setOnClickListener(this);

		// Must be set before the base class's addKeywords or clearViews is called.
		mContainer = (LinearLayout) v.findViewById(R.id.typeEntertainKeywords);

		setTextItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.typeEntertainPicLayout:
			Bundle b = new Bundle();
			b.putString("keyword", "休闲娱乐");
			// mainkind is sent as text, next to a fixed keyword string.
			b.putString("mainkind", "1002");
			Intent i = new Intent(getActivity(), SearchResultActivity.class);
			i.putExtras(b);
			getActivity().startActivity(i);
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
		// The cast holds because addKeywords makes every keyword view a TextView; the text goes as
		// a CharSequence extra, and no mainkind is sent.
		i.putExtra("keyword", (((TextView) v).getText()));
		getActivity().startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				android.R.anim.fade_out);
	}
}
