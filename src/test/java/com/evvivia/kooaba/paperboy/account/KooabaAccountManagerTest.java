/*
 * Checks how the account settings client parses the store-to-library flag from XML, and how its
 * fetch and update calls react when the server answers with a protocol error.
 */
package com.evvivia.kooaba.paperboy.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KooabaAccountManagerTest {

	@Test
	public void parseReadsOnlyTheExactTextTrue() throws Exception {
		KooabaAccountManager manager = new KooabaAccountManager();
		// Only the exact lowercase text true sets the flag; TRUE and a missing element both give
		// false.
		assertTrue(manager.parse("<account><store-to-library>true</store-to-library></account>").isStoreToLibrary());
		assertFalse(manager.parse("<account><store-to-library>TRUE</store-to-library></account>").isStoreToLibrary());
		assertFalse(manager.parse("<account><other>true</other></account>").isStoreToLibrary());
	}

	@Test
	public void protocolErrorFailsTheFetchAndTheUpdate() throws Exception {
		// a redirect without a location is a protocol error for the client
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path answers 303 with no body and no Location header.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(303, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			// Port 0 made the server pick a free port; the account URL is pointed at it.
			PaperboyApplication.ACCOUNT_SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/account";
			KooabaAccountManager manager = new KooabaAccountManager();
			try {
				// The fetch reports the failure by throwing IOException.
				manager.fetchAccountSettings(RuntimeEnvironment.getApplication());
				fail("fetched");
			} catch (IOException expected) {
			}
			// The update reports the same failure by returning false instead of throwing.
			assertFalse(manager.updateAccountSettings(RuntimeEnvironment.getApplication(), new AccountSettings(true)));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
