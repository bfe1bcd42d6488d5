package com.zalsafen.reader.livescanner.util;

import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class Utils {

    /**
     * Returns the size of the default display in pixels, width as x and height as y, in the
     * current orientation.
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenResolution(WindowManager windowManager) {
        final Display display = windowManager.getDefaultDisplay();
        return new Point(display.getWidth(), display.getHeight());
    }
}
