package com.evvivia.kooaba.paperboy.widget;

import android.widget.AbsListView;

/**
 * Pauses the thumbnails of its adapter while the list flings. Once the list comes to rest the
 * thumbnails are resumed and the adapter refreshed, so the visible rows get theirs.
 */
public class PauseThumbnailsOnScrollListener implements AbsListView.OnScrollListener {

    private PausableThumbnailAdapter adapter;

    public void setAdapter(PausableThumbnailAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // No adapter is set until the list has been filled.
        if (adapter == null) {
            return;
        }

        if (scrollState == SCROLL_STATE_FLING) {
            adapter.setThumbnailsPaused(true);
        } else if (scrollState == SCROLL_STATE_IDLE) {
            adapter.setThumbnailsPaused(false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // only the scroll state matters
    }
}
