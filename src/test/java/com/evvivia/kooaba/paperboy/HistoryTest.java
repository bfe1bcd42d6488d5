/*
 * Robolectric tests of the history list in StartActivity and of the WelcomeActivity tour shown
 * while the history is empty. Searches are built with search and multipleMatches, stored with
 * store, and the list is read through row, which asks the adapter for a fresh row view. Clicks and
 * context menu items are checked through the intent each one starts, fetched with next. tracked
 * and awaitTracking count lines in the stub server's tracking log, so a test takes a count before
 * an action and then waits for one more. ChooserTest also uses these static helpers.
 */
package com.evvivia.kooaba.paperboy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.search.SearchResultItem;
import com.zalsafen.reader.livescanner.search.SearchResultSection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Built from the application context, so it sees the rows written by store.
	 */
	private final DatabaseAdapterDecorator database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(
			RuntimeEnvironment.getApplication()));

	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	@Test
	public void tourOpensScannerOrPhotoSearchAndSettingsThenHandsOverToHistory() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(start.isFinishing());
		assertEquals(WelcomeActivity.ACTION_WELCOME, next(start).getAction());

		ActivityController<WelcomeActivity> tour = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WebView page = (WebView) tour.get().findViewById(R.id.tour_webview);
		assertEquals("file:///android_asset/index_en.html", shadowOf(page).getLastLoadedUrl());
		tour.get().findViewById(R.id.take_picture_button).performClick();
		assertEquals(ScanActivity.class.getName(), next(tour.get()).getComponent().getClassName());
		tour.get().getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE).edit().putString("mode", "camera").commit();
		tour.pause().resume().get().findViewById(R.id.take_picture_button).performClick();
		assertEquals("com.evvivia.kooaba.paperboy.action.SEARCH", next(tour.get()).getAction());
		shadowOf(tour.get()).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), next(tour.get()).getComponent().getClassName());

		store(search("Garden", true, false, 0));
		tour.pause().resume();
		assertTrue(tour.get().isFinishing());
		assertEquals(StartActivity.class.getName(), next(tour.get()).getComponent().getClassName());
	}

	@Test
	public void historyListsNewestFirstWithThumbnailColourMarkAndDate() {
		Search garden = search("Garden", true, false, 2 * 24 * 60);
		garden.setImage(wideJpeg());
		store(garden);
		Search unknown = search("Unknown", false, false, 60);
		unknown.setImage(null);
		store(unknown);
		store(multipleMatches(30));
		Search waiting = search("Waiting", false, true, 1);
		store(waiting);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = start.getListView();

		String[] titles = { "Waiting", start.getString(R.string.multiple_matches), "Unknown", "Garden" };
		int[] colours = { Color.RED, Color.BLACK, Color.GRAY, Color.BLACK };
		for (int i = 0; i < titles.length; i++) {
			View row = row(list, i);
			TextView title = (TextView) row.findViewById(R.id.search_title);
			assertEquals(titles[i], title.getText().toString());
			assertEquals(titles[i], colours[i], title.getCurrentTextColor());
			assertEquals(titles[i], i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.multiple_result_img).getVisibility());
		}
		// a time for today, a date before
		assertEquals(DateFormat.getTimeFormat(start).format(waiting.getSearchTime()), ((TextView) row(list, 0).findViewById(R.id.search_time)).getText());
		assertEquals(DateFormat.getDateFormat(start).format(garden.getSearchTime()), ((TextView) row(list, 3).findViewById(R.id.search_time)).getText());

		// the thumbnail is the centre square of the wide picture, whose middle third is green
		Bitmap thumb = thumbnail(list, 3);
		assertEquals(84, thumb.getWidth());
		assertEquals(84, thumb.getHeight());
		for (int p : new int[] { thumb.getPixel(2, 2), thumb.getPixel(81, 81) }) {
			assertTrue(Color.green(p) > 200 && Color.red(p) < 50 && Color.blue(p) < 50);
		}
		assertNull(thumbnail(list, 2));

		// none are made while the list flings; at rest they are, and the list is refreshed
		start.thumbnails.clear();
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertNull(thumbnail(list, 3));
		// A one-element array, so the anonymous observer can set a flag the test reads.
		final boolean[] refreshed = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				refreshed[0] = true;
			}
		});
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(refreshed[0]);
		assertEquals(84, thumbnail(list, 3).getWidth());
	}

	@Test
	public void clickOpensChooserResultBrowserOrResendsPending() throws Exception {
		long pending = store(search("Waiting", false, true, 40));
		Search qr = search("http://localhost:8765/files/garden-monthly.pdf", true, false, 30);
		qr.setIsQrcode(true);
		store(qr);
		long multiple = store(multipleMatches(20));
		long item = store(search("Garden", true, false, 10));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = start.getListView();
		String[] viewItem = { "event_type=view_item&", "item_uuid=uuid-Garden" };
		String[] viewQrCode = { "event_type=view_qr_code&", "garden-monthly.pdf&item_uuid=" };
		int items = tracked(viewItem), qrCodes = tracked(viewQrCode);

		list.performItemClick(null, 0, item);
		Intent intent = next(start);
		assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(item, intent.getLongExtra("search_result_id", -1));
		awaitTracking(items, viewItem);

		list.performItemClick(null, 1, multiple);
		intent = next(start);
		assertEquals(ResultsListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(multiple, intent.getLongExtra("search_result_id", -1));

		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		intent = next(start);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(qr.getUrl(), intent.getDataString());
		awaitTracking(qrCodes, viewQrCode);

		list.performItemClick(null, 3, pending);
		intent = next(start);
		assertEquals("com.evvivia.kooaba.paperboy.action.SEND", intent.getAction());
		assertEquals(pending, intent.getLongExtra("search_id", -1));
	}

	@Test
	public void contextMenuChangesAChosenResultAndDeletesUntilTheTour() {
		Search parent = multipleMatches(30);
		store(parent);
		long chosen = store(search("Alpine", true, false, 30));
		parent.setSelectedSearchResultId(chosen);
		database.updateSearchResult(parent.getId(), parent);
		long other = store(search("Garden", true, false, 10));
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = controller.get();
		ListView list = start.getListView();
		assertEquals(2, list.getCount());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.multiple_result_img).getVisibility());

		ContextMenu menu = new ContextMenuBuilder(start);
		start.onCreateContextMenu(menu, list, info(start, 1, chosen));
		assertEquals("Alpine", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
		assertTrue(menu.findItem(R.id.change_search_result).isVisible());
		menu = new ContextMenuBuilder(start);
		start.onCreateContextMenu(menu, list, info(start, 0, other));
		assertFalse(menu.findItem(R.id.change_search_result).isVisible());

		start.onContextItemSelected(menuItem(R.id.change_search_result, info(start, 1, chosen)));
		Intent intent = next(start);
		assertEquals(ResultsListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(parent.getId(), intent.getLongExtra("search_result_id", -1));
		assertNull(database.fetchSearch(chosen));
		assertEquals(0, database.fetchSearch(parent.getId()).getSelectedSearchResultId());

		// The cursor held before pause and resume must be closed afterwards. Deleting rows keeps
		// the activity open until the last one goes, then it finishes and starts the tour.
		Cursor listed = start.resultsCursor;
		controller.pause().resume();
		assertTrue(listed.isClosed());
		start.onContextItemSelected(menuItem(R.id.delete_search_result, info(start, 0, other)));
		assertEquals(1, database.getSearchResultsCount());
		assertFalse(start.isFinishing());
		start.onContextItemSelected(menuItem(R.id.delete_search_result, info(start, 0, parent.getId())));
		assertEquals(0, database.getSearchResultsCount());
		assertTrue(start.isFinishing());
		assertEquals(WelcomeActivity.ACTION_WELCOME, next(start).getAction());
	}

	@Test
	public void deleteAllAsksFirst() {
		store(search("Garden", true, false, 10));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		shadowOf(start).clickMenuItem(R.id.deleteAll);
		AlertDialog dialog = (AlertDialog) shadowOf(start).getDialogById(StartActivity.DIALOG_CONFIRM_DELETE_ALL);
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, database.getSearchResultsCount());
		assertFalse(start.isFinishing());

		shadowOf(start).clickMenuItem(R.id.deleteAll);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, database.getSearchResultsCount());
		assertTrue(start.isFinishing());
		assertEquals(WelcomeActivity.ACTION_WELCOME, next(start).getAction());
	}

	@Test
	public void cursorsFetchedWhileTheDatabaseIsClosedCanBeRead() {
		store(search("Garden", true, false, 10));
		assertFalse(database.isOpen());
		for (int light = 0; light < 2; light++) {
			Cursor cursor = light == 0 ? database.fetchAllSearchResults() : database.fetchAllSearchResultsLight();
			assertTrue(cursor.moveToFirst());
			assertEquals("Garden", cursor.getString(cursor.getColumnIndexOrThrow(SimpleDatabaseAdapter.SearchResults.TITLE)));
			cursor.close();
			assertFalse(database.isOpen());
		}
	}

	/**
	 * The time is minutesAgo before now; 60000L keeps the multiplication in long. A recognized
	 * title starting with "http" becomes the search's URL, as for a QR code; another recognized
	 * title gets an item URL on the stub server and the uuid "uuid-" plus the title; an
	 * unrecognized search gets neither.
	 */
	static Search search(String title, boolean recognized, boolean pending, int minutesAgo) {
		Search search = new Search(title, TestImages.unrelatedJpeg(), new Date(System.currentTimeMillis() - minutesAgo * 60000L), pending);
		search.setRecognized(recognized);
		if (recognized && title.startsWith("http")) {
			search.setUrl(title);
		} else if (recognized) {
			search.setUrl("http://localhost:8765/shortcut/items/" + title);
			search.setItemUuid("uuid-" + title);
		}
		return search;
	}

	/** A recognized search with several matches, as the recognition stores it. */
	static Search multipleMatches(int minutesAgo) {
		// The title is the app's multiple-matches string, the URL is cleared, and one "magazine"
		// section holds one item titled "Alpine".
		Search search = search(RuntimeEnvironment.getApplication().getString(R.string.multiple_matches), true, false, minutesAgo);
		search.setUrl(null);
		SearchResultSection section = new SearchResultSection();
		section.setHeader("magazine");
		SearchResultItem item = new SearchResultItem();
		item.setTitle("Alpine");
		section.addItem(item);
		search.addSection(section);
		return search;
	}

	/**
	 * A new adapter per call lets static callers store without an instance; the inserted search's
	 * id is returned.
	 */
	static long store(Search search) {
		return new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(RuntimeEnvironment.getApplication())).insertSearch(search);
	}

	/**
	 * Each call takes the next recorded intent from the shadow, and fails with a message when none
	 * was started.
	 */
	static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Lines of the tracking log that hold all the parts. */
	static int tracked(String... parts) {
		// A null log counts as zero lines. For parts "event_type=view_item&" and
		// "item_uuid=uuid-Garden", only lines holding both are counted.
		String log = TestServer.get("/tracking");
		int count = 0;
		for (String line : log == null ? new String[0] : log.split("\n")) {
			boolean all = true;
			for (String part : parts) {
				all &= line.contains(part);
			}
			count += all ? 1 : 0;
		}
		return count;
	}

	/**
	 * Polls up to 100 times, 100 ms apart, while the count has not moved, then requires exactly
	 * one more line, so two new events also fail.
	 */
	static void awaitTracking(int before, String... parts) throws InterruptedException {
		for (int i = 0; i < 100 && tracked(parts) == before; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.toString(parts), before + 1, tracked(parts));
	}

	/**
	 * A new row view is built with no view to reuse, so it works without laying out the list.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Null when the row's image view has no drawable, as for a search without an image.
	 */
	private static Bitmap thumbnail(ListView list, int position) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row(list, position).findViewById(R.id.search_image)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/** 300x100: red, green and blue thirds. */
	private static byte[] wideJpeg() {
		Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		// Each clipRect narrows the previous clip, so red covers all, green the right two thirds,
		// and blue finally the right third.
		canvas.clipRect(100, 0, 300, 100);
		canvas.drawColor(Color.GREEN);
		canvas.clipRect(200, 0, 300, 100);
		canvas.drawColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/**
	 * Stands for the info a long press on that row would supply, with the caller's position and
	 * id.
	 */
	private static ContextMenu.ContextMenuInfo info(StartActivity start, int position, long id) {
		ListView list = start.getListView();
		return new AdapterView.AdapterContextMenuInfo(row(list, position), position, id);
	}

	/**
	 * onContextItemSelected reads the row from the item's menu info, so this item returns the
	 * given info.
	 */
	private static RoboMenuItem menuItem(int itemId, final ContextMenu.ContextMenuInfo info) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}
