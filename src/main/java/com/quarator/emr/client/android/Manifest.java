package com.quarator.emr.client.android;

public final class Manifest {
    /**
     * These string literals are compile-time constants, so callers inline their values.
     */
    public static final class permission {
        /** Allows an application to call Baidu Location service. */
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
