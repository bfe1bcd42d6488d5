package com.zalsafen.reader.livescanner.ui;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.shortcutreadersdk.R;

import java.io.ByteArrayOutputStream;

/**
 * The live scanning screen. Every preview frame is searched for a QR code, and at a steady
 * interval a frame goes as JPEG, with the location, to image recognition. One frame is recognized
 * at a time; frames that arrive meanwhile are skipped. Recognition is paused while the info page
 * is open.
 */
public class ScannerView extends AbstractCameraView implements Camera.PreviewCallback {

    /** Time between two frames sent to image recognition. */
    private static final long IMAGE_QUERY_INTERVAL_MILLIS = 3000;

    private final Location mLocation;
    private boolean mInfoViewOpen;
    private long mNextImageQuery;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * @param activity the host activity, which implements Callbacks
     * @param location sent with the image queries, may be null
     */
    public ScannerView(Activity activity, Location location) {
        super(activity);
        mLocation = location;
    }

    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.scanner_view);
    }

    public void onStart() {
        openCamera();
        if (mCamera != null) {
            final Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewCallback(this);
        }
    }

    public void onResume() {
        if (!mInfoViewOpen) {
            onContinueKooabaRecognition("scanner resumed");
        }
        startPreview();
    }

    public void onPause() {
        onPauseKooabaRecognition("scanner paused");
        stopPreview();
    }

    public void onStop() {
        releaseCamera();
    }

    @Override
    protected void openInfoView() {
        mInfoViewOpen = true;
        onPauseKooabaRecognition("info view open");
        super.openInfoView();
    }

    /**
     * Closes the info page and continues scanning.
     */
    public void closeInfoView() {
        mInfoViewOpen = false;
        mInfoCallback.onInfoViewClose();
        onContinueKooabaRecognition("info view closed");
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mRecognitionPaused
                || (mRecognitionTask != null && mRecognitionTask.getStatus() != AsyncTask.Status.FINISHED)) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        final boolean queryImage = now >= mNextImageQuery;
        if (queryImage) {
            mNextImageQuery = now + IMAGE_QUERY_INTERVAL_MILLIS;
        }
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mRecognitionTask = new RecognitionTask(mActivity, this, mImageRecognizer, mLocation, queryImage) {
            @Override
            protected Search recognizeCode() throws Exception {
                return mZXingRecognizer.recognize(data, width, height);
            }

            @Override
            protected byte[] getJpeg() {
                final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(
                        new Rect(0, 0, width, height), PaperboyApplication.UPLOADED_JPG_QUALITY, jpeg);
                return jpeg.toByteArray();
            }
        };
        mRecognitionTask.execute();
    }
}
