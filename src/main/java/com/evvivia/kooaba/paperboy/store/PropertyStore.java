package com.evvivia.kooaba.paperboy.store;

import android.content.Context;

import com.evvivia.kooaba.paperboy.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Read-only access to the server defined properties. These are the
 * properties last downloaded by {@link StoreSyncService} or, before the first
 * successful sync, the default copy shipped in the assets.
 */
public class PropertyStore {
	public static final String PROPERTIES_FILE_NAME = "app.properties";
	public static final String DEFAULT_PROPERTIES_FILE_NAME = "default.properties";

	private Properties properties = new Properties();

	/**
	 * Loads the downloaded properties file if there is one, the default copy
	 * otherwise.
	 * 
	 * @param context Application context.
	 */
	public PropertyStore(Context context) {
		InputStream in = null;
		try {
			File file = getPropertiesFile(context);
			if (file.exists()) {
				in = new FileInputStream(file);
			} else {
				in = context.getAssets().open(DEFAULT_PROPERTIES_FILE_NAME);
			}
			properties.load(in);
		} catch (IOException e) {
			LogUtils.logError("Could not read the properties", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the file the downloaded properties are kept in.
	 */
	static File getPropertiesFile(Context context) {
		return new File(context.getFilesDir(), PROPERTIES_FILE_NAME);
	}

	/**
	 * Returns the property value, or the default if the key is missing.
	 */
	public String getPropertyString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
