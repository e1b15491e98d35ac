/*
 * Looks a key up first in the SolbeDexPrefs preferences, then in the asset file, which is read
 * anew on every call that the preferences do not answer.
 */
package com.solbedex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a setting: the value that SolbeDex's setters saved in SolbeDexPrefs under that key when
 * there is one, else the one in the user-defined file assets/solbedex.properties.
 */
public class ReadProperties {

	private static final String TAG = "ReadProperties";
	private static final String PREF = "SolbeDexPrefs";
	private static final String FILE = "solbedex.properties";

	public static String readProperties(Context ctx, String key) {

		SharedPreferences settings = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// The test is contains rather than a null check, so a key saved in preferences wins even
		// over a different value in the file.
		if (settings.contains(key)) {
			return settings.getString(key, null);
		}

		Properties properties = new Properties();
		try {
			InputStream in = ctx.getAssets().open(FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable file is logged and leaves properties empty, so the lookup
			// returns null.
			Log.e(TAG, "Cannot read " + FILE, e);
		}
		return properties.getProperty(key);
	}
}
