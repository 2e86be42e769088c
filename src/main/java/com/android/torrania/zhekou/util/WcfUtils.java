/*
 * Holds constant values for calling the web service: a user name and password pair on the outer
 * class, the remote method names in IMethodName, the two message type codes in REPLY_TYPE and the
 * client type codes in IClientType. Nothing here runs; callers read the constants through
 * qualified names such as WcfUtils.IMethodName.GETCITYLIST. Fields declared in an interface are
 * implicitly public, static and final, so the repeated modifiers change nothing.
 */
package com.android.torrania.zhekou.util;

/**
 * Every value here is a compile-time constant, so Java inlines it into each class that reads it;
 * after a value changes, those classes must be recompiled or they keep the old one.
 * APPENDSHOPREMARK and APPEND_REMARK hold the same string, so either one gives the same method
 * name.
 */
public class WcfUtils {
	/**
	 * The credentials are fixed in the class, so every installation sends the same pair, and
	 * changing them means rebuilding the app.
	 */
	public static final String USERNAME = "114zk";
	public static final String PASSWORD = "123456";
	
	/**
	 * webservice 的方法名
	 *
	 */
	public interface IMethodName{
		
		/**发送客户端信息*/
		public static final String SENDCLIENTINFO = "sendClientInfo";
		/**签到（实际调用的 doCheckIn）*/
		public static final String DOCHECKIN = "doCheckIn";
		/**第三方登录（实际调用的 doBindLogin）*/
		public static final String DOLOGINBIND = "doBindLogin";
		/**获取推荐的卖家列表（实际调用的 getRecSellerList）*/
		public static final String GETRECOMMENDSHOP = "getRecSellerList";
		/**获取推荐的卖家*/
		public static final String GETRECSELLER = "getRecSeller";
		/**获取最新的卖家*/
		public static final String GETLATESTSHOP = "getLatestSellerList";
		/**获取指定卖家活动列表*/
		public static final String GETRECCOUPON = "getRecCoupon";
		/**获取卖家列表*/
		public static final String GETSELLERLIST = "getSellerList";
		/**获取卖家分店*/
		public static final String GETSELLERBRANCH = "getSellerBranch";
		/**获取卖家详细信息*/
		public static final String GETSELLERDETAIL = "getSellerDetail";
		/**提交用户反馈*/
		public static final String SENDFEEDBACK = "sendFeedBack";
		/**获取软件版本*/
		public static final String GETSOFTVERSION = "getSoftVersion";
		/**活动下载*/
		public static final String DOWNCOUPON = "downCoupon";
		/**获取城市列表*/
		public static final String GETCITYLIST = "getCityList";
		/**获取全城热议列表*/
		public static final String GETHOTCOMMEND = "getHotCommentList";
		/**获取API地址*/
		public static final String GETAPIURL = "getAPIUrl";
		/**获取城市商家列表*/
		public static final String GETCITYSTORELIST = "getCityStoreList";
		/**添加商家备注*/
		public static final String ADDSHOPREMARK = "addShopRemark";
		/**追加商家备注*/
		public static final String APPENDSHOPREMARK = "appendShopRemark";
		/**追加备注*/
		public static final String APPEND_REMARK = "appendShopRemark";
		/**关注商家*/
		public static final String ATTENDSHOP = "attentShop";
		/**获取商家备注*/
		public static final String GETSHOPREMARK	=	"getShopRemark" ;
		/**获取商圈区域*/
		public static final String GETCITYAREALIST = "getCityAreaList";
		/**获取城市广告列表*/
		public static final String GETCITYADVERTISING = "getCityAdvertising";
		/**获取我的喜好列表*/
		public static final String GETMYFAVORATE = "getMyFavorate";
		/**获取我的足迹列表*/
		public static final String GETMYFOOTMARK = "getMyFootMark";		
		/**更新用户消息*/
		public static final String UPDATEMSGSTATE = "updateMsgState";
		/**获取我的优惠券列表*/
		public static final String GETMYCOUPONLIST = "getMyCouponList";
		/**删除消息*/
		public static final String DELETEMSG = "deleteMsg";
		/**回复备注*/
		public static final String REPLYREMARK = "replyRemark";
		/**点赞备注*/
		public static final String DOLIKEREMARK = "doLikeRemark";
		/**获取我的评论*/
		public static final String GETMYCOMMAND = "getMyComment";
		/**删除关注商家*/
		public static final String DELETESHOPATTENTION = "deleteShopAttention";
		/**获取主页优选活动*/
		public static final String GETBESTCOUPONLIST = "getBestCouponList";
		/**获取我的消息列表*/
		public static final String GETMYMESSAGELIST = "getMyMessageList";
		/**获取分类标签*/
		public static final String GETCLASSTAG = "getClassTag";
		/**更新用户信息*/
		public static final String UPDATEUSERINFO = "updateUserInfo";
		/**获取用户信息*/
		public static final String GETUSERINFO = "getUserInfo";
		/**显示优惠券详情信息*/
		public static final String GETCOUPONDETAIL = "getCouponDetail";
		/**获取投票的用户列表*/
		public static final String GETVOTEUSERS = "getActivityUserList";
		/**投票*/
		public static final String VOTE = "voteForUser";
		/**绑定手机*/
		public static final String BINDMOBILE	=	"doBindMobile" ;
		/**解除绑定*/
		public static final String UNBINDMOBILE	=	"doUnbindMobile" ;
		/**获取手机验证码*/
		public static final String GETMOBILEVERIFYCODE	=	"getMobileVerifyCode" ;
		/**摇一摇积分*/
		public static final String SHAKEFORPOINTS	=	"shakeForPoints" ;
		/**获取推送消息*/
		public static final String GETPUSHMSG	=	"getPushMsg" ;
		/**获取未读消息条数*/
		public static final String GETMYUNREADMSGCOUNT	=	"getMyUnreadMsgCount" ;
		/**上传头像*/
		public static final String UPLOADIMAGE	=	"uploadImage" ;
	}
	
	/**
	 * 返回消息对应的值
	 *
	 */
	public interface REPLY_TYPE{
		/**备注*/
		public static final int REMARK = 1;
		/**回复*/
		public static final int REPLY = 2;
	}
	
	/**
	 * 客户端的类型
	 */
	public interface IClientType{
		
		/**手机*/
		public static final int ZHEKOU114 = 101;
		/**手机团购*/
		public static final int ZHEKOUTONG = 103;
		/**浩百电商*/
		public static final int HAOBAI = 106;
		
	}
	
}
