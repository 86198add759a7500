package com.brivitor.earthquakewarning;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
