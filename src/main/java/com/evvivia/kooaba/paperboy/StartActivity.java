/*
 * Home screen that lists the search history stored in the local database and routes the user from
 * it. onCreate starts the store sync service and sets up the scroll listener. onResume opens the
 * database and rebuilds the list, and onPause saves the scroll position and closes the database.
 * An empty history sends the user to the welcome action and finishes this activity. Tapping a row
 * either resends a pending search or opens its result. The context menu opens, changes or deletes
 * a row. Row thumbnails are cached by row id, and they are generated only while the scroll
 * listener has not paused the adapter.
 */
package com.evvivia.kooaba.paperboy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.store.StoreSyncService;
import com.evvivia.kooaba.paperboy.util.DateUtils;
import com.evvivia.kooaba.paperboy.util.PictureUtils;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.evvivia.kooaba.paperboy.widget.PausableThumbnailAdapter;
import com.evvivia.kooaba.paperboy.widget.PauseThumbnailsOnScrollListener;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.zalsafen.shortcut.app.util.LogUtils;
import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.HashMap;

public class StartActivity extends ListActivity {
    public static final String TAG = LogUtils.makeLogTag(StartActivity.class);

    static final String SCROLL_POSITION_ID = "scrollPosition";
    static final int DIALOG_CONFIRM_DELETE_ALL = 100;

    private PauseThumbnailsOnScrollListener pauseThumbnailsOnScrollListener;

    /**
     * First visible row: it comes from the starting intent in onCreate, is saved in onPause and is
     * restored in onResume.
     */
    int scrollPosition;
    protected SharedPreferences preferences;
    protected String nextActivity = "";
    DatabaseAdapterDecorator database;
    Cursor resultsCursor;
    /**
     * Reference time that fillData takes once, so every row's date is formatted against the same
     * moment.
     */
    Calendar now;
    /**
     * Thumbnail cache keyed by the row _id, filled in bindView and kept for the life of the
     * activity.
     */
    HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        com.evvivia.kooaba.paperboy.util.LogUtils.initMintSession(this);

        this.database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));
        // The sync service is started from a separate thread instead of directly on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                Intent serviceIntent = new Intent(StartActivity.this, StoreSyncService.class);
                startService(serviceIntent);
            }
        }).start();

        // Also called in onResume, so a server URL changed in the debug screen takes effect when
        // the user comes back.
        setCustomQueryServer();

        // reposition the search result list if the user comes back from
        // webview activity
        this.scrollPosition = getIntent().getIntExtra(SCROLL_POSITION_ID, 0);
        // Must run before onResume, because fillData hands the adapter to the scroll listener
        // created here.
        initializeUI();

        Mint.leaveBreadcrumb("App started");
    }

    /**
     * If debugging, check if there is a custom query server and use it.
     */
    private void setCustomQueryServer() {
        if (PaperboyApplication.getApplication().debugMode()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A null URL means none was saved, and the current QUERY_SERVER_URL is kept.
            String queryServerUrl = prefs.getString(DebugActivity.DEBUG_SERVER_URL, null);
            if (queryServerUrl != null)
                PaperboyApplication.QUERY_SERVER_URL = queryServerUrl;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        nextActivity = preferences.getString("mode", "scanner");
        Log.d("PREFS", "" + nextActivity);

        setCustomQueryServer();

        Utils.updateTitle(this, PreferenceManager.getDefaultSharedPreferences(this));

        // The database is open only between onResume and onPause, so fillData and all menu
        // handlers query it inside that window.
        database.open();
        fillData();
        // Restores the list to the saved first visible row.
        setSelection(scrollPosition);

        Utils.hideCameraLoading(this);
    }

    @Override
    protected void onPause() {
        // The position is read before the database is closed and the list goes out of view.
        scrollPosition = getListView().getFirstVisiblePosition();
        database.close();
        super.onPause();
    }

    void fillData() {
        now = Calendar.getInstance();
        // The old cursor is kept open until the new adapter is installed, so the list never binds
        // to a closed cursor.
        Cursor previousCursor = resultsCursor;
        resultsCursor = database.fetchAllSearchResultsLight();

        // An empty history closes the new cursor and leaves for the welcome screen instead of
        // showing an empty list.
        if (resultsCursor.getCount() > 0) {
            startManagingCursor(resultsCursor);

            SearchResultListAdapter adapter = new SearchResultListAdapter(this, R.layout.searchresult_row,
                    resultsCursor);
            setListAdapter(adapter);

            // The scroll listener must know the current adapter to pause and resume its thumbnail
            // loading.
            pauseThumbnailsOnScrollListener.setAdapter(adapter);
            stopManagingCursor(resultsCursor);
            // The cursor of the previous resume is no longer listed.
            if (previousCursor != null) {
                previousCursor.close();
            }

        } else {
            resultsCursor.close();
            onNoSearchHistory();
        }
    }

    private void initializeUI() {
        findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openShortcutScanner(StartActivity.this);
            }
        });

        pauseThumbnailsOnScrollListener = new PauseThumbnailsOnScrollListener();
        ListView listView = getListView();
        listView.setOnScrollListener(pauseThumbnailsOnScrollListener);

        // Long-pressing a row builds the menu in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /**
     * Open search result info activity on click.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("StartActivity list item clicked with id: " + id);
        }

        // For a cursor adapter the id is the row's _id, which is the search id in the database.
        openSearchResult(id);
    }

    private void openSearchResult(long searchId) {
        Search clickedResult = database.fetchSearch(searchId);
        // A pending search has no result yet, so it is sent to this app's SEND action with its id
        // instead of opening a result.
        if (clickedResult.isPending()) {
            Intent sendIntent = new Intent("com.evvivia.kooaba.paperboy.action.SEND");
            sendIntent.setPackage(getApplication().getPackageName());
            sendIntent.putExtra("search_id", searchId);
            startActivity(sendIntent);
            Mint.leaveBreadcrumb("Send pending result for recognition");

        } else {
            Intent intent = Utils.createResultStartingIntent(this, clickedResult);
            // Passes the list position under the key that onCreate reads from its own starting
            // intent.
            intent.putExtra(SCROLL_POSITION_ID, getListView().getFirstVisiblePosition());
            startActivity(intent);

            Mint.leaveBreadcrumb("Open result with url: " + clickedResult.getUrl());
            
            // QR code results and item results are tracked as different event types.
            EventTracker.EventType eventType = clickedResult.isQrcode() ? EventTracker.EventType.VIEW_QR_CODE
                    : EventTracker.EventType.VIEW_ITEM;
            EventTracker.getTracker().sendEvent(this, eventType, clickedResult.getItemUuid(), clickedResult.getUrl());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.deleteAll) {
            // The confirmation is only shown when the list has rows, but the item counts as
            // handled either way.
            if ((getListAdapter() != null) && (getListAdapter().getCount() > 0)) {
                showDialog(DIALOG_CONFIRM_DELETE_ALL);
            }

            handled = true;

        } else if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            // After starting the settings screen, the framework handler still runs and supplies
            // the return value.
            handled = super.onMenuItemSelected(featureId, item);

        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info is not adapter info, no menu is built for the press.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        } catch (ClassCastException e) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logError("Could not create listview activity menu", e);
            return;
        }

        TextView title = (TextView) info.targetView.findViewById(R.id.search_title);
        menu.setHeaderTitle(title.getText());

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_result, menu);

        // is it alternative result?
        Search result = database.fetchSearchResultParent(info.id);
        if (result != null) {
            MenuItem changeItem = menu.findItem(R.id.change_search_result);
            changeItem.setVisible(true);
        }
    }

    private void onNoSearchHistory() {
        Mint.leaveBreadcrumb("Show welcome tour");
        Intent welcomeIntent = new Intent("com.evvivia.kooaba.paperboy.action.WELCOME");
        welcomeIntent.setPackage(getPackageName());
        startActivity(welcomeIntent);

        // The activity finishes, so pressing back from the welcome screen does not return to an
        // empty list.
        finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("StartActivity activity menu item selected with id: "
                    + item.getItemId());
        }

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        } catch (ClassCastException e) {
            com.evvivia.kooaba.paperboy.util.LogUtils.logError("Could not create listview activity menu", e);
            // Returning false leaves the item unhandled when the row cannot be identified.
            return false;
        }

        if (item.getItemId() == R.id.open_search_result) {
            openSearchResult(info.id);

        } else if (item.getItemId() == R.id.change_search_result) {
            Mint.leaveBreadcrumb("Change search result");
            Search result = database.fetchSearch(info.id);
            // The parent is looked up by the id of the fetched search, which is the row id.
            Search parent = database.fetchSearchResultParent(result.getId());
            Utils.changeResult(this, database, result, parent);

        } else if (item.getItemId() == R.id.delete_search_result) {
            Mint.leaveBreadcrumb("Delete item");
            database.deleteSearchResult(info.id);
            // Requery refreshes the list in place; when the last row is gone, the history is wiped
            // and the welcome screen opens.
            resultsCursor.requery();
            if (resultsCursor.getCount() == 0) {
                if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
                    com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("Deleted last result in history");
                }
                database.deleteAllSearchResults();
                onNoSearchHistory();
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_CONFIRM_DELETE_ALL:
            AlertDialog errorDlg = Utils.createErrorDialog(this, R.string.delete_all_confirm);
            dialog = errorDlg;
            errorDlg.setTitle(R.string.delete_all_confirm_title);
            errorDlg.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming wipes every search result and leaves for the welcome screen, as
                    // an empty list would.
                    database.deleteAllSearchResults();
                    onNoSearchHistory();
                }
            });
            // A null listener makes cancel just close the dialog.
            errorDlg.setButton2(getText(R.string.button_cancel), (DialogInterface.OnClickListener) null);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * List adapter for search results list
     */
    class SearchResultListAdapter extends ResourceCursorAdapter implements PausableThumbnailAdapter {

        /**
         * Set through PausableThumbnailAdapter; while true, bindView shows only cached thumbnails
         * and does no database reads.
         */
        private boolean paused;

        public SearchResultListAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            long milis = cursor.getLong(cursor.getColumnIndexOrThrow("search_time"));
            boolean recognized = cursor.getInt(cursor.getColumnIndexOrThrow("recognized")) != 0;
            boolean executed = cursor.getInt(cursor.getColumnIndexOrThrow("executed")) != 0;
            long alternative = cursor.getLong(cursor.getColumnIndexOrThrow("parent"));

            RelativeLayout layout = (RelativeLayout) view;
            ImageView searchIcon = (ImageView) layout.findViewById(R.id.search_image);

            // Rows are recycled, so every branch below sets the image, visibility and color again.
            Bitmap thumb = thumbnails.get(cursor.getInt(cursor.getColumnIndex("_id")));

            if (!paused) {
                Search search = database.fetchSearch(cursor.getInt(cursor.getColumnIndex("_id")));

                if (thumb == null) {
                    // On a cache miss the thumbnail is built from the stored image with size
                    // argument 84 and then cached under the same _id.
                    thumb = PictureUtils.generateThumbnail(search.getImage(), 84);
                    thumbnails.put(cursor.getInt(cursor.getColumnIndex("_id")), thumb);
                }
                searchIcon.setImageBitmap(thumb);
            } else {
                // While paused, a missing cache entry gives a null bitmap, so the row shows no
                // image until a later bind.
                searchIcon.setImageBitmap(thumb);
            }

            LinearLayout textLayout = (LinearLayout) layout.findViewById(R.id.search_row_text);

            TextView textview = (TextView) textLayout.findViewById(R.id.search_title);
            textview.setText(String.valueOf(title));

            TextView textviewDetail = (TextView) textLayout.findViewById(R.id.search_detail);
            textviewDetail.setText(detail);

            LinearLayout imgIndicatorsLayout = (LinearLayout) layout.findViewById(R.id.img_indicators);

            // The multiple-results marker shows for a recognized row with a nonzero parent, or for
            // a row whose title is the multiple-matches text. Otherwise it is made INVISIBLE,
            // which keeps its layout space.
            if ((alternative != 0 && recognized)
                    || title.equals(context.getResources().getString(R.string.multiple_matches))) {
                View multipleImg = imgIndicatorsLayout.findViewById(R.id.multiple_result_img);
                multipleImg.setVisibility(View.VISIBLE);
            } else {
                View multipleImg = imgIndicatorsLayout.findViewById(R.id.multiple_result_img);
                multipleImg.setVisibility(View.INVISIBLE);}

            // Executed takes precedence: a row that is both executed and recognized is red, a row
            // that is only recognized is black, and the rest are gray.
            if (executed) {
                textview.setTextColor(Color.RED);
            } else if (recognized) {
                textview.setTextColor(Color.BLACK);
            } else {
                textview.setTextColor(Color.GRAY);
            }

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(milis);
            TextView textviewDate = (TextView) textLayout.findViewById(R.id.search_time);

            // Formatted relative to the now captured in fillData, not to the moment of binding.
            String output = DateUtils.formatDate(date, now, context);
            textviewDate.setText(output);
        }

        @Override
        public void setThumbnailsPaused(boolean paused) {
            this.paused = paused;
        }
    }
}
