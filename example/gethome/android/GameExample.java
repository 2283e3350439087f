/*
 * Drives the plug-ins end to end under Robolectric in the order a game's scripts call them. A
 * share intent launches StartActivity, and the service and activity it sets going are built in
 * turn into the NoRestartActivity that every later step works on. Each step ends in read, which
 * prints any messages GameHost has collected for the game and then the value under test. play lets
 * animations and draw threads run for a set time, png writes input images into the app's files
 * folder, and screenshot renders the window into target/.
 */
package gethome.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.LayoutManager.LayoutManager;
import com.android.blacklabel.blacklabel;
import com.android.fadeplugin.FadeObject;
import com.android.popup.Popup;
import com.android.waitanime.waitanime;
import com.android.zip.MainActivity;
import com.quavera.androidplugin.NoRestartActivity;
import com.quavera.androidplugin.StartActivity;
import com.quavera.androidplugin.onStartService;
import com.service.AndroidServicePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;

/**
 * Plays the Unity game's part: launches the app as Android would, then calls each plug-in as the
 * game's scripts do, printing what the game receives and saving screenshots to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameExample {

	/**
	 * Nine comma-separated fields, with a trailing comma so that the popup's own content (text,
	 * image paths or a URL) follows as the tenth; PopupTest uses the same prefix.
	 */
	static final String ART = "header,footer,center,header,footer,center,title,yes,no,";

	/**
	 * Index of the next GameHost message to print, so read shows each message once across all
	 * calls.
	 */
	int printed = 0;
	Activity game;

	@Test
	public void play() throws Exception {
		// 1. Launch with shared text, as Android would.
		Application app = RuntimeEnvironment.getApplication();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Join my team: 7F3K");
		Robolectric.buildActivity(StartActivity.class, share).setup();
		// The intents are taken in the order they were started: first the service StartActivity
		// started, and only after that service's startCommand has run, the activity intent the
		// game is built from.
		Robolectric.buildService(onStartService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		game = Robolectric.buildActivity(NoRestartActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		read("NoRestartActivity received", game.getIntent().getStringExtra(Intent.EXTRA_TEXT));
		// A light grey stands for the game's scene that Unity would draw under the plug-ins' layers.
		game.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(210, 210, 200)));

		// 2. The plug-ins, as the game's scripts call them.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c27e5b8d604");
		read("getAndroidID", new AndroidServicePlugin().getAndroidID());

		new blacklabel().begin(40);
		FadeObject fade = new FadeObject();
		fade.init(1.0f, new float[] { 0.1f, 0.2f, 0.6f }, 720, 1280);
		fade.setCallBack("CFade", "OnFadeInEnd", "OnFadeOutEnd");
		fade.SetMargins(60, 150, 60, 150);
		fade.fadeOut(300);
		waitanime anime = new waitanime();
		anime.beginmini(1, 40);
		// 600 is twice the 300 passed to fadeOut, so the fade has ended before GetAlpha is read;
		// FadeObjectTest shows a finished fade-out reads 255.
		play(600);
		read("FadeObject.GetAlpha", fade.GetAlpha());
		screenshot("example-overlays.png");
		fade.fadeIn(300);
		anime.end();
		play(500);

		// This class sits outside Popup's package, so the no-argument constructor is reached by
		// reflection with setAccessible; PopupTest, inside that package, calls new Popup()
		// directly.
		Constructor<Popup> constructor = Popup.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		Popup popup = constructor.newInstance();
		popup.init("CPopup", 1.0f, 5);
		popup.createPopup(ART + "Welcome back!\nShared: " + game.getIntent().getStringExtra(Intent.EXTRA_TEXT), 700);
		play(400);
		screenshot("example-text-popup.png");
		game.getWindow().getDecorView().findViewById(2).performClick();
		popup.closePopup();
		play(400);

		File base = png("base.png", 560, 600, Color.rgb(120, 200, 240), Color.rgb(40, 120, 60));
		File overlay = png("overlay.png", 120, 120, Color.TRANSPARENT, Color.rgb(250, 200, 30));
		Popup imagePopup = constructor.newInstance();
		imagePopup.init("CPopup", 1.0f, 5);
		imagePopup.createImagePopup(ART + base + "," + overlay, 1050, 220, 240, 5, 10, 2.0f);
		play(1200);
		screenshot("example-image-popup.png");
		imagePopup.closePopup();
		play(400);

		Popup webPopup = constructor.newInstance();
		webPopup.init("CPopup", 1.0f, 5);
		// The third argument holds query-style header pairs; PopupTest shows that keys not on the
		// plug-in's list are dropped, so the printed headers may hold fewer pairs.
		webPopup.createWebPopup_Header(ART + "https://news.example.test/notice?id=12", 1000, "pid=42&appver=1.0.3&lang=ja");
		play(400);
		ViewGroup webLayer = (ViewGroup)LayoutManager.getInstance().getPopupWebviewRoot().getChildAt(0);
		WebView web = (WebView)webLayer.getChildAt(0);
		read("web popup loaded", shadowOf(web).getLastLoadedUrl() + " with headers " + shadowOf(web).getLastAdditionalHttpHeaders()
				+ (web.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
		// Plays the page following a unity: link; PopupTest shows that such links are sent to the
		// game as CallFromJS with the text after the scheme instead of being loaded.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unity:close");
		webPopup.closePopup();
		play(400);

		File shot = png("shot.png", 64, 64, Color.WHITE, Color.MAGENTA);
		new com.android.AddGarally.MainActivity().addGarally(shot.getPath(), "png");
		read("MediaStore insert", shadowOf(game.getContentResolver()).getInsertStatements().get(0).getContentValues());

		File save = new File(game.getFilesDir(), "save");
		save.mkdirs();
		Files.write(new File(save, "profile.txt").toPath(), "name=Mika\nlevel=12\n".getBytes("UTF-8"));
		Files.write(new File(save, "score.txt").toPath(), "high=98200\n".getBytes("UTF-8"));
		MainActivity.setLogReceiver("CZip", "OnLog");
		File zip = new File(game.getFilesDir(), "backup/save.zip");
		MainActivity.zip(save.getPath(), zip.getPath());
		read("zip", zip + " (" + zip.length() + " bytes)");
		File unzipped = new File(game.getFilesDir(), "restored");
		MainActivity.unzip(zip.getPath(), unzipped.getPath());
		read("unzip", "restored/profile.txt = " + new String(Files.readAllBytes(new File(unzipped, "profile.txt").toPath()), "UTF-8").trim().replace('\n', ' '));
		// unzipByteToByte reads the static zipbyte, so it must be set first; each entry is kept
		// under its own index, its name prefixed with the argument, as in memory/profile.txt.
		MainActivity.zipbyte = Files.readAllBytes(zip.toPath());
		read("unzipByteToByte", MainActivity.unzipByteToByte("memory"));
		for (int i = 0; MainActivity.getUnzipName(i) != null; i++) {
			read("getUnzipName(" + i + ") / getUnzipByte(" + i + ")", MainActivity.getUnzipName(i) + " / " + MainActivity.getUnzipByte(i).length + " bytes");
		}
		String text = "The quick brown fox jumps over the lazy dog, again and again and again.";
		byte[] packed = MainActivity.callDeflater(text);
		read("callDeflater", text.length() + " bytes -> " + packed.length + " bytes");
		read("byteInflater", new String(MainActivity.byteInflater(packed), "UTF-8"));

		// ShadowLog keeps every log of the run, so counting first lets the loop print only the
		// Unity lines that ShowFileList adds.
		int logs = ShadowLog.getLogsForTag("Unity").size();
		popup.ShowFileList(unzipped.getPath());
		List<ShadowLog.LogItem> listed = ShadowLog.getLogsForTag("Unity");
		for (ShadowLog.LogItem item : listed.subList(logs, listed.size())) {
			read("ShowFileList", item.msg);
		}
	}

	/** Prints what the game has received since the last call, then a result read back. */
	void read(String what, Object value) {
		List<String> messages = GameHost.messages();
		for (; printed < messages.size(); printed++) {
			System.out.println("[game receives] " + messages.get(printed));
		}
		System.out.println("[result] " + what + ": " + value);
	}

	void play(final long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		GameHost.until(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * Paints an anti-aliased circle of the shape colour on the background, radius a third of the
	 * shorter side: 560x600 gives about 186.7 at (280, 300).
	 */
	File png(String name, int w, int h, int background, int shape) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(background);
		Paint paint = new Paint();
		paint.setColor(shape);
		paint.setAntiAlias(true);
		new Canvas(bitmap).drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, paint);
		File file = new File(game.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * The 360x640 dp xhdpi configuration gives a 720x1280 px screen, and native graphics mode
	 * makes the pixels real; target/ must already exist, since FileOutputStream creates no
	 * folders.
	 */
	void screenshot(String name) throws Exception {
		View root = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		read("screenshot", file);
	}
}
