package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK's lifecycle helper; the sharing service can't be had here. It keeps
 * the share dialog call that is being tracked and reports it to the callback when the activity gets
 * the result of that call's request code.
 */
public class UiLifecycleHelper {

    private static final String TAG = "UiLifecycleHelper";

    private final Activity activity;
    private FacebookDialog.PendingCall pendingCall;

    /**
     * @param callback the session status callback of the real SDK; there are no sessions here
     */
    public UiLifecycleHelper(Activity activity, Object callback) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
        Log.i(TAG, "tracking share of " + activity.getClass().getSimpleName() + ": " + call.getShare());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        Bundle result = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (resultCode == Activity.RESULT_OK) {
            callback.onComplete(call, result);
        } else {
            callback.onError(call, new Exception("Share cancelled"), result);
        }
    }
}
