/*
 * Sends tracking events to a server without blocking the calling thread. Callers get the shared
 * instance from getTracker, and sendEvent builds one map of bracketed parameter keys from the
 * event, the device's client id, the item uuid and the target URL, then starts a TrackEventTask
 * whose background step hands each map to TrackingServerUtilities.dispatchEvent.
 */
package com.zalsafen.shortcut.app.util;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsafen.shortcut.app.ssm.TrackingServerUtilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventTracker {

    public static final String TAG = LogUtils.makeLogTag(EventTracker.class);
    private static final String PARAM_EVENT_TYPE = "tracking[event_type]";
    private static final String PARAM_CLIENT_ID = "tracking[client_id]";
    private static final String PARAM_USER_ID = "tracking[user_id]";
    private static final String PARAM_TARGET_URL = "tracking[target_url]";
    private static final String PARAM_ITEM_UUID = "tracking[item_uuid]";

    private static EventTracker mInstance = null;

    public enum EventType {
        VIEW_ITEM,
        VIEW_QR_CODE,
        INSTALL
    }

    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static EventTracker getTracker() {
        if (mInstance == null) {
            mInstance = new EventTracker();
        }
        return mInstance;
    }

    public void sendEvent(Context context, EventType event, String itemUuid, String targetUrl) {
        final String clientId = Installation.clientId(context);
        String userID = null; // TODO: implement user ID tracking feature
        // For example, VIEW_QR_CODE becomes "view_qr_code"; Locale.US keeps the result the same
        // whatever the device language is.
        String eventName = event.toString().toLowerCase(Locale.US);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(PARAM_EVENT_TYPE, eventName);
        parameters.put(PARAM_CLIENT_ID, clientId);
        parameters.put(PARAM_USER_ID, userID);
        parameters.put(PARAM_TARGET_URL, targetUrl);
        parameters.put(PARAM_ITEM_UUID, itemUuid);

        LogUtils.LOGD(TAG, String.format("Client %s (user_id=%s) triggered %s", clientId, userID,
                eventName));

        new TrackEventTask(context).execute(parameters);
    }

    private class TrackEventTask extends AsyncTask<Map<String, String>, Void, Void> {

        Context mContext;

        private TrackEventTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Map<String, String>... params) {
            // sendEvent passes one map, but each map given to execute is dispatched in turn.
            for (Map<String, String> parameters : params) {
                TrackingServerUtilities.dispatchEvent(mContext, parameters);
            }
            return null;

        }
    }
}
