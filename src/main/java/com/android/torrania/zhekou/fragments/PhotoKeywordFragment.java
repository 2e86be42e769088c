/*
 * A keyword page for one category. Tapping the header picture opens SearchResultActivity with a
 * fixed keyword and mainkind "1005", and tapping a keyword text item opens it with only that
 * item's text. The fragment fills the fields it inherits from KeywordsFragment and registers
 * itself as the text item listener.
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

public class PhotoKeywordFragment extends KeywordsFragment implements
		View.OnClickListener, KeywordsFragment.onTextItemClickListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Set in onCreate so the inherited highlight indices and special background are ready
		// before onCreateView runs.
		mLightIndex = new int[]{0,3};
		
		mSpecialTextBg = R.drawable.bg_photo_keyword;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.type_photo_layout, container, false);
		
		initWidgets(v);
		
		return v;
	}
	
	private void initWidgets(View v) {
		FrameLayout typesAll = (FrameLayout) v
				.findViewById(R.id.typePhotoPicLayout);
		
		typesAll.setOnClickListener(this);
		
		// The inherited container is assigned while the view is built, before it is returned.
		mContainer = (LinearLayout) v.findViewById(R.id.photoTypeKeywords);
		
		setTextItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.typePhotoPicLayout:
			// Both extras are strings, including the mainkind code.
			Bundle b = new Bundle();
			b.putString("keyword", "婚纱摄影");
			b.putString("mainkind", "1005");
			Intent i = new Intent(getActivity(), SearchResultActivity.class);
			i.putExtras(b);
			getActivity().startActivity(i);
			// Called after startActivity so the slide-in animation applies to this launch.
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
		// Sends the item's text as a CharSequence and, unlike the header tap, no mainkind.
		i.putExtra("keyword", (((TextView) v).getText()));
		getActivity().startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				android.R.anim.fade_out);
	}
}
