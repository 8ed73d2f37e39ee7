package com.quarator.emr.client.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
