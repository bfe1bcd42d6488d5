/*
 * Stores scan search results in a local SQLite database as a three-level tree. A search row owns
 * section rows through search_result_id, and each section owns item rows through
 * search_result_section_id. open() must run before any other method, because it creates the helper
 * and the one writable SQLiteDatabase that every query, insert and delete here uses; close()
 * releases it. Writes go down the tree, inserting the parent first so its new row id can be
 * stamped onto each child, and fetchSearch reads the tree back the same way. The nested
 * DatabaseHelper creates the three tables and migrates older schema versions.
 */
package com.evvivia.kooaba.paperboy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.search.SearchResultItem;
import com.zalsafen.reader.livescanner.search.SearchResultSection;

import java.util.Date;

public class SimpleDatabaseAdapter implements DatabaseAdapter {
	private static final String DATABASE_NAME = PaperboyApplication.DB_NAME;
    /**
     * Schema version given to SQLiteOpenHelper. A stored database with a lower version makes the
     * helper call onUpgrade with that stored value as oldVersion. New installs go only through
     * onCreate, so a schema change has to appear both in the create statements and in an upgrade
     * step.
     */
    private static final int DATABASE_VERSION = 4;

    private final Context context; 

    /**
     * Static, so it applies to every adapter. DatabaseHelper reads it when it is constructed, so a
     * value assigned before open() decides which database file is opened.
     */
    public static String databaseName = DATABASE_NAME;
    private DatabaseHelper databaseHelper;
    /**
     * Stays null until open() assigns it. All data methods use this single connection.
     */
    private SQLiteDatabase database;

    /**
     * Creates a new DatabaseAdapter with the given context.
     * 
     * @param ctx context used to open the database
     */
    public SimpleDatabaseAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Open the database with the name held in {@link #databaseName}.
     * 
     * @return this adapter
     * @throws SQLException if the database could not be opened
     */
    public SimpleDatabaseAdapter open() throws SQLException {
        // Each call builds a new helper and replaces both fields. On first use,
        // getWritableDatabase creates the file and runs onCreate or onUpgrade. It throws
        // SQLiteException, a subclass of SQLException, when the database cannot be opened.
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Opening connection to database " + databaseName + " from context " + context.getPackageName());

        databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();

        return this;
    }

    /**
     * Close the database connection.
     */
    public void close() {
    	if (LogUtils.isDebugLog()) LogUtils.logDebug("Closing database connection to database " + databaseName + " from context " + context.getPackageName());

        // Closing the helper closes the database it opened, so the database field then points to a
        // closed connection and isOpen() returns false until open() runs again.
        databaseHelper.close();
    }

    /**
	 * Create a new entry from the given search result. Method returns the rowId of the created entry.
	 * 
	 * @param searchResult all data will be stored, if the search result has search result sections they will be saved to the database as well
	 * @return rowId or -1 if failed
	 */
    public long insertSearch(Search searchResult) {
    	if (LogUtils.isDebugLog()) {
	    	if (searchResult.hasSections()) {
				LogUtils.logDebug("Adding search response with " + searchResult.getSections().size() + " sections.");
			} else {
				LogUtils.logDebug("Adding search response with title: " + searchResult.getTitle());
			}
    	}

        // The values never contain _id, so SQLite assigns the next autoincrement id to the new
        // row.
        final ContentValues initialValues = getValuesForSearchResult(searchResult);

        try {
	        // One transaction covers the search row and every section and item.
	        // insertSearchResultSection begins its own transaction, which SQLiteDatabase nests
	        // into this one, so a child that ends without success rolls back the whole tree.
	        database.beginTransaction();
	
	        // insert returns the new row id, or -1 if SQLite rejects the row. That value is stored
	        // on the object and is what this method finally returns.
	        final long searchResultId = database.insert(SearchResults.TABLE_NAME, null, initialValues);

	        searchResult.setId(searchResultId);

	        // Each section needs the parent id before it is inserted, because
	        // getValuesForSearchResultSection writes it into the not-null search_result_id column.
	        // An empty section list stores only the search row.
	        for (SearchResultSection searchResultSection : searchResult.getSections()) {
	        	searchResultSection.setSearchResultId(searchResult.getId());
	            insertSearchResultSection(searchResultSection);
	        }

	        // Without this call, endTransaction in the finally block rolls back every insert made
	        // above.
	        database.setTransactionSuccessful();
        } finally {
        	database.endTransaction();
        }

        return searchResult.getId();
    }

    /**
	 * Delete the search response with the given rowId
	 * 
	 * @param rowId id of search response to delete
	 * @return true if deleted, false otherwise
	 */
    public boolean deleteSearchResult(long rowId) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Deleting search response with id: " + rowId);

        boolean didSucceed = false;

        // Children are deleted before the parent, inside one transaction. Items must go first:
        // they are found through a subquery on the sections table, and once the sections are
        // deleted that subquery matches nothing. For rowId 7 the item clause becomes
        // search_result_section_id IN (SELECT search_result_sections._id FROM
        // search_result_sections WHERE search_result_sections.search_result_id = 7).
        database.beginTransaction();

        try {
            database.delete(SearchResultItems.TABLE_NAME,SearchResultItems.itemsForSearchResultWhereClause(rowId), null);
            database.delete(SearchResultSections.TABLE_NAME,SearchResultSections.SEARCH_RESULT_ID + "=" + rowId, null);

            // Only the count for the search row decides the result. An id with no search row gives
            // false, even if orphaned child rows were removed by the two deletes above.
            didSucceed = database.delete(SearchResults.TABLE_NAME, SearchResults._ID + "=" + rowId, null)>0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return didSucceed;
    }
    
    public boolean deleteAllSearchResults() {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Deleting all search results");

        boolean didSucceed = false;

        database.beginTransaction();

        try {
            // A where clause of "1" matches every row, and SQLiteDatabase then reports how many
            // rows it deleted. Child tables are cleared first, in the same order as
            // deleteSearchResult.
            database.delete(SearchResultItems.TABLE_NAME, "1", null);
            database.delete(SearchResultSections.TABLE_NAME,"1", null);

            // Returns false when the search table was already empty.
            didSucceed = database.delete(SearchResults.TABLE_NAME, "1", null)>0;

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return didSucceed;
    }

    /**
	 * Return a Cursor over the list of all search responses in the database
	 * 
	 * @return Cursor over all search responses
	 */
    public Cursor fetchAllSearchResults() {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Retrieving all search results from database");

        // Keeps only rows whose selected_search_result_id is 0. A nonzero value holds the _id of
        // another search row, which fetchSearchResultParent follows. Rows are sorted newest first;
        // SQLite sorts NULL as the smallest value, so rows without a search_time come last. The
        // caller must close the returned cursor.
        return database.query(SearchResults.TABLE_NAME, SearchResults.ALL_COLUMNS, "selected_search_result_id = 0", 
        		null, null, null, SearchResults.SEARCH_TIME + " desc");
    }
    
    public Cursor fetchAllSearchResultsLight() {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Retrieving all search results from database");

        // Same filter and order as fetchAllSearchResults, but uses TEXT_COLUMNS. These rows have
        // no image, item_uuid or is_qrcode columns, so getSearchResultFromCurrentPosition, which
        // requires those columns, cannot read this cursor.
        return database.query(SearchResults.TABLE_NAME, SearchResults.TEXT_COLUMNS, "selected_search_result_id = 0", 
        		null, null, null, SearchResults.SEARCH_TIME + " desc");
    }
    
    /**
	 * Return int with the count of all search responses in the database
	 * 
	 * @return count of all search responses
	 */
    public int getSearchResultsCount() {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Retrieving all search results count from database");

        // Uses the same selected_search_result_id = 0 filter as the two list queries, so the count
        // matches their row count. count(*) always yields exactly one row, so moveToFirst succeeds
        // even on an empty table.
        String sql = "select count(*) from search_results where selected_search_result_id = 0";
        Cursor cursor = null;
        int count = 0;
        try {
	        cursor = database.rawQuery(sql, null);
	        cursor.moveToFirst();
	        count = cursor.getInt(0);
        }
        finally {
        	cursor.close();
        }
        return count;
    }    


    /**
     * Return the search response that matches the given row id, including its sections and items.
     * 
     * @param rowId id of search response to retrieve
     * @return matching search response, or null if not found
     */
    public Search fetchSearch(long rowId) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Getting search response with id: " + rowId);

        // _id is unique, so the distinct flag does not change the result, and at most one row
        // comes back. rowId is a long, so concatenating it adds only digits and a minus sign to
        // the clause.
        Cursor searchResultCursor = database.query(true, SearchResults.TABLE_NAME, SearchResults.ALL_COLUMNS, SearchResults._ID + "=" + rowId, null, null, null, null, null);

        try {
        	// No matching row returns null; the finally block still closes the cursor.
        	if(searchResultCursor.getCount()<=0)
        		return null;
	        searchResultCursor.moveToFirst();
	        
	        Search searchResult = getSearchResultFromCurrentPosition(searchResultCursor);
	
	        // Each section and each item is loaded by its own query. A search with 2 sections of 3
	        // items each costs 1 search query, 1 section-id query, and for each section 1 section
	        // query, 1 item-id query and 3 item queries: 1 + 1 + 2 × 5 = 12 queries.
	        Cursor searchResultSectionIdCursor = fetchAllSearchResultSectionIds(searchResult);
	
	        while (searchResultSectionIdCursor.moveToNext()) {
	            // This cursor holds only the _id column, so getColumnIndex finds it at index 0.
	            long searchResultSectionId = searchResultSectionIdCursor.getLong(searchResultSectionIdCursor.getColumnIndex(SearchResultSections._ID));
	            searchResult.addSection(fetchSearchResultSection(searchResultSectionId));
	        }
	        searchResultSectionIdCursor.close();
	        return searchResult;
        } finally {
        	searchResultCursor.close();
        }
    }
    
    /**
     * Return the parent Search whose selected_search_result_id column matches the given id.
     * 
     * @param selectedSearchResultId the id from the selected_search_result_id column
     * @return Search object or null
     */    
    public Search fetchSearchResultParent(long selectedSearchResultId) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Getting search result that has selected result with id: " + selectedSearchResultId);

        // Finds the search that points at the given id through its selected_search_result_id. If
        // several rows match, only the first is returned. Unlike fetchSearch, no sections are
        // loaded.
        Cursor searchResultCursor = database.query(true, SearchResults.TABLE_NAME, SearchResults.ALL_COLUMNS, SearchResults.SELECTED_SEARCH_RESULT_ID + "=" + selectedSearchResultId, null, null, null, null, null);

        try {
	        if(searchResultCursor.getCount()<=0)
	        	return null;
	        searchResultCursor.moveToFirst();
	        return getSearchResultFromCurrentPosition(searchResultCursor);
	    } finally {
	    	searchResultCursor.close();
	    }
    }


    /**
     * Update the search response using the details provided.
     * 
     * @param rowId id of search response to update
     * @param searchResult the values to set
     * @return true if the search response was successfully updated, false otherwise
     */
    public boolean updateSearchResult(long rowId, Search searchResult) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Updating search response id: " + rowId + " with search response, title: " + searchResult.getTitle());

        // A section with id 0 has not been stored yet, since SQLite autoincrement ids start at 1.
        // Only those sections are inserted, under searchResult.getId(). Stored sections and their
        // items are not changed, and sections missing from the object are not deleted. There is no
        // outer transaction, so each section insert commits on its own before the row update.
        for (SearchResultSection searchResultSection : searchResult.getSections()) {
            if (searchResultSection.getId() == 0) {
                searchResultSection.setSearchResultId(searchResult.getId());
                insertSearchResultSection(searchResultSection);
            }
        }

		final ContentValues initialValues = getValuesForSearchResult(searchResult);

		// The row to update is chosen by rowId, while new sections are linked by
		// searchResult.getId(), so the two should be equal. Every column is rewritten, so a null
		// field on the object replaces the stored value with NULL. Returns true when at least one
		// row matched.
		return database.update(SearchResults.TABLE_NAME, initialValues, SearchResults._ID + "=" + rowId, null) > 0;
    }

	/**
	 * Booleans are stored as 1 or 0. Search time is stored as epoch milliseconds, or NULL when
	 * there is none. A time of 1000 ms is read back as new Date(1000). A stored value of 0 or NULL
	 * is read back as no time at all. _id is left out, so insert assigns it and update keeps it.
	 */
	ContentValues getValuesForSearchResult(Search searchResult) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(SearchResults.UUID, searchResult.getUuid());
		initialValues.put(SearchResults.TITLE, searchResult.getTitle());
		initialValues.put(SearchResults.DETAIL, searchResult.getDetail());
		initialValues.put(SearchResults.URL, searchResult.getUrl());
		initialValues.put(SearchResults.IMAGE, searchResult.getImage());
		initialValues.put(SearchResults.SEARCH_TIME, searchResult.getSearchTime() != null ? searchResult.getSearchTime().getTime() : null);
		initialValues.put(SearchResults.RECOGNIZED, searchResult.isRecognized() ? 1 : 0);
		initialValues.put(SearchResults.SELECTED_SEARCH_RESULT_ID, searchResult.getSelectedSearchResultId());
		initialValues.put(SearchResults.LATITUDE, searchResult.getLatitude());
		initialValues.put(SearchResults.LONGITUDE, searchResult.getLongitude());
		initialValues.put(SearchResults.PENDING, searchResult.isPending() ? 1 : 0);
		initialValues.put(SearchResults.ITEM_UUID, searchResult.getItemUuid());
		initialValues.put(SearchResults.IS_QRCODE, searchResult.isQrcode() ? 1 : 0);

		return initialValues;
	}

	/**
	 * header is a not-null column, so a null header makes insert reject the row and return -1
	 * instead of throwing.
	 */
	ContentValues getValuesForSearchResultSection(SearchResultSection searchResultSection) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(SearchResultSections.SEARCH_RESULT_ID, searchResultSection.getSearchResultId());
		initialValues.put(SearchResultSections.HEADER, searchResultSection.getHeader());

		return initialValues;
	}

	/**
	 * The section id must already be set on the item, because search_result_section_id is a
	 * not-null column and links the item to its section.
	 */
	ContentValues getValuesForSearchResultItem(SearchResultItem searchResultItem) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(SearchResultItems.SEARCH_RESULT_SECTION_ID, searchResultItem.getSearchResultSectionId());
		initialValues.put(SearchResultItems.ITEM_UUID, searchResultItem.getItemUuid());
		initialValues.put(SearchResultItems.TITLE, searchResultItem.getTitle());
		initialValues.put(SearchResultItems.DETAIL, searchResultItem.getDetail());
		initialValues.put(SearchResultItems.DETAIL2, searchResultItem.getDetail2());
		initialValues.put(SearchResultItems.HIDDEN, searchResultItem.isHidden() ? 1 : 0);
		initialValues.put(SearchResultItems.IMAGE_ID, searchResultItem.getImageId());
		initialValues.put(SearchResultItems.IMAGE_URL, searchResultItem.getImageUrl());
		initialValues.put(SearchResultItems.RESULT_URL, searchResultItem.getResultUrl());

		return initialValues;
	}

	/**
	 * @return the database
	 */
	SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * @return if the database is open
	 */
	@Override
	public boolean isOpen() {
		// False before open() has run and after close(), since closing the helper closes this
		// connection.
		return database != null && database.isOpen();
	}

	/**
	 * Helper class to access the SearchResults table.
	 */
    public static final class SearchResults implements BaseColumns {

        public static final String TABLE_NAME = "search_results";

        public static final String UUID = "uuid";
        public static final String TITLE = "title";
        public static final String DETAIL = "detail";
        public static final String URL = "url";
        public static final String IMAGE = "image";
        public static final String SEARCH_TIME = "search_time";
        public static final String RECOGNIZED = "recognized";
        public static final String SELECTED_SEARCH_RESULT_ID = "selected_search_result_id";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        /**
         * The Java name and the column name differ. The column holds isPending() as 1 or 0, so
         * code should always go through this constant.
         */
        public static final String PENDING = "executed";
        public static final String ITEM_UUID = "item_uuid";
        public static final String IS_QRCODE = "is_qrcode";

        public static final String PARENT = "parent";

        /**
         * A correlated subquery used as a column expression in TEXT_COLUMNS. For each row it looks
         * for another row whose selected_search_result_id equals this row's _id. If one exists,
         * the parent column equals this row's own _id; otherwise it is NULL. Example: if row 5 has
         * selected_search_result_id 9, row 9 gets parent 9, and row 5 gets NULL unless some row
         * selects 5.
         */
        public static final String PARENT_SUBSELECT = "(select  " + 
        		SELECTED_SEARCH_RESULT_ID + " from " + TABLE_NAME
        		+" as parents where parents." + SELECTED_SEARCH_RESULT_ID + " = "+TABLE_NAME+"._id) as " + PARENT+" ";
        
        /**
         * Leaves out image, item_uuid and is_qrcode, and adds the computed parent column.
         */
        public static final String[] TEXT_COLUMNS = new String[] { _ID, UUID, TITLE, DETAIL, URL, SEARCH_TIME, RECOGNIZED, SELECTED_SEARCH_RESULT_ID, LONGITUDE, LATITUDE, PENDING, PARENT_SUBSELECT };
        /**
         * Exactly the columns getSearchResultFromCurrentPosition reads; removing one makes
         * getColumnIndexOrThrow throw.
         */
        public static final String[] ALL_COLUMNS = new String[] { _ID, UUID, TITLE, DETAIL, URL, IMAGE, SEARCH_TIME, RECOGNIZED, SELECTED_SEARCH_RESULT_ID, LONGITUDE, LATITUDE, PENDING, ITEM_UUID, IS_QRCODE };
    }

    /**
     * Helper class to access the SearchResultSections table.
     */
    public static final class SearchResultSections implements BaseColumns {

        public static final String TABLE_NAME = "search_result_sections";

        /**
         * The search response id as owner of this section (foreign key).
         */
        public static final String SEARCH_RESULT_ID = "search_result_id";

        /**
         * The title of the section.
         */
        public static final String HEADER = "header";

        public static final String[] ALL_COLUMNS = new String[] { _ID, HEADER, SEARCH_RESULT_ID };

    }

    /**
     * Helper class to access the SearchResultItems table.
     */
    public static final class SearchResultItems implements BaseColumns {

        public static final String TABLE_NAME = "search_result_items";

        public static final String SEARCH_RESULT_SECTION_ID = "search_result_section_id";
        public static final String ITEM_UUID = "item_uuid";
        public static final String TITLE = "title";
        public static final String DETAIL = "detail";
        public static final String DETAIL2 = "detail2";
        public static final String HIDDEN = "hidden";
        public static final String IMAGE_ID = "image_id";
        public static final String IMAGE_URL = "image_url";
        public static final String RESULT_URL = "result_url";

        public static final String[] ALL_COLUMNS = new String[] { _ID, SEARCH_RESULT_SECTION_ID, ITEM_UUID, TITLE, DETAIL, DETAIL2, HIDDEN, IMAGE_ID, IMAGE_URL, RESULT_URL };

        /**
         * Constructs a WHERE clause to receive all items of a search response with the given id
         * 
         * @param searchResultId id of search response
         * @return the WHERE clause
         */
        public static String itemsForSearchResultWhereClause(long searchResultId) {
            StringBuilder whereClauseStringBuilder = new StringBuilder();
            whereClauseStringBuilder.append(SEARCH_RESULT_SECTION_ID).append(" IN ");
            whereClauseStringBuilder.append("(SELECT ").append(SearchResultSections.TABLE_NAME).append(".").append(SearchResultSections._ID);
            whereClauseStringBuilder.append(" FROM ").append(SearchResultSections.TABLE_NAME);
            whereClauseStringBuilder.append(" WHERE ").append(SearchResultSections.TABLE_NAME).append(".").append(SearchResultSections.SEARCH_RESULT_ID).append(" = ").append(searchResultId).append(")");

            return whereClauseStringBuilder.toString();
        }
    }

    /**
     * When called from insertSearch, this transaction nests inside the outer one. When called from
     * updateSearchResult, it is the outermost transaction, so the section and its items commit
     * together.
     */
    private long insertSearchResultSection(SearchResultSection searchResultSection) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Adding search result section with header " + searchResultSection.getHeader() + " with " + searchResultSection.getItems().size()
                + " items to search " + searchResultSection.getSearchResultId());

		final ContentValues initialValues = getValuesForSearchResultSection(searchResultSection);

        try {
	        database.beginTransaction();
	
	        long rowId = database.insert(SearchResultSections.TABLE_NAME, null, initialValues);
	        searchResultSection.setId(rowId);
	
	        // The section id is copied to each item before its insert, because the item row stores
	        // it as its not-null link to the section.
	        for (SearchResultItem searchResultItem : searchResultSection.getItems()) {
	        	searchResultItem.setSearchResultSectionId(searchResultSection.getId());
	            insertSearchResultItem(searchResultItem);
	        }
	
	        database.setTransactionSuccessful();
        } finally {
        	database.endTransaction();
        }

        return searchResultSection.getId();
    }

    private long insertSearchResultItem(SearchResultItem searchResultItem) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Adding search result item with title " + searchResultItem.getTitle() + " for section with id "
                + searchResultItem.getSearchResultSectionId());

		final ContentValues initialValues = getValuesForSearchResultItem(searchResultItem);

        // Starts no transaction of its own and relies on the caller's section transaction to group
        // its inserts.
        long rowId = database.insert(SearchResultItems.TABLE_NAME, null, initialValues);
        searchResultItem.setId(rowId);

        return searchResultItem.getId();
    }

    /**
     * Return the SearchResultSection that matches the given row id, including its items.
     * 
     * @param rowId id of SearchResultSection to retrieve
     * @return matching SearchResultSection, or null if not found
     */
    private SearchResultSection fetchSearchResultSection(long rowId) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Getting search result section with id: " + rowId);

        // Same single-row lookup as fetchSearch, but on the sections table; no row returns null.
        Cursor cursor = database.query(true, SearchResultSections.TABLE_NAME, SearchResultSections.ALL_COLUMNS, SearchResultSections._ID + "=" + rowId, null, null, null, null, null);

        try {
        	if(cursor.getCount()<=0)
        		return null;
	        cursor.moveToFirst();
	
	        SearchResultSection searchResultSection = getSearchResultSectionFromCurrentPosition(cursor);
	
	        Cursor searchResultItemIdCursor = fetchAllSearchResultItemIds(searchResultSection);
	
	        // One query per item id. The id cursor is closed only after all items have been added.
	        while (searchResultItemIdCursor.moveToNext()) {
	            long searchResultItemId = searchResultItemIdCursor.getLong(searchResultItemIdCursor.getColumnIndex(SearchResultItems._ID));
	            searchResultSection.addItem(fetchSearchResultItem(searchResultItemId));
	        }
	        searchResultItemIdCursor.close();
	        return searchResultSection;
        } finally {
        	cursor.close();
        }
    }

    /**
     * Return the SearchResultItem that matches the given row id.
     * 
     * @param rowId id of SearchResultItem to retrieve
     * @return matching SearchResultItem, or null if not found
     */
    private SearchResultItem fetchSearchResultItem(long rowId) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Getting search result item with id: " + rowId);

        // Stays null when no row matches, so a missing id returns null.
        SearchResultItem searchResultItem = null;
        Cursor cursor = database.query(true, SearchResultItems.TABLE_NAME, SearchResultItems.ALL_COLUMNS, SearchResultItems._ID + "=" + rowId, null, null, null, null, null);
        try {
        	if(cursor.getCount()<=0)
        		return searchResultItem;
	        cursor.moveToFirst();
	
	        searchResultItem = getSearchResultItemFromCurrentPosition(cursor);
	
	        return searchResultItem;
        }
        finally {
        	cursor.close();
        }
    }

    /**
     * Return a Cursor over a list of the SearchResultSections for the given Search. The cursor only contains the Ids.
     * 
     * @param searchResult search response to retrieve the list for
     * @return Cursor over the section ids
     */
    private Cursor fetchAllSearchResultSectionIds(Search searchResult) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Retrieving all search result sections for " + searchResult.getId());

        // There is no ORDER BY, so sections come back in whatever order SQLite returns them. The
        // caller must close the cursor.
        return database.query(SearchResultSections.TABLE_NAME, new String[] { SearchResultSections._ID }, SearchResultSections.SEARCH_RESULT_ID + " = " + searchResult.getId(), null, null, null,
                null);
    }

    /**
     * Return a Cursor over a list of the SearchResultItems for the given SearchResultSection. The cursor only contains the Ids.
     * 
     * @param searchResultSection section to retrieve the list for
     * @return Cursor over the item ids
     */
    private Cursor fetchAllSearchResultItemIds(SearchResultSection searchResultSection) {
        if (LogUtils.isDebugLog()) LogUtils.logDebug("Retrieving all search result items for section " + searchResultSection.getId());

        // Selects only item ids for one section, again with no ORDER BY. fetchSearchResultSection
        // loads each full item from these ids.
        return database.query(SearchResultItems.TABLE_NAME, new String[] { SearchResultItems._ID }, SearchResultItems.SEARCH_RESULT_SECTION_ID + " = " + searchResultSection.getId(), null, null,
                null, null);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if any column is missing, so the
     * cursor must carry all of ALL_COLUMNS. Android's SQLite cursor returns 0 from getLong, getInt
     * and getDouble for NULL values, which the checks below rely on.
     */
    private Search getSearchResultFromCurrentPosition(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResults._ID));
        String uuid = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.UUID));
        String itemUuid = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.ITEM_UUID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.TITLE));
        String detail = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.DETAIL));
        String url = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.URL));
        byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow(SearchResults.IMAGE));
        long searchTimeValue = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResults.SEARCH_TIME));
        // Compared with != 0 here, but is_qrcode uses == 1. Both give the same result for the 0
        // and 1 values written by this class. Rows added before schema version 3 have NULL
        // is_qrcode, read as 0 and so false.
        boolean recognized = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResults.RECOGNIZED)) != 0;
        long selectedSearchResultId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResults.SELECTED_SEARCH_RESULT_ID));
        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(SearchResults.LATITUDE));
        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(SearchResults.LONGITUDE));
        // Rows created before schema version 2 have NULL in this column, so they read as not
        // pending.
        boolean pending = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResults.PENDING)) != 0;
        boolean isQrcode = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResults.IS_QRCODE)) == 1;
        
        Search searchResult = new Search();
        searchResult.setId(rowId);
        searchResult.setUuid(uuid);
        searchResult.setItemUuid(itemUuid);
        searchResult.setTitle(title);
        searchResult.setDetail(detail);
        searchResult.setUrl(url);
        searchResult.setRecognized(recognized);
        searchResult.setImage(image);
        // A time of 0, which is also how a NULL column reads, becomes a null Date. The same rule
        // applies in getValuesForSearchResult when writing.
        searchResult.setSearchTime(searchTimeValue != 0 ? new Date(searchTimeValue) : null);
        searchResult.setSelectedSearchResultId(selectedSearchResultId);
        searchResult.setLatitude(latitude);
        searchResult.setLongitude(longitude);
        searchResult.setPending(pending);
        searchResult.setIsQrcode(isQrcode);
        
        return searchResult;
    }

    /**
     * Reads only the section's own columns. fetchSearchResultSection adds its items afterwards.
     */
    private SearchResultSection getSearchResultSectionFromCurrentPosition(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultSections._ID));
        String header = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultSections.HEADER));
        long searchResultId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultSections.SEARCH_RESULT_ID));

        SearchResultSection searchResultSection = new SearchResultSection();
        searchResultSection.setId(rowId);
        searchResultSection.setHeader(header);
        searchResultSection.setSearchResultId(searchResultId);

        return searchResultSection;
    }

    private SearchResultItem getSearchResultItemFromCurrentPosition(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultItems._ID));
        long searchResultSectionId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultItems.SEARCH_RESULT_SECTION_ID));
        String itemUuid = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.ITEM_UUID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.TITLE));
        String detail = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.DETAIL));
        String detail2 = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.DETAIL2));
        // Only a stored 1 counts as hidden; NULL or 0 reads as false.
        boolean hidden = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResultItems.HIDDEN)) == 1;
        String imageId = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.IMAGE_ID));
        String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.IMAGE_URL));
        String resultUrl = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.RESULT_URL));

        SearchResultItem searchResultItem = new SearchResultItem();
        searchResultItem.setId(rowId);
        searchResultItem.setSearchResultSectionId(searchResultSectionId);
        searchResultItem.setItemUuid(itemUuid);
        searchResultItem.setTitle(title);
        searchResultItem.setDetail(detail);
        searchResultItem.setDetail2(detail2);
        searchResultItem.setHidden(hidden);
        searchResultItem.setImageId(imageId);
        searchResultItem.setImageUrl(imageUrl);
        searchResultItem.setResultUrl(resultUrl);

        return searchResultItem;
    }

	/**
     * Creates the database schema and upgrades it from older versions.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	/**
    	 * Full current schema for new installs. It must contain every column that onUpgrade adds,
    	 * since a new database goes only through onCreate and never through the upgrade steps.
    	 */
    	private static final String CREATE_SEARCH_RESULTS = "create table "
    				+ SearchResults.TABLE_NAME + " (" 
    				+ SearchResults._ID + " integer primary key autoincrement, " 
    				+ SearchResults.UUID + " text, " 
    				+ SearchResults.ITEM_UUID + " text, " 
    				+ SearchResults.TITLE + " text, " 
    				+ SearchResults.DETAIL + " text, " 
    				+ SearchResults.URL + " text, " 
    				+ SearchResults.IMAGE + " blob, " 
    				+ SearchResults.SEARCH_TIME + " integer, " 
    				+ SearchResults.RECOGNIZED + " integer, " 
    				+ SearchResults.SELECTED_SEARCH_RESULT_ID + " integer, "
    				+ SearchResults.LATITUDE + " double, "
    				+ SearchResults.LONGITUDE + " double, " 
    				+ SearchResults.PENDING + " integer, "
    				+ SearchResults.IS_QRCODE + " integer " + ");";

        /**
         * Both columns are not null, so a section without a parent id or header cannot be stored.
         */
        private static final String CREATE_SEARCH_RESULT_SECTIONS = "create table "
    				+ SearchResultSections.TABLE_NAME
    				+ " (" 
    				+ SearchResultSections._ID + " integer primary key autoincrement, " 
    				+ SearchResultSections.SEARCH_RESULT_ID + " integer not null, " 
    				+ SearchResultSections.HEADER + " text not null " + ");";

        private static final String CREATE_SEARCH_RESULT_ITEMS = "create table "
    				+ SearchResultItems.TABLE_NAME
    				+ " (" 
    				+ SearchResultItems._ID + " integer primary key autoincrement, " 
    				+ SearchResultItems.SEARCH_RESULT_SECTION_ID + " integer not null, " 
    				+ SearchResultItems.ITEM_UUID + " text, " 
    				+ SearchResultItems.TITLE + " text, " 
    				+ SearchResultItems.DETAIL + " text, " 
    				+ SearchResultItems.DETAIL2 + " text, " 
    				+ SearchResultItems.HIDDEN + " integer, " 
    				+ SearchResultItems.IMAGE_ID + " text, " 
    				+ SearchResultItems.IMAGE_URL + " text, " 
    				+ SearchResultItems.RESULT_URL + " text " + ");";

		/**
		 * SQLite ADD COLUMN appends the column and gives existing rows NULL, which the cursor
		 * readers turn into 0, false or null.
		 */
		private static final String ADD_LATITUDE_COLUMN = "ALTER TABLE "+ SearchResults.TABLE_NAME+"  ADD COLUMN "+SearchResults.LATITUDE+" double";
    	private static final String ADD_LONGITUDE_COLUMN = "ALTER TABLE "+ SearchResults.TABLE_NAME+"  ADD COLUMN "+SearchResults.LONGITUDE+" double";
    	private static final String ADD_PENDING_COLUMN = "ALTER TABLE "+ SearchResults.TABLE_NAME+"  ADD COLUMN "+SearchResults.PENDING+" integer";

    	private static final String ADD_ITEM_UUID_COLUMN_TO_SEARCH_RESULTS  = "ALTER TABLE " + SearchResults.TABLE_NAME + "  ADD COLUMN " + SearchResults.ITEM_UUID + " text";
    	private static final String ADD_ITEM_UUID_COLUMN_TO_SEARCH_RESULT_ITEMS  = "ALTER TABLE " + SearchResultItems.TABLE_NAME + "  ADD COLUMN " + SearchResultItems.ITEM_UUID + " text";
    	private static final String ADD_IS_QRCODE_COLUMN_TO_SEARCH_RESULTS  = "ALTER TABLE " + SearchResults.TABLE_NAME + "  ADD COLUMN " + SearchResults.IS_QRCODE + " integer";

    	DatabaseHelper(Context context) {
            // Reads the static databaseName at construction time, so a change to it affects only
            // helpers created afterwards.
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when no database file exists. The tables are created directly at
            // DATABASE_VERSION, so onUpgrade does not run afterwards. The log prints
            // DATABASE_NAME, not databaseName.
            LogUtils.logInfo("Creating new " + DATABASE_NAME + " database.");

            db.execSQL(CREATE_SEARCH_RESULTS);
            db.execSQL(CREATE_SEARCH_RESULT_SECTIONS);
            db.execSQL(CREATE_SEARCH_RESULT_ITEMS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps have no else, so they run one after another. A version 1 database passes
            // all three blocks: it gains latitude, longitude and pending, then item_uuid in two
            // tables and is_qrcode, then has its urls rewritten. SQLiteOpenHelper runs this inside
            // a transaction, so a failure leaves the stored version unchanged.
            LogUtils.logInfo("Upgrading from " + oldVersion + " to " + newVersion);
            
            if (oldVersion < 2) {
				LogUtils.logInfo("Adding latitude column");
				db.execSQL(ADD_LATITUDE_COLUMN);

				LogUtils.logInfo("Adding longitude column");
            	db.execSQL(ADD_LONGITUDE_COLUMN);

            	LogUtils.logInfo("Adding pending column");
            	db.execSQL(ADD_PENDING_COLUMN);
            }

            if (oldVersion < 3) {
            	LogUtils.logInfo("Adding item_uuid column to search_results");
            	db.execSQL(ADD_ITEM_UUID_COLUMN_TO_SEARCH_RESULTS);

            	LogUtils.logInfo("Adding is_qrcode column to search_results");
            	db.execSQL(ADD_IS_QRCODE_COLUMN_TO_SEARCH_RESULTS);

            	LogUtils.logInfo("Adding item_uuid column to search_result_items");
            	db.execSQL(ADD_ITEM_UUID_COLUMN_TO_SEARCH_RESULT_ITEMS);
            }

            if (oldVersion < 4) {
            	// Rewrites stored legacy result urls to a url of a non-existing item
            	String legacyUrlSelector = "http://legacy.example/q%";
            	String newUrlToNonExistingItem = "http://results.example/app#/results/0_0";
            	
            	ContentValues values = new ContentValues();
            	values.put(SearchResults.URL, newUrlToNonExistingItem);
            	
            	// The selector ends in %, so LIKE matches every stored url that starts with the
            	// prefix; SQLite's LIKE ignores case for ASCII by default. Every matching row gets
            	// the same replacement url.
            	db.update(SearchResults.TABLE_NAME, values, SearchResults.URL + " LIKE ?",
            			new String[] { legacyUrlSelector });
            }
        }
    }

}
