/*
 * Takes the text passed by StartActivity and reads the "startcheck" file. Only when the file holds
 * exactly "0" does it open NoRestartActivity in a new task with that text. onBind returns null, so
 * the service is used only by starting it.
 */
package com.quavera.androidplugin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class onStartService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	

	
	
	public void onStart(Intent i, int startid) {
		String text = null;

		if (i != null) {
				Bundle extras = i.getExtras();
				if (extras != null) {
					CharSequence c = extras.getCharSequence(
							Intent.EXTRA_TEXT);

					if (c != null)
						text = c.toString();
				}
		}

		String val = startcheck_file();

		// A missing or unreadable file yields "-1", so nothing is launched.
		if (val.equals("0")) {
			Intent msg = new Intent(onStartService.this,
					NoRestartActivity.class);

			// Starting an activity from a service needs this flag, because a service has no task
			// of its own.
			msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			msg.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(msg);
			super.onStart(i, startid);
		}
        
            
	}

	@Override
	public void onDestroy() {
	}

	// Returns the stored start state, or "-1" if it cannot be read
	public String startcheck_file() {
		String str = "-1";

		try {
			byte[] buffer = null;
			FileInputStream fis = this.openFileInput("startcheck");
			// An empty file gives an empty string, which fails the "0" check.
			buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			if (buffer != null) {
				str = new String(buffer);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return str;

	}
}
