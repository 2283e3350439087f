/*
 * Shows two black vertical bars at the left and right screen edges, each m_margin pixels wide, in
 * the black-label layer. begin creates the view once on the UI thread and ignores later calls
 * until end removes it. BlackLabelView paints both bars into one screen-sized bitmap by stretching
 * an asset image, and the new bitmap's untouched middle stays transparent.
 */
package com.android.blacklabel;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.LayoutManager.LayoutManager;
import com.android.utility.Utility;
import com.unity3d.player.UnityPlayer;

public class blacklabel {
	private BlackLabelView m_BlackLabelView;
	private int m_margin;

	public void begin(final int _margin) {
		final Activity a = UnityPlayer.currentActivity;

		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A second begin while the view exists does nothing, and the old margin is kept.
				if (m_BlackLabelView == null) {
					// Stored before the view is built because the constructor reads m_margin to
					// size the bars.
					m_margin = _margin;
					ViewGroup root = LayoutManager.getInstance()
							.getBlackLabelRoot();
					if (root != null) {
						m_BlackLabelView = new BlackLabelView(a);
						m_BlackLabelView.setFocusable(true);
						m_BlackLabelView.setFocusableInTouchMode(true);
						root.addView(m_BlackLabelView);
					}
				}
			}
		});
	}

	public void end() {
		final Activity a = UnityPlayer.currentActivity;

		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ViewGroup root = LayoutManager.getInstance()
						.getBlackLabelRoot();
				if (root != null) {
					// Calling end before begin, or twice, finds no view and does nothing.
					if (m_BlackLabelView != null) {
						root.removeView(m_BlackLabelView);
						m_BlackLabelView = null;
					}
				}
			}
		});
	}

	// 画像表示
	public class BlackLabelView extends FrameLayout implements Runnable {

		ImageView m_imageView;

		// コンストラクタ
		public BlackLabelView(Context context) {
			super(context);
			Activity a = UnityPlayer.currentActivity;

			// The size comes from the decor view, which is 0x0 before layout, and createBitmap
			// rejects zero sizes, so begin has to run after the window is laid out.
			View view = a.getWindow().getDecorView();
			int viewWidth = view.getWidth();
			int viewHeight = view.getHeight();

			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.NO_GRAVITY);
			layout.setMargins(0, 0, 0, 0);
			setLayoutParams(layout);
			Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
					Bitmap.Config.ARGB_8888);
			Resources r = this.getResources();
			AssetManager mgr = r.getAssets();

			Bitmap bmp = Utility.loadBitmapFromAsset(mgr, "black.png");

			// Only the asset's top-left 16x16 pixels are used, stretched to fill each bar. On a
			// 1080x1920 screen with margin 120, the left bar is (0,0)-(120,1920) and the right bar
			// is (960,0)-(1080,1920).
			Rect src = new Rect(0, 0, 16, 16);
			Rect dst = new Rect(0, 0, m_margin, viewHeight);

			m_imageView = new ImageView(context);

			// The image is set before drawing, and this still works because the canvas draws into
			// the same bitmap object the ImageView shows.
			m_imageView.setImageBitmap(bitmap);

			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bmp, src, dst, new Paint());

			src = new Rect(0, 0, 16, 16);
			dst = new Rect(viewWidth - m_margin, 0, viewWidth, viewHeight);
			canvas.drawBitmap(bmp, src, dst, new Paint());

			// CENTER leaves the bitmap unscaled, which fits because it already matches the screen
			// size.
			m_imageView.setScaleType(ImageView.ScaleType.CENTER);
			addView(m_imageView, layout);
			// The asset bitmap is freed once both bars are copied into the view's own bitmap.
			bmp.recycle();
		}

		@Override
		public void run() {
		}
	}

}
