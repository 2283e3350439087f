/*
 * Opens an image from the app's assets and decodes it into a Bitmap, returning null when the asset
 * cannot be opened or read.
 */
package com.android.utility;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Utility {

	// アセットの画像を読み込みます（無ければ null）.
	public static Bitmap loadBitmapFromAsset(AssetManager _asset_manager, String _path) {
		try {
			InputStream is = _asset_manager.open(_path);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
