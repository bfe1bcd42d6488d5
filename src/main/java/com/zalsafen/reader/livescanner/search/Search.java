package com.zalsafen.reader.livescanner.search;

import android.graphics.Bitmap;

import com.evvivia.kooaba.paperboy.PaperboyApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One search: the picture that was sent, its state and, once answered, the match. A search with
 * several matches holds them in its sections and has no URL of its own.
 */
public class Search {

    private long id;
    private String uuid;
    private String itemUuid;
    private String title;
    private String detail;
    private String url;
    /**
     * The JPEG bytes of the picture.
     */
    private byte[] image;
    private Date searchTime;
    private boolean recognized;
    /**
     * Id of the search that was chosen among the matches of this one, 0 while none is chosen.
     */
    private long selectedSearchResultId;
    /**
     * Both 0 when no location was known; the database reads a missing location back as 0 too.
     */
    private double latitude;
    private double longitude;
    /**
     * True while the picture has not been answered by the recognition yet.
     */
    private boolean pending;
    private boolean qrcode;
    private List<SearchResultSection> sections = new ArrayList<SearchResultSection>();

    public Search() {
    }

    public Search(String title, byte[] image, Date searchTime, boolean pending) {
        this.title = title;
        this.image = image;
        this.searchTime = searchTime;
        this.pending = pending;
    }

    /**
     * Turns this search into the result of the given barcode search: its text becomes URL and
     * title, and the barcode picture replaces the photo.
     */
    public void modifyToQRSearch(Search qrSearch, Bitmap barcodeBitmap) {
        url = qrSearch.getUrl();
        title = qrSearch.getTitle();
        recognized = true;
        qrcode = true;
        pending = false;
        if (barcodeBitmap != null) {
            final ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            barcodeBitmap.compress(Bitmap.CompressFormat.JPEG,
                    PaperboyApplication.UPLOADED_JPG_QUALITY, imageBytes);
            image = imageBytes.toByteArray();
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Date getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(Date searchTime) {
        this.searchTime = searchTime;
    }

    public boolean isRecognized() {
        return recognized;
    }

    public void setRecognized(boolean recognized) {
        this.recognized = recognized;
    }

    public long getSelectedSearchResultId() {
        return selectedSearchResultId;
    }

    public void setSelectedSearchResultId(long selectedSearchResultId) {
        this.selectedSearchResultId = selectedSearchResultId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isQrcode() {
        return qrcode;
    }

    public void setIsQrcode(boolean qrcode) {
        this.qrcode = qrcode;
    }

    public List<SearchResultSection> getSections() {
        return sections;
    }

    public void addSection(SearchResultSection section) {
        sections.add(section);
    }

    public boolean hasSections() {
        return !sections.isEmpty();
    }
}
