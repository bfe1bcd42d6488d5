/*
 * Shows a stored search result. onCreate loads the search by id from the database. A URL without
 * the shortcut server address goes to the system browser; any other URL goes to
 * ResultPageActivity, and this activity then finishes. When a web view is present it gets a custom
 * user agent, JavaScript bridges, a login cookie and a client whose callbacks open files, hide the
 * progress bar and share through a Facebook dialog. Files open from local storage if already
 * saved; otherwise an AsyncTask fetches them, and its buffer is passed across configuration
 * changes through onRetainNonConfigurationInstance and picked up again in onRestoreInstanceState.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.search.FileDownloader;
import com.evvivia.kooaba.paperboy.search.TempFileBuffer;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.evvivia.kooaba.paperboy.webviews.KooabaWebViewClient;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.shortcut.app.ui.ResultPageActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class ResultActivity extends Activity {

    /**
     * Intent extra and saved-state key holding the database id of the search to show, so onCreate
     * can fetch it again after recreation.
     */
    public static final String SEARCH_RESULT_ID = "search_result_id";

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog; each must stay distinct.
     */
    private static final int DIALOG_JS_ALERT = 100;
    private static final int DIALOG_UNEXPECTED_EXCEPTION = 101;
    private static final int DIALOG_FILE_PROGRESS = 102;
    private static final int DIALOG_SERVICE_ERROR = 103;
    private static final int DIALOG_UNEXPECTED_ERROR = 104;
    private static final int DIALOG_NO_FILE_READER_ERROR = 105;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate or
     * onRestoreInstanceState.
     */
    private static final String STATE_JS_ALERT_MESSAGE = "js_alert_message";
    private static final String STATE_DOWNLOAD_URL_IN_PROGRESS = "download_url_in_progress";
    private static final String STATE_PAGE_FINISHED_LOADING = "page_finished_loading";

    /**
     * Exposed to page script under the name "test" by initializeWebView; being static, one object
     * is shared by every instance of this activity.
     */
    static Object testJavascriptInterface;

    private PaperboyApplication mApplication;
    private DatabaseAdapterDecorator mDatabase;

    private String mAlertMessage;
    private DownloadFileTask mFileDownloadTask;
    private Search mResult;
    /**
     * Parent of mResult, if any; when non-null the options menu shows the change-result item.
     */
    private Search mParentResult;

    /**
     * Scroll position taken from the launching intent, kept through saved state, and handed back
     * to StartActivity when history is opened from the menu.
     */
    private int mSavedScrollPosition;
    /**
     * Set by the web view client's page-finished callback and saved with the instance state, so a
     * recreated activity keeps the flag.
     */
    private boolean mPageFinishedLoading;

    private ProgressBar mProgressBar;

    /**
     * Last load progress scaled by 100 in ResultWebChromeClient, so WebView's 0 to 100 becomes 0
     * to 10000.
     */
    int progress;

    /**
     * Read in onResume from the private "MyPrefsFile" preferences; nextActivity falls back to
     * "scanner" when the mode key is absent.
     */
    protected SharedPreferences preferences;
    protected String nextActivity = "";
    
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatabase = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));
        mApplication = (PaperboyApplication) getApplication();

        long id;
        // A fresh launch reads the id and scroll position from the intent, with -1 as the default
        // id when the extra is missing; a recreated activity reads them from the bundle instead.
        if (savedInstanceState == null) {
            id = getIntent().getLongExtra(SEARCH_RESULT_ID, -1L);
            mSavedScrollPosition = getIntent().getIntExtra("scrollPosition", 0);
            mPageFinishedLoading = false;
        } else {
            id = savedInstanceState.getLong(SEARCH_RESULT_ID);
            mPageFinishedLoading = savedInstanceState.getBoolean(STATE_PAGE_FINISHED_LOADING);
        }
        mResult = mDatabase.fetchSearch(id);
        // A missing search ends the activity, and the return keeps the code below from
        // dereferencing a null mResult.
        if (mResult == null) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logWarn("No search result with id " + id + ". Terminating.");
            }
            finish();
            return;
        }

        mParentResult = mDatabase.fetchSearchResultParent(mResult.getId());

        // Results outside the shortcut server are opened in the browser
        if (!mResult.getUrl().contains(PaperboyApplication.SHORTCUT_SERVER)){
        	Uri uri = Uri.parse(mResult.getUrl());
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        	browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        	// Passing the package name as the application id lets the browser reuse the same
        	// window for pages opened by this app.
        	browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        	startActivity(browserIntent);
        }
        else{
        	// The URL travels as intent data to ResultPageActivity, and finish() takes this
        	// activity off the back stack.
        	String url = mResult.getUrl();
	        Intent intent = new Intent( this, ResultPageActivity.class);
	        intent.setData( Uri.parse( url));
	        startActivity( intent);
	        finish();
        }
    
        // The helper is created after both branches, including the one that already called
        // finish(). The early return for a missing search skips it, and onDestroy is the one
        // caller here that null-checks it.
        this.uiHelper = new UiLifecycleHelper(this, null);
        this.uiHelper.onCreate(savedInstanceState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // Any configuration change pins the screen back to portrait.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onRestoreInstanceState");
        }
        // Web view state is only touched when a web view exists.
        if (mWebView != null) {
            mWebView.restoreState(savedInstanceState);
            mWebView.saveState(savedInstanceState);
        }
        mAlertMessage = savedInstanceState.getString(STATE_JS_ALERT_MESSAGE);
        // A non-null URL means a download was running when state was saved. It is restarted with
        // the buffer that onRetainNonConfigurationInstance handed over, which may be null; the
        // task then allocates a new one.
        final String urlDownloadingOnStart = savedInstanceState.getString(STATE_DOWNLOAD_URL_IN_PROGRESS);
        if (urlDownloadingOnStart != null) {
            final ByteArrayBuffer downloadedFile = (ByteArrayBuffer) getLastNonConfigurationInstance();
            mFileDownloadTask = new DownloadFileTask(urlDownloadingOnStart, downloadedFile);
            mFileDownloadTask.execute();
        }
        mSavedScrollPosition = savedInstanceState.getInt("scrollPosition");
    }
    private UiLifecycleHelper uiHelper;

    @Override
    protected void onResume() {
        super.onResume();
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onResume");
        }
        
        preferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        nextActivity  = preferences.getString("mode", "scanner");
        
        // Scroll bar style, camera-loading indicator and orientation are only adjusted when a web
        // view exists.
        if (mWebView != null){
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            Utils.hideCameraLoading(this);
            Utils.setOrientationBasedOnSetting(this);
        }
        this.uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onPause");
        }
        this.uiHelper.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onSaveInstanceState");
        }
        if (mWebView != null){
            mWebView.saveState(outState);
        }
        outState.putString(STATE_JS_ALERT_MESSAGE, mAlertMessage);
        // The search id is what onCreate uses to fetch the search again after recreation.
        outState.putLong(SEARCH_RESULT_ID, mResult.getId());
        // Only a running download is recorded; a finished or cancelled task leaves the key out, so
        // onRestoreInstanceState starts nothing.
        if (mFileDownloadTask != null && mFileDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putString(STATE_DOWNLOAD_URL_IN_PROGRESS, mFileDownloadTask.getUrl());
        }
        outState.putInt("scrollPosition", mSavedScrollPosition);
        outState.putBoolean(STATE_PAGE_FINISHED_LOADING, mPageFinishedLoading);
        this.uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onRetainNonConfigurationInstance");
        }
        // A running download is cancelled, and its buffer, holding whatever had arrived, is
        // returned for the next instance. onRestoreInstanceState passes it to the new task.
        if (mFileDownloadTask != null) {
            if (mFileDownloadTask.getStatus() == AsyncTask.Status.RUNNING){
                mFileDownloadTask.cancel(true);
            }
            return mFileDownloadTask.getPartlyDownloadedFile();
        }

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("onDestroy");
        }
        // Stops a running download before the activity is torn down.
        cancelFileDownloadIfRunning();
        super.onDestroy();
        if (this.uiHelper != null) {
            this.uiHelper.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes results to the Facebook helper so a share dialog tracked in the web view client's
        // share listener reports back; both outcomes are only logged.
        this.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
    	// Captured for the anonymous listener that finishes the activity from the error dialog.
    	final ResultActivity activity = this;
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_JS_ALERT:
            	 // Shows the message that onJsAlert stored in mAlertMessage.
            	 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 builder.setMessage(mAlertMessage)
                         .setCancelable(true)
                         .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                             public void onClick(final DialogInterface dialog, final int id) {
                                 dismissDialog(DIALOG_JS_ALERT);
                             }
                         });
                 dialog = builder.create();
                 break;

            case DIALOG_UNEXPECTED_EXCEPTION:
                dialog = Utils.createErrorDialog(this, R.string.error_unexpected, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface aDialog, int which) {
                        activity.finish();
                    }
                    
                });
                break;
            
            case DIALOG_FILE_PROGRESS:
                progressDialog = Utils.createLoadingDialog(this, R.string.downloading_pdf);
                // Cancelling the progress dialog, for example with the back key, also stops the
                // download.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelFileDownloadIfRunning();
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_SERVICE_ERROR:
                // Kept in fields as well as returned.
                serviceErrorDialog = Utils.createErrorDialog(this, R.string.error_service);
                dialog = serviceErrorDialog;
                break;

            case DIALOG_UNEXPECTED_ERROR:
                fileIOErrorDialog = Utils.createErrorDialog(this, R.string.error_unexpected);
                dialog = fileIOErrorDialog;
                break;

            case DIALOG_NO_FILE_READER_ERROR:
                dialog = Utils.createErrorDialog(this, R.string.error_no_pdf_reader);
                break;

            
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.result_menu, menu);
        // The change-result item is only made visible when the search has a parent result.
        if (mParentResult != null) {
            menu.findItem(R.id.result_menu_change_result).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean result;
        // History restarts StartActivity with the saved scroll position and closes this screen.
        if (item.getItemId() == R.id.result_menu_history) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("scrollPosition", mSavedScrollPosition);
            startActivity(intent);
            finish();
            result = true;
        } else if (item.getItemId() == R.id.result_menu_change_result) {
            Utils.changeResult(this, mDatabase, mResult, mParentResult);
            finish();
            result = true;
        } else if (item.getItemId() == R.id.result_menu_picture) {
            // The camera-loading indicator is shown before the scanner opens; onResume hides it
            // again when a web view exists.
            Utils.showCameraLoading(this);
        	Utils.openShortcutScanner(this);
        	result = true;
        } else if (item.getItemId() == R.id.settings) {
            // Settings starts SettingsActivity but still lets the superclass handle the item and
            // decide the return value.
            this.startActivity(new Intent(this, SettingsActivity.class));
            result = super.onMenuItemSelected(featureId, item);
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // Back steps through the web view's history first and only falls through to the default
        // handling when there is nothing to go back to.
        if ( mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Configures mWebView, which must already be set. The app's agent is appended to the default
     * user agent as "default; app agent". The client's callbacks are wired to file opening, load
     * completion and Facebook sharing.
     */
    private void initializeWebView() {
        Utils.ensureCookieManagerExists(this);
        String agentString = mWebView.getSettings().getUserAgentString();
        agentString = String.format("%s; %s", agentString, Utils.getUserAgent(this));
        mWebView.getSettings().setUserAgentString(agentString);
        // LOAD_NO_CACHE makes every page load go to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.setWebChromeClient(new ResultWebChromeClient());

        kooabaWebViewClient = new KooabaWebViewClient(this);
        kooabaWebViewClient.setOnOpenFileListener(new KooabaWebViewClient.OnOpenFileListener() {
            public void onClick(final String url) {
                openFile(url);
            }
        });
        kooabaWebViewClient.setOnPageFinishedLoadingListener(new KooabaWebViewClient.OnPageFinishedLoading() {
            public void onPageFinishedLoading() {
            // Marks the page as loaded and hides the progress bar driven by onProgressChanged.
            mPageFinishedLoading = true;
            mProgressBar.setVisibility(View.GONE);
            }
        });

        kooabaWebViewClient.setShareOnFacebookListener(new KooabaWebViewClient.ShareOnFacebookListener() {

            @Override
            public void onShare(Map<String, String> sharingParams) {
                // Share fields come from the map built by the web view client, keyed
                // pageDescription, name, caption, url and image_url.
                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ResultActivity.this)
                        .setDescription(sharingParams.get("pageDescription"))
                        .setName(sharingParams.get("name"))
                        .setCaption(sharingParams.get("caption"))
                        .setLink(sharingParams.get("url"))
                        .setPicture(sharingParams.get("image_url"))
                        .build();

                // Tracking the pending call lets onActivityResult route the dialog's outcome
                // through the helper.
                uiHelper.trackPendingDialogCall(shareDialog.present());
            }
        });

        mWebView.setWebViewClient(kooabaWebViewClient);

        // Page script reaches the Facebook bridge as AndroidFacebookInterface and the general
        // bridge as Android.
        mWebView.addJavascriptInterface(kooabaWebViewClient.getFbJsInterface(), "AndroidFacebookInterface");

        
        mWebView.addJavascriptInterface(new com.evvivia.kooaba.paperboy.js.JavascriptInterface(this, kooabaWebViewClient), "Android");
        mWebView.addJavascriptInterface(testJavascriptInterface, "test");

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The stored login cookie is attached to the query server URL only when one exists.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String cookie_value = preferences.getString("login_cookie", null);
        if (cookie_value != null){
            CookieManager.getInstance().setCookie(PaperboyApplication.QUERY_SERVER_URL, cookie_value);
        }
    }

    /**
     * Maps the URL to a local target file through the file saver. An existing file opens at once;
     * otherwise the progress dialog is shown and a task downloads with a fresh buffer, and
     * onPostExecute dismisses the dialog.
     */
    public void openFile(final String url) {
        File file;
        try {
            file = mApplication.getFileSaver().getTargetFile(this, new URL(url));
        } catch (MalformedURLException e) {
            LogUtils.logError("File url is wrong", e);
            showDialog(DIALOG_UNEXPECTED_ERROR);
            return;
        }

        if (file.exists()) {
            LogUtils.logWarn("File EXISTS");
            startFileViewer(file);
        } else {
            showDialog(DIALOG_FILE_PROGRESS);
            mFileDownloadTask = (DownloadFileTask) new DownloadFileTask(url, null).execute();
        }
    }

    /**
     * Cancels with interruption; the task's onCancelled then tells the downloader to stop.
     */
    private void cancelFileDownloadIfRunning() {
        if (mFileDownloadTask != null && mFileDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFileDownloadTask.cancel(true);
        }
    }

    /**
     * Opens the file in another app, with the MIME type taken from the file extension. For
     * example, a file ending in .pdf maps to application/pdf.
     */
    private void startFileViewer(final File file) {
        final Intent target = new Intent(Intent.ACTION_VIEW);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();

        String extension = "";
        try {
            extension = MimeTypeMap.getFileExtensionFromUrl(file.toURL().toString());
        } catch (MalformedURLException e) {
            LogUtils.logWarn("Cannot get mime type for file: " + file.getAbsolutePath());
        }
        String mimetype = myMime.getMimeTypeFromExtension(extension);
        target.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), mimetype);
        // CLEAR_TOP is applied to the viewer intent before it is started.
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            startActivity(target);
        } catch (ActivityNotFoundException e) {
            showDialog(DIALOG_NO_FILE_READER_ERROR);
        }
    }

    /**
     * Takes a View so a layout click attribute can call it; opens the scanner and closes this
     * screen.
     */
    public void showCamera(View target) {
    	Utils.openShortcutScanner(this);
    	finish();
    }

    private KooabaWebViewClient kooabaWebViewClient;
    AlertDialog serviceErrorDialog;
    AlertDialog fileIOErrorDialog;
	WebView mWebView;
	ProgressDialog progressDialog;
    /**
     * Downloads a file off the UI thread. The URL and any reused buffer come in through the
     * constructor, so the execute() parameters are not read.
     */
    private class DownloadFileTask extends AsyncTask<ByteArrayBuffer, Void, TempFileBuffer> {

        private URL url;
        private String urlStr;
        private ByteArrayBuffer fileBuffer;
        /**
         * Each task gets its own downloader from the application's factory, created when the task
         * is constructed.
         */
        private FileDownloader fileDownloader = mApplication.getFileDownloaderFactory().newFileDownloader();

        public DownloadFileTask(final String url, final ByteArrayBuffer fileBuffer) {
            this.urlStr = url;
            this.fileBuffer = fileBuffer;
        }

        @Override
        protected TempFileBuffer doInBackground(ByteArrayBuffer... params) {
            try {
                // MalformedURLException is an IOException, so a bad URL lands in the catch below
                // and yields null, which onPostExecute shows as a service error.
                url = new URL(urlStr);
                if (fileBuffer == null) {
                    // Starts at 1024 bytes; ByteArrayBuffer grows as data is appended.
                    fileBuffer = new ByteArrayBuffer(1024);
                }
                return fileDownloader.download(url, fileBuffer);
            } catch (IOException e) {
                LogUtils.logError("Failed to download: ", e);
            }
            // Null tells onPostExecute the download failed.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (LogUtils.isDebugLog())
                LogUtils.logDebug("Cancelling " + this);
            // Runs on the UI thread after cancel(); stopping the downloader lets the background
            // work end.
            fileDownloader.cancel();
        }

        @Override
        protected void onPostExecute(final TempFileBuffer result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before any result is examined.
            dismissDialog(DIALOG_FILE_PROGRESS);
            if (isCancelled()){
                return;
            }
            File file;
            // No data gives a service error, a failed save gives the generic error, and a saved
            // file opens in a viewer.
            if (result == null) {
                showDialog(DIALOG_SERVICE_ERROR);
            } else if ((file = mApplication.getFileSaver().save(ResultActivity.this, url, result)) == null) {
                showDialog(DIALOG_UNEXPECTED_ERROR);
            } else {
                startFileViewer(file);
            }
        }

        public String getUrl() {
            return urlStr;
        }

        /**
         * The buffer as filled so far, handed on by onRetainNonConfigurationInstance across
         * recreation.
         */
        public ByteArrayBuffer getPartlyDownloadedFile() {
            return fileBuffer;
        }
    }

    private class ResultWebChromeClient extends WebChromeClient {
        @Override
        public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            if (LogUtils.isDebugLog()) {
                String msg = String.format(Locale.ENGLISH, "JS Console message: %s [%d - %s]", message, lineNumber, sourceID);
                LogUtils.logWarn(msg);
            }
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            // Cancelling the JsResult at once lets page script carry on without waiting for the
            // dialog; returning true keeps WebView from showing its own alert.
            result.cancel();
            mAlertMessage = message;
            showDialog(DIALOG_JS_ALERT);
            return true;
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The window progress takes 0 to 10000, so the value is scaled by 100 (for example 37
            // becomes 3700), while mProgressBar receives the unscaled value.
            setProgress(newProgress * 100);
            progress = newProgress * 100;
            mProgressBar.setProgress(newProgress);
        }
    }
}
