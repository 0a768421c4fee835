/*
 * Records what the app asks of the media store in a Robolectric test: install registers one
 * provider under the MediaStore authority, call logs each method and argument to scanned, and
 * delete logs each uri, selection and argument array to deleted. Query, getType and insert answer
 * null, and update answers zero.
 */
package com.cyririx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// the device's media store, taking note of what the app asks of it
public class TestMediaStore extends ContentProvider {

	final List<String> deleted = new ArrayList<>();
	/**
	 * Copy-on-write, so iterating it is not disturbed by adds made during iteration.
	 */
	final List<String> scanned = new CopyOnWriteArrayList<>();

	static TestMediaStore install() {
		return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		scanned.add(method + " " + arg);
		return new Bundle();
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		deleted.add(uri + " " + where + " " + Arrays.toString(args));
		// Reports one row removed whatever the selection matches.
		return 1;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
