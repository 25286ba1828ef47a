package com.telnono.flashlight;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
