package com.evvivia.kooaba.paperboy.store;

import android.content.Context;

import com.evvivia.kooaba.paperboy.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Read-only access to the application parameters shipped with the application
 * in the assets file <code>parameters.properties</code>.
 */
public class ParameterStore {
	public static final String PARAMETERS_FILE_NAME = "parameters.properties";

	private Properties parameters = new Properties();

	/**
	 * Loads the parameters file. A missing or unreadable file leaves the
	 * store empty, so every lookup gives its default.
	 * 
	 * @param context Application context.
	 */
	public ParameterStore(Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(PARAMETERS_FILE_NAME);
			parameters.load(in);
		} catch (IOException e) {
			LogUtils.logError("Could not read the parameters file " + PARAMETERS_FILE_NAME, e);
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
	 * Returns the parameter value, or the default if the key is missing.
	 */
	public String getParameterString(String key, String defaultValue) {
		return parameters.getProperty(key, defaultValue);
	}

	/**
	 * Returns the parameter value as an integer, or the default if the key is
	 * missing or its value is not an integer.
	 */
	public int getParameterInt(String key, int defaultValue) {
		String value = parameters.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			LogUtils.logWarn("Parameter " + key + " is not a number: " + value);
			return defaultValue;
		}
	}
}
