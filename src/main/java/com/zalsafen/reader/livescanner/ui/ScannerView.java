package com.zalsafen.reader.livescanner.ui;

import android.app.Activity;
import android.graphics.Bitmap;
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

    /** Set from the location task's thread, read for every query. */
    private volatile Location mLocation;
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

    /**
     * @param location sent with the image queries that follow, may be null
     */
    public void setLocation(Location location) {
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
                return toJpeg(data, width, height);
            }
        };
        mRecognitionTask.execute();
    }

    /**
     * Turns an NV21 preview frame into a JPEG. The pixels are converted here rather than by
     * YuvImage.compressToJpeg, whose native encoder not every host has.
     */
    private static byte[] toJpeg(byte[] frame, int width, int height) {
        final int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // one V and U pair for every two pixels of every two rows
            final int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                final int luma = 1192 * Math.max((frame[y * width + x] & 0xff) - 16, 0);
                final int v = (frame[uvRow + (x & ~1)] & 0xff) - 128;
                final int u = (frame[uvRow + (x & ~1) + 1] & 0xff) - 128;
                final int r = clamp(luma + 1634 * v);
                final int g = clamp(luma - 833 * v - 400 * u);
                final int b = clamp(luma + 2066 * u);
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(
                Bitmap.CompressFormat.JPEG, PaperboyApplication.UPLOADED_JPG_QUALITY, jpeg);
        return jpeg.toByteArray();
    }

    /** Limits a colour value, in 18-bit fixed point, to its range. */
    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }
}
