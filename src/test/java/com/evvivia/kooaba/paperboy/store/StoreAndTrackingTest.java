/*
 * Checks what the application sets up when it starts, and the background work that follows: the
 * configuration values, the daily alarm that starts the properties sync service, the replacement
 * of the local properties file by the one the server serves, and the tracking events posted to the
 * server. The server must run before the application is created, since onCreate already sends the
 * install event. Helpers find the sync alarm, run the sync service until it stops itself, and poll
 * the server's tracking log, since events are sent in the background.
 */
package com.evvivia.kooaba.paperboy.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.TestServer;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.zalsafen.shortcut.app.util.Installation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StoreAndTrackingTest {

	/**
	 * Its tracking URL differs from the served one, so a test can tell whether the file was
	 * replaced.
	 */
	private static final String OLD_PROPERTIES = "TrackingURLString=http://localhost:8765/old-tracking\n";

	// Runs before Robolectric creates the application, whose onCreate sends the install event.
	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	@Test
	public void startReadsSettingsSchedulesSyncAndReportsInstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Configured values as the application exposes them; all server URLs point at the local
		// test server on port 8765.
		assertEquals("Paperboy", PaperboyApplication.APP_SHORT_NAME);
		assertEquals("com.evvivia.kooaba.paperboy", PaperboyApplication.APP_IDENTIFIER);
		assertEquals("paperboy.db", PaperboyApplication.DB_NAME);
		assertEquals(80, PaperboyApplication.UPLOADED_JPG_QUALITY);
		assertEquals(800, PaperboyApplication.UPLOADED_JPG_MAX_WIDTH_HEIGHT);
		assertEquals(90, PaperboyApplication.SAVED_IMAGE_QUALITY);
		assertEquals(1024, PaperboyApplication.SAVED_IMAGE_LONGER_SIDE);
		assertEquals(768, PaperboyApplication.SAVED_IMAGE_SHORTER_SIDE);
		assertEquals(30000, PaperboyApplication.SOCKET_READ_TIMEOUT_MILLIS);
		assertEquals(10000, PaperboyApplication.CONNECTION_TIMEOUT_MILLIS);
		assertEquals(50, PaperboyApplication.LOCATION_MINIMUM_CHANGE_METERS);
		assertEquals(60000, PaperboyApplication.LOCATION_MINIMUM_CHANGE_MILLIS);
		assertEquals(300, PaperboyApplication.VIBRATE_TIME_MILLIS);
		assertEquals(86400000, PaperboyApplication.PROPERTIES_FILE_SYNC_INTERVAL_MILLIS);
		assertEquals("_session_id", PaperboyApplication.SESSION_COOKIE_NAME);
		assertEquals("http://localhost:8765", PaperboyApplication.QUERY_SERVER_URL);
		assertEquals("http://localhost:8765/shortcut", PaperboyApplication.SHORTCUT_SERVER);
		assertEquals("queries", PaperboyApplication.QUERY_PATH);
		assertEquals("queries", PaperboyApplication.CHOOSE_QUERY_PATH);
		assertEquals("http://localhost:8765/session", PaperboyApplication.SESSION_SERVER_URL);
		assertEquals("http://localhost:8765/account", PaperboyApplication.ACCOUNT_SERVER_URL);
		assertEquals("http://localhost:8765/properties", PaperboyApplication.PROPERTIES_FILE_URL);
		assertTrue(PaperboyApplication.SUPPORT_SUBJECT.startsWith("Paperboy support (version "));
		assertEquals("^http://localhost:8765/old/.*", PaperboyApplication.OLD_URL_REGEX);
		// before any sync: the default copy of the properties
		assertEquals("support@localhost", PaperboyApplication.SUPPORT_EMAIL);
		assertEquals("http://localhost:8765/tracking", PaperboyApplication.TRACKING_URL);
		assertEquals("Paperboy", PaperboyApplication.USER_AGENT_PREFIX_APP_NAME);

		// The sync alarm repeats on elapsed real time every 86400000 ms, that is 24 hours, the
		// value of PROPERTIES_FILE_SYNC_INTERVAL_MILLIS.
		ShadowAlarmManager.ScheduledAlarm alarm = syncAlarm(app);
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(86400000L, alarm.getIntervalMs());

		// The trailing & ends the client id, so no longer id that merely starts the same way can
		// match; a count of 1 means exactly one install event.
		String install = "event_type=install&client_id=" + Installation.clientId(app) + "&";
		assertEquals(1, count(awaitTracking(install), install));
	}

	@Test
	public void alarmStartsSyncThatReplacesTheProperties() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The old file is written and read back first, to show the store serves it before the
		// sync.
		write(PropertyStore.getPropertiesFile(app), OLD_PROPERTIES);
		assertEquals("http://localhost:8765/old-tracking",
				new PropertyStore(app).getPropertyString("TrackingURLString", null));

		// Firing the alarm runs the receiver, which starts the sync service; Robolectric only
		// records started services, so the test runs it by hand.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(syncAlarm(app));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StoreSyncService.class.getName(), started.getComponent().getClassName());
		runSync(started);

		String served = TestServer.get("/properties");
		Properties expected = new Properties();
		// Properties.load of a stream reads ISO-8859-1, so the served text is turned back into
		// bytes with that encoding.
		expected.load(new ByteArrayInputStream(served.getBytes("ISO-8859-1")));
		PropertyStore store = new PropertyStore(app);
		for (String key : expected.stringPropertyNames()) {
			assertEquals(key, expected.getProperty(key), store.getPropertyString(key, null));
		}
		// The tracking URL has changed from the old file's value to the served one.
		assertEquals("http://localhost:8765/tracking", store.getPropertyString("TrackingURLString", null));
	}

	@Test
	public void failedSyncKeepsTheOldProperties() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = PropertyStore.getPropertiesFile(app);
		write(file, OLD_PROPERTIES);
		// Two failing sources: a path the server answers with 404, and port 1 on localhost, where
		// no connection is expected to succeed.
		for (String url : new String[] {"http://localhost:8765/no-such-properties", "http://localhost:1/properties"}) {
			PaperboyApplication.PROPERTIES_FILE_URL = url;
			runSync(new Intent(app, StoreSyncService.class));
			// After each failure the old file must be unchanged byte for byte.
			assertEquals(url, OLD_PROPERTIES, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
	}

	@Test
	public void eventTrackerPostsTheEvent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = "http://localhost:8765/shortcut/items/ITEM1?from=history&x=1";
		EventTracker.getTracker().sendEvent(app, EventTracker.EventType.VIEW_ITEM, "ITEM1", url);
		// The body is form encoded: the target URL is URL-encoded, and user_id is empty here.
		awaitTracking("event_type=view_item&client_id=" + Installation.clientId(app)
				+ "&user_id=&target_url=" + URLEncoder.encode(url, "UTF-8") + "&item_uuid=ITEM1");

		// the event name does not follow a Turkish default locale
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			EventTracker.getTracker().sendEvent(app, EventTracker.EventType.VIEW_ITEM, "ITEM2", url);
		} finally {
			Locale.setDefault(locale);
		}
		awaitTracking("event_type=view_item&client_id=" + Installation.clientId(app)
				+ "&user_id=&target_url=" + URLEncoder.encode(url, "UTF-8") + "&item_uuid=ITEM2");
	}

	@Test
	public void secondStartSendsNoInstallEvent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String install = "event_type=install&client_id=" + Installation.clientId(app) + "&";
		awaitTracking(install);
		write(PropertyStore.getPropertiesFile(app), "support_email_address=help+desk@localhost\n"
				+ "TrackingURLString=http://localhost:8765/tracking\n");
		// A second start after the install event has already been sent.
		app.onCreate();
		// The plus sign in the address comes back percent-encoded as %2B.
		assertEquals("help%2Bdesk@localhost", PaperboyApplication.SUPPORT_EMAIL);
		// events go out one after another: an install event of the second start would come first
		EventTracker.getTracker().sendEvent(app, EventTracker.EventType.VIEW_QR_CODE, null, "http://localhost:8765/qr");
		String log = awaitTracking("event_type=view_qr_code&client_id=" + Installation.clientId(app) + "&");
		assertEquals(1, count(log, install));
	}

	@Test
	public void missingOrUnparsableParameterGivesTheDefault() {
		ParameterStore store = new ParameterStore(RuntimeEnvironment.getApplication());
		assertEquals("d", store.getParameterString("no_such_key", "d"));
		assertEquals(7, store.getParameterInt("no_such_key", 7));
		// A value that is not a number falls back to the default.
		assertEquals(7, store.getParameterInt("app_short_name", 7));
		assertEquals(300, store.getParameterInt("vibrate_time_millis", 7));
	}

	/**
	 * Picks the scheduled alarm whose pending intent targets the sync receiver, and fails the test
	 * when none is scheduled.
	 */
	private static ShadowAlarmManager.ScheduledAlarm syncAlarm(Application app) {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (StoreSyncAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		throw new AssertionError("no sync alarm");
	}

	private static void runSync(Intent intent) throws InterruptedException {
		// create and then startCommand with flags 0 and start id 1 runs the service's start
		// handling once.
		StoreSyncService service = Robolectric.buildService(StoreSyncService.class, intent).create().startCommand(0, 1).get();
		// Polls for at most 100 rounds of 100 ms, about 10 seconds, until the service calls
		// stopSelf.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue("service stopped itself", shadowOf(service).isStoppedBySelf());
	}

	/**
	 * TestServer.get gives null while /tracking answers 404, which counts as nothing tracked yet;
	 * after about 10 seconds fail throws, so the final return is never reached.
	 */
	private static String awaitTracking(String line) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String log = TestServer.get("/tracking");
			if (log != null && log.contains(line)) {
				return log;
			}
			Thread.sleep(100);
		}
		fail("not tracked: " + line);
		return null;
	}

	private static int count(String log, String line) {
		// split with limit -1 keeps trailing empty pieces, so a match at the very end still
		// counts. Example: "a X b X" split on "X" gives "a ", " b " and "", three pieces, so 2
		// matches.
		return log.split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	/**
	 * Overwrites the whole file with the text in UTF-8.
	 */
	private static void write(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
