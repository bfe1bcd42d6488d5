/*
 * Unchecked exception that carries the text of a web console error for crash reporting.
 */
package com.evvivia.kooaba.paperboy.webviews;

public class ShortcutAppWebError extends RuntimeException {
    public ShortcutAppWebError(String errStr) {
        super(errStr);
    }
}
