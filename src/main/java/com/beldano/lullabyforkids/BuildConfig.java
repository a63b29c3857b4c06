package com.beldano.lullabyforkids;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
