/*
 * Takes a picture, or a search already stored in the database, and runs barcode recognition and
 * then image recognition on it in a background task. Depending on the result, the user is sent to
 * a QR result, to an item result, or to a no-match web page shown in this activity. onCreate
 * either launches the in-app capture activity into a temporary file, or queues a saved search ID
 * that onResume turns into a task; onActivityResult starts the task for a new picture. SearchTask
 * scales and rotates the picture, stores a new Search in the database, deletes the temporary file,
 * queries the recognizers, updates the stored row and hands the result to the UI thread. Across a
 * restart only the temp file URI and a search ID are kept, and the running task is cancelled and
 * rebuilt from them.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.location.LocationServiceConnection;
import com.evvivia.kooaba.paperboy.location.LocationUpdateService;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.webviews.ContentWebView;
import com.zalsafen.reader.livescanner.sdk.recognizers.ZXingRecognizer;
import com.zalsafen.reader.livescanner.search.ImageRecognizer;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.util.Utils;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.splunk.mint.Mint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * This activity takes a new image and executes first qr code recognition, and
 * in case this fails, image recognition. On first call it takes a camera image
 * and starts a new image search. On callback the image is stored in a new
 * {@link Search} object which is posted to the database. Then it starts
 * asynchronously an image search. Depending on the search result, it presents
 * to the user either the search result, a qr code, or a no-match page.
 * 
 */
public class SearchActivity extends Activity {

    /**
     * Intent action that makes onCreate start the capture activity for a new picture.
     */
    public static final String ACTION_SEARCH = "com.evvivia.kooaba.paperboy.action.SEARCH";

    /**
     * Intent action for a search already in the database, whose ID arrives in the STATE_SEARCH_ID
     * extra.
     */
    public static final String ACTION_SEND = "com.evvivia.kooaba.paperboy.action.SEND";

    /**
     * Request code matched in onActivityResult to recognise the capture result.
     */
    public static final int PICTURE_REQUEST = 1;

    /**
     * Dialog ID handled in onCreateDialog; closing the dialog either way finishes the activity.
     */
    public static final int DIALOG_IMAGE_UPLOAD_ERROR = 102;

    /**
     * Bundle and intent key for the search ID: an absent key means no task, 0 means a new search
     * from the camera file, and any other value is the database ID of a search to resume.
     */
    public static final String STATE_SEARCH_ID = "search_id";

    /**
     * Bundle key for the temp file URI, so the file can still be read or deleted after recreation.
     */
    public static final String STATE_CAMERA_RESULT = "camera_result";

    /**
     * Prefix of the temp file created by createCameraResult.
     */
    public static final String TMP_FILE_PREFIX = PaperboyApplication.APP_SHORT_NAME;

    protected LayoutInflater inflater;

    protected View mWebLayout;

    /**
     * Screen size in pixels, used as the size of the no-match layout added over the upload layout.
     */
    protected int screenHeight, screenWidth;

    protected ProgressBar searchingProgress;

    protected TextView searchingText;

    public ContentWebView contentWebView;

    /**
     * Set in onCreate to 70 percent of the screen size.
     */
    int webViewWidth, webViewHeight;

    /**
     * The current background task, or null; set by onActivityResult and restoreSearchTask and
     * cleared when a running task is cancelled.
     */
    private SearchTask searchTask;

    /**
     * File URI of the temp file the capture activity writes the full-size picture to; null before
     * creation and after deleteRawCameraResult.
     */
    private Uri rawCameraResult;

    /**
     * Bundle waiting to be restored on the next onResume; set for the send action and by
     * onSaveInstanceState, and cleared once used.
     */
    private Bundle savedState;

    /**
     * Database access used both on the UI thread (fetchSearch) and from the task's background
     * thread (insert, update, delete).
     */
    private DatabaseAdapterDecorator databaseAdapter = new DatabaseAdapterDecorator(
            new SimpleDatabaseAdapter(SearchActivity.this));

    /**
     * True only while bound to LocationUpdateService, so onDestroy unbinds at most once and
     * createAndSaveNewSearch asks for a location only when bound.
     */
    protected boolean locationServiceStarted;

    protected Location location;

    protected LocationServiceConnection serviceConnection = new LocationServiceConnection();

    /**
     * Created with the activity on the UI thread, so runnables posted by showPreview from the
     * background task run there.
     */
    private Handler handler = new Handler();

    protected SurfaceView surfaceView;

    protected SurfaceHolder surfaceHolder;

    protected byte[] rawImage;

    protected Point framingResolution;

    protected Rect framingRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.leaveBreadcrumb("start camera activity");

        setContentView(R.layout.upload);

        final WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = Utils.getScreenResolution(manager).x;
        screenHeight = Utils.getScreenResolution(manager).y;
        // Each dimension is truncated to 70 percent; a 1080x1920 screen gives 756x1344.
        webViewWidth = (int) (screenWidth * 0.7);
        webViewHeight = (int) (screenHeight * 0.7);

        inflater = getLayoutInflater();

        // The no-match page is inflated over the upload layout at full screen size and loaded now,
        // so openNoMatch only has to show it.
        mWebLayout = inflater.inflate(R.layout.content_page, null);
        getWindow().addContentView(mWebLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));

        contentWebView = new ContentWebView(
                (WebView) mWebLayout.findViewById(R.id.content_webview), this);
        contentWebView.loadPage();

        searchingProgress = (ProgressBar) findViewById(R.id.progress_indeterminate);
        searchingText = (TextView) findViewById(R.id.progress_text);

        // Location is on by default: the service is bound unless the enable_gps preference is
        // false, and BIND_AUTO_CREATE creates it if needed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("enable_gps", true)) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("binding LocationUpdateService");
            }
            bindService(new Intent(this, LocationUpdateService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
            locationServiceStarted = true;
        }

        // Only a fresh start reads the intent; after recreation the saved bundle drives the task
        // through onRestoreInstanceState, so the camera is not opened a second time.
        if (savedInstanceState == null) {
            if (ACTION_SEND.equals(getIntent().getAction())) {
                Log.d("SEARCH_ACTIVITY", "ACTION_SEND");
                // A missing extra yields 0, the same value restoreSearchTask uses for a search that
                // has not been created yet.
                final long searchId = getIntent().getLongExtra(STATE_SEARCH_ID, 0);
                LogUtils.logInfo("Creating " + getClass().getSimpleName() + " to execute search "
                        + searchId);
                // The ID goes into savedState so onResume starts the task through the same
                // restoreSearchTask path that is used after a restart.
                savedState = new Bundle();
                savedState.putLong(STATE_SEARCH_ID, searchId);
            } else if (ACTION_SEARCH.equals(getIntent().getAction())) {
                Log.d("SEARCH_ACTIVITY", "ACTION_SEARCH");
                LogUtils.logInfo("Creating " + getClass().getSimpleName() + " to take new picture");
                // No task starts here; onActivityResult starts it once the picture has been taken.
                startCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress indicator reappears on each resume; openNoMatch hides it again when the
        // no-match page is shown.
        searchingProgress.setVisibility(View.VISIBLE);
        searchingText.setVisibility(View.VISIBLE);
        if (savedState != null) {
            restoreLocalState(savedState);
            // Restored once; a later resume starts no second task.
            savedState = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running recognition so no result screen opens after destruction; the returned ID
        // is not needed here.
        cancelSearchTaskAndReturnSearchId();

        if (locationServiceStarted) {
            LogUtils.logDebug("Unbinding LocationUpdateService");
            unbindService(serviceConnection);
            locationServiceStarted = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        saveCameraResult(savedInstanceState);
        saveSearchTask(savedInstanceState);

        // saveSearchTask has just cancelled the running task, so keeping this bundle lets onResume
        // restart it if the activity returns without being recreated.
        savedState = savedInstanceState;

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // On recreation this restores the URI and restarts the task, and clearing savedState keeps
        // the following onResume from starting a second task from the same data.
        restoreLocalState(savedInstanceState);

        savedState = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels a running task before finishing, so no result activity is started after
            // the user has left.
            cancelSearchTaskAndReturnSearchId();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered here locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICTURE_REQUEST) {
            // On a cancelled capture the temp file from createCameraResult is deleted before
            // finishing; result codes other than cancelled and OK do nothing.
            if (resultCode == RESULT_CANCELED) {
                if (LogUtils.isDebugLog()) {
                    LogUtils.logDebug("Camera activity cancelled");
                }
                deleteRawCameraResult();
                finish();
            }

            // The picture is now in the temp file at rawCameraResult, which the no-argument
            // SearchTask reads in scale.
            if (resultCode == RESULT_OK) {
                // ok, start searching
                searchTask = (SearchTask) new SearchTask().execute();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Shared by the dialog's button; the cancel listener below also finishes, so the error
        // dialog always ends the search screen.
        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        Dialog dialog;
        if (id == DIALOG_IMAGE_UPLOAD_ERROR) {
            AlertDialog errorDialog = com.evvivia.kooaba.paperboy.util.Utils.createErrorDialog(
                    SearchActivity.this, R.string.error_uploading, finishListener);
            dialog = errorDialog;
            errorDialog.setTitle(R.string.error_title);
            errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface cancelledDialog) {
                    finish();
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Deletes the temp file if there is one and clears the URI, so repeated calls do nothing; a
     * failed delete is only logged.
     */
    private void deleteRawCameraResult() {
        if (rawCameraResult != null) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Removing full sized camera result from " + rawCameraResult);
            }
            File file = new File(rawCameraResult.getPath());
            boolean result = file.delete();
            if (!result) {
                LogUtils.logInfo("Could not delete file" + rawCameraResult.getPath());
            }
            rawCameraResult = null;
        }
    }

    /**
     * Creates an empty temp file with TMP_FILE_PREFIX and the default .tmp suffix in the default
     * temp directory and keeps its file URI; on an I/O error it logs, returns false and leaves
     * rawCameraResult unchanged.
     */
    private boolean createCameraResult() {
        boolean result;
        try {
            rawCameraResult = Uri.fromFile(File.createTempFile(TMP_FILE_PREFIX, null));
            result = true;
        } catch (IOException e) {
            LogUtils.logError("Could not create temp file", e);
            result = false;
        }
        return result;
    }

    /**
     * setPackage limits the capture intent to this app's own package, and EXTRA_OUTPUT passes the
     * temp file URI as the place for the picture; nothing starts when the temp file cannot be
     * created.
     */
    public void startCamera() {
        if (createCameraResult()) {
            Intent pictureIntent = new Intent("com.evvivia.kooaba.paperboy.action.IMAGE_CAPTURE");
            pictureIntent.setPackage(getApplication().getPackageName());
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, rawCameraResult);
            startActivityForResult(pictureIntent, PICTURE_REQUEST);
            Mint.leaveBreadcrumb("start camera");
        }
    }

    /**
     * Decodes encoded image bytes, such as the stored image of a resumed search, into a bitmap
     * before posting it.
     */
    void showPreview(byte[] img) {
        showPreview(BitmapFactory.decodeByteArray(img, 0, img.length));
    }

    /**
     * Called from the background task, so the view update is posted to the UI-thread handler
     * instead of touching the view directly.
     */
    void showPreview(final Bitmap img) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ImageView imageView = (ImageView) findViewById(R.id.upload_image);
                imageView.setImageBitmap(img);
            }
        });
    }

    /**
     * Chooses one of three routes: the QR result activity with the decoded URL, the result
     * activity built by Utils for a recognized item, or the no-match page. The first two finish
     * this activity; the no-match case keeps it open to show the page.
     */
    private void showSearchResult(Search search) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Showing search result");
        }

        if (search.isQrcode()) {
            Intent in = new Intent(SearchActivity.this, QrResultActivity.class);
            in.putExtra("url", search.getUrl());
            startActivity(in);

            EventTracker.getTracker().sendEvent(SearchActivity.this,
                    EventTracker.EventType.VIEW_QR_CODE, search.getItemUuid(), search.getUrl());
            Mint.leaveBreadcrumb("Show qr code");

            finish();

        } else if (search.isRecognized()) {
            startActivity(com.evvivia.kooaba.paperboy.util.Utils.createResultStartingIntent(
                    SearchActivity.this, search));
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Result activity started");
            }

            // A recognized search without a URL is logged as a chooser for several results, and
            // the view event is only sent when a URL exists.
            if (search.getUrl() != null) {
                EventTracker.getTracker().sendEvent(SearchActivity.this,
                        EventTracker.EventType.VIEW_ITEM, search.getItemUuid(), search.getUrl());
                Mint.leaveBreadcrumb("Show search result with url: " + search.getUrl());
            } else {
                Mint.leaveBreadcrumb("Show chooser for multiple results");
            }

            finish();
        } else {
            openNoMatch();
        }
    }

    private void showErrorDialog() {
        showDialog(DIALOG_IMAGE_UPLOAD_ERROR);
    }

    private void saveCameraResult(Bundle savedInstanceState) {
        // The URI may be null, for example after the file has already been deleted.
        savedInstanceState.putParcelable(STATE_CAMERA_RESULT, rawCameraResult);
    }

    private void restoreCameraResult(Bundle savedInstanceState) {
        rawCameraResult = savedInstanceState.getParcelable(STATE_CAMERA_RESULT);
    }

    private void saveSearchTask(Bundle outState) {
        // A finished or absent task saves nothing, so restoreSearchTask later reads -1 and starts
        // no task.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Saving task");
            }
            // Saving stops the running task and keeps only its search ID, so the task is rebuilt
            // by restoreSearchTask rather than carried across the restart. A task that is still
            // PENDING is not cancelled and is saved as 0.
            outState.putLong(STATE_SEARCH_ID, cancelSearchTaskAndReturnSearchId());
        }
    }

    /**
     * Only a RUNNING task is cancelled and dropped. getSearch waits on the task's mutex, so the
     * search read here is the one left after the preparation block of doInBackground. The result
     * is 0 when no task runs or it holds no search.
     */
    private long cancelSearchTaskAndReturnSearchId() {

        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel();
            final Search search = searchTask.getSearch();
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Got " + search + " while trying to cancel");
            }
            searchTask = null;
            // if search is null, then we are on the scaling phase,
            // in this case the search has no ID, and we need to exec it
            // again.
            if (search != null) {
                return search.getId();
            }
        }

        return 0L;
    }

    private void restoreLocalState(Bundle savedInstanceState) {
        restoreCameraResult(savedInstanceState);
        restoreSearchTask(savedInstanceState);
    }

    private void restoreSearchTask(Bundle savedInstanceState) {
        // The default of -1 separates a bundle with no saved task from a saved ID of 0.
        final long id = savedInstanceState.getLong(STATE_SEARCH_ID, -1);
        if (id != -1) {
            // A SearchTask was saved previously.
            if (id == 0) {
                // If it has id = 0, it means it was in the uploading state
                searchTask = (SearchTask) new SearchTask().execute();
            } else {
                // The search is read from the database on the UI thread and handed to the task, so
                // doInBackground skips scaling and only shows and, if still pending, recognizes
                // it.
                final Search search = databaseAdapter.fetchSearch(id);
                if (LogUtils.isDebugLog()) {
                    LogUtils.logDebug("Starting " + SearchTask.class.getSimpleName() + " with "
                            + search);
                }
                searchTask = (SearchTask) new SearchTask(search).execute();
            }
        }
    }

    private void openNoMatch() {
        // The isShown check keeps a repeated call from hiding the progress views again; the page
        // itself was loaded in onCreate.
        if (!contentWebView.isShown()) {
            contentWebView.show();
            searchingProgress.setVisibility(View.GONE);
            searchingText.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares the image of the currently active search and runs the
     * recognition. For a new search it needs the rawCameraResult, and for a
     * resumed search it needs the search. So we have one case when the search
     * is null, and one when the rawCameraResult is null.
     * 
     */
    private class SearchTask extends AsyncTask<Search, Void, Search> {

        /**
         * Used for synchronized access to search. We need to have the most
         * recent instance so in case on rotation or cancellation we can save
         * the state.
         */
        private Object mutex = new Object();

        /**
         * Null for a new picture until createAndSaveNewSearch sets it; executeSearch may replace
         * it with the image recognizer's result, which the code allows to be null.
         */
        private Search search;

        /**
         * Its pending request is cancelled by cancel() together with the task.
         */
        private ImageRecognizer imageRecognizer = new ImageRecognizer();

        private ZXingRecognizer zXingRecognizer = new ZXingRecognizer();

        /**
         * Resumes a stored search; doInBackground shows its image and queries again only while it
         * is pending.
         */
        public SearchTask(Search search) {
            this.search = search;
        }

        /**
         * Processes a new picture read from rawCameraResult.
         */
        public SearchTask() {
        }

        @Override
        protected Search doInBackground(Search... params) {
            // Stays null on failure or cancellation; onPostExecute shows the error dialog for a
            // null result of a task that was not cancelled.
            Search result = null;

            try {
                synchronized (mutex) {
                    if (search == null) {
                        // A new Search was created (ACTION_SEARCH).
                        Bitmap img = scale();
                        img = fixRotation(img);
                        showPreview(img);
                        createAndSaveNewSearch(img);
                    } else {
                        if (LogUtils.isDebugLog()) {
                            LogUtils.logDebug("Resuming " + getClass().getSimpleName() + " with "
                                    + search);
                        }
                        // Kept for apps like SendTo which send just one image
                        // to recognize (ACTION_SEND)
                        showPreview(search.getImage());
                    }
                }
                // The cancel check sits outside the mutex, so a cancel during preparation takes
                // effect once the new search has been saved and before any query.
                if (isCancelled()) {
                    if (LogUtils.isDebugLog()) {
                        LogUtils.logDebug("Cancelling task after scaling");
                    }
                } else if (!search.isPending() || executeSearch()) {
                    // Reached when the search was no longer pending, so it is shown without a new
                    // query, or when executeSearch stored a result; a cancel during the query
                    // still drops it.
                    if (isCancelled()) {
                        if (LogUtils.isDebugLog()) {
                            LogUtils.logDebug("Cancelling task after search");
                        }
                    } else {
                        result = search;
                    }
                }
            } catch (Exception e) {
                // Every exception ends the task with a null result, including a
                // FileNotFoundException from scale and the IllegalArgumentException thrown in
                // executeSearch.
                LogUtils.logError("Exception scaling original image", e);
            }

            return result;
        }

        /**
         * cancel(true) marks the task cancelled and interrupts its thread, and cancelRequest also
         * asks the image recognizer to stop a query in flight.
         */
        public void cancel() {
            LogUtils.logDebug("Cancelling " + getClass().getSimpleName());
            cancel(true);
            imageRecognizer.cancelRequest();
        }

        /**
         * First look for a barcode, then try to recognize the object.
         */
        private boolean executeSearch() {
            // Returns false on an I/O error from either recognizer or when no search is left after
            // the query.
            boolean result = false;

            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Searching");
            }

            try {

                // The barcode recognizer works on the stored image bytes; when it finds a code,
                // the current search takes over its data plus a fixed barcode thumbnail instead of
                // going to image recognition.
                Search qrSearch = zXingRecognizer.recognize(search.getImage());
                if (qrSearch.isRecognized()) {
                    final Bitmap barcodeBitmap = BitmapFactory.decodeResource(getBaseContext()
                            .getResources(), R.drawable.barcode_thumnbail);

                    search.modifyToQRSearch(qrSearch, barcodeBitmap);

                } else {
                    // The image recognizer returns a Search that replaces the field; the null
                    // check below covers a null return.
                    search = imageRecognizer.query(SearchActivity.this, search);
                }

            } catch (IOException e) {
                return result;
            }

            if (search != null) {
                if (LogUtils.isDebugLog()) {
                    LogUtils.logDebug("Updating search");
                }

                // A false return from the update throws, which doInBackground catches, so the task
                // then ends with the error dialog.
                if (databaseAdapter.updateSearchResult(search.getId(), search)) {
                    // A search whose title equals the not-recognized string is deleted from the
                    // database right after its update, while the task still returns it for the
                    // no-match page.
                    if (getResources().getString(R.string.image_not_recognized_title).equals(
                            search.getTitle())) {
                        databaseAdapter.deleteSearchResult(search.getId());
                    }
                    // if recognized, then give feedback to the user
                    if (search.isRecognized()) {

                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(SearchActivity.this);
                        // Vibration on recognition is on unless the vibrate_on_recognition
                        // preference is false.
                        final boolean feedback = prefs.getBoolean("vibrate_on_recognition", true);
                        if (feedback) {
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(PaperboyApplication.VIBRATE_TIME_MILLIS);
                        }
                    }

                    result = true;
                } else {
                    throw new IllegalArgumentException("Nothing to update");
                }
            }

            return result;
        }

        /**
         * Scales the camera image to the size suitable for upload
         * 
         * @return the scaled image
         * @throws FileNotFoundException
         */
        private Bitmap scale() throws FileNotFoundException {
            // Reads the full-size picture behind rawCameraResult through UriImage and passes
            // UPLOADED_JPG_MAX_WIDTH_HEIGHT to getScaledImage.
            com.zalsafen.reader.livescanner.search.ImageScaler imageScaler = new UriImage(
                    rawCameraResult, SearchActivity.this);
            return imageScaler.getScaledImage(PaperboyApplication.UPLOADED_JPG_MAX_WIDTH_HEIGHT);
        }

        /**
         * Rotates the image depending on its shape and the display orientation
         * 
         * @param img
         *            the image
         * @return the rotated image
         * @throws IOException
         */
        private Bitmap fixRotation(Bitmap img) throws IOException {
            final WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Display display = mgr.getDefaultDisplay();
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Display orientation is " + display.getOrientation());
            }

            final Matrix matrix = new Matrix();

            int rotation = 0;

            // Example: a 1600x1200 picture with the display at ROTATION_0 is landscape and gets 90
            // degrees; a 1200x1600 picture at ROTATION_90 gets -90. Other combinations, such as
            // landscape at ROTATION_90, keep 0.
            if (img.getWidth() > img.getHeight()) {
                // Landscape
                if (display.getOrientation() == Surface.ROTATION_0) {
                    rotation = 90;
                } else if (display.getOrientation() == Surface.ROTATION_270) {
                    rotation = 180;
                }
            } else {
                // Portrait
                if (display.getOrientation() == Surface.ROTATION_90) {
                    rotation = -90;
                } else if (display.getOrientation() == Surface.ROTATION_270) {
                    rotation = 90;
                }
            }

            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Preview image will be rotated by " + rotation + " degrees");
            }

            matrix.postRotate(rotation);

            // With filtering on, this returns a new bitmap; a 90 degree turn swaps the sides, so
            // 1600x1200 becomes 1200x1600, and a rotation of 0 uses an identity matrix.
            return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }

        private void createAndSaveNewSearch(Bitmap img) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Creating and saving new search");
            }
            // The rotated bitmap is compressed to JPEG at UPLOADED_JPG_QUALITY, and these bytes
            // become the search's image.
            final ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, PaperboyApplication.UPLOADED_JPG_QUALITY,
                    imgBytes);
            // The new search is titled with the image_not_sent string and stamped with the current
            // date.
            search = new Search(getString(R.string.image_not_sent), imgBytes.toByteArray(),
                    new Date(), true);

            // If enabled, get current location and set it in the search
            // parameters
            if (locationServiceStarted) {
                // Only latitude and longitude are copied; a null location leaves the search
                // without coordinates.
                Location location = serviceConnection.getLocationUpdateService()
                        .getCurrentLocation();
                if (location != null) {
                    search.setLatitude(location.getLatitude());
                    search.setLongitude(location.getLongitude());
                }
            }

            // Stored before recognition, so the row exists when executeSearch later updates it by
            // the search's ID.
            databaseAdapter.insertSearch(search);

            // The full-size file is no longer needed once the scaled JPEG is held by the search.
            deleteRawCameraResult();
        }

        @Override
        protected void onPostExecute(Search result) {
            super.onPostExecute(result);

            // Runs on the UI thread, and a task that was cancelled shows nothing.
            if (!isCancelled()) {
                if (result == null) {
                    // A picture that could not be prepared leaves no camera file behind.
                    deleteRawCameraResult();
                    showErrorDialog();
                } else {
                    showSearchResult(result);
                }
            }
        }

        /**
         * Uses the same mutex as the preparation block in doInBackground, so a caller waits until
         * a new search has been created and saved.
         */
        public Search getSearch() {
            synchronized (mutex) {
                return search;
            }
        }
    }
}
