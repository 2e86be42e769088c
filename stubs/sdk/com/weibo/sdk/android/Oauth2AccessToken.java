// Stand-in for the Sina weibo SDK's Oauth2AccessToken: a token and the time it expires. It is
// valid while the token is not empty and that time has not passed.
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private final String mToken;
	private long mExpiresTime;

	/** expiresIn: the seconds the token lasts from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return mToken;
	}

	/** In milliseconds since 1970. */
	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}

	public boolean isSessionValid() {
		// An expiry time of 0 counts as expired here, while the SDK treats 0 as never expiring.
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}
}
