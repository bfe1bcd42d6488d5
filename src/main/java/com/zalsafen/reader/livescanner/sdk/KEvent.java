package com.zalsafen.reader.livescanner.sdk;

import com.zalsafen.reader.livescanner.search.Search;

/**
 * A recognition event of the live scanner. It carries the search that was recognized, or the
 * search that found no match.
 */
public class KEvent {
    private final Search search;

    public KEvent(Search search) {
        this.search = search;
    }

    public Search getSearch() {
        return search;
    }
}
