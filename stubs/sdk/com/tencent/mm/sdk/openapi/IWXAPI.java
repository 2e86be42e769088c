// Stand-in for the WeChat SDK's IWXAPI: the app's handle on WeChat, made by WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);

	int getWXAppSupportAPI();
}
