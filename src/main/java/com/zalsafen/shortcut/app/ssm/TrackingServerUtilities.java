/*
 * Turns a map of event parameters into a UTF-8 form body, tags it with the app version header and
 * posts it on a new HTTP client that is shut down when the call ends. The caller waits for the
 * whole round trip, and any failure ends up in the log.
 */
package com.zalsafen.shortcut.app.ssm;

import android.content.Context;
import android.util.Log;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.NetUtils;
import com.zalsafen.shortcut.app.util.LogUtils;
import com.zalsafen.shortcut.app.util.VersionUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends tracking events to the tracking server.
 */
public class TrackingServerUtilities {

    public static final String TAG = LogUtils.makeLogTag(TrackingServerUtilities.class);
    /**
     * Header sent with every tracking request, carrying the version string from VersionUtils.
     */
    public static final String VERSION_HEADER = "X-Shortcut-Version";

    /**
     * POSTs the parameters form-encoded to PaperboyApplication.TRACKING_URL. A null value is sent
     * empty. Blocks until the server answers; failures are logged, not thrown.
     */
    public static void dispatchEvent(Context context, Map<String, String> parameters) {
        DefaultHttpClient httpclient = null;
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                String value = parameter.getValue() == null ? "" : parameter.getValue();
                form.add(new BasicNameValuePair(parameter.getKey(), value));
            }
            HttpPost post = new HttpPost(PaperboyApplication.TRACKING_URL);
            post.setHeader(VERSION_HEADER, VersionUtils.getXHeaderVersionString());
            // Encoding as UTF-8 means non-ASCII values travel as percent-encoded UTF-8 bytes.
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));

            // The client is created only after the form is built, so an encoding failure leaves it
            // null and the finally block skips the shutdown.
            httpclient = NetUtils.createHttpClient();
            HttpResponse response = httpclient.execute(post);
            int status = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                // Consuming the entity reads the body to its end, which HttpClient needs before it
                // can release the connection.
                response.getEntity().consumeContent();
            }
            // Only 2xx counts as success: a 204 is logged as sent, while a 302 or 404 is logged as
            // an error.
            if (status < 200 || status >= 300) {
                Log.e(TAG, "Tracking server answered " + response.getStatusLine());
            } else {
                LogUtils.LOGD(TAG, "Event sent, status " + status);
            }
        } catch (Exception e) {
            // Catching Exception also swallows unchecked failures, so nothing from sending reaches
            // the caller.
            Log.e(TAG, "Could not send the event to " + PaperboyApplication.TRACKING_URL, e);
        } finally {
            if (httpclient != null) {
                // Each call owns its client, so shutting down the connection manager closes that
                // client's connections.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }
}
