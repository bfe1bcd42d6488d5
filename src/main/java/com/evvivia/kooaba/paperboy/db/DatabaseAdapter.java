package com.evvivia.kooaba.paperboy.db;

import android.database.Cursor;

import com.zalsafen.reader.livescanner.search.Search;

/**
 * Defines basic DatabaseAdapter interface for accessing a database.
 * 
 */
public interface DatabaseAdapter {
	
	/**
	 * Returns an adapter so calls can be chained, as in open().insertSearch(search), which
	 * DatabaseAdapterDecorator relies on.
	 */
	public DatabaseAdapter open();
	
	public void close();
	
	/**
	 * DatabaseAdapterDecorator uses this to decide whether to open and close the adapter around a
	 * call, so it must reflect the real state.
	 */
	public boolean isOpen(); 

	/**
	 * Create a new search in the database using the provided data.
	 * 
	 * @param search
	 *            the search to store
	 * @return the row id of the inserted object
	 */
	public long insertSearch(Search search);

	/**
	 * Update the search using the details provided. The search to be updated is
	 * specified using the rowId.
	 * 
	 * @param rowId
	 *            id of the search to update
	 * @param search
	 *            the updated values
	 * @return true if the update was successful
	 */
	public boolean updateSearchResult(long rowId, Search search);

	/**
	 * Delete the search with the given rowId
	 * 
	 * @param rowId
	 *            id of search to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteSearchResult(long rowId);

	/**
	 * Delete all searches
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllSearchResults();
	
	/**
	 * Returns a Cursor over all search results in the database
	 * @return Cursor over all search results
	 */
	public Cursor fetchAllSearchResults();
	/**
	 * Return all the search results in a simple format, meaning
	 * that only the title is given.
	 * @return all the search results.
	 */
	public Cursor fetchAllSearchResultsLight();
	
	/**
	 * Returns search with the given searchResultId.
	 * 
	 * @param searchResultId
	 * @return Search with the given searchResultId
	 */
	public Search fetchSearch(long searchResultId);
	
	/**
	 * Returns the parent Search of a SearchResult with the given Id.
	 * 
	 * @param searchResultId
	 * @return Parent Search of the SearchResult
	 */
	public Search fetchSearchResultParent(long searchResultId);
	
	/**
	 * WelcomeActivity treats any count above zero as existing results and skips the tour.
	 */
	public int getSearchResultsCount();

}
