/*
 * Lets callers pause or resume an adapter's thumbnails and request a data refresh.
 */
package com.evvivia.kooaba.paperboy.widget;

public interface PausableThumbnailAdapter {

    void setThumbnailsPaused(boolean pauseThumbnails);
    
    void notifyDataSetChanged();
    
}
