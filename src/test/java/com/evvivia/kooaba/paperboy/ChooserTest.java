/*
 * Robolectric tests open ResultsListActivity for a stored search id and check how it lists
 * sections, loads thumbnails, toggles hidden items and handles a choice. The stub server is
 * started once for the class, searches are built and stored with HistoryTest's helpers, and the
 * database field reads back what the chooser wrote. A choice is expected to start the result page,
 * store a child search linked from the parent, post the choice to the stub server and send one
 * tracking event. A list with one visible row is expected to be chosen without a click.
 */
package com.evvivia.kooaba.paperboy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.zalsafen.reader.livescanner.search.ImageRecognizer;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.search.SearchResultItem;
import com.zalsafen.shortcut.app.ui.ResultPageActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

	/**
	 * Built from the application context, so it reads the same database that HistoryTest.store
	 * writes to.
	 */
	private final DatabaseAdapterDecorator database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(
			RuntimeEnvironment.getApplication()));

	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	@Test
	public void chooserShowsSectionsAndImagesThenStoresAndSendsTheChoice() throws Exception {
		// A login cookie is stored first, as a logged-in user would have.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("login_cookie", "_session_id=reader").commit();
		Search search = new Search(null, TestImages.catalogueJpeg("alpine-cw.png"), new Date(), true);
		// The search is recognized by the stub server and the filled result is stored; its id
		// opens the chooser.
		long id = HistoryTest.store(new ImageRecognizer().query(RuntimeEnvironment.getApplication(), search));
		ResultsListActivity chooser = open(id);
		ListView list = chooser.getListView();
		ListAdapter adapter = list.getAdapter();

		// Magazines: the best three and the show-all row; Books: one
		assertEquals(7, adapter.getCount());
		// Position 0 is the section header, which is shown and disabled since several sections
		// exist. Rows 1 to 3 are the best items, 4 the show-all row, 5 the next header and 6 the
		// only Books item.
		assertEquals("Magazines", header(list, 0).getText().toString());
		assertEquals(View.VISIBLE, header(list, 0).getVisibility());
		assertFalse(adapter.isEnabled(0));
		assertEquals(chooser.getString(R.string.show_all_results), ((SearchResultItem) adapter.getItem(4)).getTitle());
		assertEquals("Books", header(list, 5).getText().toString());
		assertEquals("Alpine Rail Guide", ((SearchResultItem) adapter.getItem(6)).getTitle());

		// The thumbnail loads in the background, so this polls for up to about 10 seconds, idling
		// the main looper each round. Its size is then compared with the PNG the stub serves,
		// found by the last path segment of the image URL.
		ImageView image = (ImageView) HistoryTest.row(list, 1).findViewById(R.id.item_row_image);
		for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String imageUrl = ((SearchResultItem) adapter.getItem(1)).getImageUrl();
		byte[] png = Files.readAllBytes(Paths.get("stubs/catalogue", imageUrl.substring(imageUrl.lastIndexOf('/') + 1)));
		Bitmap served = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(served.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(served.getHeight(), ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		SearchResultItem chosen = (SearchResultItem) adapter.getItem(2);
		// The count is taken before the click, so awaitTracking can require exactly one new
		// matching line.
		String[] viewItem = { "event_type=view_item&", "item_uuid=" + chosen.getItemUuid() };
		int tracked = HistoryTest.tracked(viewItem);
		list.performItemClick(null, 2, 2);
		Intent page = HistoryTest.next(chooser);
		assertEquals(ResultPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(chosen.getResultUrl(), page.getDataString());
		assertTrue(chooser.isFinishing());
		// The parent's selected result id points to a new child search that carries the chosen
		// item's uuid, the parent's query uuid and the recognized flag.
		Search child = database.fetchSearch(database.fetchSearch(id).getSelectedSearchResultId());
		assertEquals(chosen.getItemUuid(), child.getItemUuid());
		assertEquals(search.getUuid(), child.getUuid());
		assertTrue(child.isRecognized());
		String choice = null;
		// The choice is posted in the background, so the stub's record is polled up to 100 times,
		// 100 ms apart.
		for (int i = 0; i < 100 && choice == null; i++) {
			Thread.sleep(100);
			choice = TestServer.get("/queries/" + search.getUuid() + ".xml");
		}
		assertEquals("<choice><image-id>" + chosen.getImageId() + "</image-id></choice>", choice);
		HistoryTest.awaitTracking(tracked, viewItem);
	}

	@Test
	public void singleSectionHidesItsHeaderAndToggleShowsHiddenItems() {
		// With four items, two are shown and two hidden: header, Item 0, Item 1 and the show-all
		// row make 4. Clicking the header does nothing. Clicking the toggle at 3 gives 6 rows:
		// header, four items with the hidden Item 3 at 4, and the show-top row at 5. Clicking that
		// collapses back to 4, and no activity is started.
		ResultsListActivity chooser = open(HistoryTest.store(withItems(4)));
		ListView list = chooser.getListView();
		assertEquals(View.GONE, header(list, 0).getVisibility());
		assertEquals(4, list.getCount());

		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 3, 3);
		assertEquals(6, list.getCount());
		assertTrue(((SearchResultItem) list.getAdapter().getItem(4)).isHidden());
		assertEquals(chooser.getString(R.string.show_top_results), ((SearchResultItem) list.getAdapter().getItem(5)).getTitle());
		list.performItemClick(null, 5, 5);
		assertEquals(4, list.getCount());
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}

	@Test
	public void sectionOfHiddenItemsOfAnUnknownMediumShowsItsToggle() {
		// An unknown section name gets an empty header. With its only item hidden, the list shows
		// the toggle at 1 instead of choosing at once, and clicking the toggle reveals Item 0 in
		// its place.
		Search search = withItems(1);
		search.getSections().get(0).setHeader("leaflet");
		search.getSections().get(0).getItems().get(0).setHidden(true);
		ResultsListActivity chooser = open(HistoryTest.store(search));
		ListView list = chooser.getListView();
		assertFalse(chooser.isFinishing());
		assertEquals("", header(list, 0).getText().toString());
		assertEquals(chooser.getString(R.string.show_all_results), ((SearchResultItem) list.getAdapter().getItem(1)).getTitle());
		list.performItemClick(null, 1, 1);
		assertEquals("Item 0", ((SearchResultItem) list.getAdapter().getItem(1)).getTitle());
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}

	@Test
	public void singleRowIsChosenAtOnce() {
		// A single visible row is opened as ACTION_VIEW on its result URL, the chooser finishes
		// and the stored search's id no longer fetches, while the database still holds one search.
		Search search = withItems(1);
		search.getSections().get(0).getItems().get(0).setResultUrl("http://localhost:8765/files/garden-monthly.pdf");
		long id = HistoryTest.store(search);
		ResultsListActivity chooser = open(id);

		Intent page = HistoryTest.next(chooser);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost:8765/files/garden-monthly.pdf", page.getDataString());
		assertTrue(chooser.isFinishing());
		assertNull(database.fetchSearch(id));
		assertEquals(1, database.getSearchResultsCount());
	}

	/**
	 * The search id travels in the "search_result_id" extra, and setup takes the activity to
	 * resumed.
	 */
	private static ResultsListActivity open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsListActivity.class).putExtra("search_result_id", id);
		return Robolectric.buildActivity(ResultsListActivity.class, intent).setup().get();
	}

	/**
	 * The header view is looked up in a row freshly built by the adapter.
	 */
	private static TextView header(ListView list, int position) {
		return (TextView) HistoryTest.row(list, position).findViewById(R.id.section_title);
	}

	/** One section: two items, any further ones hidden. */
	private static Search withItems(int count) {
		// multipleMatches supplies the single "magazine" section and title; its items are cleared
		// and replaced by the given number of items, each with its own result URL.
		Search search = HistoryTest.multipleMatches(5);
		search.getSections().get(0).getItems().clear();
		for (int i = 0; i < count; i++) {
			SearchResultItem item = new SearchResultItem();
			item.setTitle("Item " + i);
			item.setResultUrl("http://localhost:8765/shortcut/items/item-" + i);
			item.setHidden(i >= 2);
			search.getSections().get(0).addItem(item);
		}
		return search;
	}
}
