/*
 * Shows one shop's details, passed in through the launching Intent, and handles the user's actions
 * on them. onCreate reads the Shop, its discounts and its latest remark from the extras, fills
 * each screen section in a fixed order, then records the view in the application object. Clicks
 * are routed through a single onClick switch to map, dial, contacts, share, follow and remark
 * actions. Following uses a server call when the user is logged in and a local "shop_collect"
 * table otherwise. A scroll listener and two animations share the mMode field to slide the bottom
 * bar out of view and back.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.app.ZhekouApp;
import com.android.torrania.zhekou.db.DBHelper;
import com.android.torrania.zhekou.entity.Discount;
import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entity.ShopPhoto;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.fragments.DiscountsFragment;
import com.android.torrania.zhekou.fragments.DiscountsFragment.onDiscountItemClickListener;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.BitmapUtils;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.Enums.ACTION_ENUM;
import com.android.torrania.zhekou.util.TextUtils;
import com.android.torrania.zhekou.view.AlwaysScrollTextView;
import com.android.torrania.zhekou.view.LoginDialog;
import com.android.torrania.zhekou.view.LoginDialog.GoLoginClickListener;
import com.android.torrania.zhekou.view.ShareDialog;
import com.android.torrania.zhekou.view.ShareDialog.onShareClickedListener;
import com.android.torrania.zhekou.view.ShopScrollView;
import com.android.torrania.zhekou.view.ShopScrollView.onScrollChangedListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseFragmentActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示商家的详细信息Activity
 */
public class ShopActivity extends BaseFragmentActivity implements OnClickListener {

	/**
	 * Intent extra key for the Shop parcelable; init reads it without a null check, so callers
	 * must always supply it.
	 */
	public static final String SHOP = "shop";

	/**
	 * Intent extra keys for the discount list, the latest remark and the remark count that init
	 * reads.
	 */
	public static final String DISCOUNTS = "discounts";
	public static final String REMARK = "remarks";
	public static final String REMARK_NUM = "remark_num";
	/**
	 * Values compared with Shop.getAttend(); only ATENDED shows the shop as already followed.
	 */
	public static final int UNATTEND = 0;
	public static final int ATENDED = 1;

	private Shop mShop;

	private List<Discount> mDiscounts;
	private HttpService mHttpService;
	private Resources mRes;

	private TextView mShopRemarksNum;
	private LinearLayout mBottomBar;

	/**
	 * Slide animations for the bottom bar; UP and DOWN below are the two states of mMode that they
	 * switch between.
	 */
	private Animation mUpAnim;
	private Animation mDownAnim;
	private final static int UP = 1;
	private final static int DOWN = 2;

	private ImageView mAttendFocus;
	private ZhekouApp mApp;

	private RelativeLayout mShopRemarkLayout;
	private RelativeLayout mShopRemarkContentContainer;

	private TextView mShopRemarkName;
	private ImageView mShopUserVip;
	private ImageView mShopRemarkStar;
	private TextView mShopRemarkCostPerman;
	private TextView mShopRemarkContent;
	private TextView mShopRemarkTime;
	private TextView mShopRemarkType;
	private LinearLayout mRemarkLabel;

	/**
	 * Remark count from the launching Intent; onActivityResult increments it after each added
	 * remark, and the remark list screen receives it as "totalnum".
	 */
	private int mRemarkNums = 0;

	private NewRemark mRemark;

	/**
	 * Intro text longer than this many characters is cut in initShopIntro.
	 */
	private static final int SHOP_INTRO_TEXT_NUMBER = 80;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.shop);

		init();
		initWidgets();

		// Copies the first discount onto the Shop before the view record is stored;
		// putShopIntoContentValues later saves these same fields when the shop is followed
		// offline. Shops whose discounts init cleared keep whatever discount fields they arrived
		// with.
		if (mDiscounts != null && mDiscounts.size() > 0) {
			Discount d = mDiscounts.get(0);
			mShop.setDiscountName(d.getName());
			mShop.setVip(d.getVip());
			mShop.setDiscountID(String.valueOf(d.getId()));
		}
		mApp.addViewShopRecord(mShop);
	}

	/**
	 * Must run before initWidgets, since every init* method reads mShop, mDiscounts, mRes or mApp
	 * set here.
	 */
	private void init() {
		mRes = getResources();
		mHttpService = new HttpService(this);
		mApp = (ZhekouApp) getApplication();
		Intent i = getIntent();
		mShop = i.getParcelableExtra(SHOP);
		mDiscounts = i.getParcelableArrayListExtra(DISCOUNTS);

		// 商家名称包含指定品牌时，不显示折扣列表
		if (mShop.getName().indexOf(mRes.getString(R.string.kfc1)) > -1
				|| mShop.getName().indexOf(mRes.getString(R.string.kfc2)) > -1
				|| mShop.getName().indexOf(mRes.getString(R.string.mdl)) > -1) {
			mDiscounts = null;
		}

		mRemarkNums = i.getIntExtra(REMARK_NUM, 0);
		mRemark = i.getParcelableExtra(REMARK);

	}

	/**
	 * Order matters: initBottomBar sets mBottomBar and initRemarkWidgets sets the remark views
	 * before initShopRemark uses them; initAnim must run before any scroll event can start an
	 * animation.
	 */
	private void initWidgets() {
		TextView back = (TextView) findViewById(R.id.backShop);
		back.setOnClickListener(this);
		initShopInfo();
		initShopDiscounts();
		initShopIntro();
		initBottomBar();
		initRemarkWidgets();
		initShopRemark();
		initShopImages();
		initAnim();
		// 为滚动事件设置监听事件
		ShopScrollView scroller = (ShopScrollView) findViewById(R.id.shopScroller);
		scroller.setOnScrollChangedListener(new onScrollChangedListener() {

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				// Scroll deltas within ±15 pixels are ignored. A larger downward scroll hides the
				// bar only while mMode is UP, and a larger upward scroll shows it only while mMode
				// is DOWN. For example, moving from t=100 to t=120 gives +20 and starts the down
				// animation.
				if (t - oldt > 15) {
					// 向下滑动的时候
					if (mMode == UP) {
						Log.i("zhekou", "down anim invoked");
						mBottomBar.startAnimation(mDownAnim);
					}
				} else if (t - oldt < -15) {
					// 向上滑动
					if (mMode == DOWN) {
						Log.i("zhekou", "up anim invoked");
						mBottomBar.startAnimation(mUpAnim);
					}
				}
			}
		});
	}

	private void initShopInfo() {
		// 设置商家Logo信息
		ImageView shopLogo = (ImageView) findViewById(R.id.shopLogo);
		// The logo is downloaded and rounded off the UI thread; with no photo URL, the layout's
		// default image stays.
		if (!TextUtils.isEmpty(mShop.getPhoto())) {
			// 每次使用新线程，防止exception：task has already been executed
			new ScaleShopLogoTask(shopLogo).execute(mShop.getPhoto());
		}

		AlwaysScrollTextView shopName = (AlwaysScrollTextView) findViewById(R.id.shopName);
		shopName.setText(mShop.getName());

		ImageView shopCostPerfermance = (ImageView) findViewById(R.id.shopCostPerfermanceStars);
		setStars(shopCostPerfermance);

		TextView shopEnvironment = (TextView) findViewById(R.id.shopEnvironment);
		shopEnvironment.setText(mShop.getEnvie());

		TextView shopService = (TextView) findViewById(R.id.shopService);
		shopService.setText(mShop.getService());

		RelativeLayout shopLocationLayout = (RelativeLayout) findViewById(R.id.shopLocationLayout);
		TextView shopLocation = (TextView) findViewById(R.id.shopLocation);
		shopLocation.setText(mShop.getAddress());
		shopLocationLayout.setOnClickListener(this);

		RelativeLayout shopTelLayout = (RelativeLayout) findViewById(R.id.shopTelLayout);
		TextView shopTel = (TextView) findViewById(R.id.shopTel);
		shopTel.setText(mShop.getPhone());
		shopTelLayout.setOnClickListener(this);

		// 商家分店信息
		RelativeLayout subbranch = (RelativeLayout) findViewById(R.id.shopOthersLayout);
		String groupid = mShop.getGroupid();
		// A null, empty or "0" group id means the shop has no branches, so that row is hidden and
		// gets no click listener.
		if (TextUtils.isEmpty(groupid)||"0".equals(groupid)) {
			subbranch.setVisibility(View.GONE);
		} else {
			subbranch.setVisibility(View.VISIBLE);
			subbranch.setOnClickListener(this);
		}

	}

	/**
	 * Picks one of six star drawables by the shop's star string. The value must parse to 0 through
	 * 5, or parseInt or the array lookup throws. An empty value hides the image.
	 */
	private void setStars(ImageView img) {
		int[] starImgs = { R.drawable.reply_icon_star_0,
				R.drawable.reply_icon_star_1, R.drawable.reply_icon_star_2,
				R.drawable.reply_icon_star_3, R.drawable.reply_icon_star_4,
				R.drawable.reply_icon_star_5 };
		// 星级
		if (TextUtils.isEmpty(mShop.getStar())) {
			img.setVisibility(View.GONE);
		} else {
			int num = Integer.parseInt(mShop.getStar());

			img.setImageResource(starImgs[num]);
		}
	}

	private void initShopDiscounts() {
		LinearLayout discountsContainer = (LinearLayout) findViewById(R.id.shopDiscountsContainer);
		LinearLayout separator = (LinearLayout) findViewById(R.id.discountsSeparator);

		// A null list hides both the fragment container and its separator. A non-null but empty
		// list still adds the fragment.
		if (mDiscounts == null) {
			discountsContainer.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager
					.beginTransaction();
			DiscountsFragment discountFrag = DiscountsFragment
					.getInstance(mDiscounts);

			fragTransaction.add(R.id.shopDiscountsContainer, discountFrag);
			fragTransaction.commit();

			discountFrag
					.setOnDiscountItemClickListener(new onDiscountItemClickListener() {

						@Override
						public void onDiscountItemClick(int position) {
							// The position indexes mDiscounts, which is the same list handed to
							// the fragment, so positions line up. A VIP discount (getVip()==1)
							// needs a login first; every other discount opens DiscountActivity
							// with the FLAG_SHOP flag.
							Discount d = mDiscounts.get(position);
							if (d.getVip() == 1
									&& !ShopActivity.this.isUserLogin()) {
								// 如果是VIP折扣并且用户没有登陆，则需要先登陆
								ShopActivity.this
										.showLoginDialog(mRes
												.getString(R.string.loginToSeeDiscount));
							} else {
								Bundle data = new Bundle();
								data.putInt("flag", DiscountActivity.FLAG_SHOP);
								data.putParcelable("discount", d);
								openActivity(DiscountActivity.class, data);
							}
						}
					});
		}

	}

	private void initShopIntro() {

		RelativeLayout introLayout = (RelativeLayout) findViewById(R.id.shopIntroLayout);
		LinearLayout introBar = (LinearLayout) findViewById(R.id.shopIntroSeparator);
		// Without an introduction, the whole intro block and its separator are hidden, including
		// the facility notes below.
		if (TextUtils.isEmpty(mShop.getIntroduce())) {
			introLayout.setVisibility(View.GONE);
			introBar.setVisibility(View.GONE);
		} else {
			introLayout.setVisibility(View.VISIBLE);
			introBar.setVisibility(View.VISIBLE);
			introLayout.setOnClickListener(this);

			TextView shopIntro = (TextView) findViewById(R.id.shopIntro);
			String s = mShop.getIntroduce();
			// Long text keeps its first SHOP_INTRO_TEXT_NUMBER-1 characters plus "....". A
			// 100-character intro becomes 79 characters plus four dots, so 83 in all.
			if (s.length() > SHOP_INTRO_TEXT_NUMBER) {
				s = s.substring(0, SHOP_INTRO_TEXT_NUMBER - 1) + "....";
			}
			shopIntro.setText(s);

			// 商家提供信息
			LinearLayout shopNodeLayout = (LinearLayout) findViewById(R.id.shopNode);
			TextView shopNodePark = (TextView) findViewById(R.id.shopParkNode);
			TextView shopNodeBox = (TextView) findViewById(R.id.shopNoteBox);
			TextView shopNodeCard = (TextView) findViewById(R.id.shopNodeCard);
			TextView shopNodeNull = (TextView) findViewById(R.id.shopNodeNull);

			// Each facility flag is a string where "0" means absent. If all three are "0", a
			// single "none" note shows instead. The equals calls require these getters to return
			// non-null strings.
			if (mShop.getBstcard().equals("0") && mShop.getPark().equals("0")
					&& mShop.getBox().equals("0")) {
				shopNodeCard.setVisibility(View.GONE);
				shopNodeBox.setVisibility(View.GONE);
				shopNodePark.setVisibility(View.GONE);
				shopNodeNull.setVisibility(View.VISIBLE);
			} else {
				shopNodeLayout.setVisibility(View.VISIBLE);
				shopNodeCard
						.setVisibility(mShop.getBstcard().equals("0") ? View.GONE
								: View.VISIBLE);
				shopNodeBox
						.setVisibility(mShop.getBox().equals("0") ? View.GONE
								: View.VISIBLE);
				shopNodePark
						.setVisibility(mShop.getPark().equals("0") ? View.GONE
								: View.VISIBLE);
				shopNodeNull.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * A count of zero hides the remark block. Otherwise the count is formatted into the label and
	 * mRemark is displayed, so a non-zero count needs a non-null REMARK extra.
	 */
	private void initShopRemark() {
		if (mRemarkNums == 0) {
			// 没有点评
			mShopRemarksNum.setText("(0)");
			mShopRemarkLayout.setVisibility(View.GONE);
			mRemarkLabel.setVisibility(View.GONE);
		} else {
			// 有点评
			mShopRemarksNum.setText(String.format(
					mRes.getString(R.string.remarkNums), mRemarkNums));
			initRemarkContent(mRemark);

		}
	}

	private void initBottomBar() {
		ImageView downShopCard = (ImageView) findViewById(R.id.downShopCard);
		mAttendFocus = (ImageView) findViewById(R.id.collectShop);
		ImageView shareShop = (ImageView) findViewById(R.id.shareShop);
		ImageView commentShop = (ImageView) findViewById(R.id.commentShop);

		// Logged-out users' follow state comes from the local shop_collect table, keyed by shop
		// id. Logged-in users' state comes from the attend flag that arrived with the Shop.
		if (!isUserLogin()) {
			// 未登录则查询本地数据库
			DBHelper helper = DBHelper.getInstance(this);
			Cursor c = helper.query("shop_collect", new String[] { "shop_id" },
					"shop_id=?", new String[] { String.valueOf(mShop.getId()) });
			if (c.getCount() > 0) {
				mAttendFocus.setImageResource(R.drawable.shop_navi_collected);
			} else {
				mAttendFocus.setImageResource(R.drawable.shop_navi_bg_uncollect);
			}
			c.close();

		} else {
			// 登陆的情况，根据商家的关注状态判断
			if (mShop.getAttend() == ATENDED) {
				// 已关注
				mAttendFocus.setImageResource(R.drawable.shop_navi_collected);
			} else {
				mAttendFocus.setImageResource(R.drawable.shop_navi_bg_uncollect);
			}
		}

		downShopCard.setOnClickListener(this);
		mAttendFocus.setOnClickListener(this);
		shareShop.setOnClickListener(this);
		commentShop.setOnClickListener(this);

		// Stored for the scroll listener and animation listener, which show and hide this bar.
		mBottomBar = (LinearLayout) findViewById(R.id.shopBottomBar);
	}

	private void initRemarkWidgets() {
		mShopRemarksNum = (TextView) findViewById(R.id.shopRemarkNums);
		mShopRemarkLayout = (RelativeLayout) findViewById(R.id.shopRemark);
		mShopRemarkContentContainer = (RelativeLayout) findViewById(R.id.shopRemarkContainer);

		mShopRemarkName = (TextView) findViewById(R.id.shopRemarkName);
		mShopUserVip = (ImageView) findViewById(R.id.shopUserVip);
		mShopRemarkStar = (ImageView) findViewById(R.id.shopRemarkStar);
		mShopRemarkCostPerman = (TextView) findViewById(R.id.shopRemarkCostPerman);
		mShopRemarkContent = (TextView) findViewById(R.id.shopRemarkContent);
		mShopRemarkTime = (TextView) findViewById(R.id.shopRemarkTime);
		mShopRemarkType = (TextView) findViewById(R.id.shopRemarkType);
		mRemarkLabel = (LinearLayout) findViewById(R.id.shopRemarkLabel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backShop:
			defaultFinish();
			break;
		// Both coordinates are needed for the map; if either is empty, a toast is shown and no
		// screen opens.
		case R.id.shopLocationLayout:
			// 如果没有经度和纬度则不可以跳到地图查看
			if (TextUtils.isEmpty(mShop.getLatitude())
					|| TextUtils.isEmpty(mShop.getLongitude())) {
				showShortToast(R.string.noMapInfo);
				break;
			}
			// 有经纬度则打开地图
			openShopMap();
			break;
		case R.id.shopTelLayout:
			dial();
			break;
		case R.id.shopOthersLayout:
			Bundle dataSub = new Bundle();
			dataSub.putString("groupid", mShop.getGroupid());
			dataSub.putString("shopid", String.valueOf(mShop.getId()));
			openActivity(SubBranchActivity.class, dataSub);
			break;
		case R.id.shopIntroLayout:
			goToShopIntro();
			break;
		case R.id.downShopCard:
			saveShopInfo();
			break;
		case R.id.collectShop:
			// 关注商家
			if (isUserLogin()) {
				// 已经登陆
				collectShop();
			} else {
				// 未登录
				collectShopInDb();
			}
			break;
		case R.id.shareShop:
			shareShop();
			break;
		case R.id.commentShop:
			// Adding a remark requires a login; otherwise the login dialog explains why.
			if (isUserLogin()) {
				addRemark();
			} else {
				showLoginDialog(mRes.getString(R.string.addRemarkLoginFirst));
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Builds an intent URI for an external map app with the shop's coordinates, name and address.
	 * If parsing fails or no installed activity can handle it, the in-app ShopMapActivity opens
	 * with the same data instead. Its "longtitude" key is spelled as ShopMapActivity expects to
	 * read it.
	 */
	private void openShopMap() {
		// 检查是否安装百度地图
		// 如果安装百度地图，跳到百度地图，否则打开商家地图页面
		String lon = mShop.getLongitude();
		String lat = mShop.getLatitude();
		Intent intent = null;
		try {
			intent = Intent
					.getIntent("intent://map/marker?location="
							+ lat
							+ ","
							+ lon
							+ "&title="
							+ mShop.getName()
							+ "&content="
							+ mShop.getAddress()
							+ "&referer=sampleco|sampleapp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if (intent == null || !queryIntentIfValid(intent)) {
			Bundle data = new Bundle();
			data.putString("latitude", mShop.getLatitude());
			data.putString("longtitude", mShop.getLongitude());
			data.putString("shopname", mShop.getName());
			data.putString("address", mShop.getAddress());

			openActivity(ShopMapActivity.class, data);
			overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
		} else {
			startActivity(intent);
		}
	}

	/**
	 * True when at least one activity on the device resolves the intent, so startActivity will not
	 * fail with no handler.
	 */
	private boolean queryIntentIfValid(Intent i) {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
		return !(list == null || list.size() == 0);
	}

	/**
	 * ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
	 */
	private void dial() {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + mShop.getPhone());
		intent.setData(data);
		startActivity(intent);
	}

	private void goToShopIntro() {
		Bundle data = new Bundle();
		data.putString("tag", mShop.getTag());
		data.putString("box", mShop.getBox());
		data.putString("bstcard", mShop.getBstcard());
		data.putString("park", mShop.getPark());
		data.putString("introduce", mShop.getIntroduce());

		openActivity(BusinessIntroduceActivity.class, data);
	}

	/**
	 * Opens the system contact-insert screen pre-filled with the shop's name, phone and address;
	 * the user confirms there.
	 */
	private void saveShopInfo() {
		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setData(ContactsContract.Contacts.CONTENT_URI);
		i.putExtra(ContactsContract.Intents.Insert.NAME, mShop.getName());
		i.putExtra(ContactsContract.Intents.Insert.PHONE, mShop.getPhone());
		i.putExtra(ContactsContract.Intents.Insert.POSTAL, mShop.getAddress());

		startActivity(i);
	}

	private void shareShop() {
		// 弹出对话框
		ShareDialog dialog = new ShareDialog(this, ShareDialog.SHOP);
		dialog.showDialog();
		dialog.setOnShareListener(new onShareClickedListener() {

			@Override
			public void onShare(int index) {
				// One text, built from the shop's name, phone and address, is shared over every
				// channel. Sina and QQ both go through ShareActivity and differ only in the
				// "source" value, 1 or 2.
				String content = String
						.format("%s。电话%s。位于%s。点击http://download.shop.example下载手机客户端可以免费获取更多折扣券。",
								mShop.getName(), mShop.getPhone(),
								mShop.getAddress());
				switch (index) {

				case ShareDialog.SMS:
					// 通过短信发送
					sendSms(content);
					break;
				case ShareDialog.SINA:
					// 发送到微博
					// 跳转到分享页面
					Bundle data = new Bundle();
					data.putInt("source", 1);
					data.putString("content", content);
					openActivity(ShareActivity.class, data);
					break;
				case ShareDialog.QQ:
					// qq空间
					Bundle qqData = new Bundle();
					qqData.putInt("source", 2);
					qqData.putString("content", content);
					openActivity(ShareActivity.class, qqData);
					break;
				case ShareDialog.WEIXIN_FRIENDS:
					// 通过微信发送消息
					sendWeixinText(content);
					break;
				case ShareDialog.WEIXIN_CIRCLES:
					// 微信朋友圈
					if (isSupportFriendsCircle()) {
						sendWeixinFriends(content);
					} else {
						showShortToast(R.string.weixinFriendsNotSupported);
					}
					break;
				}

			}
		});
	}

	private void collectShop() {

		// An already-followed shop gets a toast and no request. The server is never asked to
		// unfollow from here.
		if (mShop.getAttend() == ATENDED) {
			// 已经关注
			showShortToast(R.string.shopAttended);
			return;
		} else {
			// 未关注
			new AddShopAttendTask().execute(mShop.getId());
		}
	}

	/**
	 * Toggles the local follow record. An existing row is deleted and the icon is reset; otherwise
	 * the shop is inserted and the icon is set to followed. The icon only changes when the delete
	 * count is non-zero or the insert id is not -1.
	 */
	private void collectShopInDb() {
		DBHelper helper = DBHelper.getInstance(this);
		Cursor c = helper.query("shop_collect", new String[] { "shop_id" },
				"shop_id=?", new String[] { String.valueOf(mShop.getId()) });

		if (c.getCount() > 0) {
			// 如果存在则取消关注，删除之
			long res = helper.delete("shop_collect", mShop.getId());
			if (res != 0) {
				showShortToast("取消关注商家成功！");
				mAttendFocus.setImageResource(R.drawable.shop_navi_bg_uncollect);
			}
		} else {
			// 保存到本地数据库
			ContentValues values = putShopIntoContentValues(mShop);
			long res = helper.insert("shop_collect", values);
			if (res != -1) {
				showShortToast(R.string.shopAttend);
				mAttendFocus
						.setImageResource(R.drawable.shop_navi_collected);
			}
		}

	}

	/**
	 * Columns written to shop_collect. discount_name, type and discount_id come from the first
	 * discount that onCreate copied onto the Shop.
	 */
	private ContentValues putShopIntoContentValues(Shop shop) {
		ContentValues cv = new ContentValues();
		cv.put("shop_id", shop.getId());
		cv.put("shop_name", shop.getName());
		cv.put("pic", shop.getPhoto());
		cv.put("address", shop.getAddress());

		cv.put("discount_name", shop.getDiscountName());
		cv.put("type", shop.getVip());
		cv.put("discount_id", shop.getDiscountID());

		return cv;
	}

	private void addRemark() {
		// 跳转到点评页面
		Intent i = new Intent(this, AddRemarkActivity.class);
		i.putExtra("shopid", String.valueOf(mShop.getId()));
		// The result comes back in onActivityResult under AddRemarkActivity.REQUEST_CODE, carrying
		// the new remark.
		startActivityForResult(i, AddRemarkActivity.REQUEST_CODE);
		overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
	}

	/**
	 * A new task is created for every logo load, because an AsyncTask instance can only be
	 * executed once.
	 */
	private class ScaleShopLogoTask extends AsyncTask<String, Void, Bitmap> {
		ImageView logoImage;

		public ScaleShopLogoTask(ImageView image) {
			logoImage = image;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap bitmap = BitmapUtils.downloadPic(url);

			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A failed download (null bitmap) leaves the default logo. Otherwise the bitmap is
			// scaled to a square of the shopLogoWidth dimension and then made round.
			if (result != null) {
				int targetWidth = mRes
						.getDimensionPixelOffset(R.dimen.shopLogoWidth);
				Bitmap scale = BitmapUtils.scalePic(result, targetWidth,
						targetWidth);
				logoImage.setImageBitmap(BitmapUtils.toRoundBitmap(scale,
						targetWidth));
			}

		}

	}

	/**
	 * Sends a follow request for the shop id on a background thread and shows a progress dialog
	 * until it returns.
	 */
	private class AddShopAttendTask extends AsyncTask<Integer, Void, String> {

		private ProgressDialog mDialog;

		@Override
		protected String doInBackground(Integer... params) {
			int sid = params[0];
			return mHttpService.addShopFocus(String.valueOf(sid));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(ShopActivity.this, "",
					mRes.getString(R.string.shopAttending));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			// An empty response counts as a network error. A successful call with RETURN_SUCCESS
			// marks the shop followed. A successful call with result 1 is reported as already
			// followed, without changing the icon. Any other combination is shown as a network
			// error.
			if (TextUtils.isEmpty(result)) {
				showShortToast(R.string.netError);
			} else {
				BaseBuilder builder = new BaseBuilder();
				builder.build(result);
				if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && builder.getRetResult() == BaseBuilder.RETURN_SUCCESS) {
					showLongToast(R.string.shopAttend);
					mAttendFocus
							.setImageResource(R.drawable.shop_navi_collected);
				} else if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS
						&& builder.getRetResult() == 1) {
					showLongToast(R.string.shopAttended);
				} else {
					showShortToast(R.string.netError);
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves through defaultFinish, the same path as the on-screen back button,
		// and is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			defaultFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AddRemarkActivity.REQUEST_CODE) {
			// A new remark replaces the one on screen and raises the count by one. The block is
			// made visible first, in case the shop started with zero remarks and initShopRemark
			// had hidden it.
			if ((resultCode == RESULT_OK) && (data != null)) {
				NewRemark remark = data.getParcelableExtra("remark");
				if (!mRemarkLabel.isShown()) {
					mShopRemarkLayout.setVisibility(View.VISIBLE);
					mRemarkLabel.setVisibility(View.VISIBLE);
				}
				mShopRemarksNum.setText(String.format(
						mRes.getString(R.string.remarkNums), ++mRemarkNums));

				initRemarkContent(remark);
			}
		}
	}

	/**
	 * 显示登录对话框
	 */
	private void showLoginDialog(String message) {
		// When the user chooses to log in, LoginActivity starts for a result, and the application
		// records which screen asked for the login.
		LoginDialog dialog = new LoginDialog(this, message);
		dialog.setGoLoginClickListener(new GoLoginClickListener() {

			@Override
			public void goLogin() {
				// 转向登录页面
				Intent i = new Intent(ShopActivity.this, LoginActivity.class);
				startActivityForResult(i, LoginActivity.LOGIN_REQUEST_CODE);
				overridePendingTransition(R.anim.push_left_in, android.R.anim.fade_out);
				// 记录发起登录的页面动作
				mApp.mLoginActionStr = ACTION_ENUM
						.getActivityAction(ACTION_ENUM.SHOPACTIVITY.ordinal());
			}
		});
		dialog.show();
	}

	/**
	 * Shows one remark in the remark block and makes the block open the full remark list with the
	 * current count. It is called both at startup and after a remark is added.
	 */
	private void initRemarkContent(NewRemark remark) {
		// 显示最后一个点评
		mShopRemarkContentContainer.setVisibility(View.VISIBLE);

		mShopRemarkName.setText(remark.getAuthor());
		// 星级

		setStars(mShopRemarkStar);

		// 人均价格
		String cost = String.format(
				mRes.getString(R.string.costPermanNumber), remark.getPrice());
		mShopRemarkCostPerman.setText(cost);
		mShopRemarkContent.setText(remark.getContent());
		mShopRemarkTime.setText(remark.getTime());
		// The remark's source id is turned into a display label by Enums.REMARK_ADDTYPE.
		mShopRemarkType.setText(Enums.REMARK_ADDTYPE.getTypeById(remark
				.getSource()));

		mShopRemarkLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 查看点评
				Bundle data = new Bundle();
				data.putInt("totalnum", mRemarkNums);
				data.putInt("shopid", mShop.getId());
				openActivity(ShopRemarksActivity.class, data);
			}
		});
	}
	
	/**
	 * Hides the grid when the shop has no photos. Otherwise, clicking a photo opens the pager at
	 * that position with the full photo list, cast to ArrayList for the Bundle.
	 */
	private void initShopImages() {
		GridView shopImages = (GridView) findViewById(R.id.shopImages);
		
		final List<ShopPhoto> shopPhotos = mShop.getShopPhotos();
		if(shopPhotos == null || shopPhotos.isEmpty() ){
			shopImages.setVisibility(View.GONE);
		} else {
			shopImages.setVisibility(View.VISIBLE);
			ShopImageAdapter adapter = new ShopImageAdapter(shopPhotos);
			
			shopImages.setAdapter(adapter);
			// The grid sits inside a scroll view, so it gets a fixed height that fits all rows
			// instead of scrolling itself.
			setGridViewHeightBasedOnChildren(shopImages);
			
			shopImages.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle data = new Bundle();
					data.putParcelableArrayList("shop_image", (ArrayList<ShopPhoto>) shopPhotos);
					data.putInt("index", position);
					Intent intent = new Intent(ShopActivity.this, ShopImagesPageActivity.class);
					intent.putExtras(data);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 动态设置gridview的height
	 * @param grid gridview
	 */
	private void setGridViewHeightBasedOnChildren(GridView grid) {   
        // 获取GridView对应的Adapter  
        ListAdapter listAdapter = grid.getAdapter();   
        // A grid without an adapter keeps its layout height.
        if (listAdapter == null)
            return; 
  
        int totalHeight = 0;   
        // Rows are the item count divided by three, rounded up. With 7 photos, 7/3=2 with
        // remainder 1, so 3 rows.
        int oneUntilRows = grid.getCount() / 3; //上取整
        if (grid.getCount() % 3 != 0) {
        	oneUntilRows++;
        }
        // 计算各行高度之和  
        for (int i = 0; i < oneUntilRows; i++) {   
            // Each row's height is taken from the measured view at position i, one item per row.
            // The measure(0,0) call uses unspecified specs, giving the item's natural height.
            View listItem = listAdapter.getView(i, null, grid);   
            // 计算子项View 的宽高  
            listItem.measure(0, 0);   
            totalHeight += listItem.getMeasuredHeight();   
        }   
        // Adds the vertical spacing once between each pair of rows: 3 rows give 2 spacings, and a
        // single row gets none.
        if(oneUntilRows > 1) {
        	for(int j = 0; j < oneUntilRows -1; j++) {
        		 totalHeight += mRes.getDimensionPixelSize(R.dimen.shopImageVerticalSpacing);
        	}
        }
  
        // params.height最后得到整个GridView完整显示需要的高度      
        ViewGroup.LayoutParams params = grid.getLayoutParams();   
        params.height = totalHeight;   
        grid.setLayoutParams(params);   
    }   
	
	
	/**
	 * Supplies photo cells to the grid, loading images through the shared imageLoader with a
	 * placeholder and memory and disk caching.
	 */
	private class ShopImageAdapter extends BaseAdapter {

		private List<ShopPhoto> mShopPhotos;
		private DisplayImageOptions mOptions; 
		
		private static final int LABEL_TEXTLENGTH = 7;
		public ShopImageAdapter(List<ShopPhoto> photos) {
			mShopPhotos = photos;	
			
			mOptions = new DisplayImageOptions.Builder()
									.cacheInMemory()
									.showStubImage(R.drawable.shop_pic_bg)
									.cacheOnDisc()
									.build();
		}
		
		@Override
		public int getCount() {
			return mShopPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mShopPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click handler uses the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;
			// Recycled views reuse their ViewHolder from the tag, so findViewById runs only when a
			// cell is inflated.
			if(view == null) {
				view = getLayoutInflater().inflate(R.layout.shop_photo_item, null);
				holder = new ViewHolder();
				holder.shopImage = (ImageView) view.findViewById(R.id.shopImage);
				holder.shopImageLabel = (TextView) view.findViewById(R.id.shopImageLabel);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			ShopPhoto photo = mShopPhotos.get(position);
			imageLoader.displayImage(photo.getUrl(), holder.shopImage, mOptions);
			
			String label = photo.getLabel();
			if(TextUtils.isEmpty(label)) {
				holder.shopImageLabel.setVisibility(View.GONE);
			} else {
				holder.shopImageLabel.setVisibility(View.VISIBLE);
				// Labels longer than LABEL_TEXTLENGTH keep their first 6 characters plus "...".
				// "Restaurant" (10 characters) becomes "Restau...".
				if(label.length() > LABEL_TEXTLENGTH) {
					label = label.substring(0, LABEL_TEXTLENGTH - 1) + "...";
				}
				holder.shopImageLabel.setText(label);
			}
			return view;
		}

		class ViewHolder {
			ImageView shopImage;
			TextView shopImageLabel;
		}
	}
	
	/**
	 * Both animations share one listener, which tells them apart by identity.
	 */
	private void initAnim() {
		mUpAnim = AnimationUtils.loadAnimation(this, R.anim.distance_pull_up);
		mUpAnim.setAnimationListener(mAnimListener);

		mDownAnim = AnimationUtils.loadAnimation(this,
				R.anim.distance_push_down);
		mDownAnim.setAnimationListener(mAnimListener);
	}

	/**
	 * The bar starts visible, so the first qualifying downward scroll hides it.
	 */
	private int mMode = UP;

	private AnimationListener mAnimListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// up
			if (animation == mUpAnim) {
				// The bar is made visible when the slide-up starts, so it is on screen during the
				// animation.
				mBottomBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// down
			if (animation == mDownAnim) {
				// The bar is hidden, and mMode flips, only after an animation finishes. Until then
				// the scroll listener still sees the old mode.
				mBottomBar.setVisibility(View.GONE);
				mMode = DOWN;
			} else {
				mMode = UP;
			}
		}
	};

}
