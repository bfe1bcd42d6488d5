package com.evvivia.kooaba.paperboy.search;

import android.content.Context;

import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Handles saving the search result binary type files.
 */
public class FileSaver {

	/**
	 * Get the target file if the target result item file has been downloaded.
	 * 
	 * @param context Application context.
	 * @param searchResultURL Search result item binary type file URL.
	 * 
	 * @return The downloaded file, or a file with an empty path if none was found.
	 */
	public File getTargetFile(Context context, URL searchResultURL) {
		// This lookup never creates the store directory. A missing directory or no match yields
		// File(""), not null, so callers must check the result rather than test for null.
		File storeDir = Utils.getStoreDir(context);
		if (!storeDir.exists()) {
			return new File("");
		} else {
			File[] files = storeDir.listFiles();
			// The id is the hex SHA-1 of the full URL string, 40 hex characters. Names are matched
			// by prefix, so a file with any extension counts.
			String id = new String(Hex.encodeHex(DigestUtils.sha(
				searchResultURL.toString())));
			// listFiles returns null on an I/O error or if the path is not a directory.
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					// The first match in listFiles order wins, and that order is unspecified.
					if (files[i].getName().startsWith(id)) {
						return new File (files[i].getAbsolutePath());
					}
				}
			}
			return new File("");
		}
	}

	/**
	 * Get the target file for saving the search result item binary type file.
	 * 
	 * @param context Application context.
	 * @param searchResultURL Search result item binary type file URL.
	 * @param fileType The file type for the file under interest.
	 * 
	 * @return The file to be written to local file system.
	 */
	public File getTargetFile(Context context, URL searchResultURL, String fileType) {
		File storeDir = Utils.getStoreDir(context);
		if (!storeDir.exists()) {
			// mkdir creates only the last path level. A failure is only logged, and the later
			// write in save then fails with an IOException.
			if (!storeDir.mkdir()) {
				LogUtils.logInfo("Could not create directory: "
					+ storeDir.getAbsolutePath());
			}
		}
		// The lookup variant above finds this file only if the name produced here starts with the
		// URL's SHA-1 hex id.
		String filePath = storeDir.getAbsolutePath() + "/"
			+ Utils.extractFileName(searchResultURL) + "." + fileType;

		return new File(filePath);
	}

	/**
	 * Save the binary type file to local file system.
	 * 
	 * @param context Application context.
	 * @param searchResultURL Search result item binary type file URL.
	 * @param buffer Temporary file buffer containing the entire binary type file.
	 * 
	 * @return The saved file, or null if saving failed.
	 */
	public File save(Context context,
		URL searchResultURL,
		TempFileBuffer buffer) {
		File targetFile = getTargetFile(context, searchResultURL, buffer.getFileType());
		try {
			// Overwrites any existing file at the same path.
			FileOutputStream out = new FileOutputStream(targetFile);
			try {
				out.write(buffer.getBuffer().toByteArray());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogUtils.logError("Could not save PDF to file", e);
			// Null tells the caller that saving failed.
			targetFile = null;
		}
		return targetFile;
	}
}
