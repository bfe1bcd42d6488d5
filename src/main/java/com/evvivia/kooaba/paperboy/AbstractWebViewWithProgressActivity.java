/*
 * Hosts a WebView whose page-load progress drives the window's progress bar, and keeps that
 * progress across pauses and recreation. A nested WebChromeClient writes load progress into the
 * shared `progress` field, scaled to the window's 0–10000 range, and posts it to the progress bar.
 * The lifecycle methods read that field: a load that is not yet complete is stopped on pause and
 * reloaded on the next start. A finished page is instead restored from the saved bundle.
 * JavaScript alerts are routed through a managed dialog whose text is kept in `jsMessage` so it
 * survives recreation.
 */
package com.evvivia.kooaba.paperboy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.Utils;

public class AbstractWebViewWithProgressActivity extends FragmentActivity {
    protected static final int DIALOG_UNEXPECTED_EXCEPTION = 100;
    protected static final int DIALOG_JS_ALERT = 101;

    private static final String ACTIVITY_TITLE = "title";
    private static final String BUNDLE_PROGRESS = "progress";
    private static final String BUNDLE_DIALOG_TEXT = "dialog_text";

    public static final int RESULT_TAKE_PICTURE = 1;

    /**
     * Full scale of the window progress bar; reaching it means the page finished loading, since
     * the client stores 100 × 100.
     */
    static int PROGRESS_MAX = 10000;
    protected WebView webView;
    /**
     * Set by onPause when a load was interrupted, so onStart knows to reload the page.
     */
    boolean isStopped;
    /**
     * Created with the activity, so posted runnables run on the UI thread that owns the progress
     * bar.
     */
    Handler handler = new Handler();

    /**
     * Scaled load progress, 0 to PROGRESS_MAX; it is saved and restored across recreation.
     */
    int progress = 0;
    private String jsMessage;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt(BUNDLE_PROGRESS);
            jsMessage = savedInstanceState.getString(BUNDLE_DIALOG_TEXT);
        }
        // Window features must be requested before setContentView; they are skipped once a load
        // completed, so a restored finished page shows no bar.
        if (progress != PROGRESS_MAX) {
            requestWindowFeature(Window.FEATURE_PROGRESS);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        setContentView(R.layout.result);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new KooabaBrowserClient());
        webView.getSettings().setUserAgentString(
                webView.getSettings().getUserAgentString() + "; " +
                        PaperboyApplication.USER_AGENT_STRING);
        // Only a fully loaded page is restored from the bundle with its title; otherwise the saved
        // progress is shown with the spinner, e.g. a saved 4500 redraws the bar at 45%.
        if (savedInstanceState != null && progress == PROGRESS_MAX) {
            webView.restoreState(savedInstanceState);
            setTitle(savedInstanceState.getString(ACTIVITY_TITLE));
        } else {
            setProgress(progress);
            setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads only when onPause cut off an unfinished load, then clears the flag so later
        // starts do not reload again.
        if (isStopped) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Starting stopped activity.");
            }
            webView.reload();
            isStopped = false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        Utils.setOrientationBasedOnSetting(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A page that is still loading is stopped, because it cannot resume where it left off; a
        // finished page is left untouched.
        if (progress != PROGRESS_MAX) {
            webView.stopLoading();
            isStopped = true;
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Pausing activity while loading url: "
                        + webView.getUrl());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        outState.putString(ACTIVITY_TITLE, getTitle().toString());
        outState.putInt(BUNDLE_PROGRESS, progress);
        // Saved so a JS alert dialog recreated after rotation still has its message.
        outState.putString(BUNDLE_DIALOG_TEXT, jsMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_UNEXPECTED_EXCEPTION:
                // The error dialog's button finishes the activity, so an unexpected error ends
                // this screen.
                dialog = Utils.createErrorDialog(AbstractWebViewWithProgressActivity.this, R.string.error_unexpected, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                break;
            case DIALOG_JS_ALERT:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(jsMessage)
                .setCancelable(true)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }






    class KooabaBrowserClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // WebView reports 0–100; multiplying by 100 maps it onto the 0–10000 window scale, so
            // 37 becomes 3700 and 100 becomes PROGRESS_MAX.
            AbstractWebViewWithProgressActivity.this.progress = progress * 100;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    setProgress(AbstractWebViewWithProgressActivity.this.progress);
                }
            });

        }

        @Override
        public boolean onJsAlert(final WebView view, final String url,
                final String message, final JsResult result) {

            // The message is stored before showDialog, because onCreateDialog reads jsMessage to
            // build the alert.
            jsMessage = message;
            showDialog(DIALOG_JS_ALERT);
            // Confirming at once and returning true lets the page's script continue, while the
            // native dialog replaces the WebView's default alert.
            result.confirm();
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber,
                String sourceID) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug(message + " -- From line "
                        + lineNumber + " of "
                        + sourceID);
            }
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }


}
