// Stand-in for the Sina weibo SDK's WeiboException: an error answered by the weibo service.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
