/*
 * Builds and sends requests to one remote discount-shop API, with one public method per server
 * function, each returning the raw response text. Every call packs its parameters as parallel tag
 * and value lists and passes them to formatRequestStr. That method wraps them in a fixed XML
 * envelope: function code, random request id, timestamp, a hash of a password joined with that
 * timestamp, and the device IMEI. The text is then posted with HttpUtils.postByWCF to BASE_URLNEW.
 * The IMEI, preferences, resources and request cache are captured once in the constructor and
 * shared by all calls. Only getShops reads from and writes to the request cache; getBitmap and
 * uploadPic take their own transport paths.
 */
package com.android.torrania.zhekou.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.torrania.zhekou.util.HttpUtils;
import com.android.torrania.zhekou.util.MD5;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.RequestCacheUtils;
import com.android.torrania.zhekou.util.SystemUtils;
import com.android.torrania.zhekou.util.TextUtils;
import com.torrania.android.zhezhewang.activity.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpService{

	/**
	 * Posts request text and uploaded files; every request method in this class goes through it.
	 */
	private HttpUtils mHttpUtils = null;
	/**
	 * Read for the stored location and city code in uploadMobileInfo and getCityAreas.
	 */
	private PreferencesUtils mPref = null;
	/**
	 * Supplies the IMEI once at construction, and the brand, SDK and client version strings on
	 * each call that reports them.
	 */
	private SystemUtils mSystemUtils = null;
	
	/**
	 * Used only to read the app_name string sent as the soft field.
	 */
	private Resources mRes;
	
	public static final int ADD_REMARKLIKE_ALREADY = 1;
	public static final int ADD_REMARKLIKE_SELF = 2;
	
	/**
	 * Public and not final, so any code can reassign it; every request method reads its current
	 * value at call time rather than a copy taken at construction.
	 */
	public static String BASE_URLNEW = "http://openapi.discount-api.example/api.svc/api";
	public static String	GETAREA			= "WS_cityarea.asmx/cityarea";			// 得到城市区县
	public static String	GET_AREA_STORE	= "WS_storeArea.asmx/cityarea";			// 得到城市商圈
	
	public static String	FOCUSSHOP		= "WS_addfavoriteshop.asmx/getAddfavoriteshop";	// 爱关注的商家
	
	/**
	 * Set once in the constructor and written into the unitid element of every request envelope,
	 * so it never changes for the life of this instance.
	 */
	private String imei = null;
	
	/**
	 * Keyed by the business-parameter XML only, and used solely by getShops.
	 */
	private RequestCacheUtils mRequestCache;
	
	/**
	 * All collaborators are created or fetched here, so an instance is ready for any request as
	 * soon as it is built; the IMEI is read only this once.
	 */
	public HttpService(Context ctx){
		mPref = new PreferencesUtils(ctx);
		mHttpUtils = new HttpUtils();
		mSystemUtils = SystemUtils.getInstance(ctx);
		imei = mSystemUtils.getImei();
		mRes = ctx.getResources();
		mRequestCache = new RequestCacheUtils(ctx);
	}
	
	public String getSupportCities() {
		String fc = "getCityList";
		// Null tag and value lists make formatParamsStr return an empty string, so the envelope
		// carries an empty reqdata element.
		String reqStr = formatRequestStr(fc, null, null);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	

	
	/**
	 * Sends device and location details; each tag added below pairs by position with the value
	 * added in the same order further down.
	 */
	public String uploadMobileInfo(){
		String fc = "sendClientInfo";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// Coordinates and city code come from preferences as strings, and whatever those reads
		// return is passed straight into the request.
		String lng = (String) mPref.getData("longtitude", "string");
		String lat = (String) mPref.getData("latitude", "string");
		String cc = (String) mPref.getData("citycode", "string");
		String ver = mSystemUtils.getClientVersion();
		String sdkVer = mSystemUtils.getSdkVersion();
		tags.add("mobiletype");
		tags.add("sdkversion");
		tags.add("longitude");
		tags.add("latitude");
		tags.add("citycode");
		tags.add("soft");
		tags.add("softversion");
		values.add(mSystemUtils.getMobileBrand());
		values.add(sdkVer);
		values.add(lng);
		values.add(lat);
		values.add(cc);
		values.add(mRes.getString(R.string.app_name));
		// The client version gets an "Android " prefix here; giveAdvice sends the same version
		// without that prefix.
		values.add("Android "+ver);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String getCode(String mobile){
		String fc = "getMobileVerifyCode";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("mobile");
		values.add(mobile);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String getAdvert(String cityCode){
		String fc = "getCityAdvertising";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		values.add(cityCode);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String getSoftVersion(){
		// The software id is fixed; callers cannot ask about any other id through this method.
		final String softId = "101";
		String fc = "getSoftVersion";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("softid");
		values.add(softId);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * Fetches an image with a plain HTTP GET that bypasses the XML envelope and HttpUtils. It
	 * returns null on a malformed URL, on a network failure, or when BitmapFactory cannot decode
	 * the body.
	 */
	public Bitmap getBitmap(String url){
		
		HttpClient hc = new DefaultHttpClient();  
		HttpGet hg = null;
		HttpResponse hr = null;
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			// The HttpGet constructor throws IllegalArgumentException for a URL it cannot parse,
			// so that case returns null before any network use.
			hg = new HttpGet(url);  
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}  
		try {
			hr = hc.execute(hg);
			is = hr.getEntity().getContent();
			// decodeStream reads the whole body and yields null rather than throwing when the
			// bytes are not an image.
			bitmap = BitmapFactory.decodeStream(is);	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The stream is closed on every path once it has been opened; a failure while closing
			// is only printed, so the decoded bitmap is still returned.
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	 
		return bitmap;
	}
	
	/*****************************************************************************************/
	
	public String getCityArea(String citycode){
		// Asks for the districts of the given city code; the result is not cached.
		String fc = "getCityAreaList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		values.add(citycode);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 获取城市商圈
	 * @param areaid
	 * @return
	 */
	public String getCityAreas(String areaid){
		// The city comes from the stored preference, not from the caller, so the stored city code
		// must already be set for the store areas to match the city the caller expects.
		String citycode =  (String) mPref.getData("citycode", "string");
		String fc = "getCityStoreList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		tags.add("areaid");
		values.add(citycode);
		values.add(areaid);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 得到商家列表
	 * @param key
	 * @param longitude
	 * @param latitude
	 * @param range
	 * @param city
	 * @param area
	 * @param storeArea
	 * @param mainType
	 * @param flag
	 * @param order
	 * @param page
	 * @return
	 */
	public String getShops( String key, String longitude, String latitude, String range, String city,String area,String storeArea,String mainType, String flag, String order, String page){
	
		// Assembles twelve paired fields; pagesize is fixed at 10 below, so the page argument
		// selects a 10-item window.
		String fc = "getSellerList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("key");
		tags.add("longitude");
		tags.add("latitude");
		tags.add("range");
		tags.add("city");
		tags.add("area");
		tags.add("storearea");
		tags.add("maintype");
		tags.add("flag");
		tags.add("order");
		tags.add("pageno");
		tags.add("pagesize");
		values.add(key);
		values.add(longitude);
		values.add(latitude);
		values.add(range);
		values.add(city);
		values.add(area);
		values.add(storeArea);
		values.add(mainType);
		// flag, order and page are already Strings, so these valueOf calls pass the same text
		// through unchanged.
		values.add(String.valueOf(flag));
		values.add(String.valueOf(order));
		values.add(String.valueOf(page));
		values.add(String.valueOf(10));
		
		// Both strings are built from the same tags and values. The full request also holds a
		// random id and the current timestamp, which is why the cache key must come from the
		// parameters alone.
		String reqStr = formatRequestStr(fc, tags, values);
		// This parameter-only XML is the cache key, so two calls with identical arguments map to
		// the same entry no matter when they run.
		String paramStr = formatParamsStr(tags, values);
		//1、先从缓存中获取数据
		String html = mRequestCache.requestCache(paramStr);
		//2、判断缓存是否有数据，无数据，则发起网络请求，并将数据缓存
		if(TextUtils.isEmpty(html)){
			// The network is only contacted on a cache miss, so a cached response is returned
			// without any request until the cache stops returning it.
			html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
			//2.1、若网络请求获取的数据不为空，则加入缓存
			if(!TextUtils.isEmpty(html)){
				// Only a non-empty response is stored, so an empty reply or a failed post never
				// fills the cache and the next call retries the network.
				mRequestCache.setCache(paramStr, html);
			}
		}
		
		return html;
	}

	/**
	 * Maps a range index to the text sent as a range: 0 gives "500", 2 gives "3000", 4 gives
	 * "5000". Index 5 and any other value give an empty string.
	 */
	private static String getDistance(int dis) {
		String distance = "";
		switch (dis) {
		case 0:
			distance = "500";
			break;
		case 1:
			distance = "1000";
			break;
		case 2:
			distance = "3000";
			break;
		case 3:
			distance = "4000";
			break;
		case 4:
			distance = "5000";
			break;
		case 5:
			distance = "";
			break;
		default:
			distance = "";
			break;
		}
		return distance;
	}
	
	public String getShop(String id){
		// Sends the same function code and parameter as getSellerDetail.
		String fc = "getSellerDetail";
		List<String> tags = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		tags.add("sellerid");
		vals.add(id);
		String reqStr = this.formatRequestStr(fc, tags, vals);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		
		return html;
	}
	
	public String giveAdvice(String mobile, String content){
		// Content and mobile are sent as given; brand, app name and client version are filled in
		// from the device.
		final String functionCode = "sendFeedBack";
		List<String> tags = new ArrayList<String>();
		List<String> contents = new ArrayList<String>();
		tags.add("content");
		tags.add("mobile");
		tags.add("mobiletype");
		tags.add("soft");
		tags.add("softversion");
		contents.add(content);
		contents.add(mobile);
		contents.add(mSystemUtils.getMobileBrand());
		contents.add(mRes.getString(R.string.app_name));
		contents.add(mSystemUtils.getClientVersion());
		
		String reqStr = this.formatRequestStr(functionCode, tags, contents);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String getSellerDetail(String sellerid){
		final String fc = "getSellerDetail";
		List <String> tags = new ArrayList<String>();
		List <String> contents = new ArrayList<String>();
		tags.add("sellerid");
		contents.add(sellerid);
		String reqStr = formatRequestStr(fc ,tags ,contents);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 获取到系统当前时间
	 * 
	 * @return
	 */
	private String getDate() {
		// Calendar.getInstance uses the device's default time zone, so the timestamp is local
		// time, formatted as 14 digits from year down to second.
		Calendar c = Calendar.getInstance();
		// A new formatter is made on each call, so concurrent requests do not share
		// SimpleDateFormat state.
		java.text.SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sdfDate.format(c.getTime());
		return date;
	}

	/**
	 * Serialises the pairs in list order as sibling elements, each value escaped. For tags [city,
	 * pageno] and values [x, 2] the result is <city>x</city><pageno>2</pageno>.
	 */
	private String formatParamsStr(List<String> tags, List<String> values) {
		// Either list being null yields an empty string, which is how uploadPic sends no business
		// parameters.
		if (tags == null || values == null) {
			return "";
		}
		String tempStr = "";
		StringBuffer paramsStrBuffer = new StringBuffer();
		// Iterates over tags, so values must have at least as many entries: a shorter values list
		// throws IndexOutOfBoundsException, and extra values are silently dropped.
		for (int i = 0; i < tags.size(); i++) {
			tempStr = "<%s>%s</%s>";
			// Only the value is escaped; tag names go into the markup as written, so each one must
			// already be a valid element name.
			tempStr = String.format(tempStr, tags.get(i), escapeXml(values.get(i)),
					tags.get(i));
			paramsStrBuffer.append(tempStr);
		}
		return paramsStrBuffer.toString();
	}

	/** 转义XML特殊字符，避免参数内容破坏请求结构 **/
	private static String escapeXml(String value) {
		// Null is passed through, and String.format then writes it as the four letters null inside
		// the element.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first; doing it later would turn the & of the entities added
		// before it into &amp;. For example a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private String formatRequestStr(String functionCode, List<String> tags,
			List<String> values) {
		// The placeholders are filled in order: function code, request id, source, user name,
		// password hash, timestamp, IMEI and business parameters. Only the reqdata content changes
		// between calls to the same function.
		final String FORMAT_STR = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<request>"
					+"<public>"
			// functioncode功能参数，当前调用的功能编码
						+ "<functioncode>%s</functioncode>"
						// 请求id，由调用方用来区分不同的请求信息
						+ "<requestid>%s</requestid>"
						// datatype数据返回类型，1 json
						+ "<datatype>1</datatype> "
						// ver版本，接口版本号
						+ "<ver>1.0</ver>"
						// 调用来源
						+ "<source>%s</source>"
						// username用户账户，调用者名称
						+ "<username>%s</username> "
						// 用户密码，由password拼接当前调用的时间戳后md5得到
						+ "<password>%s</password>"
						// 调用的时间 格式为yyyyMMddHHmmss，例如：20100401191723
						+ "<timestamp>%s</timestamp>"
						// 设备信息，传手机上的IMEI号
						+ "<unitid>%s</unitid>" + "</public>"
						// 业务参数
						+ "<reqdata>%s</reqdata>" + "</request>";
		// Parameters are built first; their escaped text is inserted as-is into reqdata and is not
		// escaped again.
		String temp = formatParamsStr(tags, values);
		// One timestamp feeds both the password hash and the timestamp element, so the two always
		// match in the same request.
		String date = getDate();
		// The source is passed as the int 101 and %s prints it as the text 101.
		String resultString = String.format(FORMAT_STR, functionCode, makeRequestId(),
				101, "api_user", md5Password("YOUR_API_PASSWORD",
						date), date, imei, temp);
		return resultString;
	}

	/**
	 * 对密码拼接时间戳后进行 md5 加密
	 * 
	 * @param password
	 * @param date
	 * @return
	 */
	private String md5Password(String password, String date) {
		// Returns the MD5 class's digest string for the password with the timestamp appended
		// directly, with no separator, so the result changes every second.
		MD5 md5 = new MD5();
		String md5Original = password + date;
		return md5.getMD5ofStr(md5Original);
	}
	
	/** 获取店铺下所有点评 **/
	public String getShopRemarks(int sid, int pageno){
		// The page size is fixed at 10 here, while getMyRemarks and getMyMessage take theirs from
		// the caller.
		final String fc = "getShopRemark";
		
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("sid");
		tags.add("pageno");
		tags.add("pagesize");
		values.add(String.valueOf(sid));
		values.add(String.valueOf(pageno));
		values.add(String.valueOf(10));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 回复点评 **/
	public String addReply(String cid, String authorid, int type, String content){
		// The type is sent as its decimal text, and content is escaped like every other value.
		final String fc = "replyRemark";
		
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("cid");
		tags.add("authorid");
		tags.add("type");
		tags.add("content");
		values.add(cid);
		values.add(authorid);
		values.add(String.valueOf(type));
		values.add(content);
		
		String reqStr = this.formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 点赞 **/
	public String addRemarkLike(String cid){
		// Sends only the remark id.
		final String fc = "doLikeRemark";
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("cid");
		values.add(cid);
		
		String reqStr = this.formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 点评追加 **/
	public String addAppend(int remarkId, String append){
		// The remark id goes out under the tag cid, the same tag that the other remark calls use.
		final String fc = "appendShopRemark";
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("cid");
		tags.add("content");
		values.add(String.valueOf(remarkId));
		values.add(append);
		
		String reqStr = this.formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 关注 **/
	public String addShopFocus(String sid){
		// Sends the shop id under sid.
		final String fc = "attentShop";
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("sid");
		values.add(sid);
		String reqStr = this.formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String getClassTag(String classid, String city){
		// Both values are sent as given; a null becomes the text null.
		final String fc = "getClassTag";
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("classid");
		tags.add("city");
		values.add(classid);
		values.add(city);
		String reqStr = this.formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 我的优惠券列表 **/
	public String getMyCouponList(int pageno, int pagesize){
		// Paging is entirely up to the caller; no limit is checked here.
		final String fc = "getMyCouponList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("pageno");
		tags.add("pagesize");
		values.add(String.valueOf(pageno));
		values.add(String.valueOf(pagesize));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);		
		return html;
	}
	
	/** 
	 * 绑定手机号码
	 */
	public String bindMobile(String mobile, String city, String code){
		// The verify field is fixed at "1"; callers only supply mobile, city and code.
		final String fc = "doBindMobile";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("mobile");
		tags.add("city");
		tags.add("code");
		tags.add("verify");
		values.add(mobile);
		values.add(city);
		values.add(code);
		values.add("1");
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 
	 * 解绑手机号码 
	 */
	public String unBindMobile() {
		// Empty but non-null lists give an empty reqdata, so only the envelope's identity fields
		// go to the server.
		final String fc = "doUnbindMobile";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}

	/** 
	 * 获取用户信息
	 */
	public String getUserInfo(){
		// No business parameters; the server gets only the envelope fields.
		String fc = "getUserInfo";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	};
	
	/** 领取优惠卡 **/
	public String downCoupon(String cid,String mobile,String flag){
		// The empty-string start is always overwritten by the post result.
		String html = "";
		// 1、方法名
		String fc = "downCoupon";
		// 2、参数列表
		List<String> tags = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		// Tags and values are added in the same order: cid, mobile, flag.
		tags.add("cid");
		tags.add("mobile");
		tags.add("flag");
		vals.add(cid);
		vals.add(mobile);
		vals.add(flag);
		String reqStr = formatRequestStr(fc, tags, vals);
		html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String getMyfavouriteList(int pageno,int pagesize ){
		// The page number and page size are turned into their decimal text.
		String html = "";
		// 1、方法名
		String fc = "getMyFavorate";
		// 2、参数列表
		List<String> tags = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		tags.add("pageno");
		tags.add("pagesize");
		vals.add(String.valueOf(pageno));
		vals.add(String.valueOf(pagesize));
		String reqStr = formatRequestStr(fc, tags, vals);
		html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	public String delShopAttention(String shopid){
		String html = "";
		// 1、方法名
		String fc = "deleteShopAttention";
		// 2、参数列表
		List<String> tags = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		// The shop id goes out under sid, the tag addShopFocus uses.
		tags.add("sid");
		vals.add(shopid);
		String reqStr = formatRequestStr(fc, tags, vals);
		html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * The id is a random number from 0 to 99999 inclusive, from a fresh Random each call. It is
	 * not unique, so two requests can share an id.
	 */
	private String makeRequestId() {
		Random rand = new Random();
		int temp = rand.nextInt(100000);
		return String.valueOf(temp);
	}
	
	/** 获取我的足迹 **/
	public String getMyFootSteps() {
		// No parameters are sent.
		String fc = "getMyFootMark";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}

	/**
	 * 获取我的点评列表
	 * 
	 * @param pageno
	 * @param pagesize
	 * @return
	 */

	public String  getMyRemarks(int pageno,  int pagesize){
		// Page number and size are sent as their decimal text.
		String fc = "getMyComment";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("pageno");
		tags.add("pagesize");
		values.add(String.valueOf(pageno));
		values.add(String.valueOf(pagesize));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}

	/**
	 * 获取消息列表
	 * 
	 * @param page
	 * @param pagesize
	 * @return
	 */

	public String getMyMessage(int page, int pagesize) {
		// The page argument goes out under the tag pageno.
		String fc = "getMyMessageList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("pageno");
		tags.add("pagesize");
		values.add(String.valueOf(page));
		values.add(String.valueOf(pagesize));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}

	/**
	 * 更新消息状态
	 * 
	 * @param mid
	 * @return
	 */

	public String updateMsg(int mid) {
		// The message id is sent as its decimal text.
		String fc = "updateMsgState";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("mid");
		values.add(String.valueOf(mid));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 删除消息列表 
	 * @param mid
	 * @return
	 */
	
	public String deleteMsg(String mid){
		// Unlike updateMsg, the message id here is a String and is passed through unchanged.
		String fc = "deleteMsg";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("mid");
		values.add(mid);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 获取我的未读消息数量
	 * 
	 * @return
	 */
	public String getUnReadMsg() {
		// No parameters are sent.
		String fc = "getMyUnreadMsgCount";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String regStr = formatRequestStr(fc,tags,values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, regStr);
		return html;
	}
	
	/** 添加点评记录 **/
	public String addShopRemark(String sid, String content, String image, String star, String enviroment, String service, String price){
		// Seven paired fields; every value is passed as given, including image, which is sent as
		// text in the XML.
		final String fc = "addShopRemark";
		
		List<String> tags = new ArrayList<String>();
		List<String> values = new  ArrayList<String>();
		tags.add("sid");
		tags.add("content");
		tags.add("image");
		tags.add("star");
		tags.add("enviroment");
		tags.add("service");
		tags.add("price");
		
		values.add(sid);
		values.add(content);
		values.add(image);
		values.add(star);
		values.add(enviroment);
		values.add(service);
		values.add(price);
		String reqStr = this.formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 获取推送消息  
	 * @param citycode
	 * @param id
	 * @return
	 */
	
	public String getPullMessage(String citycode, int id){
		// The id is sent as decimal text next to the city code.
		String fc = "getPushMsg";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("citycode");
		tags.add("id");
		values.add(citycode);
		values.add(String.valueOf(id));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	
	/** 上传图片 **/
	public String uploadPic(String img_path){
		
		// Sends no business parameters: the null lists give an empty reqdata, and the image goes
		// as a file part instead.
		String fc = "uploadImage";
		List<String> tags = null;
		List<String> values = null;
		Map<String, String> myMap = null;
		Map<String, String> files = null;
		String html = null;
		try {
			myMap = new HashMap<String, String>();
			files = new HashMap<String, String>();
			// The file name is the text after the last slash. With no slash, lastIndexOf returns
			// -1, so the whole path is used as the name.
			int lastPos = img_path.lastIndexOf("/");
			String img_name = img_path.substring(lastPos+1);
			files.put(img_name, img_path);
			String reqStr = formatRequestStr(fc, tags, values);
			// myMap is empty, so the only extra content posted beside the envelope is the single
			// file entry.
			html = mHttpUtils.postFile(BASE_URLNEW, reqStr, myMap, files);
			myMap.clear();
			files.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return html;
	}
	
	public String getApiUrl(String softid, String softversion){
		// The soft id and version come from the caller here, unlike getSoftVersion, which fixes
		// the id.
		final String functionCode = "getAPIUrl";
		List<String> tags = new ArrayList<String>();
		List<String> contents = new ArrayList<String>();
		tags.add("softid");
		tags.add("softversion");
		contents.add(softid);
		contents.add(softversion);
		String reqStr = this.formatRequestStr(functionCode, tags, contents);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	
	/**
	 * 发送短信券接口
	 * 
	 * @param cid
	 * @param mobiles
	 * @return
	 */
	public String sendTick(String cid, String mobiles) {
		// The mobiles argument goes under the single tag mobile exactly as passed.
		String fc = "sendTicket";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("cid");
		tags.add("mobile");
		values.add(cid);
		values.add(mobiles);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 签到
	 * @return
	 */
	public String checkIn(){
		// No parameters are sent.
		String fc = "doCheckIn";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 修改用户信息
	 * @param uid
	 * @param avator
	 * @param nick
	 * @param birthday
	 * @return
	 */
	public String updateUserInfo(String uid, String avator, String nick, String birthday){
		// uid is always sent. Each optional field adds its tag and value together only when
		// non-empty, so the two lists stay the same length and empty fields are left out of the
		// request.
		String fc = "updateUserInfo";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("uid");
		values.add(uid);
		if(!TextUtils.isEmpty(avator)){
			tags.add("avator");
			values.add(avator);
		}
		if(!TextUtils.isEmpty(nick)){
			tags.add("nick");
			values.add(nick);
		}
		if(!TextUtils.isEmpty(birthday)){
			tags.add("birthday");
			values.add(birthday);
		}
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 获取本周精选
	 * @param city
	 * @return
	 */
	public String getRecSeller(String city){
		// Sends only the city.
		String fc = "getRecSeller";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		values.add(city);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 获取点赞列表
	 * @param aiid
	 * @return
	 */
	public String getVoteUsers(String aiid){
		// Sends only the aiid.
		String fc = "getActivityUserList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("aiid");
		values.add(aiid);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 点赞接口
	 * @param aiid
	 * @param avid
	 * @param votecount
	 * @return
	 */
	public String vote(String aiid, String avid, String votecount){
		// All three values are Strings, sent unchanged.
		String fc = "voteForUser";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("aiid");
		tags.add("avid");
		tags.add("votecount");
		values.add(aiid);
		values.add(avid);
		values.add(votecount);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 优惠券排行榜
	 * @param city
	 * @param pageno
	 * @param pagesize
	 * @param longitude
	 * @param latitude
	 * @return
	 */
	public String getBestCouponList(String city, String pageno, String pagesize, String longitude, String latitude){
		// Five paired fields, all passed as the caller's strings.
		String fc = "getBestCouponList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		tags.add("pageno");
		tags.add("pagesize");
		tags.add("longitude");
		tags.add("latitude");
		values.add(city);
		values.add(pageno);
		values.add(pagesize);
		values.add(longitude);
		values.add(latitude);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 评论排行榜
	 * @param city
	 * @param pageno
	 * @param pagesize
	 * @return
	 */
	public String getHotCommendList(String city, String pageno, String pagesize){
		// The function code is getHotCommentList even though the method name spells it Commend.
		String fc = "getHotCommentList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		tags.add("pageno");
		tags.add("pagesize");
		values.add(city);
		values.add(pageno);
		values.add(pagesize);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 推荐商家排行榜
	 * @param city
	 * @param pageno
	 * @param pagesize
	 * @param longitude
	 * @param latitude
	 * @return
	 */
	public String getRecShopList(String city, String pageno, String pagesize, String longitude, String latitude){
		// Same five fields as getBestCouponList, under a different function code.
		String fc = "getRecSellerList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		tags.add("pageno");
		tags.add("pagesize");
		tags.add("longitude");
		tags.add("latitude");
		values.add(city);
		values.add(pageno);
		values.add(pagesize);
		values.add(longitude);
		values.add(latitude);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 最新推荐排行榜
	 * @param city
	 * @param pageno
	 * @param pagesize
	 * @param longitude
	 * @param latitude
	 * @return
	 */
	public String getLatestShops(String city, String pageno, String pagesize, String longitude, String latitude){
		// Same parameter set as getRecShopList, under a different function code.
		String fc = "getLatestSellerList";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		tags.add("pageno");
		tags.add("pagesize");
		tags.add("longitude");
		tags.add("latitude");
		values.add(city);
		values.add(pageno);
		values.add(pagesize);
		values.add(longitude);
		values.add(latitude);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 摇一摇得积分
	 * @param city
	 * @param point
	 * @return
	 */
	public String shakeForPoints(String city, int point){
		// The point count is sent as its decimal text.
		String fc = "shakeForPoints";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("city");
		tags.add("point");
		values.add(city);
		values.add(String.valueOf(point));
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/**
	 * 登录注册功能合一
	 * @param mobile
	 * @param city
	 * @param code   短信验证码	
	 * @param password
	 * @param verify	校验参数	
	 * @param actiontype 用户动作 1登录 2注册 3修改密码
	 * @return
	 */
	public String login(String mobile, String city, String code, String password, String verify, String actiontype){
		// One server function serves login, registration and password change; actiontype chooses
		// which, and its values are in ILoginActionType. The password is sent inside reqdata as
		// given, apart from XML escaping.
		String fc = "doBindLogin";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("mobile");
		tags.add("city");
		tags.add("code");
		tags.add("password");
		tags.add("verify");
		tags.add("actiontype");
		values.add(mobile);
		values.add(city);
		values.add(code);
		values.add(password);
		values.add(verify);
		values.add(actiontype);
		
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}
	
	/** 获取商家的分店 **/
	public String getSellerBranch(String sid, String groupid){
		// Sends the seller id and group id unchanged.
		String fc = "getSellerBranch";
		List<String> tags = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		tags.add("sid");
		tags.add("groupid");
		values.add(sid);
		values.add(groupid);
		String reqStr = formatRequestStr(fc, tags, values);
		String html = mHttpUtils.postByWCF(BASE_URLNEW, reqStr);
		return html;
	}

	/**
	 * Holds the actiontype strings that login expects: "1", "2" and "3".
	 */
	public interface ILoginActionType{
			/** 登录 **/
			String LOGIN = "1";
			/** 注册 **/
			String REGISTER = "2";
			/** 修改密码 **/
			String CHANGE_PASSWORD = "3";
		}
	
	
	
}
