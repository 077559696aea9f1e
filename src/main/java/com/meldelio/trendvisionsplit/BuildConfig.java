package com.meldelio.trendvisionsplit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
