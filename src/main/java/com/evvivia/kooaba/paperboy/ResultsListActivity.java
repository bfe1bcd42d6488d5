/*
 * Shows a stored search that has several result items as a sectioned list, and turns the item the
 * user picks into its own recognized search before opening its URL and closing. onCreate takes the
 * search id from the saved state or the launching intent, loads that search from the database, and
 * fillData builds one adapter section per result section. If only one row would appear, that item
 * is chosen at once and no list is shown. In each section, hidden items are left out and a
 * synthetic toggle row is added; clicking it swaps that section's adapter between the filtered
 * list and the full list. Row images are fetched on background threads and cached in each item
 * adapter.
 */
package com.evvivia.kooaba.paperboy;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.search.choice.ResultChooser;
import com.evvivia.kooaba.paperboy.util.FlushedInputStream;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.evvivia.kooaba.paperboy.widget.SectionedAdapter;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.search.SearchResultItem;
import com.zalsafen.reader.livescanner.search.SearchResultSection;
import com.zalsafen.shortcut.app.ui.ResultPageActivity;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.zalsafen.shortcut.app.util.LogUtils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResultsListActivity extends ListActivity {
    /**
     * Id of the synthetic toggle row. Click handling, row rendering and the single-row check in
     * fillData all compare against it to tell the toggle from real items.
     */
    static final int TOGGLE_HIDDEN_ITEM_ID = -1;
    public static final String TAG = LogUtils.makeLogTag(ResultsListActivity.class);

    private ResultChooser chooser;
    private DatabaseAdapterDecorator database;
    /**
     * The multi-item search loaded in onCreate. Its id is saved across recreation, and chooseItem
     * either records the chosen child id on it or deletes it.
     */
    private Search result;
    protected SharedPreferences preferences;
    protected String nextActivity = "";

    private SectionedAdapter adapter = new SectionedAdapter() {
        // Reuses convertView as the header when one is given. The caption goes through
        // parseHeaderTranslation, and the title is set to GONE when the search has fewer than two
        // sections.
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            RelativeLayout header = (RelativeLayout) convertView;
            if (header == null) {
                header = (RelativeLayout) getLayoutInflater().inflate(R.layout.searchresultsection_row, parent, false);
            }

            TextView sectionTitle = (TextView) header.findViewById(R.id.section_title);
            sectionTitle.setText(parseHeaderTranslation(caption));

            if (result.getSections().size() < 2) {
                sectionTitle.setVisibility(View.GONE);
            }

            return header;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_list);
        database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        chooser = new ResultChooser();

        long resultId;
        // An id in the restored state takes precedence over the intent extra; -1 is the fallback
        // when the intent carries no id.
        if (savedInstanceState != null) {
            resultId = savedInstanceState.getLong("search_result_id");
        } else {
            resultId = getIntent().getLongExtra("search_result_id", -1);
        }

        if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("Showing results list for result id: " + resultId);
        }
        result = database.fetchSearch(resultId);

        // fillData may call chooseItem, which starts another activity and finishes this one while
        // onCreate is still running.
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mode is read from its own file; "login_cookie" stays in the default preferences set
        // in onCreate.
        nextActivity = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("mode", "scanner");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate reload the same search after the activity is recreated.
        outState.putLong("search_result_id", result.getId());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only SearchResultItem rows react to a click; any other object at the position is
        // ignored.
        Object listItem = getListAdapter().getItem(position);
        if (listItem instanceof SearchResultItem) {
            if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
                com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("ResultsListActivity list item clicked with id: " + id);
            }
            SearchResultItem chosenResultItem = (SearchResultItem) listItem;
            if (chosenResultItem.getId() == TOGGLE_HIDDEN_ITEM_ID) {
                // Finds the list position of the toggle's section by its section id, and index
                // stays 0 if none matches. fillData added the adapter sections in the same order
                // as result.getSections(), so this one index addresses both.
                int index = 0;
                for (int i = 0; i < result.getSections().size(); i++) {
                    if (result.getSections().get(i).getId() == chosenResultItem.getSearchResultSectionId()) {
                        index = i;
                        break;
                    }
                }
                // The toggle's current title encodes its state. "Show all" means the section is
                // filtered and should now expand; the other title collapses it again.
                boolean showHiddenItems = chosenResultItem.getTitle().equals(getString(R.string.show_all_results));
                // Builds a new item adapter for the section. That adapter holds the opposite
                // toggle title and an empty image cache.
                adapter.getSection(index).adapter = new SearchResultItemAdapter(this, filterHiddenItems(result
                        .getSections().get(index), showHiddenItems));
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Passes true because the item was chosen from the visible list. The parent search
                // is kept and linked to the choice, and the choice is reported to the server.
                chooseItem(chosenResultItem, true);
            }
        }
    }

    /**
     * Adds one section per result section, each holding only its non-hidden items plus a toggle
     * row when some items are hidden.
     */
    private void fillData() {
        for (SearchResultSection resultSection : result.getSections()) {
            LinkedList<SearchResultItem> filteredListItems = filterHiddenItems(resultSection, false);
            ArrayAdapter<SearchResultItem> resultItemsAdapter = new SearchResultItemAdapter(this, filteredListItems);

            if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
                com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("Adding section " + resultSection.getHeader());
                com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("With items " + filteredListItems);
            }
            adapter.addSection(resultSection.getHeader(), resultItemsAdapter);
        }
        // Position 0 is taken as the section header, so a count of 2 means one header and one row.
        // That row is opened directly instead of showing a one-entry list, unless it is the toggle
        // of a section whose items are all hidden.
        if (adapter.getCount() == 2 && ((SearchResultItem) adapter.getItem(1)).getId() != TOGGLE_HIDDEN_ITEM_ID) {
            SearchResultItem item = (SearchResultItem) adapter.getItem(1);
            chooseItem(item, false);
        } else {
            setListAdapter(adapter);
        }
    }

    /**
     * Copies the chosen item into a new recognized Search that keeps the parent's search time,
     * image and uuid. It stores that search, opens its URL and finishes. When the item was chosen
     * from the list, the parent records the new id and the choice is sent to the server. When
     * fillData picked the item itself, the parent search is deleted instead.
     */
    private void chooseItem(SearchResultItem chosenResultItem, boolean chosenAmongMultipleItems) {
        Search singleResult = new Search();
        singleResult.setItemUuid(chosenResultItem.getItemUuid());
        singleResult.setTitle(chosenResultItem.getTitle());
        singleResult.setDetail(chosenResultItem.getDetail());
        singleResult.setUrl(chosenResultItem.getResultUrl());
        singleResult.setRecognized(true);
        singleResult.setSearchTime(result.getSearchTime());

        singleResult.setImage(result.getImage());
        singleResult.setUuid(result.getUuid());

        // insertSearch returns -1 on failure. In that case the parent record is left unchanged,
        // but the remote update and the page launch below still happen.
        if (database.insertSearch(singleResult) != -1) {
            if (chosenAmongMultipleItems) {
                result.setSelectedSearchResultId(singleResult.getId());
                database.updateSearchResult(result.getId(), result);
            } else {
                database.deleteSearchResult(result.getId());
            }
        } else {
            com.evvivia.kooaba.paperboy.util.LogUtils.logWarn("Failed to choose item with id: " + chosenResultItem.getId());
        }

        if (chosenAmongMultipleItems) {
            updateRemoteWithChosenResult(chosenResultItem.getImageId());
        }

        Intent openResultPageIntent;
        // URLs on the shortcut server open in the in-app ResultPageActivity. Any other URL goes
        // out as an ACTION_VIEW browsable intent, with this package given as the browser
        // application id.
        if (singleResult.getUrl().contains(PaperboyApplication.SHORTCUT_SERVER)) {
            openResultPageIntent = new Intent(this, ResultPageActivity.class);
            openResultPageIntent.setData(Uri.parse(singleResult.getUrl()));
        } else {
            Uri uri = Uri.parse(singleResult.getUrl());
            openResultPageIntent = new Intent(Intent.ACTION_VIEW, uri);
            openResultPageIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            openResultPageIntent.putExtra("com.android.browser.application_id", this.getPackageName());
        }

        startActivity(openResultPageIntent);

        EventTracker.getTracker().sendEvent(this, EventTracker.EventType.VIEW_ITEM, singleResult.getItemUuid(),
                singleResult.getUrl());
        // Ending this activity removes the list from the back stack once the result page is open.
        finish();
    }

    /*
     * Filters out all hidden items from a list
     * 
     * @param bShowAllItems true if show all items false if show only
     * none-hidden items
     */
    private LinkedList<SearchResultItem> filterHiddenItems(SearchResultSection section, boolean bShowAllItems) {

        LinkedList<SearchResultItem> listItems;

        // Both branches build a new list, so adding the toggle row never changes
        // section.getItems().
        if (!bShowAllItems) {

            listItems = new LinkedList<SearchResultItem>();

            for (SearchResultItem item : section.getItems()) {
                if (!item.isHidden()) {
                    listItems.add(item);
                }
            }
        } else {
            listItems = new LinkedList<SearchResultItem>(section.getItems());
        }

        // show toggle button if there are hidden items in the section
        if (bShowAllItems || listItems.size() < section.getItems().size()) {
            // Example: a section of 5 items with 2 hidden gives 3 rows plus a "show all" toggle,
            // and expanded it gives 5 rows plus a "show top" toggle. With nothing hidden and
            // bShowAllItems false, no toggle is added.
            SearchResultItem toggleShowHidden = new SearchResultItem();

            toggleShowHidden.setId(TOGGLE_HIDDEN_ITEM_ID);
            // The section id lets onListItemClick find which section the toggle belongs to.
            toggleShowHidden.setSearchResultSectionId(section.getId());
            toggleShowHidden.setTitle(bShowAllItems ? getString(R.string.show_top_results) : getString(R.string.show_all_results));
            listItems.add(toggleShowHidden);
        }
        return listItems;
    }

    private void updateRemoteWithChosenResult(final String imageId) {
        // The choice is sent only when a login cookie is stored in the default preferences.
        String loginCookie = preferences.getString("login_cookie", null);
        if (loginCookie != null) {
            // The request runs on a new thread, so the UI and the finish in chooseItem do not wait
            // for it; a failure is only logged.
            new Thread(new Runnable() {
                public void run() {
                    boolean success = chooser.chooseSearchResultItem(ResultsListActivity.this, result.getUuid(),
                            imageId);
                    if (!success) {
                        com.evvivia.kooaba.paperboy.util.LogUtils.logWarn("Could not send chosen search result item to remote, image id: " + imageId
                                + ", uuid: " + result.getUuid());
                    }
                }
            }).start();
        }
    }

    /**
     * Blocking download, called only from the image threads in SearchResultItemAdapter. Any
     * exception yields null, and the caller caches and displays that null like any other result.
     */
    private Drawable fetchDrawableFromUrl(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap bmp = BitmapFactory.decodeStream(new FlushedInputStream(is));
            is.close();
            return new BitmapDrawable(bmp);
        } catch (MalformedURLException e) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logError("Could not fetch drawable from url: " + url, e);
        } catch (Exception e) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logError("Could not fetch drawable from url: " + url, e);
        }
        return null;
    }

    /**
     * Replaces the chooser that onCreate creates, so it takes effect only if called after
     * onCreate.
     */
    void setResultChooser(ResultChooser chooser) {
        this.chooser = chooser;
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the scanner and closes the list.
     */
    public void showCamera(View view) {
        Utils.openShortcutScanner(ResultsListActivity.this);
        finish();
    }

    private class SearchResultItemAdapter extends ArrayAdapter<SearchResultItem> {
        /**
         * Synchronized because image threads write to the map while the UI thread reads it. Each
         * adapter has its own cache, so a section rebuilt by the toggle downloads its images
         * again.
         */
        Map<SearchResultItem, Drawable> imageCache = Collections.synchronizedMap(new HashMap<SearchResultItem, Drawable>());

        public SearchResultItemAdapter(Context context, List<SearchResultItem> items) {
            super(context, R.layout.searchresultitem_row, items);
        }

        /**
         * Ignores convertView and inflates a new row on every call. Each item row with an image
         * URL starts its own loading thread.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchResultItem item = getItem(position);
            RelativeLayout v;
            if (item.getId() == TOGGLE_HIDDEN_ITEM_ID) {
                v = (RelativeLayout) getLayoutInflater().inflate(R.layout.toggleitems_row, null);
                // The arrow points down while the section is collapsed and its toggle offers "show
                // all", and up once it is expanded.
                boolean bShowAllItems = item.getTitle().equals(getString(R.string.show_all_results));
                v.findViewById(R.id.item_row_arrow).setBackgroundResource(
                        bShowAllItems ? R.drawable.arrow_down : R.drawable.arrow_up);
                TextView searchResultTitle = (TextView) v.findViewById(R.id.item_row_title);
                searchResultTitle.setText(item.getTitle());
            } else {
                v = (RelativeLayout) getLayoutInflater().inflate(R.layout.searchresultitem_row, null);
                TextView singleResultTitle = (TextView) v.findViewById(R.id.item_row_title);
                singleResultTitle.setText(item.getTitle());
                TextView singleResultDetail = (TextView) v.findViewById(R.id.item_row_detail);
                singleResultDetail.setText(item.getDetail());
                TextView singleResultDetail2 = (TextView) v.findViewById(R.id.item_row_detail2);
                singleResultDetail2.setText(item.getDetail2());

                if (item.getImageUrl() != null) {
                    final ImageView image = (ImageView) v.findViewById(R.id.item_row_image);
                    setItemImageInBackground(item, image);
                }
            }
            return v;
        }

        private void setItemImageInBackground(final SearchResultItem item, final ImageView image) {
            new Thread(new Runnable() {
                public void run() {
                    // On a cache miss the image is downloaded on this thread. A cached null also
                    // counts as present, so a failed item is not fetched again by this adapter.
                    if (!imageCache.containsKey(item)) {
                        Drawable dr = fetchDrawableFromUrl(item.getImageUrl());
                        imageCache.put(item, dr);
                    }
                    // Views may only be changed on the UI thread, so the drawable is set from a
                    // posted runnable.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Drawable dr = imageCache.get(item);
                            image.setImageDrawable(dr);
                        }
                    });
                }
            }).start();
        }
    }

    // Looks up the translated section header string for the given medium type key.
    public String parseHeaderTranslation(String header) {
        String headerTranslation = "";
        // A null or empty header, or the literal text "null", yields an empty caption.
        if (header != null && !"".equals(header) && !header.equals("null")) {
            // Example: header "Magazine" looks up the string resource named
            // "MagazineMediumTypeSectionName" in this package.
            String medium = header + "MediumTypeSectionName";
            int id = getResources().getIdentifier(medium, "string", getPackageName());
            // A medium type without a string keeps the empty caption.
            if (id != 0) {
                headerTranslation = getResources().getString(id);
            }
        }
        return headerTranslation;
    }
}
