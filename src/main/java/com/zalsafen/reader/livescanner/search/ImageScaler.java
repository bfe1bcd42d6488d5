package com.zalsafen.reader.livescanner.search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image scaled down to a maximal size. Subclasses give the stream of the image; it is
 * opened twice, once for the size and once for the pixels.
 */
public abstract class ImageScaler {

    protected abstract InputStream openImageInputStream() throws FileNotFoundException;

    /**
     * Returns the image with its longer side at most maxWidthHeight, keeping its aspect ratio.
     * Smaller images keep their size. Returns null when the image cannot be decoded.
     */
    public Bitmap getScaledImage(int maxWidthHeight) throws FileNotFoundException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        final int longerSide = Math.max(options.outWidth, options.outHeight);
        if (longerSide <= 0) {
            return null;
        }

        // Sampling reads only every n-th pixel, which saves memory for large camera pictures. It
        // stops at the largest power of two that still leaves the image at least maxWidthHeight.
        int sampleSize = 1;
        while (longerSide / (sampleSize * 2) >= maxWidthHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap sampled = decode(options);
        if (sampled == null) {
            return null;
        }

        final int sampledLongerSide = Math.max(sampled.getWidth(), sampled.getHeight());
        if (sampledLongerSide <= maxWidthHeight) {
            return sampled;
        }
        final float factor = (float) maxWidthHeight / sampledLongerSide;
        final int width = Math.max(1, Math.round(sampled.getWidth() * factor));
        final int height = Math.max(1, Math.round(sampled.getHeight() * factor));
        final Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    private Bitmap decode(BitmapFactory.Options options) throws FileNotFoundException {
        final InputStream in = openImageInputStream();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
