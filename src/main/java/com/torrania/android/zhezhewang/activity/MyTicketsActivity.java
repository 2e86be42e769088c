/*
 * Lists the user's coupons ten at a time and loads the next page whenever AutoLoadListener reports
 * the end of the list. A logged-in user with a connection pages through HttpService, and a
 * logged-in user offline gets one cached result read from the SD card. A user who is not logged in
 * pages through the local discounts table. All three tasks append into mDiscounts, which
 * TicketsAdapter renders, and share mPage, mTotalNumeber and mShowJustOnce to decide what to load
 * next and when to stop. Tapping a coupon opens DiscountActivity with that Discount passed as a
 * parcelable.
 */
package com.torrania.android.zhezhewang.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Discount;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.MyDiscountsBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.ConfigCache;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.SdcardDetecter;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe:我的优惠券界面
 */
public class MyTicketsActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private TicketsAdapter mAdapter;
	private List<Discount> mDiscounts=new ArrayList<Discount>();//用于存储列表数据
	private DBHelper mDBHelper;
	/**
	 * Total number of coupons available, taken from the server reply or the database row count;
	 * paging stops once mDiscounts holds at least this many.
	 */
	private int mTotalNumeber=0;
	/**
	 * Next page to request, starting at 1. It advances only after a load that added items, so a
	 * failed load is retried with the same page.
	 */
	private int mPage=1;
	/**
	 * Shared by all tasks so the no-more-coupons toast appears at most once for this activity
	 * instance.
	 */
	private boolean mShowJustOnce=true;//解决提示toast出现次数问题
	
	//要用到的控件
	private LoadListView mTicketsList;
	private ImageView mEmptyView;
	private ErrorPage mErrorPage;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_tickets);
		mDBHelper=DBHelper.getInstance(this);
		initWidgets();
		initList();
	}

	private void initWidgets() {
		ImageView back=(ImageView)findViewById(R.id.backMyTickets);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				defaultFinish();
			}
		});
		mEmptyView=(ImageView)findViewById(R.id.emptyLayout);
		mErrorPage=(ErrorPage)findViewById(R.id.errorTickets);
		
		// Retrying from the error page always goes to the server with the current page, whichever
		// source failed.
		mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler(){
			@Override
			public void refresh() {
				new GetTicketsTask().execute(mPage);
			}
		});
	}
	
	private void initList(){
		mTicketsList=(LoadListView)findViewById(R.id.myTicketsList);
		mAdapter=new TicketsAdapter();
		mTicketsList.setAdapter(mAdapter);
		// autoLoadCallBack is a field initialized when the activity is constructed, so it is
		// already set here even though it is declared further down.
		AutoLoadListener loadListener=new AutoLoadListener(autoLoadCallBack);	
		mTicketsList.setOnScrollListener(loadListener);
		mTicketsList.setOnItemClickListener(this);
		initListData();
	}
	
	private void initListData(){
		if(isUserLogin()){
			if(isNetworkAvailable()){
				new GetTicketsTask().execute(mPage);
			}else{
				// Offline, a logged-in user sees the coupons cached on the SD card instead of the
				// server list.
				readDiscountsFromSd();
			}
		}else{
			// The row count must be known before the first read, so the end-of-list check in
			// ReadTicketsFromDBTask has a total to compare against.
			mTotalNumeber=getTicketNumsInDb();
			new ReadTicketsFromDBTask().execute(mPage);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class TicketsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mDiscounts.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself and getItemId a constant; onItemClick reads
			// mDiscounts by position and uses neither.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View-holder reuse: a new row is inflated and its four TextViews are cached in the
			// tag, while a recycled row reuses the cached ones.
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.my_discount_item, null);
				holder=new ViewHolder();
				holder.deadline=(TextView)convertView.findViewById(R.id.myTicketInvalidDay);
				holder.shopName=(TextView)convertView.findViewById(R.id.myTicketShopName);
				holder.ticketName=(TextView)convertView.findViewById(R.id.myTicketName);
				holder.validTime=(TextView)convertView.findViewById(R.id.myTicketValidTime);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			Discount discount=mDiscounts.get(position);
			holder.shopName.setText(discount.getShopName());
			holder.ticketName.setText(discount.getName());
			int textColor=0;//标题文字颜色
			//如果优惠券为特惠优惠券则特殊显示
			if(discount.getVip()==1){
				textColor=getResources().getColor(R.color.vipDiscountTextColor);
			}else{
				textColor=getResources().getColor(R.color.collectItemCouponTitle);
			}
			holder.ticketName.setTextColor(textColor);
			
			String validTime=String.format(mRes.getString(R.string.couponBagItemValidity), discount.getEndtime());
			holder.validTime.setText(validTime);
			
			int leftDays=discount.getOverday();
			// The countdown shows only when online and one to three days remain: overday 2 shows
			// it, while 0 or 4 hide it. Setting the visibility for every row keeps a recycled row
			// from showing stale text.
			int visibility=isNetworkAvailable()&&(leftDays<=3&&leftDays>0)?View.VISIBLE:View.GONE;
			holder.deadline.setVisibility(visibility);
			if(visibility==View.VISIBLE){
				String leftDay=String.format(mRes.getString(R.string.discountDeadLine), leftDays);
				holder.deadline.setText(leftDay);
			}
			return convertView;
		}
		
		
		
		class ViewHolder{
			TextView shopName;
			TextView ticketName;
			TextView validTime;
			TextView deadline;
		}
	}
	
	AutoLoadListener.AutoLoadCallBack autoLoadCallBack=new AutoLoadListener.AutoLoadCallBack(){
		@Override
		public void execute() {
			// The scroll-end load depends on login state alone, so a logged-in user pages from the
			// server here even when the first page came from the SD cache.
			if(isUserLogin()){
				new GetTicketsTask().execute(mPage);
			}else{
				new ReadTicketsFromDBTask().execute(mPage);
			}	
		}
		
	};
	
	private void showEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		if(mTicketsList.isShown()){
			mTicketsList.setVisibility(View.GONE);
		}
		if(mErrorPage.isShown()){
			mErrorPage.setVisibility(View.GONE);
		}
	}
	
	private void showErrorView(){
		mErrorPage.setVisibility(View.VISIBLE);
		if(mTicketsList.isShown()){
			mTicketsList.setVisibility(View.GONE);
		}
		if(mEmptyView.isShown()){
			mEmptyView.setVisibility(View.GONE);
		}
	}
	
	private class GetTicketsTask extends AsyncTask<Integer,Void,String>{
		private LoadingDialog mDialog;
		
		@Override
		protected String doInBackground(Integer... params) {
			HttpService service=new HttpService(MyTicketsActivity.this);
			int page=params[0];
			// Asks for ten coupons per page, the same page size that readDiscountsFromDb uses.
			return service.getMyCouponList(page, 10);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=new LoadingDialog(MyTicketsActivity.this);
			// Example with 25 coupons: after pages 1 to 3, mDiscounts holds 25 items and mPage is
			// 4, so the task is cancelled and onPostExecute does not run. Page 1 without an error
			// page shows the dialog, and a retry from the error page shows it when online. Later
			// pages while the list is visible show the list footer instead.
			if(mDiscounts.size()>=mTotalNumeber&&mPage!=1){
				cancel(true);
				if(mShowJustOnce){
					showLongToast(R.string.noMoreTickets);
					mShowJustOnce=false;
				}
			}else if(mPage==1&&!mErrorPage.isShown()){
				mDialog.show();
			}else if(mErrorPage.isShown()&&isNetworkAvailable()){
				mDialog.show();
			}else if(mPage>1&&mTicketsList.isShown()){
				mTicketsList.setFootViewVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog exists after every onPreExecute, so the else branch covers loads that
			// used the footer or showed nothing, and hides the footer.
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}else{
				mTicketsList.setFootViewVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(result)){
				showErrorView();
			}else{
				MyDiscountsBuilder builder=new MyDiscountsBuilder();
				builder.build(result);
				
				if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS){//请求成功
					// The server's total replaces the old value on every successful reply, and
					// zero means the user has no coupons at all.
					mTotalNumeber=builder.getDiscountNumber();
					if(mTotalNumeber==0){
						showEmptyView();
					}else{
						mDiscounts.addAll(builder.getDiscounts());
						mAdapter.notifyDataSetChanged();
						// The list and error page are reset explicitly because a retry from the
						// error page may have left the list hidden.
						mTicketsList.setVisibility(View.VISIBLE);
						mErrorPage.setVisibility(View.GONE);
						mPage++;
					}
				}else{//请求失败
					showErrorView();
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Discount discount=mDiscounts.get(position);
		Bundle bundle=new Bundle();
		// The whole Discount is handed over under the key "discount".
		bundle.putParcelable("discount", discount);
		openActivity(DiscountActivity.class, bundle);
	}
	
	private class ReadDiscountsTask extends AsyncTask<Void,Void,String>{
		private LoadingDialog mDialog;
		
		//从sd卡中读取优惠券信息
		@Override
		protected String doInBackground(Void... params) {
			String result=null;
			// Without a usable SD card, result stays null, which leads to the empty view rather
			// than the error page.
			if(SdcardDetecter.isValid()){
				ConfigCache cache=ConfigCache.getInstance();
				result=cache.readCacheFile(FileUtils.CACHE_MY, "discounts");
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=new LoadingDialog(MyTicketsActivity.this);
			mDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			if(TextUtils.isEmpty(result)){
				showEmptyView();
			}else{
				MyDiscountsBuilder builder=new MyDiscountsBuilder();
				builder.build(result);
				if(builder.getRetcode()==BaseBuilder.INVOKE_SUCCESS){
					// The cached copy is the server's first page, so the end of the list goes on
					// with the next one.
					mTotalNumeber=builder.getDiscountNumber();
					mPage++;
					mDiscounts.addAll(builder.getDiscounts());
					mAdapter.notifyDataSetChanged();
					mTicketsList.setFootViewVisibility(View.GONE);
				}else{
					showEmptyView();
				}
			}
		}
	}
	
	//从sd卡中获取已下载的优惠券集中
	private void readDiscountsFromSd(){
		new ReadDiscountsTask().execute();
	}
	
	private List<Discount> readDiscountsFromDb(int page){
		List<Discount> discounts=new ArrayList<Discount>();
		// Rows come newest first by _id; page 3 gives LIMIT 20,10, which is the 21st to 30th rows.
		String sql="SELECT * FROM discounts ORDER BY _id DESC LIMIT "+((page-1)*10)+ ","+10;//从最后开始显示
		Cursor cursor=mDBHelper.rawQuery(sql, null);
		// A null cursor yields an empty list, so callers never receive null.
		if(cursor!=null){
			// The loop runs only when the cursor has rows, and it copies each row column by column
			// into a new Discount.
			if(cursor.getCount()>0&&cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					int discountId=cursor.getInt(cursor.getColumnIndex("discount_id"));
					String name=cursor.getString(cursor.getColumnIndex("name"));
					String photo=cursor.getString(cursor.getColumnIndex("photo"));
					int vip=cursor.getInt(cursor.getColumnIndex("vip"));
					String description=cursor.getString(cursor.getColumnIndex("description"));
					String shopName=cursor.getString(cursor.getColumnIndex("shopname"));
					int shopId=cursor.getInt(cursor.getColumnIndex("shopid"));
					String shopPhone=cursor.getString(cursor.getColumnIndex("shopphone"));
					String shopAddress=cursor.getString(cursor.getColumnIndex("address"));
					String endTime=cursor.getString(cursor.getColumnIndex("endtime"));
					String code=cursor.getString(cursor.getColumnIndex("code"));
					int overDay=cursor.getInt(cursor.getColumnIndex("overday"));
					int userFlag=cursor.getInt(cursor.getColumnIndex("userflag"));
					String downloadTime=cursor.getString(cursor.getColumnIndex("downloadTime"));
					String longtitude=cursor.getString(cursor.getColumnIndex("longtitude"));
					String latitude=cursor.getString(cursor.getColumnIndex("latitude"));
					String percent=cursor.getString(cursor.getColumnIndex("percent"));
					
					Discount discount=new Discount();
					discount.setId(discountId);
					discount.setName(name);
					discount.setPhoto(photo);
					discount.setVip(vip);
					discount.setDescription(description);
					discount.setShopName(shopName);
					discount.setShopId(shopId);
					discount.setShopPhone(shopPhone);
					discount.setShopAddress(shopAddress);
					discount.setEndtime(endTime);
					discount.setCode(code);
					discount.setOverday(overDay);
					discount.setUserFlag(userFlag);
					discount.setDownloadTime(downloadTime);
					discount.setLongitude(longtitude);
					discount.setLatitude(latitude);
					discount.setPercent(percent);
					
					discounts.add(discount);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return discounts;
	}
	
	private int getTicketNumsInDb(){
		int number=0;
		// Counts the table's rows by querying only the _id column, and returns 0 when no cursor
		// comes back.
		Cursor cursor=mDBHelper.query("discounts", new String[]{"_id"}, null, null);
		if(cursor!=null){
			number=cursor.getCount();
			cursor.close();
		}
		return number;
	}
	
	private class ReadTicketsFromDBTask extends AsyncTask<Integer, Void, List<Discount>>{

		private LoadingDialog mDialog;
		
		@Override
		protected List<Discount> doInBackground(Integer... params) {
			int page=params[0];
			return readDiscountsFromDb(page);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog=new LoadingDialog(MyTicketsActivity.this);
			// Same end-of-list check as the server task, compared against the row count from
			// getTicketNumsInDb.
			if(mDiscounts.size()>=mTotalNumeber&&mPage!=1){
				cancel(true);
				if(mShowJustOnce){
					showLongToast(R.string.noMoreTickets);
					mShowJustOnce=false;
				}
			}else if(mPage==1&&!mErrorPage.isShown()){
				mDialog.show();
			}else if(mErrorPage.isShown()&&isNetworkAvailable()){
				mDialog.show();
			}else if(mPage>1&&mTicketsList.isShown()){
				mTicketsList.setFootViewVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPostExecute(List<Discount> discounts) {
			super.onPostExecute(discounts);
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}else{
				mTicketsList.setFootViewVisibility(View.GONE);
			}
			// There are three outcomes. An empty page after earlier items means the end, so the
			// toast is shown once. No items at all shows the empty view. New rows are appended and
			// the page advances.
			if(mDiscounts.size()>0&&discounts.size()==0){
				if(mShowJustOnce){
					showLongToast(R.string.noMoreTickets);
					mShowJustOnce=false;
				}
			}else if(mDiscounts.size()==0&&discounts.size()==0){//如果数据为空且里面没有东东
				showEmptyView();
			}else if(discounts.size()>0){
				mDiscounts.addAll(discounts);
				mAdapter.notifyDataSetChanged();
				mPage++;
			}
		}
	}
	
}
