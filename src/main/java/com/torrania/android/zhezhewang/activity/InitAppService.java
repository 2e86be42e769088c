/*
 * Runs start-up work on the service's worker thread. It asks the server for the API base address
 * for this client version, caches the list of supported cities in preferences, and uploads device
 * information at most once per day. Each step checks for an empty reply and keeps the previous
 * value when one comes back.
 */
package com.torrania.android.zhezhewang.activity;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.GetApiUrlBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.util.SystemUtils;

public class InitAppService extends IntentService {
    PreferencesUtils mPref;
    public InitAppService() {
        super("ZHEKOU");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        mPref = new PreferencesUtils(this);
        HttpService http = new HttpService(this);
        SystemUtils utils = SystemUtils.getInstance(this);
        String version = utils.getClientVersion();
        String jsonString = http.getApiUrl("101", version);
        if (!TextUtils.isEmpty(jsonString)) {
        	GetApiUrlBuilder builder = new GetApiUrlBuilder();
        	builder.build(jsonString);
        	if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS && !TextUtils.isEmpty(builder.getUrl())) {
        		// The returned address, with "/api" appended, replaces the static base URL for the
        		// whole process.
        		HttpService.BASE_URLNEW = builder.getUrl() + "/api";
        	}
        }
        String cities = http.getSupportCities();
        if (!TextUtils.isEmpty(cities)) {
        	mPref.saveData("cities", cities);
        }
        if (ifUpload()) {
        	http.uploadMobileInfo();
        }
    }
    
    // Uploads at most once per day, counting days since the epoch
    private boolean ifUpload() {
    	boolean upload = false;
    	// Whole days since the epoch in UTC, so two calls on the same UTC day give the same value.
    	int curTime = (int)(System.currentTimeMillis() / 1000 / 60 / 60 / 24);
    	int lastTime = (Integer)mPref.getData("updatetime", "int");
    	// A stored day of 100 and a current day of 101 give 1, so the new day is saved and an
    	// upload runs; a second start that day gives 0 and skips the upload.
    	if ((curTime - lastTime) > 0) {
    		mPref.saveData("updatetime", curTime);
    		upload = true;
    	}
    	return upload;
    }
}
