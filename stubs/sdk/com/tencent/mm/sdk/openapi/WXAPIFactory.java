// Stand-in for the WeChat SDK's WXAPIFactory. The handle it makes never touches the context (it
// is made in a field initializer, before an activity has one); it stands for an installed WeChat
// of version supportedApi (by default one that supports the timeline), accepts every request and
// keeps the last one in lastReq (and the last app id registered in registeredApp), so a test can
// read what the app sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** The WeChat version reported: by default the first that shares to the timeline. */
	public static int supportedApi = 0x21020001;

	public static SendMessageToWX.Req lastReq;

	public static String registeredApp;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				registeredApp = appId;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				// This stub always accepts the request, while the SDK's sendReq returns false when
				// the request fails its argument checks.
				lastReq = req;
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return supportedApi;
			}
		};
	}
}
