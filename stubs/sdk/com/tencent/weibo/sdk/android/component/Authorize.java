// Stand-in for the Tencent weibo SDK's Authorize activity (authorisation in a web page): it
// authorises at once, storing a new stand-in token through Util under the keys the app and
// WeiboAPI read, and finishes with RESULT_OK.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.UUID;

public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		String name = "qq_" + openId.substring(0, 8).toLowerCase();
		Util.saveSharePersistent(this, "ACCESS_TOKEN", UUID.randomUUID().toString().replace("-", ""));
		Util.saveSharePersistent(this, "EXPIRES_IN", String.valueOf(7 * 24 * 3600));
		Util.saveSharePersistent(this, "OPEN_ID", openId);
		Util.saveSharePersistent(this, "NAME", name);
		Util.saveSharePersistent(this, "NICK", name);
		Util.saveSharePersistent(this, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
		Util.saveSharePersistent(this, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000));
		setResult(RESULT_OK);
		finish();
	}
}
