/*
 * Lays out keyword strings as a grid of equal-width TextViews in a container a subclass supplies,
 * and passes each tap to a single listener. Before addKeywords runs, a subclass must set
 * mLightIndex, mSpecialTextBg and mContainer, and before any keyword is tapped it must call
 * setTextItemClickListener.
 */
package com.android.torrania.zhekou.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

import java.util.List;

/**
 * Base of the category keyword pages. A subclass sets mContainer (a vertical LinearLayout) in its
 * view, and addKeywords fills it with rows of keyword texts; a tap on one goes to the
 * onTextItemClickListener.
 */
public class KeywordsFragment extends Fragment {

	private static final int NUMBER_PER_ROW = 3;

	/** Indexes of the keywords drawn on mSpecialTextBg. */
	protected int[] mLightIndex;

	/** Drawable id of the highlighted keywords' background. */
	protected int mSpecialTextBg;

	protected LinearLayout mContainer;

	private onTextItemClickListener mTextItemClickListener;

	public interface onTextItemClickListener {
		void click(View v);
	}

	public void setTextItemClickListener(onTextItemClickListener listener) {
		mTextItemClickListener = listener;
	}

	public void clearViews() {
		// addKeywords only appends, so call this first when replacing the keywords.
		mContainer.removeAllViews();
	}

	/** Adds one TextView per keyword, NUMBER_PER_ROW to a row. */
	public void addKeywords(List<String> keywords) {
		Context context = mContainer.getContext();
		// getDimension already returns pixels, hence COMPLEX_UNIT_PX below, so the size is not
		// scaled a second time.
		float textSize = context.getResources().getDimension(R.dimen.typeKeywordTextSize);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.keywordPadding);
		LinearLayout row = null;
		for (int i = 0; i < keywords.size(); i++) {
			// A new row starts at every third keyword; 7 keywords, for example, give rows of 3, 3
			// and 1, and an empty list adds nothing.
			if (i % NUMBER_PER_ROW == 0) {
				row = new LinearLayout(context);
				mContainer.addView(row, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			TextView text = new TextView(context);
			text.setText(keywords.get(i));
			text.setGravity(Gravity.CENTER);
			text.setSingleLine();
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			text.setPadding(padding, padding, padding, padding);
			if (isLight(i)) {
				text.setBackgroundResource(mSpecialTextBg);
			}
			text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mTextItemClickListener.click(v);
				}
			});
			// Width 0 with weight 1 shares a row equally among its texts, so a lone keyword in the
			// last row takes the whole width.
			row.addView(text, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	/**
	 * Linear search: a keyword is highlighted when its index in the whole list, not its place in
	 * the row, appears in mLightIndex.
	 */
	private boolean isLight(int index) {
		for (int light : mLightIndex) {
			if (light == index) {
				return true;
			}
		}
		return false;
	}
}
