package com.zalsafen.reader.livescanner.ui;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalsafen.reader.livescanner.sdk.KEvent;
import com.zalsafen.reader.livescanner.sdk.KEventListener;
import com.zalsafen.reader.livescanner.search.ImageRecognizer;
import com.zalsafen.reader.livescanner.sdk.recognizers.ZXingRecognizer;
import com.zalsafen.shortcutreadersdk.R;

import java.io.IOException;

/**
 * Common part of the scanner and camera screens: the camera with its preview surface, the info
 * and change-mode buttons, and the recognition reports. The recognition reports from its
 * background thread; every report is handed to the activity's Callbacks on the UI thread.
 */
public abstract class AbstractCameraView implements KEventListener, SurfaceHolder.Callback {

    public static final String LOG_TAG = AbstractCameraView.class.getSimpleName();

    /** Implemented by the activity that hosts the view. */
    public interface Callbacks {
        void onImageRecognized(KEvent event);
        void onImageNotRecognized(KEvent event);
        void onChangeCameraMode();
    }

    /** Told when the info page is to be opened or closed. */
    public interface InfoCallback {
        void onInfoViewOpen();
        void onInfoViewClose();
    }

    protected final Activity mActivity;
    protected final Callbacks mCallbacks;
    protected InfoCallback mInfoCallback;
    protected final ZXingRecognizer mZXingRecognizer = new ZXingRecognizer();
    protected final ImageRecognizer mImageRecognizer = new ImageRecognizer();
    protected Camera mCamera;
    protected RecognitionTask mRecognitionTask;
    /**
     * Set while no report may reach the activity: after a recognized search, and while paused.
     * Read and written on the UI thread only.
     */
    protected boolean mRecognitionPaused;

    private final Handler mHandler = new Handler();
    private SurfaceHolder mSurfaceHolder;
    private boolean mHasSurface;
    private boolean mPreviewing;

    /**
     * @param activity the host activity, which implements Callbacks
     */
    protected AbstractCameraView(Activity activity) {
        mActivity = activity;
        mCallbacks = (Callbacks) activity;
    }

    public void setInfoCallback(InfoCallback infoCallback) {
        mInfoCallback = infoCallback;
    }

    /**
     * Sets the layout as the activity's content and connects its preview and buttons.
     */
    @SuppressWarnings("deprecation")
    protected void setContentView(int layoutId) {
        mActivity.setContentView(layoutId);
        mSurfaceHolder = ((SurfaceView) mActivity.findViewById(R.id.camera_preview)).getHolder();
        mSurfaceHolder.addCallback(this);
        // needed by the camera preview before Android 3.0
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mActivity.findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoView();
            }
        });
        mActivity.findViewById(R.id.change_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onChangeCameraMode();
            }
        });
    }

    protected void openInfoView() {
        mInfoCallback.onInfoViewOpen();
    }

    protected void openCamera() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                // the camera is missing or used by another application
                onError(e);
            }
        }
    }

    /**
     * Starts the preview once both the camera and the preview surface are there; the surface
     * calls this again when it is created.
     */
    protected void startPreview() {
        if (mCamera == null || !mHasSurface || mPreviewing) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            mPreviewing = true;
        } catch (IOException e) {
            onError(e);
        }
    }

    protected void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    protected void releaseCamera() {
        stopPreview();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        mHasSurface = false;
    }

    /**
     * Called on the UI thread when a recognition has ended without a recognized search.
     */
    protected void onRecognitionEnded() {
    }

    @Override
    public void onImageRecognized(final KEvent kEvent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mRecognitionPaused) {
                    // one result per screen: nothing more is reported after it
                    mRecognitionPaused = true;
                    mCallbacks.onImageRecognized(kEvent);
                }
            }
        });
    }

    @Override
    public void onImageNotRecognized(final KEvent kEvent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRecognitionEnded();
                if (!mRecognitionPaused) {
                    mCallbacks.onImageNotRecognized(kEvent);
                }
            }
        });
    }

    @Override
    public void onInfo(String message) {
        Log.d(LOG_TAG, message);
    }

    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "Recognition failed", e);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRecognitionEnded();
            }
        });
    }

    @Override
    public void onPauseKooabaRecognition(String message) {
        Log.d(LOG_TAG, "Recognition paused: " + message);
        mRecognitionPaused = true;
    }

    @Override
    public void onContinueKooabaRecognition(String message) {
        Log.d(LOG_TAG, "Recognition continued: " + message);
        mRecognitionPaused = false;
    }
}
