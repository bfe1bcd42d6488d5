/*
 * Builds a share bundle, and present() only logs it and returns a pending call with a new request
 * code. The Facebook SDK's present() instead opens its share dialog in the Facebook app.
 */
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's share dialog; the sharing service can't be had here. present()
 * records the share (it is logged under the tag "FacebookDialog") and hands back the pending call
 * that the UiLifecycleHelper stand-in tracks.
 */
public class FacebookDialog {

    private static final String TAG = "FacebookDialog";
    private static int nextRequestCode = 0xface;

    private final Bundle share;

    private FacebookDialog(Bundle share) {
        this.share = share;
    }

    public PendingCall present() {
        PendingCall call = new PendingCall(nextRequestCode++, share);
        Log.i(TAG, "share " + share);
        return call;
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        private final int requestCode;
        private final Bundle share;

        PendingCall(int requestCode, Bundle share) {
            this.requestCode = requestCode;
            this.share = share;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public Bundle getShare() {
            return share;
        }
    }

    public static class ShareDialogBuilder {
        private final Bundle share = new Bundle();

        /**
         * The activity is ignored in this stub.
         */
        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            share.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            share.putString("caption", caption);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            share.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            share.putString("link", link);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            share.putString("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(share);
        }
    }
}
