/*
 * Lazily creates one shared instance that loads settings.properties from this class's package and
 * hands out its values by key, null for an absent key. A failed read is only logged and leaves the
 * settings empty; currSkin and shareBitmap are public state shared through the instance.
 */
package com.cyririx.helpers;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Constants {

	private static Constants instance;

	// frames are numbered from 1
	public int currSkin = 1;
	public Bitmap shareBitmap;

	private final Properties settings = new Properties();

	private Constants() {
		try (InputStream in = Constants.class.getResourceAsStream("settings.properties")) {
			settings.load(in);
		} catch (IOException e) {
			Log.e("Constants", "Can't read the settings: " + e.toString());
		}
	}

	public static synchronized Constants getInstance() {
		if (instance == null)
			instance = new Constants();
		return instance;
	}

	public String getValue(String key) {
		return settings.getProperty(key);
	}
}
