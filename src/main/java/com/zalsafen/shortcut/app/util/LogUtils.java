package com.zalsafen.shortcut.app.util;

import android.util.Log;

/**
 * Log tags and debug logging of the shortcut app classes.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "shortcut_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Tags are cut to the 23 characters that android.util.Log accepts.
     */
    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }
}
