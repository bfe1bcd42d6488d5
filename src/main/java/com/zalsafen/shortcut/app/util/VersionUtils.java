package com.zalsafen.shortcut.app.util;

import com.evvivia.kooaba.paperboy.PaperboyApplication;

/**
 * Util class for Versions, such as headers setting.
 * 
 */
public class VersionUtils {
    
    /**
     * Get a version string for use in request headers
     * @return string such as "Shortcut/1.0(100)"
     */
    public static String getXHeaderVersionString() {
        // Both values go into a request header unescaped, with the code in parentheses and no
        // space before it.
        return "Shortcut/" + PaperboyApplication.VERSION_NAME + "("
                + PaperboyApplication.VERSION_CODE + ")";
    }
}
