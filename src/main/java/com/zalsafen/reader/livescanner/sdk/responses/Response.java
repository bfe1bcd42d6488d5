package com.zalsafen.reader.livescanner.sdk.responses;

import com.zalsafen.reader.livescanner.sdk.KInfo;

/*
    Interface for a recognition response.
 */
public interface Response {
    /**
     * Reports whether the frame matched, along with the title and info for the match.
     */
    boolean isRecognized();
    String getTitle();
    KInfo getInfo();
}
