/*
 * Shows the title and content of a Message that the starting Intent passes as a Parcelable extra,
 * and closes with a slide-out animation when the back image is tapped.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.Message;

/**
 * 显示消息内容
 *
 */
public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_content);

        ImageView back = (ImageView) findViewById(R.id.backMsgContent);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.push_right_out);
            }
        });

        TextView msgTitle = (TextView) findViewById(R.id.msgTitle);
        TextView msgContent = (TextView) findViewById(R.id.msgContent);

        // The caller must put a Message under the key "message", because msg is used without a
        // null check and a missing extra would fail on getTitle.
        Message msg = getIntent().getParcelableExtra("message");

        msgTitle.setText(msg.getTitle());
        msgContent.setText(msg.getContent());
    }
}
