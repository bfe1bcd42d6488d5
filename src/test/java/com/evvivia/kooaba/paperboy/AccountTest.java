/*
 * Robolectric tests drive the log-in, settings, sign-up, forgot-password and debug screens and the
 * choice request against TestServer, which is started before each test. Two helpers carry most
 * tests: logIn fills and submits a fresh LogInActivity, and await keeps idling the main looper
 * until a condition holds. Results are read back from the default shared preferences, from
 * dialogs, from intents the screens start and from the stub server itself. Some tests assign the
 * server URLs or the session cookie name as static fields on PaperboyApplication before making
 * their requests.
 */
package com.evvivia.kooaba.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.evvivia.kooaba.paperboy.account.KooabaAccountManager;
import com.evvivia.kooaba.paperboy.search.choice.ResultChooser;
import com.evvivia.kooaba.paperboy.session.AuthenticationResponse;
import com.evvivia.kooaba.paperboy.session.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalsafen.reader.livescanner.search.ImageRecognizer;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.search.SearchResultItem;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Log in, the account settings, the settings and debug screens and the choice request against the
 * stub server (account reader / secret).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A URL the tests expect no server to answer, so the session request fails with a service
	 * error rather than a refusal.
	 */
	private static final String NO_SERVER = "http://localhost:1";

	private Application app;
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		// Every test needs the stub server listening before an activity or an Authenticator sends
		// a request.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// The preferences that LogInActivity and SettingsActivity write, so assertions read the
		// stored keys from here.
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so it gives up after about 10 seconds. Each round idles
	 * the main looper so results posted by background requests are delivered. If the condition
	 * already holds, nothing sleeps. The final assertTrue fails the test when the condition is
	 * still false after the last round.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/**
	 * Each call builds a new LogInActivity taken to resumed. The wait ends on any of three
	 * outcomes: the activity finishing (success), the refused dialog or the error dialog. The
	 * activity is returned either way, and the caller asserts which outcome happened.
	 */
	private LogInActivity logIn(String username, String password) throws Exception {
		final LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_username)).setText(username);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		await(() -> activity.isFinishing() || activity.loginFailedDialog != null || activity.loginErrorDialog != null);
		return activity;
	}

	@Test
	public void logInKeepsTheCookieAndFetchesTheAccount() throws Exception {
		// Preset to true, so the false read after login shows the value was replaced by the
		// fetched account rather than kept from before.
		preferences.edit().putBoolean("store_to_library", true).commit();
		LogInActivity activity = logIn("reader", "secret");
		assertTrue(activity.isFinishing());
		// The cookie is stored as "name=value" with a non-empty value, and no password is left in
		// the preferences.
		assertTrue(preferences.getString(LogInActivity.LOGIN_COOKIE, "").matches("_session_id=.+"));
		assertNull(preferences.getString(LogInActivity.PASSWORD, null));
		assertFalse(preferences.getBoolean("store_to_library", true));
		// the history's title tells the login state
		StartActivity history = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("Paperboy (logged in)", history.getTitle().toString());
	}

	@Test
	public void refusedLogInAndServiceErrorShowTheirDialogs() throws Exception {
		// A wrong password must show only the refused dialog, not the error dialog.
		LogInActivity refused = logIn("reader", "wrong");
		assertTrue(refused.loginFailedDialog.isShowing());
		assertNull(refused.loginErrorDialog);

		// With the session server unreachable, only the error dialog appears and no cookie is
		// stored.
		PaperboyApplication.SESSION_SERVER_URL = NO_SERVER + "/session";
		LogInActivity failed = logIn("reader", "secret");
		assertTrue(failed.loginErrorDialog.isShowing());
		assertNull(failed.loginFailedDialog);
		assertNull(preferences.getString(LogInActivity.LOGIN_COOKIE, null));

		// the session opens, but the account request that follows gets an error status (404)
		PaperboyApplication.SESSION_SERVER_URL = "http://localhost:8765/session";
		// The session succeeds here, so the failure comes only from the account request; the
		// activity must stay open.
		PaperboyApplication.ACCOUNT_SERVER_URL = "http://localhost:8765/account/none";
		LogInActivity accountError = logIn("reader", "secret");
		assertTrue(accountError.loginErrorDialog.isShowing());
		assertFalse(accountError.isFinishing());
	}

	/**
	 * Port 0 lets the system pick a free port, read back from getAddress. The handler sends status
	 * 201 with length -1, meaning no body, and sets two cookies. The Authenticator is expected to
	 * pick the cookie whose name equals SESSION_COOKIE_NAME and, when none matches, the first one,
	 * which is "ID" here.
	 */
	@Test
	public void authenticatorKeepsTheSessionCookieElseTheFirst() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// the client's cookie store keeps cookies sorted by name, so "ID" comes first
				exchange.getResponseHeaders().add("Set-Cookie", "ID=1; Path=/");
				exchange.getResponseHeaders().add("Set-Cookie", "_session_id=T; Path=/");
				exchange.sendResponseHeaders(201, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			PaperboyApplication.SESSION_SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/session";
			AuthenticationResponse response = new Authenticator().query("reader", "secret");
			assertEquals("_session_id=T", response.getCookie().getName() + "=" + response.getCookie().getValue());
			// With a name no cookie has, the fallback to the first cookie is exercised.
			PaperboyApplication.SESSION_COOKIE_NAME = "absent";
			assertEquals("ID", new Authenticator().query("reader", "secret").getCookie().getName());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Opens a real session on the stub server and stores its cookie in the same "name=value" form
	 * LogInActivity uses, skipping the log-in screen.
	 */
	private SettingsActivity settingsLoggedIn() throws Exception {
		AuthenticationResponse session = new Authenticator().query("reader", "secret");
		preferences.edit().putString(LogInActivity.LOGIN_COOKIE,
				session.getCookie().getName() + "=" + session.getCookie().getValue()).commit();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/**
	 * Clicks the toggle, waits until the latest dialog is no longer showing, which marks the end
	 * of the account request, and returns the locally stored value.
	 */
	private boolean toggleStoreToLibrary(SettingsActivity settings) throws Exception {
		settings.findPreference(SettingsActivity.STORE_TO_LIBRARY).performClick(settings.getPreferenceScreen());
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return preferences.getBoolean(SettingsActivity.STORE_TO_LIBRARY, false);
	}

	@Test
	public void settingsToggleUpdatesTheAccount() throws Exception {
		SettingsActivity settings = settingsLoggedIn();
		// The package is not debuggable in this test, so the debug server entry must be absent.
		assertEquals("1.0.0", settings.findPreference(SettingsActivity.ABOUT).getSummary());
		assertNull(settings.findPreference(SettingsActivity.DEBUG_SERVER_INFO));
		KooabaAccountManager account = new KooabaAccountManager();
		assertTrue(toggleStoreToLibrary(settings));
		// Fetching the account settings again from the server checks that the server side changed,
		// not only the local preference.
		assertTrue(account.fetchAccountSettings(app).isStoreToLibrary());
		assertFalse(toggleStoreToLibrary(settings));
		assertFalse(account.fetchAccountSettings(app).isStoreToLibrary());
	}

	/**
	 * Without a login cookie the update is refused; the test expects the toggle to go back
	 * unchecked, the preference to be false and an error dialog with the account update message.
	 */
	@Test
	public void refusedAccountUpdateRevertsTheToggle() throws Exception {
		// logged out: the account server answers 401
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final CheckBoxPreference toggle = (CheckBoxPreference) settings.findPreference(SettingsActivity.STORE_TO_LIBRARY);
		toggle.performClick(settings.getPreferenceScreen());
		await(() -> !toggle.isChecked());
		assertFalse(preferences.getBoolean(SettingsActivity.STORE_TO_LIBRARY, true));
		assertEquals(app.getString(R.string.error_account_update_failed),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void supportMailOpensTheMailAppAndNoMailAppIsNoCrash() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference contact = settings.findPreference("contact_support");
		contact.performClick(settings.getPreferenceScreen());
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals("mailto:" + PaperboyApplication.SUPPORT_EMAIL, mail.getDataString());
		assertEquals(PaperboyApplication.SUPPORT_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(app).checkActivities(true);
		contact.performClick(settings.getPreferenceScreen());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void signUpAndForgotPasswordLoadTheirPages() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findPreference(SettingsActivity.SIGN_UP).performClick(settings.getPreferenceScreen());
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(SignUpActivity.SIGNUP_URL, shadowOf(signUp.webView).getLastLoadedUrl());

		settings.findPreference(SettingsActivity.FORGOT_PASSWORD).performClick(settings.getPreferenceScreen());
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("http://localhost:8765/account/recover", shadowOf(forgot.webView).getLastLoadedUrl());
	}

	@Test
	public void debugServerIsStoredAndAppliedInDebugMode() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference debugEntry = settings.findPreference(SettingsActivity.DEBUG_SERVER_INFO);
		debugEntry.performClick(settings.getPreferenceScreen());
		Intent debug = shadowOf(settings).getNextStartedActivity();
		DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, debug).setup().get();
		EditText url = (EditText) activity.findViewById(R.id.query_server_url);

		url.setText("http://localhost:9999/");
		// the field the user types into has the focus (Robolectric keeps it apart from the view tree)
		shadowOf(activity).setCurrentFocus(url);
		activity.findViewById(R.id.set_server_button).performClick();
		assertEquals("http://localhost:9999", preferences.getString(DebugActivity.DEBUG_SERVER_URL, null));
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("http://localhost:9999", PaperboyApplication.QUERY_SERVER_URL);

		url.setText("");
		activity.findViewById(R.id.set_server_button).performClick();
		assertEquals("http://localhost:8765", preferences.getString(DebugActivity.DEBUG_SERVER_URL, null));
	}

	@Test
	public void choiceReachesTheServersRecordOnlyForAKnownQuery() throws Exception {
		Search search = new Search(null, TestImages.catalogueJpeg("alpine-tr.png"), new Date(), true);
		new ImageRecognizer().query(app, search);
		SearchResultItem item = search.getSections().get(0).getItems().get(1);
		ResultChooser chooser = new ResultChooser();
		assertTrue(chooser.chooseSearchResultItem(app, search.getUuid(), item.getImageId()));
		assertEquals("<choice><image-id>" + item.getImageId() + "</image-id></choice>",
				TestServer.get("/queries/" + search.getUuid() + ".xml"));
		assertFalse(chooser.chooseSearchResultItem(app, "unknown", item.getImageId()));
	}
}
