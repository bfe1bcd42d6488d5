package com.zalsafen.reader.livescanner.sdk.recognizers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalsafen.reader.livescanner.search.Search;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Looks for a QR code or barcode in a picture or a camera preview frame.
 */
public class ZXingRecognizer implements Recognizer {

    private final MultiFormatReader reader = new MultiFormatReader();

    public ZXingRecognizer() {
        final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * Looks for a code in a JPEG picture.
     * 
     * @return a recognized QR search with the decoded text as URL and title, or a search that is
     *         not recognized
     */
    public Search recognize(byte[] jpeg) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return new Search();
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /**
     * Looks for a code in a camera preview frame in the NV21 format.
     */
    @Override
    public Search recognize(byte[] frame, int previewWidth, int previewHeight) throws Exception {
        return decode(new PlanarYUVLuminanceSource(frame, previewWidth, previewHeight, 0, 0,
                previewWidth, previewHeight, false));
    }

    private synchronized Search decode(LuminanceSource source) {
        final Search search = new Search();
        try {
            final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            search.setUrl(result.getText());
            search.setTitle(result.getText());
            search.setSearchTime(new Date());
            search.setRecognized(true);
            search.setIsQrcode(true);
        } catch (ReaderException e) {
            // no code in the picture
        } finally {
            reader.reset();
        }
        return search;
    }
}
