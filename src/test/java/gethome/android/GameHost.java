package gethome.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.LayoutManager.LayoutManager;
import com.android.popup.PopupWebView;
import com.quavera.androidplugin.NoRestartActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the game's part for the tests: its activity, its received messages, its frames. */
public class GameHost {

	/** Builds the game's activity as UnityPlayer.currentActivity, with layers made anew for it. */
	public static Activity start() throws Exception {
		// These statics would otherwise keep layers built for an earlier test's activity.
		clear(LayoutManager.class, "s_instance");
		clear(PopupWebView.class, "layout");
		return Robolectric.buildActivity(NoRestartActivity.class).setup().get();
	}

	/**
	 * Works on private static fields too; setAccessible lifts the access check.
	 */
	private static void clear(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Every UnitySendMessage so far, as object.method(message). */
	public static List<String> messages() {
		List<String> list = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			list.add(item.msg);
		}
		return list;
	}

	/** Runs the work that draw threads post to the UI thread until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Gives the draw threads up to 10000 ms, idling the main looper every 5 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One last idle runs work posted after the final check, so the assert sees it even at the
		// deadline.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
