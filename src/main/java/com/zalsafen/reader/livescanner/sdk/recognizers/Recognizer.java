package com.zalsafen.reader.livescanner.sdk.recognizers;

import com.zalsafen.reader.livescanner.search.Search;

/*
    Runs recognition on a preview frame.
 */
public interface Recognizer {
    /**
     * frame holds the raw preview bytes for a previewWidth by previewHeight image. Any failure
     * is thrown.
     */
    Search recognize(byte[] frame, int previewWidth, int previewHeight) throws Exception;
}
