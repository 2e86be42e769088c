/*
 * Shows a static help screen; the close image and the back key both finish it with the slide-right
 * exit animation, and other keys go to the superclass.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 帮助与使用界面
 * 
 */
public class SetRuleActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.set_rule);
		
		// 关于直接finish
		ImageView ruleFinish = (ImageView) findViewById(R.id.ruleFinish);
		ruleFinish.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.push_right_out);
			}
		});
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down event of the back key is consumed here.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
			overridePendingTransition(0,R.anim.push_right_out);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

}
