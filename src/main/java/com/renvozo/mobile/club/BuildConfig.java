package com.renvozo.mobile.club;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
