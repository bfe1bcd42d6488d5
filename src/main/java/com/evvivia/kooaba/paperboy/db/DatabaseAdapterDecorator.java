/*
 * Every operation first asks the wrapped adapter whether it is open. Non-cursor operations open
 * it, run and close it in a try/finally. Cursor operations instead hand closing to an
 * AdapterClosingCursor, because the cursor must outlive the call. Example: getSearchResultsCount
 * on a closed adapter opens it, reads a count such as 3, closes it, and returns 3.
 */
package com.evvivia.kooaba.paperboy.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.zalsafen.reader.livescanner.search.Search;

/**
 * Lets each call work whether or not the wrapped adapter is open. If it is already open, the call
 * passes through and the adapter stays open. Otherwise it is opened for that single call and
 * closed in finally, even when the call throws; a returned cursor keeps it open until the cursor
 * itself is closed.
 */
public class DatabaseAdapterDecorator implements DatabaseAdapter {

	/**
	 * Package-private and shared with AdapterClosingCursor, which closes it.
	 */
	DatabaseAdapter adapter;

	public DatabaseAdapterDecorator(DatabaseAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * open and close pass straight through. A caller that opens explicitly keeps the adapter open
	 * across calls, and each method then skips its own open/close.
	 */
	public DatabaseAdapter open() {
		return adapter.open();
	}

	public void close() {
		adapter.close();
	}

	@Override
	public boolean deleteAllSearchResults() {
		boolean deleteAllSearchResults;
		if (adapter.isOpen()) {
			deleteAllSearchResults = adapter.deleteAllSearchResults();
		} else {
			try {
				// The operation runs on the object that open() returns, while finally closes the
				// wrapped adapter itself.
				deleteAllSearchResults = adapter.open()
						.deleteAllSearchResults();
			} finally {
				adapter.close();
			}
		}
		return deleteAllSearchResults;
	}

	@Override
	public boolean deleteSearchResult(long rowId) {
		boolean deleteSearchResult;
		if (adapter.isOpen()) {
			deleteSearchResult = adapter.deleteSearchResult(rowId);
		} else {
			try {
				deleteSearchResult = adapter.open().deleteSearchResult(rowId);
			} finally {
				adapter.close();
			}
		}
		return deleteSearchResult;
	}

	@Override
	public Cursor fetchAllSearchResults() {
		Cursor fetchAllSearchResults;
		if (adapter.isOpen()) {
			// When the adapter was already open, the cursor is returned unwrapped, and closing it
			// leaves the adapter open.
			fetchAllSearchResults = adapter.fetchAllSearchResults();
		} else {
			try {
				// There is no finally here. The adapter is closed only if opening or fetching
				// throws a RuntimeException; otherwise it stays open until the returned cursor is
				// closed.
				fetchAllSearchResults = new AdapterClosingCursor(adapter.open()
						.fetchAllSearchResults());
			} catch (RuntimeException e) {
				adapter.close();
				throw e;
			}
		}
		return fetchAllSearchResults;
	}

	@Override
	public Cursor fetchAllSearchResultsLight() {
		Cursor fetchAllSearchResultsLight;
		if (adapter.isOpen()) {
			fetchAllSearchResultsLight = adapter.fetchAllSearchResultsLight();
		} else {
			try {
				fetchAllSearchResultsLight = new AdapterClosingCursor(adapter.open()
						.fetchAllSearchResultsLight());
			} catch (RuntimeException e) {
				adapter.close();
				throw e;
			}
		}
		return fetchAllSearchResultsLight;
	}

	@Override
	public Search fetchSearch(long searchResultId) {
		Search fetchSearch;
		if (adapter.isOpen()) {
			fetchSearch = adapter.fetchSearch(searchResultId);
		} else {
			try {
				fetchSearch = adapter.open().fetchSearch(searchResultId);
			} finally {
				adapter.close();
			}
		}
		return fetchSearch;
	}

	@Override
	public Search fetchSearchResultParent(long searchResultId) {
		Search fetchSearchResultParent;
		if (adapter.isOpen()) {
			fetchSearchResultParent = adapter
					.fetchSearchResultParent(searchResultId);
		} else {
			try {
				fetchSearchResultParent = adapter.open()
						.fetchSearchResultParent(searchResultId);
			} finally {
				adapter.close();
			}
		}
		return fetchSearchResultParent;
	}

	@Override
	public int getSearchResultsCount() {
		int searchResultsCount;
		if (adapter.isOpen()) {
			searchResultsCount = adapter.getSearchResultsCount();
		} else {
			try {
				searchResultsCount = adapter.open().getSearchResultsCount();
			} finally {
				adapter.close();
			}
		}
		return searchResultsCount;
	}

	@Override
	public long insertSearch(Search search) {
		long insertSearch;
		if (adapter.isOpen()) {
			insertSearch = adapter.insertSearch(search);
		} else {
			try {
				insertSearch = adapter.open().insertSearch(search);
			} finally {
				adapter.close();
			}
		}
		return insertSearch;
	}

	@Override
	public boolean updateSearchResult(long rowId, Search search) {
		boolean updateSearchResult;
		if (adapter.isOpen()) {
			updateSearchResult = adapter.updateSearchResult(rowId, search);
		} else {
			try {
				updateSearchResult = adapter.open().updateSearchResult(rowId, search);
			} finally {
				adapter.close();
			}
		}
		return updateSearchResult;
	}

	@Override
	public boolean isOpen() {
		return adapter.isOpen();
	}

	/**
	 * Closes the wrapped adapter together with the cursor that was fetched while it was closed.
	 */
	private class AdapterClosingCursor extends CursorWrapper {

		AdapterClosingCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public void close() {
			// Closes the underlying cursor before the adapter it reads from.
			super.close();
			adapter.close();
		}
	}

}
