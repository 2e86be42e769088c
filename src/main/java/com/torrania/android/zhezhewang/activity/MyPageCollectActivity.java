/*
 * Shows the user's favourite shops in a list and lets several be deleted in one request. On
 * create, GetMyFavorate fetches the list on a background thread, stores it in shops and installs a
 * MyAdapter, whose constructor reads shops and so must run after that fetch. The header label
 * switches edit mode through the shared visflag field, which getView reads to show or hide each
 * row's checkbox. Checkbox listeners record row positions in selectedPositions. A second press
 * joins the selected shop ids into one comma-separated string for DelMyFavorate, which rebuilds
 * the adapter when the server reports success.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.MyFavouritesBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyPageCollectActivity extends Activity {

	/**
	 * Null until GetMyFavorate gets a non-empty response; MyAdapter reads it in its constructor,
	 * getCount and every getView.
	 */
	private List<Shop> shops;
	private ListView collectList;
	private MyAdapter adapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mShopLogoOption;
	private TextView myPageCollectEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_page_collect);
		collectList = (ListView) findViewById(R.id.collectList);
		// Both arguments are passed as strings and parsed with Integer.parseInt in doInBackground,
		// so they must stay numeric.
		new GetMyFavorate().execute("1", "100");
		
		myPageCollectEdit = (TextView)findViewById(R.id.myPageCollectEdit);
		myPageCollectEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The label text is the only record of the mode: "编辑" means not editing, so this
				// press enters edit mode and any other text means the press confirms deletion.
				if(myPageCollectEdit.getText().equals("编辑"))
				{
					myPageCollectEdit.setText("完成");
					visflag = true;
					// Redraws every row so getView reads the new visflag and shows the checkboxes. Before
					// the list has loaded there is no adapter yet; the one built then reads visflag.
					if (adapter != null)
						adapter.notifyDataSetInvalidated();
				}
				else
				{
					if(selectedPositions.size()>0)
					{
					    String shopId = "";
						// collect the selected shops first so removal does not shift the stored positions
						List<Shop> selectedShops = new ArrayList<Shop>();
						for (int i=0;i<selectedPositions.size();i++) 
						{
							Shop selected = shops.get(selectedPositions.get(i));
							// Example: selected ids 12 and 7 give "12,7,", and trimming the last
							// character below leaves "12,7".
							shopId = shopId + selected.getId()+",";
							selectedShops.add(selected);
						}
						if(!shopId.equals(""))
							shopId = shopId.substring(0, shopId.length()-1);
						// The shops leave the local list only when the server has deleted them. Only a
						// retResult of 0 clears the selection and leaves edit mode.
						new DelMyFavorate(selectedShops).execute(shopId);
					}
					else
					{
						Toast.makeText(MyPageCollectActivity.this, "请选择要删除的项", Toast.LENGTH_LONG).show();
					}
				}				
			}
		});
	}

	/**
	 * Holds the selected Shop objects rather than positions, because positions would point at
	 * other shops once earlier entries are removed.
	 */
	private class DelMyFavorate extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;
		private List<Shop> selectedShops;

		DelMyFavorate(List<Shop> selectedShops) {
			this.selectedShops = selectedShops;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpService service = new HttpService(MyPageCollectActivity.this);
			// params[0] is the comma-joined id string built in the click handler.
			return service.delShopAttention(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPreExecute always runs before this on the UI thread, so the dialog exists here.
			progressDialog.dismiss();
			if (TextUtils.isEmpty(result))
				Toast.makeText(MyPageCollectActivity.this, getResources().getString(
						R.string.netError), Toast.LENGTH_LONG).show();
			else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				// Any value other than 0 leaves edit mode, the selection and the label as they were, with
				// no message.
				if(builder.getRetResult() == BaseBuilder.RETURN_SUCCESS)
				{
					Toast.makeText(MyPageCollectActivity.this, "删除成功", Toast.LENGTH_LONG).show();
					// List.remove(Object) drops the first element equal to each selected shop.
					for (Shop selected : selectedShops)
						shops.remove(selected);
					selectedPositions.clear();
					myPageCollectEdit.setText("编辑");
					visflag =false;
					// A fresh adapter is needed because its constructor rebuilds isCheckedMap with
					// one false entry per remaining shop, and the old positions no longer match
					// the shorter list.
					adapter = new MyAdapter(MyPageCollectActivity.this);
					collectList.setAdapter(adapter);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MyPageCollectActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在删除...");
			progressDialog.show();
		}
	}
	private class GetMyFavorate extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			HttpService service = new HttpService(MyPageCollectActivity.this);
			return service.getMyfavouriteList(Integer.parseInt(params[0]),
					Integer.parseInt(params[1]));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (TextUtils.isEmpty(result))
				Toast.makeText(MyPageCollectActivity.this, getResources().getString(
						R.string.netError), Toast.LENGTH_LONG).show();
			else {
				MyFavouritesBuilder builder = new MyFavouritesBuilder();
				builder.build(result);
				// The adapter is created only after shops is assigned, because its constructor
				// sizes the check map from it.
				shops = builder.getShops();
				adapter = new MyAdapter(MyPageCollectActivity.this);
				collectList.setAdapter(adapter);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(MyPageCollectActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("正在获取数据...");
			progressDialog.show();
		}
	}	
	/**
	 * Shared with MyAdapter: true shows the row checkboxes; set by the edit label and reset after
	 * a successful delete.
	 */
	boolean visflag = false;
	/**
	 * Positions into shops, each held at most once; added on check, removed on uncheck, and
	 * cleared only after a successful delete.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * One entry per position, all false at construction; getView reads it in edit mode so a
		 * recycled row shows the checkbox state of its own position.
		 */
		private HashMap<Integer,Boolean> isCheckedMap;
		
		/**
		 * Besides the inflater, it sets the activity's mImageLoader and mShopLogoOption fields, so
		 * they are unset until the first adapter is built.
		 */
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					MyPageCollectActivity.this.getApplicationContext()).build();
			ImageLoader.getInstance().init(config);
			mImageLoader = ImageLoader.getInstance();
			mShopLogoOption = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.shop_default_logo)
					.showImageForEmptyUri(R.drawable.shop_default_logo)
					.cacheInMemory().cacheOnDisc().build();
			isCheckedMap = new HashMap<Integer, Boolean>();
			for (int i = 0; i < shops.size(); i++) {
				isCheckedMap.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Shop.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int pos = position;
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder tag so later binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				// 取得布局
				convertView = mInflater.inflate(R.layout.my_page_collect_item,
						null);
				// 设置布局对象
				holder.shopImg = (ImageView) convertView
						.findViewById(R.id.collectItemLeftPic);
				holder.shopTitle = (TextView) convertView
						.findViewById(R.id.collectItemTitle);
				holder.shopContent = (TextView) convertView
						.findViewById(R.id.collectItemContent);
				holder.couponTitle = (TextView) convertView
						.findViewById(R.id.collectItemCoupon);
				holder.deleteFlag = (CheckBox) convertView
						.findViewById(R.id.collectItemDelete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Shop shop = shops.get(position);
			// The listener is replaced before setChecked below, so a state change on a recycled
			// checkbox updates the map and selection for this row's position, not the old one.
			holder.deleteFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						MyAdapter.this.isCheckedMap.put(pos, true);
						if(!selectedPositions.contains(pos))
							selectedPositions.add(pos);
					} else {
						if(selectedPositions.contains(pos))
							selectedPositions.remove((Integer)pos);
						MyAdapter.this.isCheckedMap.put(pos, false);
					}
				}
			});
			if (visflag) {
				holder.deleteFlag.setVisibility(View.VISIBLE);
				holder.deleteFlag.setChecked(isCheckedMap.get(position));
			}else {
				// INVISIBLE rather than GONE keeps the checkbox's space, so row layout is the same
				// in both modes.
				holder.deleteFlag.setVisibility(View.INVISIBLE);
			}
			holder.shopTitle.setText(shop.getName());
			holder.shopContent.setText(shop.getAddress());
			if (!TextUtils.isEmpty(shop.getDiscountName())) {
				holder.couponTitle.setVisibility(View.VISIBLE);
				holder.couponTitle.setText(shop.getDiscountName());
				// The ticket icon and colour are applied only when vip is 0.
				if (shop.getVip() == 0) {
					Drawable drawable = getResources().getDrawable(R.drawable.icon_ticket);
					// setCompoundDrawables draws nothing without bounds, so they are set to the
					// drawable's minimum size.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
							.getMinimumHeight());
					holder.couponTitle.setCompoundDrawables(drawable, null,
							null, null);
					holder.couponTitle.setTextColor(MyPageCollectActivity.this.getResources()
							.getColor(R.color.collectItemCouponTitle));
				}
			} else {
				holder.couponTitle.setVisibility(View.GONE);
			}
			// The shop's default logo shows while the image loads or when the photo URI is empty.
			mImageLoader.displayImage(shop.getPhoto(), holder.shopImg,
					mShopLogoOption);
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView shopImg;
		public TextView shopTitle;
		public TextView shopContent;
		public TextView couponTitle;
		public CheckBox deleteFlag;
	}
}
