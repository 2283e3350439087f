/*
 * Tests Popup on the layers LayoutManager keeps, with each test starting the app through GameHost
 * and a popup initialised as CPopupObj. Text, error, image and web popups are created and waited
 * on with until while their draw thread animates them in. They are then checked by their views,
 * drawn pixels, recorded WebView loads and the messages the game receives. The pixel checks rely
 * on native graphics and a 720x1280 px screen.
 */
package com.android.popup;

import static gethome.android.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.LayoutManager.LayoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PopupTest {

	static final String ART = "header,footer,center,header,footer,center,title,yes,no,";

	Activity activity;
	Popup popup;

	@Before
	public void setUp() throws Exception {
		activity = start();
		popup = new Popup();
		popup.init("CPopupObj", 1.0f, 5);
	}

	@After
	public void tearDown() throws Exception {
		// Ends the draw thread, so that nothing it posts reaches the next test's layers.
		popup.destroy();
		// The sleep gives the thread time to stop, and idling the main looper then runs whatever
		// it had already posted while this test's layers are still present.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Popup.PopupView only(ViewGroup layer) {
		assertEquals(1, layer.getChildCount());
		return (Popup.PopupView)layer.getChildAt(0);
	}

	static WebView webView() {
		ViewGroup layout = (ViewGroup)LayoutManager.getInstance().getPopupWebviewRoot().getChildAt(0);
		return (WebView)layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void textPopupDrawsTextAndButtonsAnswersTapsAndCloses() throws Exception {
		final ViewGroup layer = LayoutManager.getInstance().getPopupRoot();
		popup.createPopup(ART + "Hello popup", 700);
		final Popup.PopupView view = only(layer);
		// Scale 1 on both the button row and the base image marks the end of the pop-in animation.
		until(() -> popup.m_button_view_Layout.getScaleX() == 1 && view.m_baseimgview.getScaleX() == 1);

		Bitmap base = ((BitmapDrawable)view.m_baseimgview.getDrawable()).getBitmap();
		int dark = 0;
		// Counts pixels with a red channel below 100 in rows 140 to 459 across the full 720 width;
		// more than 50 of them is taken as the text having been drawn.
		for (int y = 140; y < 460; y++) {
			for (int x = 0; x < 720; x++) {
				if (Color.red(base.getPixel(x, y)) < 100) dark++;
			}
		}
		assertTrue("text drawn", dark > 50);

		assertEquals(View.VISIBLE, view.m_buttonL.getVisibility());
		assertSame(popup.m_button_view_Layout, view.m_buttonR.getParent());
		// An ACTION_DOWN on the right button swaps its image to the second bitmap of
		// m_buttonB_bitmap.
		view.onTouch(view.m_buttonR, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertSame(view.m_buttonB_bitmap[1], ((BitmapDrawable)view.m_buttonR.getDrawable()).getBitmap());
		view.m_buttonL.performClick();
		view.m_buttonR.performClick();
		assertTrue(messages().contains("CPopupObj.OnButtonDown(0)"));
		assertTrue(messages().contains("CPopupObj.OnButtonDown(1)"));

		popup.closePopup();
		until(() -> layer.getChildCount() == 0);
		// Once the view has been removed, m_visible_par is back at 0 and m_visible_state has ended
		// at 4.
		assertEquals(0f, view.m_visible_par, 0f);
		assertEquals(4, view.m_visible_state);
	}

	@Test
	public void errorPopupSitsOnTheErrorLayer() throws Exception {
		popup.createErrorPopup(ART + "Error", 700);
		only(LayoutManager.getInstance().getErrorPopupRoot());
		assertEquals(0, LayoutManager.getInstance().getPopupRoot().getChildCount());
	}

	@Test
	public void imagePopupAnswersOnLoginAlarmAfterTheOverlayAnimation() throws Exception {
		String base = png("base.png", 600, 600, Color.BLUE);
		String overlay = png("overlay.png", 100, 100, Color.RED);
		popup.createImagePopup(ART + base + "," + overlay, 700, 20, 30, 2, 4, 2.0f);
		final Popup.PopupView view = only(LayoutManager.getInstance().getPopupRoot());
		until(() -> messages().contains("CPopupObj.OnLoginAlarm()"));

		// An m_login_par above 1, and the overlay's red at the centre of m_dst in the kept bitmap,
		// show that the overlay was placed before the alarm.
		assertTrue(view.m_login_par > 1);
		assertEquals(Color.RED, view.m_bitmap_keep.getPixel(view.m_dst.centerX(), view.m_dst.centerY()));
	}

	@Test
	public void closeDuringPopInLeavesOneDrawThread() throws Exception {
		// Re-initialising with 60 in place of 5 keeps the pop-in running past the 100 ms sleep, so
		// closePopup arrives mid-animation and must have ended that thread before it returns.
		popup.init("CPopupObj", 1.0f, 60);
		final ViewGroup layer = LayoutManager.getInstance().getPopupRoot();
		popup.createPopup(ART + "Bye", 700);
		Thread popIn = popup.m_draw_thread;
		Thread.sleep(100);
		popup.closePopup();
		assertFalse(popIn.isAlive());
		until(() -> layer.getChildCount() == 0);
	}

	@Test
	public void popupsWithMissingArtStillPopIn() throws Exception {
		String base = png("base.png", 600, 600, Color.BLUE);
		Popup noBase = new Popup(), noOverlay = new Popup();
		noBase.init("CPopupObj", 1.0f, 5);
		noOverlay.init("CPopupObj", 1.0f, 5);
		// The three popups are one whose eighth field is none and whose ninth is empty, one with
		// neither image file present, and one with a base but no overlay; all three must still
		// reach scale 1.
		popup.createPopup("header,footer,center,header,footer,center,title,none,,No buttons", 700);
		noBase.createImagePopup(ART + "/missing/base.png,/missing/overlay.png", 700, 20, 30, 2, 4, 2.0f);
		noOverlay.createImagePopup(ART + base + ",/missing/overlay.png", 700, 20, 30, 2, 4, 2.0f);
		final ViewGroup layer = LayoutManager.getInstance().getPopupRoot();
		assertEquals(3, layer.getChildCount());
		until(() -> {
			for (int i = 0; i < 3; i++) {
				if (((Popup.PopupView)layer.getChildAt(i)).m_baseimgview.getScaleX() != 1) return false;
			}
			return true;
		});
		noBase.destroy();
		noOverlay.destroy();
	}

	String png(String name, int w, int h, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(activity.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	static Map<String, String> headers(String... keyAndValue) {
		Map<String, String> map = new HashMap<String, String>();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < keyAndValue.length; i += 2) map.put(keyAndValue[i], keyAndValue[i + 1]);
		return map;
	}

	@Test
	public void webPopupLoadsWithListedHeadersShowsAfterPopInAndReloads() throws Exception {
		// Of the four query-style pairs, only pid and hkey arrive as headers; other and the
		// valueless bare are left out.
		popup.createWebPopup_Header(ART + "https://example.test/news", 700, "pid=7&hkey=abc&other=x&bare");
		only(LayoutManager.getInstance().getUnderPopupRoot());
		final WebView web = webView();
		Map<String, String> headers = headers("pid", "7", "hkey", "abc");
		assertEquals("https://example.test/news", shadowOf(web).getLastLoadedUrl());
		assertEquals(headers, shadowOf(web).getLastAdditionalHttpHeaders());
		// The WebView stays GONE until the pop-in has run, and only then turns VISIBLE.
		assertEquals(View.GONE, web.getVisibility());
		until(() -> web.getVisibility() == View.VISIBLE);

		// Loading another page first shows that reloadWebURL returns to the popup's own URL and
		// headers, not the current page.
		web.loadUrl("about:blank");
		popup.reloadWebURL();
		assertEquals("https://example.test/news", shadowOf(web).getLastLoadedUrl());
		assertEquals(headers, shadowOf(web).getLastAdditionalHttpHeaders());
	}

	@Test
	public void webPopupRoutesLinks() throws Exception {
		popup.createWebPopup(ART + "https://example.test/", 700);
		WebView web = webView();
		WebViewClient client = shadowOf(web).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.test/a"));
		assertTrue(client.shouldOverrideUrlLoading(web, "unity:open"));
		assertTrue(client.shouldOverrideUrlLoading(web, "nativecommand:close"));
		// Only the asset link is left for the WebView to load. http and unity: links become
		// CallFromJS to CPopup, and nativecommand: becomes OnUrlTap to the popup's name. Each
		// carries the part after the scheme, or the whole URL for http.
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/a.html"));
		assertTrue(messages().contains("CPopup.CallFromJS(https://example.test/a)"));
		assertTrue(messages().contains("CPopup.CallFromJS(open)"));
		assertTrue(messages().contains("CPopupObj.OnUrlTap(close)"));
		assertEquals(3, messages().size());

		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=x", view.getDataString());

		// A link that no app handles is caught, not opened.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws when no activity resolves the intent, yet
		// the client still returns true.
		assertTrue(client.shouldOverrideUrlLoading(web, "nohandler:x"));
	}

	@Test
	public void webViewLoadsShowsAndAnswersAPagesCallAsCallFromJS() throws Exception {
		PopupWebView popupWebView = new PopupWebView("WebObj");
		popupWebView.Init("WebObj");
		WebView web = webView();
		popupWebView.SetHeaderValue(headers("pid", "7"));
		popupWebView.LoadURL_Header("https://example.test/");
		assertEquals(headers("pid", "7"), shadowOf(web).getLastAdditionalHttpHeaders());
		popupWebView.EvaluateJS("show()");
		assertEquals("javascript:show()", shadowOf(web).getLastLoadedUrl());
		popupWebView.SetVisibility(true);
		assertEquals(View.VISIBLE, web.getVisibility());

		// The page-side object is registered as Unity, and its call forwards to CallFromJS of the
		// name given to PopupWebView.
		PopupWebViewPluginInterface unity = (PopupWebViewPluginInterface)shadowOf(web).getJavascriptInterface("Unity");
		unity.call("hello");
		assertEquals("WebObj.CallFromJS(hello)", messages().get(messages().size() - 1));
		popupWebView.Destroy();
		assertNull(web.getParent());
	}

	@Test
	public void logsReachTheGameOnlyOnceAReceiverIsSet() throws Exception {
		// With no receiver set, SendUnityLog drops the message rather than holding it, so only
		// late reaches the game.
		Popup.SetLogReceiver(null, null);
		Popup.SendUnityLog("early");
		assertTrue(messages().isEmpty());
		Popup.SetLogReceiver("LogObj", "OnLog");
		Popup.SendUnityLog("late");
		assertEquals("LogObj.OnLog(late)", messages().get(0));

		File dir = new File(activity.getFilesDir(), "list");
		new File(dir, "sub").mkdirs();
		new File(dir, "a.txt").createNewFile();
		// ShowFileList logs, under the Unity tag, each entry's name and whether it is a file, for
		// folders as well as files.
		popup.ShowFileList(dir.getPath());
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) logged += item.msg + "\n";
		assertTrue(logged.contains("a.txt / isFile : true"));
		assertTrue(logged.contains("sub / isFile : false"));
	}
}
