/*
 * Checks that addGarally adds a picture to the MediaStore and reports back to the game. The first
 * test reads the ContentValues Robolectric recorded for the insert, and with no provider
 * registered it expects the game to get the exception text. The second registers TakingMediaStore,
 * whose insert returns a row, and expects an empty text. picture writes a 123-byte file for both
 * tests.
 */
package com.android.AddGarally;

import static gethome.android.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddGarallyTest {

	/** A MediaStore that takes the row, as Android 9 and earlier do. */
	public static class TakingMediaStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Answers every insert with a row Uri, the given Uri plus /1; the other operations do
		 * nothing.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	File picture(Activity activity) throws Exception {
		File file = new File(activity.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[123]);
		out.close();
		return file;
	}

	@Test
	public void theInsertCarriesThePictureAndARefusalAnswersTheErrorText() throws Exception {
		Activity activity = start();
		File file = picture(activity);
		// DATE_MODIFIED is in seconds, so now is taken in seconds before the call and may be up to
		// 2 apart.
		long now = System.currentTimeMillis() / 1000;
		new MainActivity().addGarally(file.getPath(), "png");

		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals("shot.png", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(123L, (long)values.getAsLong(MediaStore.MediaColumns.SIZE));
		assertEquals(file.getPath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(Math.abs(values.getAsLong(MediaStore.Images.ImageColumns.DATE_MODIFIED) - now) <= 2);
		assertEquals(Arrays.asList("CStillSave.DidImageWriteToAlbum(addGarally Exception)"), messages());
	}

	@Test
	public void aTakenRowAnswersAnEmptyText() throws Exception {
		Activity activity = start();
		// Registering under MediaStore.AUTHORITY is what routes the resolver's insert to this
		// provider.
		Robolectric.buildContentProvider(TakingMediaStore.class).create(MediaStore.AUTHORITY);
		new MainActivity().addGarally(picture(activity).getPath(), "jpeg");
		assertEquals(Arrays.asList("CStillSave.DidImageWriteToAlbum()"), messages());
	}
}
