package com.zalsafen.reader.resultPage.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.zalsafen.shortcutreadersdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a local file in the background and delivers its path with the response
 * Content-Type; the file is deleted on reset or cancel.
 */
public class FileDownloadLoader extends AsyncTaskLoader<FileDownloadLoader.FileLocation> {

    public static final String LOG_TAG = FileDownloadLoader.class.getSimpleName();

    private static final String HTTP_CONTENT_TYPE = "Content-Type";

    public class FileLocation {

        public String path;
        public String contentType;

        public FileLocation(final String path, final String contentType) {
            this.path = path;
            this.contentType = contentType;
        }

    }

    private String mUrl;
    private String mFileBufferPath;
    private FileLocation mFileLocation;
    private boolean isLoadingSuccessful;

    public FileDownloadLoader(final Context context, final String url) {
        // Default target is the app_name folder in external storage, named after the URL's last
        // path segment.
        this(context, url, generateLocalFilePathFromRemoteFileUri(context, url));
    }

    public FileDownloadLoader(final Context context, final String url,
                                  final String fileBufferPath){
        super(context);
        this.mUrl = url;
        this.mFileBufferPath = fileBufferPath;
    }

    @Override
    public FileLocation loadInBackground() {
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            // Read before the body; null when the server sends no Content-Type header.
            final String contentType = urlConnection.getHeaderField(HTTP_CONTENT_TYPE);

            InputStream input = urlConnection.getInputStream();
            if (input != null) {
                File file = new File(mFileBufferPath);
                outputStream = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int read;

                // Stops at end of stream, where read returns -1.
                while ((read = input.read(buffer)) > 0)
                    outputStream.write(buffer, 0, read);

                outputStream.close();
                input.close();
                mFileLocation = new FileLocation(file.getPath(), contentType);
                // Set only after the whole body is written, so onStartLoading redelivers only a
                // complete download.
                isLoadingSuccessful = true;
                return mFileLocation;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error ", e);
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            // Closes the file if an exception left it open; after a successful download this
            // second close has no effect.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }
        }

        return null;
    }

    @Override
    public void deliverResult(FileLocation data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and clean up.
            releaseResources();
            return;
        }

        // File is only cleared from memory after calling {code}reset(){code}
        // We don't need to save the file
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered again without a new download.
        if (mFileLocation != null && isLoadingSuccessful) {
            // If we currently have an file, then immediately deliver it.
            deliverResult(mFileLocation);
        } else {
            // Otherwise, force an asynchronous load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mFileLocation'
        // if needed.
        if (mFileLocation != null) {
            // Must run before mFileLocation is cleared, because releaseResources deletes by that
            // path.
            releaseResources();
            mFileLocation = null;
        }
    }

    @Override
    public void onCanceled(FileLocation data) {
        // Since the Loader is canceled, we should clear the file.
        super.onCanceled(data);
        // Deletes the file of the last successful load, not the canceled data, and forgets it, so
        // the next start downloads again.
        releaseResources();
        mFileLocation = null;
    }

    protected void releaseResources() {
        // Deletes the downloaded file, if there is one.
        if (mFileLocation == null) {
            return;
        }
        new File(mFileLocation.path).delete();
    }

    protected static String generateLocalFilePathFromRemoteFileUri(final Context context,
                                                                   final String fileUri) {
        String dirname = context.getResources().getString(R.string.app_name);
        String filename = Uri.parse(fileUri).getLastPathSegment();
        if (filename != null) {
            // Keeps only the final name part of the segment.
            filename = new File(filename).getName();
        }
        new File(Environment.getExternalStorageDirectory() + "/" + dirname).mkdirs();
        return new File(Environment.getExternalStorageDirectory() + "/" + dirname, filename)
                .getPath();
    }
}
