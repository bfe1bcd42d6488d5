/*
 * Drives the photo search screen through the camera hand-off and checks how each search ends
 * against the local test server, then reads the stored searches back through the database to see
 * what was kept. takePicture starts the search and answers the camera request. awaitEnd pumps the
 * main looper until the search opens a screen, shows a dialog or shows the no-match page. Each
 * test then checks the started intent, the database row and the screen. Two tests point the query
 * URL at a local socket that is either closed or never answers, to reach the error and abort
 * paths.
 */
package com.evvivia.kooaba.paperboy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.search.SearchResultItem;
import com.zalsafen.reader.livescanner.search.SearchResultSection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Photo search (action SEARCH and SEND) and the QR result screen against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Item uuid the catalogue answers with for the garden-monthly picture; the single-match test
	 * expects it in the stored search and at the end of its item URL.
	 */
	private static final String GARDEN_UUID = "dc770660-2c12-4b8c-b905-460904e4a339";

	private Application app;
	private DatabaseAdapterDecorator database;

	@Before
	public void setUp() {
		// start returns at once when the server already runs, so calling it before every test is
		// harmless.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// A second adapter on the application context, used only to read back and count the
		// searches the activity stored.
		database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(app));
	}

	/**
	 * Answers the camera without simulating a location fix.
	 */
	private SearchActivity takePicture(byte[] jpeg) throws Exception {
		return takePicture(jpeg, null);
	}

	/** Starts a photo search and answers the camera with the picture, or cancels it when null. */
	private SearchActivity takePicture(byte[] jpeg, Location fix) throws Exception {
		// setup() runs create, start and resume; the search action makes the activity ask the
		// camera for a picture right away, so the request is already queued when setup returns.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				new Intent(SearchActivity.ACTION_SEARCH)).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.evvivia.kooaba.paperboy.action.IMAGE_CAPTURE", camera.intent.getAction());
		// The camera request also sits in the plain started-activity queue; taking it out here
		// lets the getNextStartedActivity call in awaitEnd see only what the search itself starts.
		shadowOf(activity).getNextStartedActivity();
		// The activity creates the output file before asking the camera, and the test writes the
		// picture into that same file, as a camera app would.
		File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(file.exists());
		if (jpeg == null) {
			// A cancelled answer must delete the empty output file; cancelledPictureEndsTheSearch
			// also expects the activity to finish.
			shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
			assertFalse(file.exists());
			return activity;
		}
		if (fix != null) {
			// The fix is delivered and the looper idled before the camera result, so the location
			// listener already holds it when the query is built;
			// queryCarriesLocationAndCookieAndBackAbortsIt expects lat=47.5&lon=8.25 in the
			// request line.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			shadowOf(getMainLooper()).idle();
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg);
		out.close();
		// RESULT_OK starts the search on the written file; the upload runs off the main thread,
		// which is why callers pump the looper through awaitEnd.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return activity;
	}

	/** Runs the main looper until the search ends in a new screen, a dialog or the no-match page. */
	private static Intent awaitEnd(SearchActivity activity) throws Exception {
		// Gives up after 600 rounds of 50 ms, about 30 seconds of sleeping, and stops early on
		// whichever ending comes first: the activity finishing, an alert dialog, or the content
		// web view showing the no-match page.
		for (int i = 0; i < 600 && !activity.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null
				&& !activity.contentWebView.isShown(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		// Null when the search ended in a dialog or the no-match page without starting a screen;
		// tests use that to tell the endings apart.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * An empty picture of the given size, for tests where only the size matters, such as the
	 * upload scaling.
	 */
	private static byte[] blankJpeg(int width, int height) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		return jpeg.toByteArray();
	}

	/**
	 * Duration of the last vibration as recorded by the shadow; 0 when the phone never vibrated,
	 * as the no-match test expects.
	 */
	private long vibration() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void photoOfCatalogueItemIsStoredAndOpensItsResult() throws Exception {
		// One catalogue match: the search is stored as recognized with the item's title, detail
		// and uuid, and the result screen opens on its row id.
		SearchActivity activity = takePicture(TestImages.catalogueJpeg("garden-monthly.png"));
		Intent result = awaitEnd(activity);

		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		Search search = database.fetchSearch(result.getLongExtra("search_result_id", -1));
		assertEquals("Garden Monthly", search.getTitle());
		assertEquals("April 2014", search.getDetail());
		assertEquals(GARDEN_UUID, search.getItemUuid());
		// The item URL is the shortcut server URL, then "/items/", then the item uuid.
		assertEquals("http://localhost:8765/shortcut/items/" + GARDEN_UUID, search.getUrl());
		assertTrue(search.isRecognized() && !search.isPending() && !search.isQrcode() && !search.hasSections());
		assertNotNull(search.getUuid());
		assertNotNull(((ImageView) activity.findViewById(R.id.upload_image)).getDrawable());
		// A match vibrates for VIBRATE_TIME_MILLIS, which is 300 ms.
		assertEquals(PaperboyApplication.VIBRATE_TIME_MILLIS, vibration());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pendingSearchIsSentAgain() throws Exception {
		// A search saved as not sent, with the placeholder title and the picture, which is the
		// state an upload failure leaves behind.
		Search pending = new Search(app.getString(R.string.image_not_sent),
				TestImages.catalogueJpeg("garden-monthly.png"), new Date(), true);
		long id = database.insertSearch(pending);
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
				new Intent(SearchActivity.ACTION_SEND).putExtra(SearchActivity.STATE_SEARCH_ID, id)).setup();
		SearchActivity activity = controller.get();
		Intent result = awaitEnd(activity);

		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(id, result.getLongExtra("search_result_id", -1));
		Search search = database.fetchSearch(id);
		assertEquals("Garden Monthly", search.getTitle());
		assertFalse(search.isPending());
		// The answer updates the same row rather than adding one, so the count stays at 1.
		assertEquals(1, database.getSearchResultsCount());

		// sent once: a later pause and resume start no second search
		controller.pause().resume();
		// The pause gives a wrongly restarted upload time to come back before the looper is pumped
		// and the queue is checked.
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void qrCodeIsReadBeforeImageRecognitionAndItsScreenOpensTheUrl() throws Exception {
		String url = "http://localhost:8765/works-with";
		// The URL is encoded as a QR code, so the search must find it in the picture itself.
		SearchActivity activity = takePicture(TestImages.qrJpeg(url));
		Intent qr = awaitEnd(activity);

		assertEquals(QrResultActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(url, qr.getStringExtra("url"));
		// the first search of the fresh database
		Search search = database.fetchSearch(1);
		assertTrue(search.isQrcode() && search.isRecognized() && !search.isPending());
		assertEquals(url, search.getTitle());
		// no query was sent: a query would have given the search its uuid
		assertNull(search.getUuid());

		// The QR screen is built from the very intent the search started, so it sees the same url
		// extra.
		QrResultActivity qrActivity = Robolectric.buildActivity(QrResultActivity.class, qr).setup().get();
		Button button = (Button) qrActivity.findViewById(R.id.qr_result_button);
		assertEquals(url, button.getText().toString());
		button.performClick();
		Intent browser = shadowOf(qrActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void severalMatchesOpenTheChooser() throws Exception {
		// This picture matches several catalogue items, so the search ends in the chooser instead
		// of a single result.
		Intent result = awaitEnd(takePicture(TestImages.catalogueJpeg("alpine-cw.png")));

		assertEquals(ResultsListActivity.class.getName(), result.getComponent().getClassName());
		Search search = database.fetchSearch(result.getLongExtra("search_result_id", -1));
		assertEquals(app.getString(R.string.multiple_matches), search.getTitle());
		// A chooser search has no single URL; its choices live in the sections, grouped by type
		// with the best match first.
		assertNull(search.getUrl());
		assertTrue(search.isRecognized() && !search.isPending());
		assertEquals(2, search.getSections().size());
		SearchResultSection magazines = search.getSections().get(0);
		assertEquals("magazine", magazines.getHeader());
		assertEquals(4, magazines.getItems().size());
		SearchResultItem best = magazines.getItems().get(0);
		assertEquals("City Weekly", best.getTitle());
		assertEquals("alpine-cw", best.getImageId());
		assertEquals("http://localhost:8765/images/alpine-cw.png", best.getImageUrl());
		// The fourth magazine is stored but marked hidden.
		assertTrue(magazines.getItems().get(3).isHidden());
		assertEquals("book", search.getSections().get(1).getHeader());
	}

	@Test
	public void noMatchShowsTheContentPageAndForgetsTheSearch() throws Exception {
		SearchActivity activity = takePicture(TestImages.unrelatedJpeg());
		assertNull(awaitEnd(activity));

		assertTrue(activity.contentWebView.isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.progress_indeterminate).getVisibility());
		assertFalse(activity.isFinishing());
		// The unmatched search is deleted rather than kept, and the phone does not vibrate,
		// because it vibrates only on a match.
		assertEquals(0, database.getSearchResultsCount());
		assertEquals(0, vibration());
	}

	@Test
	public void cancelledPictureEndsTheSearch() throws Exception {
		SearchActivity activity = takePicture(null);
		assertTrue(activity.isFinishing());
		assertEquals(0, database.getSearchResultsCount());
	}

	@Test
	public void unreachableServerShowsTheUploadErrorAndKeepsTheSearchPending() throws Exception {
		// Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
		// so the upload connection is refused.
		ServerSocket closed = new ServerSocket(0);
		PaperboyApplication.QUERY_SERVER_URL = "http://localhost:" + closed.getLocalPort();
		closed.close();
		// Example: 1600x1200 scaled so that its longer side is 800 gives 800x600; turning it
		// upright swaps the sides to 600x800, as checked below.
		SearchActivity activity = takePicture(blankJpeg(1600, 1200));
		assertNull(awaitEnd(activity));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_uploading), shadowOf(dialog).getMessage().toString());
		Search pending = database.fetchSearch(1);
		assertEquals(app.getString(R.string.image_not_sent), pending.getTitle());
		assertTrue(pending.isPending());
		// scaled to the upload size and turned upright
		Bitmap stored = BitmapFactory.decodeByteArray(pending.getImage(), 0, pending.getImage().length);
		assertEquals(600, stored.getWidth());
		assertEquals(800, stored.getHeight());
		// Confirming the error dialog finishes the screen, while the search stays pending for a
		// later ACTION_SEND.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void queryCarriesLocationAndCookieAndBackAbortsIt() throws Exception {
		// This socket accepts the connection but never answers, so the request stays open until
		// the back key aborts it.
		ServerSocket silent = new ServerSocket(0);
		PaperboyApplication.QUERY_SERVER_URL = "http://localhost:" + silent.getLocalPort();
		// The stored login cookie must reach the query as a Cookie header.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login_cookie", "_session_id=T1").commit();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(8.25);
		SearchActivity activity = takePicture(TestImages.catalogueJpeg("garden-monthly.png"), fix);
		// The time limits make the test fail instead of hanging when the request never arrives or
		// its connection is never closed.
		silent.setSoTimeout(20000);
		Socket query = silent.accept();
		query.setSoTimeout(5000);
		// ISO-8859-1 maps every byte to one char, so the header lines read exactly as sent.
		BufferedReader in = new BufferedReader(new InputStreamReader(query.getInputStream(), "ISO-8859-1"));
		assertEquals("POST /queries?lat=47.5&lon=8.25 HTTP/1.1", in.readLine());
		String head = "";
		// The headers end at the first empty line; the JPEG body that follows is not parsed.
		for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
			head += line + "\n";
		}
		assertTrue(head, head.contains("Cookie: _session_id=T1\n") && head.contains("Content-Type: image/jpeg\n"));
		// Back is pressed while the query is still waiting for an answer.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// the aborted request closes its connection long before the read timeout
		while (in.read() != -1) {
		}
		silent.close();
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		// An aborted search ends quietly: the activity finishes with no error dialog and no result
		// screen, and the search stays pending.
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(database.fetchSearch(1).isPending());
	}

	@Test
	public void scaledImagesFitTheLongerSide() throws Exception {
		// Each row holds source width, source height, expected width and expected height. Example:
		// for 1000x3000 the longer side is 3000, so the width becomes 1000*800/3000 = 266.67,
		// rounded to 267. A 300x200 picture already fits and keeps its size.
		int[][] sizes = { { 2000, 1500, 800, 600 }, { 1000, 3000, 267, 800 }, { 300, 200, 300, 200 } };
		for (int[] size : sizes) {
			Bitmap scaled = new ByteArrayImage(blankJpeg(size[0], size[1])).getScaledImage(800);
			assertEquals(size[2], scaled.getWidth());
			assertEquals(size[3], scaled.getHeight());
		}
	}
}
