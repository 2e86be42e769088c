/*
 * Runs a timed shake test. A full-screen start dialog opens first, and dismissing it starts a
 * background countdown that posts one message per step to a handler on the main thread. While the
 * countdown flag is set, the accelerometer listener counts strong x and y readings into static
 * counters. When the handler gets the final step, it turns the larger counter into a score and
 * opens either the result screen or the points screen, depending on the source extra. It then
 * finishes and zeroes the counters. The back key is swallowed while counting.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.ActivityUser;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

public class ShakeActivity extends BaseActivity implements SensorEventListener {
    
    /**
     * These are the intent extra keys read by this screen. SOURCE selects which screen receives
     * the score, and the literal "source" read in onCreate has the same value.
     */
    public static final String SOURCE = "source";
    public static final String ACTIVITYID = "activity_id";
    public static final String ACTIVITYUSER = "user";
    public static final int SOURCE_WAP = 1;
    public static final int SOURCE_ACTIVITY = 2;
    private static final int COUNT = 1;
    /**
     * These counters are static, so they outlive a single instance. resetShake zeroes them after
     * each result is dispatched, so the next run starts from zero.
     */
    private static int mShakeValueX = 0;
    private static int mShakeValueY = 0;
    private static int mShakeValue = 0;
    private TextView mCount;
    private MyHandler mHandler;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * True from the moment the countdown starts until the handler sees its final step. It gates
     * both sensor counting and the back-key block.
     */
    private boolean isCountFlag = false;
    
    private int mSource;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shake);
        // A missing extra falls back to SOURCE_ACTIVITY, so only callers that pass SOURCE_WAP
        // reach the vote result screen.
        mSource = getIntent().getIntExtra("source", SOURCE_ACTIVITY);
        mCount = (TextView) findViewById(R.id.shakeCount);
        // Built here on the main thread, so its messages are handled on the main looper and may
        // touch the count TextView.
        mHandler = new MyHandler(this, mCount);
        showShakeDialog();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Readings count only while the countdown runs, not while the start dialog is still open.
        // The listener is removed in onStop and registered again in onRestart.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }
    
    private void showShakeDialog() {
        final Dialog dialog = new Dialog(this, R.style.shakeDialog);
        View view = getLayoutInflater().inflate(R.layout.shake_dialog, null);
        ImageButton startShake = (ImageButton) view.findViewById(R.id.beginShake);
        startShake.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        dialog.show();
        // Although it is registered after show, any dismissal fires it and starts the countdown,
        // whether from the button or from cancelling the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                count();
            }
        });
    }
    
    // Counts down from 9 to 0, one step per second
    private void count() {
        // Set before the thread starts, so readings during the first step are already counted.
        isCountFlag = true;
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Ten messages go out, with arg1 running from 9 down to 0. The sleep follows each
                // send, so the 0 step arrives about nine seconds after the 9 step. An interrupt
                // only cuts short that step's sleep, and the loop continues.
                for (int i = 9; i >= 0; i--) {
                    Message msg = mHandler.obtainMessage(COUNT);
                    msg.arg1 = i;
                    mHandler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    
    private class MyHandler extends Handler {
        private TextView mCountText;
        private Context mCtx;
        public MyHandler(Context ctx, TextView countText) {
            this.mCountText = countText;
            this.mCtx = ctx;
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == COUNT) {
                int numberLeft = msg.arg1;
                mCountText.setText(String.valueOf(numberLeft));
                if (numberLeft == 0) {
                    // Drops any COUNT message still queued, so no further step is handled after
                    // the result is dispatched.
                    removeMessages(COUNT);
                    isCountFlag = false;
                    // The score is the larger axis count halved with integer division: x 13 and y
                    // 8 give 13 / 2 = 6.
                    mShakeValue = mShakeValueX > mShakeValueY ? mShakeValueX : mShakeValueY;
                    mShakeValue = mShakeValue / 2;
                    
                    if (mSource == SOURCE_WAP) {
                        // Forwards the user parcel and activity id this screen was started with; a
                        // missing id becomes 0.
                        ActivityUser user = getIntent().getParcelableExtra(ACTIVITYUSER);
                        Intent intent = new Intent(mCtx, ShakeResultActivity.class);
                        intent.putExtra(ShakeResultActivity.SHAKECOUNT, mShakeValue);
                        intent.putExtra(ShakeResultActivity.ACTIVITYUSER, user);
                        intent.putExtra(ShakeResultActivity.ACTIVITYID, getIntent().getIntExtra(ACTIVITYID, 0));
                        mCtx.startActivity(intent);
                    } else {
                        Bundle data = new Bundle();
                        data.putInt("count", mShakeValue);
                        openActivity(AddShakePointsActivity.class, data);
                    }
                    // The score has already been copied into the intent or bundle, so the static
                    // counters can be cleared here for the next instance.
                    finish();
                    resetShake();
                }
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        // Counting is per sensor sample, not per swing, so the totals also depend on the
        // SENSOR_DELAY_UI delivery rate.
        if (sensorType == Sensor.TYPE_ACCELEROMETER && isCountFlag) {
            // Each axis counts separately: one reading with both x and y above 14 in magnitude
            // raises both counters.
            if (Math.abs(values[0]) > 14) {
                mShakeValueX++;
            }
            if (Math.abs(values[1]) > 14) {
                mShakeValueY++;
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Consuming the key keeps the activity open until the handler finishes it at the last
            // step.
            if (isCountFlag) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }
    
    private void resetShake() {
        mShakeValueX = 0;
        mShakeValueY = 0;
        mShakeValue = 0;
    }

}
