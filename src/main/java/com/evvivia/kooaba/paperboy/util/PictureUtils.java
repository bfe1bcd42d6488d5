package com.evvivia.kooaba.paperboy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Holds only static helpers for the stored search pictures.
 */
public final class PictureUtils {

	/**
	 * Creates a square thumbnail of a JPEG picture, cropped at its center.
	 * 
	 * @param jpeg the compressed picture
	 * @param size the width and height of the thumbnail in pixels
	 * @return the thumbnail, or null when there is no picture or it cannot be decoded
	 */
	public static Bitmap generateThumbnail(byte[] jpeg, int size) {
		if (jpeg == null || jpeg.length == 0) {
			return null;
		}

		// The bounds are read first so the picture is decoded at the largest power of two
		// reduction whose shorter side still covers the thumbnail.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		int shorterSide = Math.min(options.outWidth, options.outHeight);
		if (shorterSide <= 0) {
			LogUtils.logWarn("Could not decode picture for thumbnail");
			return null;
		}

		int sampleSize = 1;
		while (shorterSide / (sampleSize * 2) >= size) {
			sampleSize *= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (picture == null) {
			LogUtils.logWarn("Could not decode picture for thumbnail");
			return null;
		}

		return ThumbnailUtils.extractThumbnail(picture, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
