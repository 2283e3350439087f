/*
 * Checks that getAndroidID returns the ANDROID_ID held in secure settings, with the game's
 * activity built first.
 */
package com.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import gethome.android.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidServicePluginTest {

	@Test
	public void returnsTheDevicesAndroidId() throws Exception {
		Activity activity = GameHost.start();
		// Writes the ID through the activity's content resolver so the plugin can read it back.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", new AndroidServicePlugin().getAndroidID());
	}
}
