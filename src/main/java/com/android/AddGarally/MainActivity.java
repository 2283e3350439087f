/*
 * Registers an image file already on disk with the Android media store, then reports the outcome
 * to Unity's "CStillSave" object. addGarally switches to the UI thread and wraps the current
 * activity in an AddGarally view only to reach its context. _addGarally then builds one
 * ContentValues row from the file and inserts it into the external images table.
 */
package com.android.AddGarally;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MainActivity {

	public void addGarally(final String _path, final String _type) {

		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				AddGarally addGarally = new AddGarally(a);

				addGarally._addGarally(_path, _type);
			}
		});
	}

	class AddGarally extends FrameLayout {
		Context m_ctx;

		public AddGarally(Context _context) {
			super(_context);
			m_ctx = _context;
		}

		public void _addGarally(String _path, String _type) {

			try {
				File file = new File(_path);

				ContentValues values = new ContentValues();

				// The MIME type is the caller's extension with "image/" in front, so _type "png"
				// gives "image/png"; the value is not checked.
				values.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + _type);
				// DATE_MODIFIED is stored in seconds, so the millisecond clock is divided by 1000.
				values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED,
						System.currentTimeMillis() / 1000);
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.TITLE, file.getName());
				values.put(MediaStore.MediaColumns.DATA, file.getPath());

				ContentResolver cr = m_ctx.getContentResolver();

				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				// An empty message means success, and the catch path sends non-empty text, so
				// Unity can tell the two apart.
				UnityPlayer.UnitySendMessage("CStillSave",
						"DidImageWriteToAlbum", "");

			} catch (Exception ex) {
				Log.i("Unity", "# addGarally Exception");

				UnityPlayer.UnitySendMessage("CStillSave",
						"DidImageWriteToAlbum", "addGarally Exception");
			}
		}
	}
}
