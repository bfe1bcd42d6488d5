/*
 * Checks the result flow and its web pages against the stub server, which is started once for the
 * class. ResultActivity sends a stored Search either to ResultPageActivity or to the browser. The
 * page's web view clients route special links to other apps or to file downloads, and the download
 * classes fetch files and infer their type. Searches are inserted with store and passed by id.
 * Started activities are read from the shadow with next, or with awaitStarted when a background
 * download must finish first. Crash reporting and sharing are checked through the log messages
 * they leave, read with lastLog.
 */
package com.evvivia.kooaba.paperboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.search.FileDownloader;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.evvivia.kooaba.paperboy.webviews.KooabaWebViewClient;
import com.evvivia.kooaba.paperboy.webviews.ShortcutAppWebViewClient;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.resultPage.loaders.FileDownloadLoader;
import com.zalsafen.reader.resultPage.webview.ShortcutWebViewClient;
import com.zalsafen.shortcut.app.ui.ResultPageActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ResultPageTest {

	private static final String SERVER = "http://localhost:8765";
	/**
	 * Path of the recognized item's page. It is prefixed with SERVER where a full URL is needed,
	 * and fetched raw with TestServer.get.
	 */
	private static final String GARDEN = "/shortcut/items/dc770660-2c12-4b8c-b905-460904e4a339";
	/**
	 * Served PDF whose bytes must equal stubs/catalogue/garden-monthly.pdf, as read by catalogue.
	 */
	private static final String PDF = SERVER + "/files/garden-monthly.pdf";

	@BeforeClass
	public static void startServer() {
		// Started once for the whole class; every test here uses its URLs.
		TestServer.start();
	}

	@Test
	public void recognizedResultOpensItsPageThatSharesLinksAndOpensFiles() throws Exception {
		String page = SERVER + GARDEN;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
				.putExtra(ResultActivity.SEARCH_RESULT_ID, store(page));
		// Only create runs. The activity has already started the page and is finishing when it
		// returns.
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).create().get();
		Intent opened = next(result);
		assertEquals(ResultPageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(page, opened.getDataString());
		assertTrue(result.isFinishing());

		// Built from the very intent the result activity started, data URL included.
		ResultPageActivity activity = Robolectric.buildActivity(ResultPageActivity.class, opened).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.result_page_webview);
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals(page, shadowWebView.getLastLoadedUrl());
		WebViewClient client = shadowWebView.getWebViewClient();

		// a page error reaches the crash reporter with the page URL
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "connection refused", page);
		// The log message doubles as the assertion message, so a failure shows what was logged.
		// The URL appears in the form {url=...}.
		assertTrue(lastLog("Mint"), lastLog("Mint").contains("{url=" + page + "}"));

		// the page gets the app info as it starts loading, and the progress bar follows the load
		client.onPageStarted(webView, page, null);
		String script = shadowWebView.getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:window.kooaba = eval({"));
		// Cutting from the first '{' to the last '}' keeps any nested objects inside the parsed
		// JSON.
		JSONObject appInfo = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1))
				.getJSONObject("appInfo");
		assertEquals("Paperboy", appInfo.getString("name"));
		assertTrue(appInfo.getBoolean("facebookEnabled"));
		assertTrue(appInfo.getBoolean("mailtoEnabled"));
		assertTrue(appInfo.getJSONObject("supportedActions").getBoolean("openImageOrPDF"));
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.result_page_progress);
		// Progress below 100 shows the bar with that value, and 100 hides it.
		shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		assertEquals(40, progressBar.getProgress());
		shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progressBar.getVisibility());

		// the page's script hands its sharing data over when it has loaded; a facebook: link
		// shares it
		String html = TestServer.get(GARDEN);
		// The object registered under the interface name, called here the way the page's script
		// would call it.
		ShortcutAppWebViewClient.FacebookJavascriptInterface bridge = (ShortcutAppWebViewClient.FacebookJavascriptInterface)
				shadowWebView.getJavascriptInterface(ShortcutAppWebViewClient.FACEBOOK_JS_INTERFACE);
		// between takes the first match, so this is the first img src in the HTML, and the
		// description is the first content attribute.
		String image = between(html, "<img src=\"", "\"");
		bridge.setPageTitle(between(html, "<title>", "</title>"));
		bridge.setPageDescription(between(html, "content=\"", "\""));
		bridge.setPageImageURL(image);
		bridge.setPageSharingURL(page);
		assertTrue(client.shouldOverrideUrlLoading(webView, "facebook:share"));
		// The dialog's parameters are logged under FacebookDialog. Each name=value pair must
		// appear, with the caption repeating the link.
		String share = lastLog("FacebookDialog");
		for (String value : new String[] {"name=Garden Monthly", "description=April 2014", "picture=" + image,
				"link=" + page, "caption=" + page}) {
			assertTrue(share, share.contains(value));
		}

		// twitter, mail, phone and text links start their apps
		assertTrue(client.shouldOverrideUrlLoading(webView, "twitter://post?message=Spring%20bulbs"));
		// The message query parameter, URL-decoded, becomes the text extra.
		assertEquals("Spring bulbs", next(activity).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:reader@localhost"));
		Intent mail = next(activity);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:reader@localhost", mail.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+41441234567"));
		assertEquals("tel:+41441234567", next(activity).getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+41791234567?body=Spring"));
		Intent sms = next(activity);
		assertEquals("sms:+41791234567?body=Spring", sms.getDataString());
		// The data keeps the full URL, while the body query is also copied into sms_body.
		assertEquals("Spring", sms.getStringExtra("sms_body"));

		// the page's PDF link is downloaded from the server and opened in a viewer
		assertTrue(html.contains("href=\"" + PDF + "\""));
		assertTrue(client.shouldOverrideUrlLoading(webView, PDF));
		// The download runs in the background, so the viewer intent is polled for. Its data points
		// to a local copy with the catalogue bytes.
		Intent viewer = awaitStarted(activity);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertArrayEquals(catalogue("garden-monthly.pdf"), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
	}

	@Test
	public void resultOutsideTheServerOpensInTheBrowserAndItsFilesOpenOnceSaved() throws Exception {
		String url = SERVER + "/works-with";
		// A URL outside /shortcut/items opens in the browser, carrying this package's name as the
		// application id.
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, new Intent()
				.putExtra(ResultActivity.SEARCH_RESULT_ID, store(url))).create().get();
		Intent browser = next(activity);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(activity.getPackageName(), browser.getStringExtra(Browser.EXTRA_APPLICATION_ID));

		// a file is downloaded, saved under the hash of its URL with its type and opened
		activity.openFile(PDF);
		Intent viewer = awaitStarted(activity);
		assertEquals("application/pdf", viewer.getType());
		File saved = new File(viewer.getData().getPath());
		// The saved name is Utils.extractFileName of the URL plus the extension of its type,
		// inside the store directory.
		assertEquals(new File(Utils.getStoreDir(activity), Utils.extractFileName(new URL(PDF)) + ".pdf"), saved);
		assertArrayEquals(catalogue("garden-monthly.pdf"), Files.readAllBytes(saved.toPath()));
		// the saved file opens at once, without a download
		activity.openFile(PDF);
		// next rather than awaitStarted: with the file already saved, the viewer starts
		// synchronously and gets the same URI.
		assertEquals(viewer.getData(), next(activity).getData());
	}

	@Test
	public void linksWithoutQueryStartTheirApps() {
		ResultPageActivity activity = Robolectric.buildActivity(ResultPageActivity.class,
				new Intent().setData(Uri.parse(SERVER + GARDEN))).setup().get();
		WebView webView = new WebView(activity);
		WebViewClient kooabaClient = new KooabaWebViewClient(activity);
		// Both clients treat a twitter link without a message as a share with no text extra.
		for (WebViewClient client : new WebViewClient[] {new ShortcutAppWebViewClient(activity), kooabaClient}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, "twitter://post"));
			assertNull(next(activity).getStringExtra(Intent.EXTRA_TEXT));
		}
		// A bare sms: number is checked only on KooabaWebViewClient, which gives an intent typed
		// vnd.android-dir/mms-sms.
		assertTrue(kooabaClient.shouldOverrideUrlLoading(webView, "sms:+41791234567"));
		assertEquals("vnd.android-dir/mms-sms", next(activity).getType());
	}

	@Test
	public void fileLoaderMakesItsFolderAndDownloadsAgainAfterACancel() throws Exception {
		// The store directory must not exist beforehand, so the loader is shown to create it.
		assertFalse(Utils.getStoreDir(RuntimeEnvironment.getApplication()).exists());
		FileDownloadLoader loader = new FileDownloadLoader(RuntimeEnvironment.getApplication(), PDF);
		// Called directly on the test thread, so the download has finished when it returns.
		FileDownloadLoader.FileLocation file = loader.loadInBackground();
		assertArrayEquals(catalogue("garden-monthly.pdf"), Files.readAllBytes(new File(file.path).toPath()));

		// a load canceled after its download deletes the file, and the next start downloads it anew
		loader.onCanceled(file);
		final List<FileDownloadLoader.FileLocation> delivered = new ArrayList<FileDownloadLoader.FileLocation>();
		// startLoading loads asynchronously, so the loop drains the looper every 50 ms for up to
		// about 20 seconds until something is delivered.
		loader.registerListener(0, (l, data) -> delivered.add(data));
		loader.startLoading();
		for (int i = 0; i < 400 && delivered.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The file exists again after the cancel deleted it, so the new start downloaded it anew.
		assertTrue(new File(delivered.get(0).path).exists());
	}

	@Test
	public void linksStayInThePageOnlyOnTheShortcutServer() {
		ResultPageActivity activity = Robolectric.buildActivity(ResultPageActivity.class,
				new Intent().setData(Uri.parse(SERVER + GARDEN))).setup().get();
		final List<String> files = new ArrayList<String>();
		ShortcutWebViewClient client = new ShortcutWebViewClient(activity);
		client.setCallbacks(new ShortcutWebViewClient.Callbacks() {
			public void onOpenFile(String url) {
				files.add(url);
			}
		});
		WebView webView = new WebView(activity);
		// Item pages on the server stay in the web view, and so does about:blank.
		assertFalse(client.shouldOverrideUrlLoading(webView, SERVER + "/shortcut/items/other"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
		// The second URL has the item path only in its query and still goes to the browser.
		for (String outside : new String[] {SERVER + "/works-with", SERVER + "/other?back=" + SERVER + "/shortcut/items/x"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, outside));
			Intent browser = next(activity);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(outside, browser.getDataString());
		}
		// files go to the activity, wherever they are
		assertTrue(client.shouldOverrideUrlLoading(webView, SERVER + "/shortcut/files/Issue.PDF"));
		// Both an upper-case .PDF under /shortcut/files and a png outside /shortcut count as
		// files.
		assertTrue(client.shouldOverrideUrlLoading(webView, SERVER + "/images/garden-monthly.png"));
		assertEquals(2, files.size());
		// Files reach only the callback; no activity is started for them.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void fileTypeFollowsTheContentType() throws Exception {
		FileDownloader downloader = new FileDownloader.FileDownloaderFactory().newFileDownloader();
		// The type follows the response, so pdf and png match their files.
		assertEquals("pdf", downloader.download(new URL(PDF), new ByteArrayBuffer(16)).getFileType());
		assertEquals("png", downloader.download(new URL(SERVER + "/images/garden-monthly.png"),
				new ByteArrayBuffer(16)).getFileType());
		// "text/html; charset=UTF-8" for a URL without extension
		assertEquals("html", downloader.download(new URL(SERVER + GARDEN), new ByteArrayBuffer(16)).getFileType());
		// a buffer left from an earlier download is filled anew
		ByteArrayBuffer buffer = new ByteArrayBuffer(16);
		buffer.append(new byte[] {1, 2, 3}, 0, 3);
		// The result holds exactly the PDF bytes, so the three bytes already in the buffer were
		// dropped.
		assertArrayEquals(catalogue("garden-monthly.pdf"), downloader.download(new URL(PDF), buffer).getBuffer().toByteArray());
		// A file the server lacks raises IOException.
		assertThrows(IOException.class, () -> downloader.download(new URL(SERVER + "/files/missing.pdf"), new ByteArrayBuffer(16)));
		// After cancel, even the download that worked before throws IOException.
		downloader.cancel();
		assertThrows(IOException.class, () -> downloader.download(new URL(PDF), new ByteArrayBuffer(16)));
	}

	/**
	 * Inserts a recognized search with the given URL and returns its row id, the value passed as
	 * SEARCH_RESULT_ID.
	 */
	private static long store(String url) {
		Search search = new Search("Garden Monthly", TestImages.unrelatedJpeg(), new Date(), false);
		search.setRecognized(true);
		search.setUrl(url);
		return new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(RuntimeEnvironment.getApplication())).insertSearch(search);
	}

	/**
	 * Fails at once when nothing was started, instead of handing null to the caller.
	 */
	private static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/**
	 * Like next, but drains the main looper and retries every 50 ms, up to 400 times, for
	 * activities started after background work.
	 */
	private static Intent awaitStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	/**
	 * Newest message under the tag; fails if the tag has no logs.
	 */
	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		assertFalse("nothing logged under " + tag, logs.isEmpty());
		return logs.get(logs.size() - 1).msg;
	}

	private static String between(String text, String start, String end) {
		// Example: between("<b>x</b>", "<b>", "<") finds "<b>" at 0, so from is 3, and it returns
		// "x", stopping at the next "<".
		int from = text.indexOf(start) + start.length();
		return text.substring(from, text.indexOf(end, from));
	}

	private static byte[] catalogue(String name) throws IOException {
		// Resolved against the working directory, under stubs/catalogue.
		return Files.readAllBytes(new File("stubs/catalogue", name).toPath());
	}
}
