/*
 * Holds one matching item as ImageRecognizer.readAnswer builds it from an "item" element of the
 * query answer: the attributes give the uuid, image id and hidden flag, and the title, detail,
 * detail2, image-url and result-url child elements give the texts. When the answer has exactly one
 * item, its title, detail, result URL and uuid become those of the Search itself.
 */
package com.zalsafen.reader.livescanner.search;

/**
 * One matching item of a search answer, stored in a {@link SearchResultSection}.
 */
public class SearchResultItem {

    /**
     * readAnswer never sets this or the section id, so both stay 0 for an item fresh from the
     * server.
     */
    private long id;
    private long searchResultSectionId;
    private String itemUuid;
    private String title;
    private String detail;
    private String detail2;
    /**
     * Hidden items are listed only once the user asks for all results of the section.
     */
    private boolean hidden;
    private String imageId;
    private String imageUrl;
    private String resultUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSearchResultSectionId() {
        return searchResultSectionId;
    }

    public void setSearchResultSectionId(long searchResultSectionId) {
        this.searchResultSectionId = searchResultSectionId;
    }

    public String getItemUuid() {
        return itemUuid;
    }

    public void setItemUuid(String itemUuid) {
        this.itemUuid = itemUuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail2() {
        return detail2;
    }

    public void setDetail2(String detail2) {
        this.detail2 = detail2;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * readAnswer passes true only when the hidden attribute is exactly "true"; a missing attribute
     * or any other value leaves the item shown.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }
}
