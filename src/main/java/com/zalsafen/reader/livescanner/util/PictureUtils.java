package com.zalsafen.reader.livescanner.util;

import android.view.OrientationEventListener;

public final class PictureUtils {

    // Rounds orientation to the nearest 90th degree
    public static int roundOrientation(final int orientationInput) {

        int orientation = orientationInput;
        // An unknown orientation defaults to 0
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            orientation = 0;
        }

        // Negative inputs other than -1 stay negative here and round to 0; 315 to 359 keep the
        // initial 0, e.g. 400 -> 40 -> 0.
        orientation = orientation % 360;
        int roundedOrientation = 0;

        // round to nearest 90th degree
        if (orientation < 45) {
            roundedOrientation = 0;
        } else if (orientation < 135) {
            roundedOrientation = 90;
        } else if (orientation < 225) {
            roundedOrientation = 180;
        } else if (orientation < 315) {
            roundedOrientation = 270;
        }
        return roundedOrientation;
    }
}
