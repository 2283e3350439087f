/*
 * Follows a shared text from StartActivity through onStartService to the game's NoRestartActivity,
 * then checks that StartActivity.callFinish stops the service and finishes StartActivity.
 * Robolectric only records started intents, so each step takes the next recorded intent and builds
 * that component by hand.
 */
package com.quavera.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void sharedTextReachesTheGameOnceAndCallFinishEndsTheLaunch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words");
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, share).setup();

		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(onStartService.class.getName(), toService.getComponent().getClassName());
		// Flags 0 and start ID 1; the service should react by launching the game with the shared
		// text.
		ServiceController<onStartService> service = Robolectric.buildService(onStartService.class, toService).create().startCommand(0, 1);

		Intent toGame = shadowOf(app).getNextStartedActivity();
		assertEquals(NoRestartActivity.class.getName(), toGame.getComponent().getClassName());
		assertEquals("shared words", toGame.getStringExtra(Intent.EXTRA_TEXT));
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
		// context such as a service.
		assertTrue((toGame.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		NoRestartActivity game = Robolectric.buildActivity(NoRestartActivity.class, toGame).setup().get();
		assertSame(game, UnityPlayer.currentActivity);

		service.startCommand(0, 2);
		// getNextStartedActivity removes what it returns, so null here means the second start
		// command launched nothing more.
		assertNull(shadowOf(app).getNextStartedActivity());

		StartActivity.callFinish();
		assertEquals(onStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(start.get().isFinishing());
	}
}
