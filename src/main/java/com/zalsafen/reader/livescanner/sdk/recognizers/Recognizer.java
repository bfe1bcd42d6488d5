package com.zalsafen.reader.livescanner.sdk.recognizers;

import com.zalsafen.reader.livescanner.search.Search;

/*
    Runs recognition on a preview frame.
 */
public interface Recognizer {
    /**
     * frame holds the raw preview bytes for a preview_width by preview_height image. Any failure
     * is thrown.
     */
    Search recognize(byte[] frame, int preview_width, int preview_height) throws Exception;
}
