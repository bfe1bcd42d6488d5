/*
 * Runs the live camera scanner in a full-screen activity and reacts to its recognition events.
 * Lifecycle and key events are forwarded to a CameraView. The activity is registered as the view's
 * callback and info listener. Each search is stored through a database adapter; a recognized image
 * opens the matching result screen and then finishes this activity. An unrecognized image opens a
 * lazily built info overlay. Location updates are bound only when the user's preference allows it,
 * and unbound on destroy.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.location.LocationServiceConnection;
import com.evvivia.kooaba.paperboy.location.LocationUpdateService;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.evvivia.kooaba.paperboy.webviews.ContentWebView;
import com.zalsafen.reader.livescanner.sdk.KEvent;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.ui.CameraView;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.splunk.mint.Mint;

public class CameraActivity extends Activity implements CameraView.Callbacks, CameraView.InfoCallback {

    public static final String ACTION_IMAGE_CAPTURE = "com.evvivia.kooaba.paperboy.action.IMAGE_CAPTURE";
    /**
     * Wraps a SimpleDatabaseAdapter; each recognition event, hit or miss, is recorded through it.
     */
    private DatabaseAdapterDecorator databaseAdapter;
    private CameraView mCameraView;
    private ContentWebView mInfoView;
    /**
     * True until the first onResume; later resumes restart the whole activity instead of resuming
     * the camera.
     */
    private boolean startingUp = true;
    private LocationServiceConnection serviceConnection = new LocationServiceConnection();
    /**
     * Records whether bindService was called, so onDestroy unbinds only a connection that was
     * actually bound.
     */
    private boolean isLocationServiceStarted = false;
    private boolean shouldVibrate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // when the "use geo-location" option is checked, bind the location service
        if (preferences.getBoolean("enable_gps", true)) {
            bindService(new Intent(this, LocationUpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            isLocationServiceStarted = true;
        }
        shouldVibrate = preferences.getBoolean("vibrate_on_recognition", true);

        mCameraView = new CameraView(this);
        mCameraView.setInfoCallback(this);
        // The camera view receives the saved state so it can restore its own settings.
        mCameraView.onCreate(savedInstanceState);
        databaseAdapter = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(
                getApplicationContext()));
    }

    /**
     * Restarts this activity with its original intent; the zero transitions on both finish and
     * start hide the swap from the user.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraView.onDestroy();
        if (isLocationServiceStarted) {
            unbindService(serviceConnection);
            isLocationServiceStarted = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onResume");
        }
        // Returning from the background rebuilds the activity rather than resuming the existing
        // camera view.
        if(!startingUp) {
            reload();
        } else {
            startingUp = false;
            mCameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraView.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera view gets the first chance to handle the key; the default handling runs only
        // if it declines.
        return mCameraView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mCameraView.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onChangeCameraMode() {
        // Switches to the scanner mode and remembers that choice, then finishes so the camera
        // screen does not stay on the back stack.
        Utils.openShortcutScannerAndRememberSelection(CameraActivity.this, ScanActivity.class, true);
        Mint.leaveBreadcrumb("change from Camera to Scanner mode");
        finish();
    }



    @Override
    public void onInfoViewOpen() {
        showInfoView();
    }

    /**
     * The overlay is inflated and sized to the full screen resolution only on the first call;
     * later calls just show the existing ContentWebView.
     */
    private void showInfoView() {
        if (mInfoView == null) {
            View contentView = getLayoutInflater().inflate(R.layout.content_page, null);
            WebView webView = (WebView) contentView.findViewById(R.id.content_webview);
            mInfoView = new ContentWebView(webView, this);
            mInfoView.loadPage();
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = com.zalsafen.reader.livescanner.util.Utils.getScreenResolution(manager).x;
            int screenHeight = com.zalsafen.reader.livescanner.util.Utils.getScreenResolution(manager).y;
            getWindow().addContentView(contentView,
                    new ViewGroup.LayoutParams(screenWidth, screenHeight));
        }

        mInfoView.show();
    }

    @Override
    public void onInfoViewClose() {
        mInfoView.hide();
    }

    @Override
    public void onImageRecognized(KEvent event) {
        // The search is stored before navigating, because showSearchResult finishes this activity.
        databaseAdapter.insertSearch(event.getSearch());
        showSearchResult(event.getSearch());

        if (shouldVibrate) {
            Vibrator v = (Vibrator) getBaseContext().getSystemService(
                    Context.VIBRATOR_SERVICE);
            v.vibrate(PaperboyApplication.VIBRATE_TIME_MILLIS);
            Log.d("Scan: ", "Result is recognized");
        }

    }

    @Override
    public void onImageNotRecognized(KEvent event) {
        // A miss is still recorded, and the info view is shown in place of a result screen.
        databaseAdapter.insertSearch(event.getSearch());
        showInfoView();
    }

    private void showSearchResult(Search search) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Showing search result");
        }
        // QR results open a dedicated screen that receives the URL as the "url" extra; other
        // results use the shared result intent.
        if (search.isQrcode()) {
            Intent i = new Intent(this, QrResultActivity.class);
            i.putExtra("url", search.getUrl());
            startActivity(i);
            EventTracker.getTracker().sendEvent(this, EventTracker.EventType.VIEW_QR_CODE, search.getItemUuid(), search.getUrl());
            finish();
        } else {
            startActivity(Utils.createResultStartingIntent(this, search));
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Result activity started");
            }
            // A view event is tracked only when the result carries a URL.
            if (search.getUrl() != null) {
                EventTracker.getTracker().sendEvent(this, EventTracker.EventType.VIEW_ITEM, search.getItemUuid(), search.getUrl());
            }
        }
        finish();
    }
}
