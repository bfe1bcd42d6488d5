/*
 * Groups matching items under a header; ImageRecognizer.readAnswer opens one per "section" element
 * and appends each later "item" to the latest section, so items keep their document order and
 * items before the first section are dropped.
 */
package com.zalsafen.reader.livescanner.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of matching items of one medium type. The header holds the medium type, for example
 * "magazine".
 */
public class SearchResultSection {

    private long id;
    private long searchResultId;
    private String header;
    private List<SearchResultItem> items = new ArrayList<SearchResultItem>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSearchResultId() {
        return searchResultId;
    }

    public void setSearchResultId(long searchResultId) {
        this.searchResultId = searchResultId;
    }

    public String getHeader() {
        return header;
    }

    /**
     * readAnswer passes String.valueOf of the medium-type attribute, so a missing attribute gives
     * the text "null", not a null header.
     */
    public void setHeader(String header) {
        this.header = header;
    }

    public List<SearchResultItem> getItems() {
        return items;
    }

    public void addItem(SearchResultItem item) {
        items.add(item);
    }
}
