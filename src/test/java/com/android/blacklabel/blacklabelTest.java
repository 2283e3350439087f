/*
 * Checks that a blacklabel object draws its bars only once, at the margin first passed to begin,
 * and that end removes them from the layer.
 */
package com.android.blacklabel;

import static gethome.android.GameHost.start;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.android.LayoutManager.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class blacklabelTest {

	@Test
	public void beginDrawsBarsOfTheMarginAtBothEdgesOnceAndEndRemovesThem() throws Exception {
		start();
		ViewGroup layer = LayoutManager.getInstance().getBlackLabelRoot();
		blacklabel bars = new blacklabel();
		bars.begin(40);
		bars.begin(80);
		assertEquals(1, layer.getChildCount());

		blacklabel.BlackLabelView view = (blacklabel.BlackLabelView)layer.getChildAt(0);
		Bitmap drawn = ((BitmapDrawable)view.m_imageView.getDrawable()).getBitmap();
		int w = drawn.getWidth();
		int y = drawn.getHeight() / 2;
		assertTrue(w > 160);
		// The columns are black for 40 at each edge and transparent from 40 to w-41, which shows
		// the first margin was kept: begin(80) would have blacked columns 40 to 79. A width above
		// 160 keeps those samples apart.
		for (int x : new int[] { 0, 39, w - 40, w - 1 }) {
			assertEquals("x " + x, Color.BLACK, drawn.getPixel(x, y));
		}
		for (int x : new int[] { 40, w / 2, w - 41 }) {
			assertEquals("x " + x, Color.TRANSPARENT, drawn.getPixel(x, y));
		}

		bars.end();
		assertEquals(0, layer.getChildCount());
	}
}
