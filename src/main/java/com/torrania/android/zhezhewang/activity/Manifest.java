package com.torrania.android.zhezhewang.activity;

/**
 * Holds the location service permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        /** Allows applications to access the baidu location service
        */
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
