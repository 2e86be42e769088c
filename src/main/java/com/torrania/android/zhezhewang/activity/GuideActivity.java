/*
 * Shows four intro images as swipeable pages in a ViewPager, each page a fragment built from one
 * drawable id. Tapping the go-ahead image or pressing back opens the home page in a new task and
 * closes this screen. The adapter reads the drawable array filled in onCreate, so the array is set
 * before the adapter is attached.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseFragmentActivity;

public class GuideActivity extends BaseFragmentActivity {
	/**
	 * Drawable ids of the pages in display order; its length is the page count.
	 */
	private int mDrawables[];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		mDrawables = new int[] {
				R.drawable.intro_1,
				R.drawable.intro_2,
				R.drawable.intro_3,
				R.drawable.intro_4
		};
		ViewPager pager = (ViewPager)findViewById(R.id.guidePages);
		pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
		ImageView goToFront = (ImageView)findViewById(R.id.goExperiences);
		goToFront.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuideActivity.this, HomePageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//通知系统生成一个新任务来放置该Activity
				startActivity(intent);
				// finish() closes the guide so it is not left behind the home page.
				finish();
			}
			
		});
	}
	private class ImagePagerAdapter extends FragmentPagerAdapter {

		private ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// The pager asks for position i only when it has no fragment for it yet; i runs from 0
			// to getCount() - 1.
			Fragment fragment = ImageFragment.getInstance(mDrawables[i]);
			return fragment;
		}

		@Override
		public int getCount() {
			return mDrawables.length;
		}

	}

	/**
	 * Static and public, so it holds no reference to the activity and the fragment manager can
	 * re-create it. The image id travels in the arguments, so it survives fragment re-creation.
	 */
	public static class ImageFragment extends Fragment {
		public static ImageFragment getInstance(int drawableResId) {
			ImageFragment fragment = new ImageFragment();
			Bundle args = new Bundle();
			args.putInt("image", drawableResId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ImageView imageView = new ImageView(getActivity());
			// FIT_XY stretches the image to fill the whole page, ignoring its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.width  = ViewPager.LayoutParams.MATCH_PARENT;
			params.height = ViewPager.LayoutParams.MATCH_PARENT;
			imageView.setLayoutParams(params);
			// Reads the id that getInstance stored under the same "image" key, so the two keys
			// must stay in step.
			int resource = getArguments().getInt("image");
			imageView.setImageResource(resource);
			return imageView;

		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back repeats the button's action instead of just closing, so the user lands on the home
		// page.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent(this, HomePageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
