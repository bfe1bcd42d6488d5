/*
 * Receives recognition outcomes as KEvent objects, plus info messages, errors, and notices that
 * recognition paused or continued.
 */
package com.zalsafen.reader.livescanner.sdk;

public interface KEventListener {
    void onImageRecognized( KEvent kEvent );
    void onImageNotRecognized( KEvent kEvent );
    void onInfo(String message);
    void onError(Exception e);
    void onPauseKooabaRecognition(String message);
    void onContinueKooabaRecognition(String message);
}
