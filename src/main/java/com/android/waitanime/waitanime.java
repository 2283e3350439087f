/*
 * Shows a wait animation over the screen, either as a full-screen dimmed overlay or as a small
 * icon in one corner. begin and beginmini store the mode, margin and corner, then build one
 * WaitAnimeView in the LayoutManager fade-wait root. The view's constructor reads these outer
 * fields, so they must be set before it is built. The view runs its own thread, which posts a
 * frame draw to the UI thread about every 33 ms and cycles through eight 128-pixel frames of
 * loading_anime.png. end stops that thread and detaches the view.
 */
package com.android.waitanime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.LayoutManager.LayoutManager;
import com.android.utility.Utility;
import com.unity3d.player.UnityPlayer;

public class waitanime {

	private WaitAnimeView m_WaitAnimeView;
	/**
	 * true for the small corner icon, false for the full-screen overlay.
	 */
	private boolean m_mini;
	/**
	 * Horizontal offset in pixels that pushes the mini icon inward from the left or right edge.
	 */
	private int m_margin;
	/**
	 * Corner for the mini icon: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; any other
	 * value leaves it centred.
	 */
	private int m_mini_location = 0;

	// コンストラクタ
	public waitanime() {
	}

	/**
	 * Posts an empty runnable; no setup is needed before begin or beginmini.
	 */
	public void init() {
		// 今は何もする必要なし
		Activity activity = UnityPlayer.currentActivity;

		// UI スレッド上の処理.
		activity.runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}

	// 全画面ウェイトアニメ表示.
	public void begin(final int _margin) {

		// 親アクティビティの取得です.
		final Activity activity = UnityPlayer.currentActivity;

		// UI スレッド上の処理.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// While a view exists, further begin calls do nothing, so at most one animation is
				// shown.
				if (m_WaitAnimeView == null) {

					// Set before the view is built, since its constructor reads m_mini and
					// m_margin.
					m_margin = _margin;
					m_mini = false;
					// 要素を配置するファイルの親レイアウトを取得.
					ViewGroup layout = LayoutManager.getInstance().getFadeWaitRoot();
					if (layout != null) {
						m_WaitAnimeView = new WaitAnimeView(activity);
						m_WaitAnimeView.setFocusable(true);
						m_WaitAnimeView.setFocusableInTouchMode(true);
						layout.addView(m_WaitAnimeView);
					}
				}
			}
		});
	}

	// 小型ウェイトアニメ表示.
	public void beginmini(final int _location, final int _margin) {

		// 親アクティビティの取得です.
		final Activity activity = UnityPlayer.currentActivity;

		// UI スレッド上の処理.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// Same single-view guard as begin; the location is also read by the constructor.
				if (m_WaitAnimeView == null) {
					m_margin = _margin;
					m_mini = true;
					m_mini_location = _location;
					// ウェイトアニメ要素を配置するファイルの親レイアウトを取得.
					ViewGroup layout = LayoutManager.getInstance().getFadeWaitRoot();
					if (layout != null) {
						m_WaitAnimeView = new WaitAnimeView(activity);
						m_WaitAnimeView.setFocusable(true);
						m_WaitAnimeView.setFocusableInTouchMode(true);
						layout.addView(m_WaitAnimeView);
					}
				}
			}
		});
	}

	// ウェイトアニメ非表示.
	public void end() {

		// 親アクティビティの取得です.
		final Activity activity = UnityPlayer.currentActivity;

		// UI スレッド上の処理.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// ウェイトアニメを配置するレイアウトを取得.
				ViewGroup layout = LayoutManager.getInstance().getFadeWaitRoot();
				if (layout !=null) {
					if(m_WaitAnimeView != null) {
						// Ends the draw thread's loop before the view is detached and the
						// reference is dropped, which lets begin create a new one.
						m_WaitAnimeView.remove();
						layout.removeView(m_WaitAnimeView);
						m_WaitAnimeView = null;
					}
				}
			}
		});
	}

	// ウェイト アニメを画面上に重ねて表示します.
	public class WaitAnimeView extends FrameLayout implements Runnable {
		/**
		 * The loop sleeps 1000 / 30 = 33 ms between frames under integer division, so it runs a
		 * little above 30 frames per second.
		 */
		public static final int FPS = 30;

		float                   m_screenScale = 1.0f;
		Bitmap                  m_loadIcon;
		Bitmap                  m_loadingBitmap;
		ImageView               m_imageView;
		/**
		 * Current frame, from 0 to 7.
		 */
		int 					m_anmIndex;
		Thread                  m_drawThread;
		Matrix               	m_parentMatrix;

		// スレッドの更新処理.
		public void run() {

			// The loop runs until remove() clears m_drawThread; each pass only posts the draw,
			// which happens later on the UI thread.
			while (this.m_drawThread != null) {
				
				Activity activity = UnityPlayer.currentActivity;
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						draw();
					}
				});
				
				// Wraps after frame 7, so frame 7 is followed by frame 0.
				m_anmIndex++;
				if(m_anmIndex >= 8)
				{
					m_anmIndex = 0;
				}
				
				try {
					// 30 FPS.
					Thread.sleep(1000 / FPS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// 終了時の処理.
			Activity activity = UnityPlayer.currentActivity;
			
			// The sheet is recycled on the UI thread, where draw reads it, so a queued draw sees
			// either the bitmap or null.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(m_loadingBitmap != null)
					{
						m_loadingBitmap.recycle();
						m_loadingBitmap = null;
					}
				}
			});
			
			if (m_loadIcon != null) {
				m_loadIcon = null;
			}
		}

		public void remove() {
			// Only signals the loop to stop; the thread finishes its current pass and sleep first.
			m_drawThread = null;
		}

		public void draw () {
			if (m_loadingBitmap != null) {
				if (m_loadIcon != null) {
					Canvas iconCanvas = new Canvas(m_loadIcon);
					// 一度クリアする.
					iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// 変形を実行.
					int x = 128 * m_anmIndex;
					// Frame 3 copies source x 384 to 512, scaled to 128 by 128 for the full view
					// or to 32 by 32 for the mini icon, which matches m_loadIcon's size.
					if (!m_mini) {
						iconCanvas.drawBitmap(m_loadingBitmap, new Rect(x,0,x+128,128), new Rect(0, 0, 128, 128), new Paint());
					} else {
						iconCanvas.drawBitmap(m_loadingBitmap, new Rect(x,0,x+128,128), new Rect(0, 0, 32, 32), new Paint());
					}
					m_imageView.setImageBitmap(m_loadIcon);
				}
			}
		}

		// タッチされた際の処理です.
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consumes every touch that reaches the overlay, so the event is not passed on.
			return true;
		}

		// コンストラクタ.
		public WaitAnimeView(Context context) {
			super(context);
			
			// ウェイトアニメを配置するレイアウトを取得.
			Activity activity = UnityPlayer.currentActivity;
			// The size is read once at construction; the mini icon offsets below are fixed from
			// these values.
			View view = activity.getWindow().getDecorView();
			int width = view.getWidth();
			int height = view.getHeight();
			
			// 背景色のセット
			if (!m_mini) {
				// Half-transparent black dims the screen in full mode; mini mode is fully
				// transparent.
				this.setBackgroundColor(Color.argb(128, 0, 0, 0));
			} else {
				this.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}

			// 自身のマージンを設定
			FrameLayout.LayoutParams param1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY);
			param1.setMargins(0, 0, 0, 0);
			this.setLayoutParams(param1);
			
			// ロード アイコンを生成.
			if (!m_mini) {
				// The drawing target matches the size each mode draws into.
				m_loadIcon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			} else {
				m_loadIcon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			}
			
			// ロード アイコンのベースとなる画像を読み込み.
			m_loadingBitmap = Utility.loadBitmapFromAsset(this.getResources().getAssets(), "loading_anime.png");
			
			// 初回の描画行います.
			m_imageView = new ImageView(context);
			// The image is scaled about its centre, so translations below move the icon away from
			// the screen centre.
			m_imageView.setImageBitmap(m_loadIcon);

			// スプライトの設置.
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY);
			param.setMargins(0, 0, 0, 0);
			this.setLayoutParams(param);
			if (!m_mini) {
				// キャラクタ アニメーションの場所を設定.
				m_imageView.setAdjustViewBounds(true);
				m_imageView.setScaleX(0.175f);
				m_imageView.setScaleY(0.175f);
				m_imageView.setTranslationX(0.0f);
				m_imageView.setTranslationY(0.0f);
			} else {
				// キャラクタ アニメーションの場所を設定.
				m_imageView.setAdjustViewBounds(true);
				m_imageView.setScaleX(0.05f);
				m_imageView.setScaleY(0.05f);
				// With width 1080 and margin 20, top-right gives 0.96*1080 - 540 - 20 = 476.8
				// pixels right of centre.
				switch(m_mini_location) {
				case 0: //左上
					m_imageView.setTranslationX(0.03f*width - width/2 + m_margin);
					m_imageView.setTranslationY(0.02f*height - height/2);
					break;
				case 1: //右上
					m_imageView.setTranslationX(0.96f*width - width/2 - m_margin);
					m_imageView.setTranslationY(0.02f*height - height/2);
					break;
				case 2: //左下
					m_imageView.setTranslationX(0.03f*width - width/2 + m_margin);
					m_imageView.setTranslationY(0.98f*height - height/2);
					break;
				case 3: //右下
					m_imageView.setTranslationX(0.96f*width - width/2 - m_margin);
					m_imageView.setTranslationY(0.98f*height - height/2);
					break;
				default:
					m_imageView.setTranslationX(0.0f);
					m_imageView.setTranslationY(0.0f);
					break;
				}
			}

			this.addView(m_imageView, param);
			
			// The view starts its own animation thread as soon as it is built; remove() ends it.
			m_drawThread = new Thread(this);
			m_drawThread.start();
		}
	}
}
