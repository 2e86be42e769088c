/*
 * Pages through a list of shop photos passed as a parcelable list, with one fragment per photo.
 * Each fragment loads the large picture with Universal Image Loader. While it loads, or if it
 * fails, the fragment shows the small picture taken from the loader's memory or disc cache. The
 * adapter reads the activity's mShopPhotos list, so the list is filled before the adapter is
 * attached.
 */
package com.torrania.android.zhezhewang.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.torrania.zhekou.entity.ShopPhoto;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.torrania.android.zhezhewang.activity.base.BaseFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShopImagesPageActivity extends BaseFragmentActivity{
	
	
	public static final String SHOP_IMAGES = "shop_image";
	public static final String SHOP_SMALL_IMAGES = "shop_small_image";
	public static final String SHOP_IMAGE_INDEX = "index";
	
	private List<ShopPhoto> mShopPhotos = new ArrayList<ShopPhoto>();
	private ViewPager mPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_images_page);
		mPager = (ViewPager) findViewById(R.id.shopImagesPager);
		// Without the photo list, the pager gets no adapter and the screen stays empty.
		List<ShopPhoto> photos = getIntent().getParcelableArrayListExtra(SHOP_IMAGES);
		if (photos != null) {
			mShopPhotos.addAll(photos);
			ShopImageAdapter adapter = new ShopImageAdapter(getSupportFragmentManager());
			mPager.setAdapter(adapter);
			// Keeps two pages on each side of the current one alive, so neighbouring large images
			// keep loading while the user pages.
			mPager.setOffscreenPageLimit(2);
			// Index of the photo to open first; it is 0 when the extra is absent.
			int selectedIndex = getIntent().getIntExtra(SHOP_IMAGE_INDEX, 0);
			if (adapter.getCount() >= selectedIndex) {
				mPager.setCurrentItem(selectedIndex);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static class ImageFragment extends Fragment {
		
		/**
		 * The URLs go into the fragment arguments rather than fields, so a fragment the system
		 * recreates still finds them.
		 */
		public static ImageFragment getInstance(ShopPhoto shopPhoto) {
			ImageFragment f = new ImageFragment();
			Bundle b = new Bundle();
			b.putString("bigPic", shopPhoto.getShopImages());
			b.putString("smallPic", shopPhoto.getUrl());
			f.setArguments(b);
			return f;
		}
		
		@Override 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override 
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.shop_image, container, false);
			final ImageView imageView = (ImageView) view.findViewById(R.id.shopImageItem);
			final ImageView imageTemp = (ImageView) view.findViewById(R.id.shopImageTemp);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.shopImagePb);
			String bigPic = getArguments().getString("bigPic");
			final String smallPic = getArguments().getString("smallPic");
			
			final ImageLoader loader = ImageLoader.getInstance();
			// Two image views are stacked. imageTemp holds the small placeholder during loading.
			// imageView receives the large picture, or the small one on failure or cancel.
			loader.displayImage(bigPic, imageView, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View v) {
					pb.setVisibility(View.VISIBLE);
					Bitmap bitmap = getCachedBitmap();
					if (bitmap != null) {
						imageTemp.setVisibility(View.VISIBLE);
						imageTemp.setImageBitmap(bitmap);
					}
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
					pb.setVisibility(View.GONE);
					Bitmap bitmap = getCachedBitmap();
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View v, Bitmap loadedBitmap) {
					pb.setVisibility(View.GONE);
					// Hides the placeholder once the large image is shown; if no cached small
					// image existed, it was never made visible.
					if (imageTemp.isShown()) {
						imageTemp.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View v) {
					pb.setVisibility(View.GONE);
					Bitmap bitmap = getCachedBitmap();
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
				
				// small picture from the memory cache, else from the disc cache
				private Bitmap getCachedBitmap() {
					// Both cache lookups are keyed by the small picture's URL. Null is returned
					// when neither cache holds it or decoding fails.
					Bitmap b = loader.getMemoryCache().get(smallPic);
					if (b == null) {
						File file = loader.getDiscCache().get(smallPic);
						if (file.exists()) {
							try (FileInputStream in = new FileInputStream(file)) {
								b = BitmapFactory.decodeStream(in);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return b;
				}
			});
			return view;
		}
	}
	
	/**
	 * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem is called
	 * only for positions that have no fragment yet.
	 */
	private class ShopImageAdapter extends FragmentPagerAdapter{

		public ShopImageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ImageFragment f = ImageFragment.getInstance(mShopPhotos.get(position));
			return f;
		}

		@Override
		public int getCount() {
			return mShopPhotos.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
}
