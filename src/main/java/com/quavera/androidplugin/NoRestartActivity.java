package com.quavera.androidplugin;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The game's activity; moves the start state off "0" so that a later onStart of onStartService
 * does not start it again.
 */
public class NoRestartActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// MODE_PRIVATE replaces the file each time, so after this it holds exactly "1".
			FileOutputStream ofs = openFileOutput("startcheck", MODE_PRIVATE);
			// A failed write is ignored and the activity still starts.
			ofs.write("1".getBytes());
			ofs.close();
		} catch (IOException e) {
		}
	}
}
