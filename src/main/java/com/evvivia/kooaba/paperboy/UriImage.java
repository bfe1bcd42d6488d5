/*
 * Supplies the superclass with the image behind a URI, read through the content resolver of the
 * given context.
 */
package com.evvivia.kooaba.paperboy;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The picture behind a URI, for example the file the camera wrote.
 */
public class UriImage extends com.zalsafen.reader.livescanner.search.ImageScaler {
    private final Uri uri;
    private final Context context;

    public UriImage(final Uri uri, final Context context) {
        this.uri = uri;
        this.context = context;
    }

    @Override
    protected InputStream openImageInputStream() throws FileNotFoundException {
        // Each call opens a new stream for the caller to close. A URI with nothing behind it
        // throws FileNotFoundException to the caller.
        return context.getContentResolver().openInputStream(uri);
    }
}
