package com.zalsafen.shortcut.app.util;

import java.util.Locale;

/**
 * Utility class related to user or app language
 * 
 */

public class LanguageUtils {
    /**
     * Get user language information
     * 
     * @return language based on current user locale configuration
     */
    public static String getUserLanguage() {
        // The value is read on every call, so a change of the default locale applies at once. It
        // is a code such as "en", not a display name.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get language used by the app
     * 
     * @return app language. Default to locale setting (changeable by user) but
     *         could for example be fixed to a specific language.
     */
    public static String getAppLanguage() {
        return getUserLanguage();
    }
}
