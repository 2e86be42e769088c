package com.torrania.android.zhezhewang.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
