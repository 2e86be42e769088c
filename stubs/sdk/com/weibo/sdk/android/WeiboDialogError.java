// Stand-in for the Sina weibo SDK's WeiboDialogError: a failure of the sign-in page.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

	public WeiboDialogError(String message) {
		super(message);
	}
}
