package com.zalsafen.reader.livescanner.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;

import com.evvivia.kooaba.paperboy.ByteArrayImage;
import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.util.PictureUtils;
import com.zalsafen.shortcutreadersdk.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The take-a-picture screen. The shutter or the camera key takes a picture, which is turned by
 * the device orientation, scaled for upload and recognized as a new search. When the activity
 * was started for a picture file (MediaStore.EXTRA_OUTPUT), the picture is written there instead
 * and the activity returns it.
 */
public class CameraView extends AbstractCameraView implements Camera.PictureCallback {

    private final OrientationEventListener mOrientationListener;
    /** Device orientation in degrees, or ORIENTATION_UNKNOWN. */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /** Angle of the camera sensor to the device's natural orientation. */
    private int mCameraOrientation;
    /** Set from the shutter until the picture's recognition has ended. */
    private boolean mTakingPicture;

    /**
     * @param activity the host activity, which implements Callbacks
     */
    public CameraView(Activity activity) {
        super(activity);
        mOrientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                mOrientation = orientation;
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.camera_view);
        mActivity.findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    public void onResume() {
        mTakingPicture = false;
        onContinueKooabaRecognition("camera resumed");
        mOrientationListener.enable();
        openCamera();
        if (Camera.getNumberOfCameras() > 0) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            mCameraOrientation = info.orientation;
        }
        startPreview();
    }

    public void onPause() {
        onPauseKooabaRecognition("camera paused");
        mOrientationListener.disable();
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
        if (mRecognitionTask != null) {
            mRecognitionTask.cancel();
        }
    }

    /**
     * The camera key takes a picture and is handled; other keys are not.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            if (event.getRepeatCount() == 0) {
                takePicture();
            }
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_CAMERA;
    }

    private void takePicture() {
        if (mCamera == null || mTakingPicture) {
            return;
        }
        mTakingPicture = true;
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        // the preview stops with the picture; it runs again behind the next screen
        camera.startPreview();
        final Uri output = mActivity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            returnPicture(data, output);
            return;
        }
        final int rotation = (mCameraOrientation + PictureUtils.roundOrientation(mOrientation)) % 360;
        mRecognitionTask = new RecognitionTask(mActivity, this, mImageRecognizer, null, true) {
            private byte[] mJpeg;

            @Override
            protected Search recognizeCode() throws Exception {
                return mZXingRecognizer.recognize(getJpeg());
            }

            @Override
            protected byte[] getJpeg() throws Exception {
                if (mJpeg == null) {
                    mJpeg = turnAndScale(data, rotation);
                }
                return mJpeg;
            }
        };
        mRecognitionTask.execute();
    }

    @Override
    protected void onRecognitionEnded() {
        mTakingPicture = false;
    }

    /**
     * Scales the picture so that its longer side is at most UPLOADED_JPG_MAX_WIDTH_HEIGHT and
     * turns it clockwise by the given angle.
     */
    private static byte[] turnAndScale(byte[] picture, int rotation) throws IOException {
        Bitmap bitmap = new ByteArrayImage(picture).getScaledImage(
                PaperboyApplication.UPLOADED_JPG_MAX_WIDTH_HEIGHT);
        if (rotation != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, PaperboyApplication.UPLOADED_JPG_QUALITY, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Writes the picture to the requested file and finishes the activity with it.
     */
    private void returnPicture(byte[] picture, Uri output) {
        int result = Activity.RESULT_OK;
        try {
            final FileOutputStream out = new FileOutputStream(output.getPath());
            try {
                out.write(picture);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write the picture to " + output, e);
            result = Activity.RESULT_CANCELED;
        }
        mActivity.setResult(result);
        mActivity.finish();
    }
}
