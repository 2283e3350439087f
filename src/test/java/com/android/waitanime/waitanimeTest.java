/*
 * Checks the wait animation on the fade-wait layer. begin covers the screen with a
 * half-transparent black backdrop and cycles a 128-pixel icon until end is called. beginmini shows
 * a 32-pixel icon with no backdrop.
 */
package com.android.waitanime;

import static gethome.android.GameHost.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.android.LayoutManager.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class waitanimeTest {

	@Test
	public void beginDimsTheScreenAndAnimatesTheFramesUntilEnd() throws Exception {
		start();
		ViewGroup layer = LayoutManager.getInstance().getFadeWaitRoot();
		waitanime anime = new waitanime();
		anime.init();
		anime.begin(0);
		final waitanime.WaitAnimeView view = (waitanime.WaitAnimeView)layer.getChildAt(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
		// An alpha of 128 out of 255 dims the scene to about half.
		assertEquals(Color.argb(128, 0, 0, 0), ((ColorDrawable)view.getBackground()).getColor());

		final Set<Integer> colours = new HashSet<Integer>();
		// Samples the icon's centre pixel until three different fully opaque colours have been
		// seen, which shows the frames change over time.
		until(() -> {
			int centre = view.m_loadIcon.getPixel(64, 64);
			if (Color.alpha(centre) == 255) colours.add(centre);
			return colours.size() >= 3;
		});
		assertEquals(128, view.m_loadIcon.getWidth());

		anime.end();
		assertEquals(0, layer.getChildCount());
		// end removes the view at once, but the loading bitmap is released later, so the test
		// waits for it to become null.
		until(() -> view.m_loadingBitmap == null);
	}

	@Test
	public void beginminiDoesNotDim() throws Exception {
		start();
		waitanime anime = new waitanime();
		anime.beginmini(1, 10);
		waitanime.WaitAnimeView view = (waitanime.WaitAnimeView)LayoutManager.getInstance().getFadeWaitRoot().getChildAt(0);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable)view.getBackground()).getColor());
		assertEquals(32, view.m_loadIcon.getWidth());
		anime.end();
	}
}
