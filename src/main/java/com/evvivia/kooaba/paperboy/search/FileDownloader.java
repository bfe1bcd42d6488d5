package com.evvivia.kooaba.paperboy.search;

import android.webkit.MimeTypeMap;

import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Downloads a search result item binary type file (e.g. a PDF) into memory.
 */
public class FileDownloader {
	/**
	 * Guards downloadRequest, so cancel aborts the request that download has actually built.
	 */
	private Object downloadRequestLock = new Object();
	private HttpGet downloadRequest;
	/**
	 * Never reset. Each download needs a fresh downloader once cancel has run.
	 */
	private boolean cancelled;

	/**
	 * Factory for obtaining a new file downloader object.
	 */
	public static class FileDownloaderFactory {
		/**
		 * Returns a new file downloader.
		 * 
		 * @return A new file downloader object.
		 */
		public FileDownloader newFileDownloader() {
			return new FileDownloader();
		}
	}

	/**
	 * Downloads the file into the given buffer. This method blocks until the download is done.
	 * A buffer that already holds the start of the file (from a download that was stopped) is
	 * continued where the server supports it, otherwise it is filled anew.
	 * 
	 * @param url The file URL.
	 * @param buffer The buffer the file is read into.
	 * 
	 * @return The downloaded file with its file type.
	 * 
	 * @throws IOException I/O error, an HTTP error status or a cancelled download.
	 */
	public TempFileBuffer download(URL url, ByteArrayBuffer buffer) throws IOException {
		HttpGet request = new HttpGet(url.toString());
		if (buffer.length() > 0) {
			request.addHeader("Range", "bytes=" + buffer.length() + "-");
		}
		synchronized (downloadRequestLock) {
			downloadRequest = request;
		}
		if (cancelled) {
			throw new IOException("Download cancelled by user");
		}
		DefaultHttpClient httpclient = null;
		try {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Downloading " + url);
			}
			httpclient = NetUtils.createHttpClient();
			HttpResponse response = httpclient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if ((status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) || entity == null) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			// Only a partial content answer continues the buffer. A full answer starts it anew.
			if (status == HttpStatus.SC_OK) {
				buffer.clear();
			}
			InputStream in = entity.getContent();
			byte[] bytes = new byte[4096];
			int read;
			while ((read = in.read(bytes)) != -1) {
				buffer.append(bytes, 0, read);
			}
			in.close();
			Header contentType = entity.getContentType();
			return new TempFileBuffer(buffer, fileType(contentType != null ? contentType.getValue() : null, url));
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Returns the file extension for the content type, e.g. "pdf" for "application/pdf". An
	 * unknown or missing content type falls back to the extension of the URL.
	 */
	static String fileType(String contentType, URL url) {
		String extension = null;
		if (contentType != null) {
			// Parameters such as "; charset=UTF-8" are not part of the MIME type.
			String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		}
		if (extension == null) {
			extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
		}
		return extension;
	}

	/**
	 * Cancels a running download, which then ends with an IOException.
	 */
	public void cancel() {
		synchronized (downloadRequestLock) {
			cancelled = true;
			if (downloadRequest != null) {
				downloadRequest.abort();
			}
		}
	}
}
