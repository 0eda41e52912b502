package com.talnomex.starpin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
