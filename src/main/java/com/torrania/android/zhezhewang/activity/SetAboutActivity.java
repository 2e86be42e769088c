/*
 * Shows an about screen with the app's version name formatted into a string resource; the close
 * image and the back key both finish it with a slide-right exit animation.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 关于软件界面
 *
 */
public class SetAboutActivity extends Activity{

	private TextView aboutVersions;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about);
		
		// 关于直接finish
		ImageView aboutFinish = (ImageView) findViewById(R.id.aboutFinish);
		aboutFinish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the screen leaves with the slide-out animation and
				// no enter animation.
				overridePendingTransition(0,R.anim.push_right_out);
			}
		});
		
		//首先通过包管理器获得Package 对象，再从package 对象中获得版本信息；
		aboutVersions = (TextView) findViewById(R.id.aboutVersions);
		PackageInfo info;
		String versionName = "";
		try {
			// Looks up this app's own package; if the lookup throws, versionName stays empty and
			// the format still runs with that empty value.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		versionName = String.format(getResources().getString(R.string.aboutVersions), versionName);
		aboutVersions.setText(versionName);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
			overridePendingTransition(0,R.anim.push_right_out);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
}
