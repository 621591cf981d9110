package com.gardetia.launcher.common;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
