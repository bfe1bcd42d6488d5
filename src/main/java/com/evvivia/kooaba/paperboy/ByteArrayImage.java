/*
 * Lets the image-scaling base class read an image from an in-memory byte array by opening a fresh
 * stream over those bytes on each request.
 */
package com.evvivia.kooaba.paperboy;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ByteArrayImage extends com.zalsafen.reader.livescanner.search.ImageScaler {
    private final byte[] imageBytes;

    public ByteArrayImage(final byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    @Override
    protected InputStream openImageInputStream() throws FileNotFoundException {
        return new ByteArrayInputStream(imageBytes);
    }
}
