/*
 * Loads the intent's URL in a WebView with JavaScript and DOM storage on, and drives a progress
 * bar from the chrome client. File links come back through onOpenFile, which shows a progress
 * dialog and restarts a single download loader. onLoadFinished opens the file in a viewer only
 * while mFileRequested is set, and that flag is saved with the page history so it survives
 * recreation. Every lifecycle and activity-result call is forwarded to UiLifecycleHelper, which
 * tracks Facebook share dialogs started from the page.
 */
package com.zalsafen.shortcut.app.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evvivia.kooaba.paperboy.R;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.evvivia.kooaba.paperboy.webviews.ShortcutAppWebChromeClient;
import com.evvivia.kooaba.paperboy.webviews.ShortcutAppWebViewClient;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.zalsafen.reader.resultPage.loaders.FileDownloadLoader;
import com.zalsafen.reader.resultPage.webview.ShortcutWebViewClient;
import com.zalsafen.shortcut.app.util.LogUtils;

import java.io.File;
import java.util.Map;

/**
 * Shows a result page of the shortcut server (the intent's data) with its load progress. Files
 * linked from the page are downloaded and opened in a viewer app; facebook: links share the page.
 */
public class ResultPageActivity extends FragmentActivity
        implements ShortcutWebViewClient.Callbacks, LoaderManager.LoaderCallbacks<FileDownloadLoader.FileLocation> {

    public static final String TAG = LogUtils.makeLogTag(ResultPageActivity.class);

    /**
     * Ids for showDialog, each handled by a case in onCreateDialog.
     */
    private static final int DIALOG_FILE_PROGRESS = 100;
    private static final int DIALOG_SERVICE_ERROR = 101;
    private static final int DIALOG_NO_FILE_READER_ERROR = 102;

    /**
     * A single loader id, so a new download always replaces the one before it.
     */
    private static final int FILE_DOWNLOAD_LOADER = 0;
    private static final String ARG_FILE_URL = "file_url";
    /**
     * Bundle key that carries mFileRequested across recreation.
     */
    private static final String STATE_FILE_REQUESTED = "file_requested";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private UiLifecycleHelper uiHelper;
    /**
     * True from a file link until its download is delivered. The loader delivers its file again
     * whenever the activity starts, which must not open the viewer again.
     */
    private boolean mFileRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_page);
        mWebView = (WebView) findViewById(R.id.result_page_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.result_page_progress);

        // With no session callback passed, the helper only tracks pending dialog calls here. It
        // needs each lifecycle method below forwarded to it.
        this.uiHelper = new UiLifecycleHelper(this, null);
        this.uiHelper.onCreate(savedInstanceState);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The app's agent is appended to the WebView default, for example "<default>; <app
        // agent>".
        mWebView.getSettings().setUserAgentString(
                String.format("%s; %s", mWebView.getSettings().getUserAgentString(), Utils.getUserAgent(this)));

        ShortcutAppWebChromeClient webChromeClient = new ShortcutAppWebChromeClient();
        webChromeClient.setProgressBar(mProgressBar);
        mWebView.setWebChromeClient(webChromeClient);

        ShortcutAppWebViewClient webViewClient = new ShortcutAppWebViewClient(this);
        // File links from the page arrive at onOpenFile.
        webViewClient.setCallbacks(this);
        webViewClient.setShareOnFacebookListener(new ShortcutAppWebViewClient.ShareOnFacebookListener() {
            @Override
            public void onShare(Map<String, String> sharingParams) {
                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ResultPageActivity.this)
                        .setDescription(sharingParams.get(ShortcutAppWebViewClient.FACEBOOK_DESCRIPTION))
                        .setName(sharingParams.get(ShortcutAppWebViewClient.FACEBOOK_NAME))
                        .setCaption(sharingParams.get(ShortcutAppWebViewClient.FACEBOOK_CAPTION))
                        .setLink(sharingParams.get(ShortcutAppWebViewClient.FACEBOOK_URL))
                        .setPicture(sharingParams.get(ShortcutAppWebViewClient.FACEBOOK_IMAGE_URL))
                        .build();
                // Tracking the pending call lets onActivityResult match the share dialog's result
                // to it.
                uiHelper.trackPendingDialogCall(shareDialog.present());
            }
        });
        mWebView.setWebViewClient(webViewClient);
        // Page scripts reach the client's Facebook object under this interface name.
        mWebView.addJavascriptInterface(webViewClient.getFbJsInterface(), ShortcutAppWebViewClient.FACEBOOK_JS_INTERFACE);

        if (savedInstanceState == null) {
            // On a fresh start the intent must carry a data URI, or toString throws.
            mWebView.loadUrl(getIntent().getData().toString());
        } else {
            // Restoring brings back the page history instead of loading the intent URL again.
            mWebView.restoreState(savedInstanceState);
            mFileRequested = savedInstanceState.getBoolean(STATE_FILE_REQUESTED);
        }
        // Reconnects to a download that was started before the activity was recreated
        if (getSupportLoaderManager().getLoader(FILE_DOWNLOAD_LOADER) != null) {
            // initLoader reuses the existing loader and does not call onCreateLoader, so the null
            // args are never read.
            getSupportLoaderManager().initLoader(FILE_DOWNLOAD_LOADER, null, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so a changed orientation setting takes effect on return.
        Utils.setOrientationBasedOnSetting(this);
        this.uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.uiHelper.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page history that restoreState reads back in onCreate.
        mWebView.saveState(outState);
        outState.putBoolean(STATE_FILE_REQUESTED, mFileRequested);
        this.uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.uiHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets a pending Facebook share dialog started from the page complete.
        this.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e(TAG, String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                LogUtils.LOGD(TAG, "Shared on Facebook");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            // Returning true consumes the key, so the activity is not finished.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_FILE_PROGRESS:
                dialog = Utils.createLoadingDialog(this, R.string.downloading_pdf);
                // Cancelling the progress dialog also stops the download.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mFileRequested = false;
                        // Destroying the loader stops the download and drops its result. The flag
                        // is cleared first, so a late delivery would be ignored anyway.
                        getSupportLoaderManager().destroyLoader(FILE_DOWNLOAD_LOADER);
                    }
                });
                break;
            case DIALOG_SERVICE_ERROR:
                dialog = Utils.createErrorDialog(this, R.string.error_service);
                break;
            case DIALOG_NO_FILE_READER_ERROR:
                dialog = Utils.createErrorDialog(this, R.string.error_no_pdf_reader);
                break;
            default:
                // Unknown ids go to the default implementation.
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public void onOpenFile(String url) {
        LogUtils.LOGD(TAG, "Opening file " + url);
        Bundle args = new Bundle();
        args.putString(ARG_FILE_URL, url);
        // Set before the loader starts, so its first delivery is accepted.
        mFileRequested = true;
        showDialog(DIALOG_FILE_PROGRESS);
        // restartLoader discards any earlier download, so tapping a second file link replaces the
        // first one.
        getSupportLoaderManager().restartLoader(FILE_DOWNLOAD_LOADER, args, this);
    }

    @Override
    public Loader<FileDownloadLoader.FileLocation> onCreateLoader(int id, Bundle args) {
        // The loader writes into the store directory, which it also creates.
        Utils.getStoreDir(this).mkdirs();
        // The args always come from onOpenFile, the only place that creates this loader.
        return new FileDownloadLoader(this, args.getString(ARG_FILE_URL));
    }

    @Override
    public void onLoadFinished(Loader<FileDownloadLoader.FileLocation> loader, FileDownloadLoader.FileLocation data) {
        // Skips deliveries that nobody asked for: the redelivery when the activity starts again,
        // or one after a cancel.
        if (!mFileRequested) {
            return;
        }
        // Cleared before the viewer opens, so the next redelivery of the same file does nothing.
        mFileRequested = false;
        dismissDialog(DIALOG_FILE_PROGRESS);
        if (data == null) {
            // A null location means the download failed.
            showDialog(DIALOG_SERVICE_ERROR);
        } else {
            startFileViewer(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<FileDownloadLoader.FileLocation> loader) {
    }

    private void startFileViewer(FileDownloadLoader.FileLocation file) {
        String contentType = file.contentType;
        // Without a Content-Type from the server the type follows the file's extension.
        if (contentType == null) {
            // For example, a path ending in ".pdf" gives "application/pdf". An unknown extension
            // leaves the type null.
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.path));
        }
        Intent target = new Intent(Intent.ACTION_VIEW);
        // Normalizing drops parameters such as "; charset=UTF-8" from the type.
        target.setDataAndTypeAndNormalize(Uri.fromFile(new File(file.path)), contentType);
        try {
            startActivity(target);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the type, for example when there is no PDF
            // reader.
            showDialog(DIALOG_NO_FILE_READER_ERROR);
        }
    }
}
