package com.zalsafen.reader.livescanner.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;

import com.zalsafen.reader.livescanner.sdk.KEvent;
import com.zalsafen.reader.livescanner.sdk.KEventListener;
import com.zalsafen.reader.livescanner.search.ImageRecognizer;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.shortcutreadersdk.R;

import java.util.Date;

/**
 * Recognizes one picture off the UI thread: first a QR code or barcode in it, then, when asked,
 * the picture itself through the query server. The outcome goes to the KEventListener, from the
 * background thread; a picture without a code that is not queried, and a cancelled task, report
 * nothing.
 */
abstract class RecognitionTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final KEventListener mListener;
    private final ImageRecognizer mImageRecognizer;
    private final Location mLocation;
    private final boolean mQueryImage;

    /**
     * @param location sent with the image query, may be null
     * @param queryImage whether the picture goes to image recognition when it holds no code
     */
    RecognitionTask(Context context, KEventListener listener, ImageRecognizer imageRecognizer,
            Location location, boolean queryImage) {
        mContext = context;
        mListener = listener;
        mImageRecognizer = imageRecognizer;
        mLocation = location;
        mQueryImage = queryImage;
    }

    /**
     * @return a search that is recognized only when a code was found
     */
    protected abstract Search recognizeCode() throws Exception;

    /**
     * @return the JPEG that a new search keeps and sends for image recognition
     */
    protected abstract byte[] getJpeg() throws Exception;

    @Override
    protected Void doInBackground(Void... params) {
        try {
            final Search qrSearch = recognizeCode();
            if (qrSearch.isRecognized()) {
                final Search search = createPendingSearch();
                search.modifyToQRSearch(qrSearch, BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.barcode_thumnbail));
                if (!isCancelled()) {
                    mListener.onImageRecognized(new KEvent(search));
                }
            } else if (mQueryImage) {
                mListener.onInfo("Sending picture for image recognition");
                final Search search = mImageRecognizer.query(mContext, createPendingSearch());
                if (isCancelled()) {
                    return null;
                }
                if (search.isRecognized()) {
                    mListener.onImageRecognized(new KEvent(search));
                } else {
                    mListener.onImageNotRecognized(new KEvent(search));
                }
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                mListener.onError(e);
            }
        }
        return null;
    }

    /**
     * Cancels the task, and the image query it may be waiting for.
     */
    void cancel() {
        cancel(true);
        mImageRecognizer.cancelRequest();
    }

    private Search createPendingSearch() throws Exception {
        final Search search = new Search(mContext.getString(R.string.image_not_sent), getJpeg(),
                new Date(), true);
        if (mLocation != null) {
            search.setLatitude(mLocation.getLatitude());
            search.setLongitude(mLocation.getLongitude());
        }
        return search;
    }
}
