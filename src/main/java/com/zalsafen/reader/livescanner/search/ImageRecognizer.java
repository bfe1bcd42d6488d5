package com.zalsafen.reader.livescanner.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.R;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends the picture of a search to the query server and completes the search from its answer.
 */
public class ImageRecognizer {

    /**
     * The request in flight, kept so that another thread can abort it.
     */
    private volatile HttpPost request;

    /**
     * Sends the JPEG of the search, with its location when known and the stored login cookie,
     * and fills in the answer: the query uuid, and for one match that item, for several the
     * sections of matches, for none the not-recognized title.
     * 
     * @return the given search, no longer pending
     * @throws IOException if the server cannot be reached, fails or gives no valid answer
     */
    public Search query(Context context, Search search) throws IOException {
        String url = PaperboyApplication.QUERY_SERVER_URL + "/" + PaperboyApplication.QUERY_PATH;
        if (search.getLatitude() != 0 || search.getLongitude() != 0) {
            url += "?lat=" + search.getLatitude() + "&lon=" + search.getLongitude();
        }
        final HttpPost post = new HttpPost(NetUtils.createUri(url));
        final ByteArrayEntity entity = new ByteArrayEntity(search.getImage());
        entity.setContentType("image/jpeg");
        post.setEntity(entity);
        final String loginCookie = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("login_cookie", null);
        if (loginCookie != null) {
            post.setHeader("Cookie", loginCookie);
        }

        DefaultHttpClient httpclient = null;
        request = post;
        try {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Sending query to " + url);
            }
            httpclient = NetUtils.createHttpClient();
            final HttpResponse response = httpclient.execute(post);
            final int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Query failed with status " + status);
            }
            final InputStream in = response.getEntity().getContent();
            try {
                readAnswer(context, search, in);
            } finally {
                in.close();
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Invalid query answer: " + e.getMessage());
        } finally {
            request = null;
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return search;
    }

    /**
     * Aborts the running query, whose query call then throws IOException.
     */
    public void cancelRequest() {
        final HttpPost running = request;
        if (running != null) {
            running.abort();
        }
    }

    private void readAnswer(Context context, Search search, InputStream in)
            throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");

        final List<SearchResultSection> sections = new ArrayList<SearchResultSection>();
        SearchResultSection section = null;
        SearchResultItem item = null;
        SearchResultItem firstItem = null;
        int itemCount = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if ("query".equals(name)) {
                search.setUuid(parser.getAttributeValue(null, "uuid"));
            } else if ("section".equals(name)) {
                section = new SearchResultSection();
                section.setHeader(String.valueOf(parser.getAttributeValue(null, "medium-type")));
                sections.add(section);
            } else if ("item".equals(name) && section != null) {
                item = new SearchResultItem();
                item.setItemUuid(parser.getAttributeValue(null, "uuid"));
                item.setImageId(parser.getAttributeValue(null, "image-id"));
                item.setHidden("true".equals(parser.getAttributeValue(null, "hidden")));
                section.addItem(item);
                if (firstItem == null) {
                    firstItem = item;
                }
                itemCount++;
            } else if (item != null) {
                if ("title".equals(name)) {
                    item.setTitle(parser.nextText());
                } else if ("detail".equals(name)) {
                    item.setDetail(parser.nextText());
                } else if ("detail2".equals(name)) {
                    item.setDetail2(parser.nextText());
                } else if ("image-url".equals(name)) {
                    item.setImageUrl(parser.nextText());
                } else if ("result-url".equals(name)) {
                    item.setResultUrl(parser.nextText());
                }
            }
        }

        search.setPending(false);
        if (itemCount == 1) {
            // A single match is the result itself, no choice is needed.
            search.setRecognized(true);
            search.setTitle(firstItem.getTitle());
            search.setDetail(firstItem.getDetail());
            search.setUrl(firstItem.getResultUrl());
            search.setItemUuid(firstItem.getItemUuid());
        } else if (itemCount > 1) {
            // The user chooses among the matches, so the search itself has no URL.
            search.setRecognized(true);
            search.setTitle(context.getString(R.string.multiple_matches));
            search.setUrl(null);
            for (SearchResultSection resultSection : sections) {
                search.addSection(resultSection);
            }
        } else {
            search.setRecognized(false);
            search.setTitle(context.getString(R.string.image_not_recognized_title));
        }
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Query " + search.getUuid() + " gave " + itemCount + " matches");
        }
    }
}
