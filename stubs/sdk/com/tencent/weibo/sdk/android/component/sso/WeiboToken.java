// Stand-in for the Tencent weibo SDK's WeiboToken: what a passed authorisation gives.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

	public String accessToken;

	/** Seconds the token lasts. */
	public long expiresIn;

	public String openID;
}
