package com.splunk.mint;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the Mint crash report service, which can't be had here. It sends nothing: it keeps
 * the session, the breadcrumbs and the reported exceptions in this process and writes each of them
 * to the log under the tag "Mint".
 */
public class Mint {

    private static final String TAG = "Mint";

    private static String apiKey;

    public static void initAndStartSession(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "session started for " + key);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void logExceptionMap(HashMap<String, Object> map, Exception exception) {
        Log.e(TAG, "exception " + map + " (session " + apiKey + ")", exception);
    }
}
