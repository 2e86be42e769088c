/*
 * Registers the app with the Weixin SDK whenever this receiver gets a broadcast, creating a new
 * API object from the receiving context each time.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信广播接收器
 * 用于向微信注册应用
 */
public class WeixinRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
		IWXAPI mWeixinAPI = WXAPIFactory.createWXAPI(context, null);
		mWeixinAPI
				.registerApp("YOUR_WEIXIN_APP_ID");
		
	}

}
