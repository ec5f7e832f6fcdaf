package com.duowan.meow;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
