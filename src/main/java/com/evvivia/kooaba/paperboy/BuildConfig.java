package com.evvivia.kooaba.paperboy;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.shortcutmedia.shortcut.hcunbound";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "unbound";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
