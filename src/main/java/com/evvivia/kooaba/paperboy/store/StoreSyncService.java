package com.evvivia.kooaba.paperboy.store;

import android.app.IntentService;
import android.content.Intent;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the properties file from PaperboyApplication.PROPERTIES_FILE_URL
 * on a worker thread. The file read by {@link PropertyStore} is replaced only
 * by a complete download; a failed download leaves it as it was.
 * The service stops itself when the work is done.
 */
public class StoreSyncService extends IntentService {

	public StoreSyncService() {
		super("StoreSyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File target = PropertyStore.getPropertiesFile(this);
		File temp = new File(target.getPath() + ".tmp");
		if (download(temp)) {
			if (temp.renameTo(target)) {
				LogUtils.logInfo("Properties updated from " + PaperboyApplication.PROPERTIES_FILE_URL);
			} else {
				LogUtils.logWarn("Could not replace " + target.getAbsolutePath());
			}
		}
		temp.delete();
	}

	/**
	 * Downloads the properties file into the given file.
	 * 
	 * @return true if the whole file was downloaded.
	 */
	private boolean download(File file) {
		DefaultHttpClient httpclient = null;
		OutputStream out = null;
		try {
			httpclient = NetUtils.createHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(PaperboyApplication.PROPERTIES_FILE_URL));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
				LogUtils.logWarn("Properties download failed: " + response.getStatusLine());
				return false;
			}
			InputStream in = entity.getContent();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long length = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				length += read;
			}
			in.close();
			// A connection closed early ends the stream without an error.
			if (entity.getContentLength() >= 0 && length != entity.getContentLength()) {
				LogUtils.logWarn("Properties download incomplete: " + length + " of " + entity.getContentLength() + " bytes");
				return false;
			}
			return true;
		} catch (Exception e) {
			LogUtils.logError("Properties download failed", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
}
