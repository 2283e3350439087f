/*
 * On launch it takes shared text from an ACTION_SEND intent, writes "0" to the private
 * "startcheck" file, then starts onStartService with that text. The activity and the service
 * intent are kept in static fields so callFinish can later stop the service and close the
 * activity.
 */
package com.quavera.androidplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartActivity extends Activity {

	private static Activity me = null;
	private static Intent i_me;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		String text = null;

		if (i != null) {
			String action = i.getAction();
			if (action != null) {
				// Only a share intent supplies text; any other launch sends null text to the
				// service.
				if (Intent.ACTION_SEND.equals(action)) {
					Bundle extras = i.getExtras();
					if (extras != null) {
						CharSequence c = extras.getCharSequence(Intent.EXTRA_TEXT);

						if (c != null)
							text = c.toString();
					}
				}
			}
		}
		// The file is written before startService is called, so the service finds "0" when it
		// checks.
		startcheck_file();
		
        Intent msg = new Intent(StartActivity.this, onStartService.class);
        msg.putExtra(Intent.EXTRA_TEXT, text);
        
		startService(msg);
		
		me = this;
		i_me = msg;
	}

	/**
	 * onCreate must have run first, since me starts as null.
	 */
	public static void callFinish() {
		me.stopService(i_me);
		me.finish();
	}
	 public void onDestroy() { 
	        // Ends the whole app process rather than only this activity.
	        android.os.Process.killProcess(android.os.Process.myPid());
	 } 
	
	// Marks the start state as "0" so the service will launch NoRestartActivity
	public void startcheck_file() {
		try {
			FileOutputStream ofs = openFileOutput("startcheck", Context.MODE_PRIVATE);
			String value = "0";
			ofs.write(value.getBytes());
			ofs.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) { 
		}       
		
		try {
			byte[] buffer = null;
			FileInputStream fis = this.openFileInput("startcheck");
			buffer = new byte[fis.available()]; 
			fis.read(buffer);
			fis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) { 
		}       

	}
}
