/*
 * Groups the app's fixed value sets: plain tag enums, and enums that carry a string value, several
 * with a static lookup from a number to that value. SEARCH_TYPE and MAINKIND line up: a code from
 * SEARCH_TYPE.getTypeById, read as an int, is a key that MAINKIND.getTypeById turns into a display
 * label.
 */
package com.android.torrania.zhekou.util;

/**
 * 
 * 枚举类
 * 
 */
public class Enums {
	/**
	 * 分享标记枚举
	 *
	 */
	public enum SHARE_FLAGS{
	    SHOP,DISCOUNT,CLIENT,MYREMARK,SHOPREMARK,REMARKREPLY,REMARKPICS,ACCOUNT
	}
	
	public enum ACTION_ENUM{
		MAINACTIVITY("zhekou.MainActivity"),SHOPACTIVITY("zhekou.ShopActivity"),SHOPREMARKS("zhekou.ShopRemarksActivity"),
		SETTINGACTIVITY("zhekou.SettingActivity");
		private String action;
		private ACTION_ENUM(String action){
			this.action = action;
		}
		public String getAction() {
			return action;
		}
		/**
		 * Changes the string held by the single shared constant, so every later getAction and
		 * getActivityAction call in the process sees the new value.
		 */
		public void setAction(String action) {
			this.action = action;
		}
		
		/**
		 * Maps 0 to 3 onto the constants in declaration order; any other index matches no case and
		 * has no default, so the method returns null.
		 */
		public static String getActivityAction(int index){
			String action = null;
			switch(index){
			case 0:
				action = MAINACTIVITY.getAction();
				break;
			case 1:
				action = SHOPACTIVITY.getAction();
				break;
			case 2:
				action = SHOPREMARKS.getAction();
				break;
			case 3:
				action = SETTINGACTIVITY.getAction();
				break;
			}
			return action;
		}
	}
	
	/**
	 * 回复类型枚举
	 *
	 */
	public enum REPLY_TYPE{
		REMARK,REPLY
	}
	
	/**
	 * 搜索的类型枚举
	 *
	 */
	public enum SEARCH_TYPE{
		ALL(""),TYPE("1001"),ENTERTAINMENT("1002"),SHOPPING("1003"),VOCATION("1004"),PHOTO("1005");
		private String type;
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		private SEARCH_TYPE(String type){
			this.type = type;
		}
		/**
		 * Positions 0 to 5 follow declaration order. Any other id falls to ALL, whose code is the
		 * empty string. For example, 2 gives "1002".
		 */
		public static String getTypeById(int id){
			String type = null;
			switch(id){
			case 0:	
				type = ALL.getType();
				break;
			case 1:
				type = TYPE.getType();
				break;
			case 2:
				type = ENTERTAINMENT.getType();
				break;
			case 3:
				type = SHOPPING.getType();
				break;
			case 4:
				type = VOCATION.getType();
				break;
			case 5:
				type = PHOTO.getType();
				break;
			default:
				type = ALL.getType();
				break;
			}
			return type;
		}
	}
	
	/**
	 * 类型分类枚举
	 *
	 */
	public enum MAINKIND{
		ALL("全部分类"),FOOD("餐饮美食"),ENTERTAINMENT("休闲娱乐"),SHOPPING("购物生活"),
		VOCATION("酒店度假"),PHOTO("摄影婚纱");
		private String type;
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		private MAINKIND(String type){
			this.type = type;
		}
		/**
		 * Keys are the numeric codes that SEARCH_TYPE hands out, not positions: 1002 gives the
		 * ENTERTAINMENT label, while 0, 1 or any unlisted value gives the ALL label.
		 */
		public static String getTypeById(int id){
			String type = null;
			switch(id){
			case 1001:	
				type = FOOD.getType();
				break;
			case 1002:
				type = ENTERTAINMENT.getType();
				break;
			case 1003:
				type = SHOPPING.getType();
				break;
			case 1004:
				type = VOCATION.getType();
				break;
			case 1005:
				type = PHOTO.getType();
				break;
			default:
				type = ALL.getType();
				break;
			}
			return type;
		}
	}
	
	/**
	 * 留言添加的来源枚举
	 *
	 */
	public enum REMARK_ADDTYPE{
		WAP("示例优惠平台"),ANDROID("android客户端"),IPHONE("iphone客户端");
		private String type;
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		private REMARK_ADDTYPE(String type){
			this.type = type;
		}
		/**
		 * Falls back to WAP for any id other than 1 or 2, so 0 and an unknown id give the same
		 * label.
		 */
		public static String getTypeById(int id){
			String type = null;
			switch(id){
			case 0:	
				type = WAP.getType();
				break;
			case 1:
				type = ANDROID.getType();
				break;
			case 2:
				type = IPHONE.getType();
				break;
			default:
				type = WAP.getType();
				break;
			}
			return type;
		}
	}
	
	
	public enum Type {
		IN, OUT, INOUT
	}
}
