/*
 * Drives FadeObject on the scene-change layer. A fade-out and a fade-in each reach their end
 * alpha, 255 and 0, and send their callback once. Margins and colour are accepted before init and
 * after destroy, and destroy removes the view.
 */
package com.android.fadeplugin;

import static gethome.android.GameHost.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.android.LayoutManager.LayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FadeObjectTest {

	static int count(String message) {
		return Collections.frequency(messages(), message);
	}

	@Test
	public void fadeOutAndInRunToTheirEndsAndAnswerTheirCallbacksOnce() throws Exception {
		start();
		final FadeObject fade = new FadeObject();
		fade.init(1.0f, new float[] { 0f, 0f, 0f }, 720, 1280);
		fade.setCallBack("FadeObj", "OnFadeIn", "OnFadeOut");
		fade.fadeOut(200);
		until(() -> count("FadeObj.OnFadeOut()") == 1);
		assertEquals(255f, fade.GetAlpha(), 0f);
		// Waiting past the end and draining pending work would let a second OnFadeOut show up, so
		// a count of 1 proves none is sent.
		Thread.sleep(150);
		until(() -> true);
		assertEquals(1, count("FadeObj.OnFadeOut()"));

		fade.fadeIn(200);
		until(() -> count("FadeObj.OnFadeIn()") == 1);
		assertEquals(0f, fade.GetAlpha(), 0f);

		// The margin array is read as left, top, right, bottom.
		fade.fadeOut(100, new int[] { 10, 20, 30, 40 });
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)fade.m_FadeObjecteView.m_fade.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(30, params.rightMargin);
		assertEquals(40, params.bottomMargin);

		ViewGroup layer = LayoutManager.getInstance().getSceneChangeRoot();
		assertEquals(1, layer.getChildCount());
		fade.destroy();
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void marginsAndColourBeforeInitOrAfterDestroyAreTakenQuietly() throws Exception {
		start();
		FadeObject fade = new FadeObject();
		// Values set before init are kept: the top margin of 2 appears once fadeOut builds the
		// view.
		fade.SetMargins(1, 2, 3, 4);
		fade.SetColor(new float[] { 1f, 0f, 0f });
		fade.init(1.0f, new float[] { 0f, 0f, 0f }, 720, 1280);
		fade.fadeOut(100);
		assertEquals(2, ((ViewGroup.MarginLayoutParams)fade.m_FadeObjecteView.m_fade.getLayoutParams()).topMargin);
		fade.destroy();
		fade.SetMargins(0, 0, 0, 0);
		fade.SetColor(new float[] { 0f, 0f, 1f });
	}
}
