package com.evvivia.kooaba.paperboy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import stubserver.StubServer;

/**
 * Starts the stub server once for the tests, on port 8765 with the sample catalogue.
 */
public class TestServer {

	public static final int PORT = StubServer.DEFAULT_PORT;

	private static StubServer server;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			// As on Android, URL.getContent() of an image gives its stream (desktop Java would give
			// an image producer). The factory can be set once per JVM.
			URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
				public ContentHandler createContentHandler(String mimetype) {
					return new ContentHandler() {
						public Object getContent(URLConnection connection) throws IOException {
							return connection.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySet) {
		}
		StubServer s = new StubServer(new File("stubs/catalogue"), PORT);
		try {
			s.start();
			server = s;
		} catch (BindException e) {
			// started earlier in this JVM (another sandbox) or by another process: reuse it
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String get(String path) {
		try {
			return read(path);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String read(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
