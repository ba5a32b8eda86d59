package com.veldalor.clientprobe;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.veldalor.clientprobe";
    public static final String GAME_DATA_VERSION =
            "9c1b95ee7fe20d129a7ba8451409a5bd916e804701657cadc91fe61cefb4376f";
}
