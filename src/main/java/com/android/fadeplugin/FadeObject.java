/*
 * Drives a full-screen colour fade over Unity in the scene-change layer and sends Unity a message
 * when a fade ends. init creates one FadeObjectView, and createFrame starts a background thread.
 * About every 33 ms that thread moves the alpha toward its target and posts the colour to the UI
 * thread. Every public call except SetFadeFrameRate and GetAlpha is posted to the UI thread, so
 * they take effect in call order after init. fadeIn and fadeOut replace the fade child and start a
 * new alpha ramp. destroy stops the thread and detaches the view. Margins and frame rate kept here
 * are applied by the one-argument fades.
 */
package com.android.fadeplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.LayoutManager.LayoutManager;
import com.unity3d.player.UnityPlayer;

public class FadeObject {
	FadeObjectView m_FadeObjecteView;
	int m_top = 0;
	int m_buttom = 0;
	int m_left = 0;
	int m_right = 0;
	/**
	 * Frames per second used to turn a duration into a frame count; only the one-argument fades
	 * pass it to the view.
	 */
	int m_fpsrate = 30;

	public void init(final float scale, float[] colors, final int framesizew, final int framesizeh) {
		// Components arrive as 0..1 floats and are scaled to 0..255 with truncation, so {1, 0.5,
		// 0} gives rgb(255, 127, 0). colors needs at least three entries.
		final int color = Color.rgb((int)(255 * colors[0]), (int)(255 * colors[1]), (int)(255 * colors[2]));
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// init is ignored while a view exists, so scale and colour can only be set through
				// init again after destroy.
				if (m_FadeObjecteView == null) {
					ViewGroup root = LayoutManager.getInstance().getSceneChangeRoot();
					if (root != null) {
						m_FadeObjecteView = new FadeObjectView(a);
						// createFrame starts the drawing thread, and it must run before any fade
						// can progress.
						m_FadeObjecteView.createFrame(scale, color);
						m_FadeObjecteView.setFrameOffset(0, 0);
						m_FadeObjecteView.setFrameSize(framesizew, framesizeh);
						root.addView(m_FadeObjecteView);
					}
				}
			}
		});
	}

	public void destroy() {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					ViewGroup root = LayoutManager.getInstance().getSceneChangeRoot();
					if (root != null) {
						// Clearing the view's thread reference ends its loop after the current
						// sleep, then the fade layout is detached.
						m_FadeObjecteView.removeView();
						root.removeView(m_FadeObjecteView);
						m_FadeObjecteView = null;
					}
				}
			}
		});
	}
	
	public void setCallBack(final String callbackObjName, final String fadeInEndFuncName, final String fadeOutEndFuncName) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.setCallback(callbackObjName, fadeInEndFuncName, fadeOutEndFuncName);
				}
			}
		});
	}

	public void fadeIn(final int millis) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.SetFPS(m_fpsrate);
					m_FadeObjecteView.SetMargin(m_left, m_top, m_right, m_buttom);
					m_FadeObjecteView.fadeIn(millis);
				}
			}
		});
	}
	
	/**
	 * rect is left, top, right, bottom, needs four entries, and replaces the stored margins for
	 * this fade only. The view's FPS is left at its last value.
	 */
	public void fadeIn(final int millis, final int[] rect) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.SetMargin(rect[0],rect[1],rect[2],rect[3]);					
					m_FadeObjecteView.fadeIn(millis);
				}
			}
		});
	}

	public void fadeOut(final int millis) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.SetFPS(m_fpsrate);
					m_FadeObjecteView.SetMargin(m_left, m_top, m_right, m_buttom);
					m_FadeObjecteView.fadeOut(millis);
				}
			}
		});
	}
	
	public void fadeOut(final int millis, final int[] rect) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.SetMargin(rect[0],rect[1],rect[2],rect[3]);					
					m_FadeObjecteView.fadeOut(millis);
				}
			}
		});
	}
	/**
	 * Only stored here, and it reaches the view on the next one-argument fadeIn or fadeOut.
	 */
	public void SetFadeFrameRate(final int rate) {
		m_fpsrate = rate;
	}
	
	// 上下左右のマージン指定を行います
	public void SetMargins(final int _left, final int _top, final int _right, final int _buttom) {
		// Kept for later fades and also applied at once as the whole view's layout margins.
		m_top = _top;
		m_buttom = _buttom;
		m_left = _left;
		m_right = _right;
		final FrameLayout.LayoutParams layout;
		layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY);
		layout.setMargins(m_left, m_top, m_right, m_buttom);
		
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.setLayoutParams(layout);
				}
			}
		});

	}
	// 指定した色に変えます
	public void SetColor(final float[] colors) {
		final int color = Color.rgb((int)(255 * colors[0]), (int)(255 * colors[1]), (int)(255 * colors[2]));
		Activity a = UnityPlayer.currentActivity;
		
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (m_FadeObjecteView != null) {
					m_FadeObjecteView.SetColor(color);
				}
			}
		});
	}
	// 現在のα値を返します(0.0 - 255.0)
	public float GetAlpha() {
		// Read off the UI thread, so the reference is copied first and cannot turn null between
		// the check and the call.
		FadeObjectView view = m_FadeObjecteView;
		return view != null ? view.GetAlpha() : 0.0f;
	}


	// Viewクラス
	class FadeObjectView extends FrameLayout implements Runnable {
		/**
		 * Doubles as the run flag: the loop continues while this is non-null.
		 */
		Thread m_drawThread;
		View m_fade;
		RelativeLayout m_fadeLayout;
		final int FADE_NONE = 0;
		final int FADE_IN = 1;
		final int FADE_OUT = 2;
		int m_fadeType;
		/**
		 * m_frame is the fade's total frame count and m_nowFrame is the step reached.
		 */
		int m_frame;
		int m_nowFrame;
		int FPS = 30;
		int m_red;
		int m_green;
		int m_blue;
		float m_nowAlpha;
		float m_startAlpha;
		float m_endAlpha;
		float m_scale = 1.0f;
		int m_framePosX;
		int m_framePosY;
		int m_frameSizeX;
		int m_frameSizeY;
		int m_frametop;
		int m_framebottom;
		int m_frameleft;
		int m_frameright;
		
		/**
		 * Set by the worker thread when a fade ends and cleared by the UI callback after sending,
		 * so each end message goes out once.
		 */
		String m_sendMessageName = null;
		String m_fadeInEndFuncName;
		String m_fadeOutEndFuncName;
		String m_callbackObjectName;
		
		public FadeObjectView(Context context) {
			super(context);
			m_fadeType = FADE_NONE;

			setBackgroundColor(Color.argb(0, 255, 255, 255));
			this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_fadeLayout = new RelativeLayout(getContext());
			m_fadeLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
			this.addView(m_fadeLayout);
		}

		@Override
		public void run() {
			while(m_drawThread != null) {
				
				Activity a = UnityPlayer.currentActivity;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( m_fade != null ){
							// The alpha is truncated to int, so 127.9 shows as 127.
							m_fade.setBackgroundColor(Color.argb((int)m_nowAlpha, m_red, m_green, m_blue));
						}
						if( m_sendMessageName != null ){
							if (m_callbackObjectName != null) {
								UnityPlayer.UnitySendMessage(m_callbackObjectName, m_sendMessageName, "");
							}
							m_sendMessageName = null;
						}
					}
				});
				
				// A fade of 500 ms at FPS 30 gives m_frame 15. Step k uses ratio k/15, so a
				// fade-out from 0 reaches 255 on step 15, then queues its message and goes idle.
				if( m_fadeType != FADE_NONE ){
					float ratio;
					if (m_frame > 0) {
						ratio = ((float)m_nowFrame / (float)m_frame);
					} else {
						// A zero-frame fade, such as 20 ms at 30 FPS, jumps straight to the end
						// alpha on the next tick.
						ratio = 1f;
					}
					
					m_nowAlpha = m_startAlpha + ((m_endAlpha - m_startAlpha) * ratio);
					
					if( ratio >= 1.0f ){
						// The end message is only queued when a callback object has been set.
						if( m_callbackObjectName != null ){
							switch (m_fadeType) {
							case FADE_IN:
								m_sendMessageName = m_fadeInEndFuncName;
								break;
							case FADE_OUT:
								m_sendMessageName = m_fadeOutEndFuncName;
								break;
							}
						}
						m_nowAlpha = m_endAlpha;
						m_fadeType = FADE_NONE;
					} else {
						m_nowFrame++;
						if( m_nowFrame > m_frame ){
							m_nowFrame = m_frame;
						}
					}
				}
				try {
					// The tick is fixed at 33 ms whatever FPS is, so the real length is about
					// m_frame x 33 ms. At FPS 60 a 500 ms request gives 30 frames, about 1 s.
					Thread.sleep(33);
				} catch (InterruptedException e) {
			    	e.printStackTrace();
				}
			}
		}

		public void createFrame(float scale, int color) {
			m_scale = scale;
			m_red = Color.red(color);
			m_green = Color.green(color);
			m_blue = Color.blue(color);

			m_nowAlpha = 0.0f;
			m_drawThread = new Thread(this);
			m_drawThread.start();
		}

		public void setFrameColor(int i) {
		}

		public void setFrameOffset(int x, int y) {
			// Scaled and rounded, so 1280 at scale 1.5 gives 1920.
			m_framePosX = Math.round(x * m_scale);
			m_framePosY = Math.round(y * m_scale);
		}
		
		public void setFrameSize(int width, int height) {
			m_frameSizeX = Math.round(width * m_scale);
			m_frameSizeY = Math.round(height * m_scale);
		}
		
		public void setCallback(String callbackObjName, String fadeInEndFuncName, String fadeOutEndFuncName) {
			m_callbackObjectName = callbackObjName;
			m_fadeInEndFuncName = fadeInEndFuncName;
			m_fadeOutEndFuncName = fadeOutEndFuncName;
		}
		
		// フレーム数を取得
		public int getFrame(int millis) {
			// Integer math truncates: 30 x 500 / 1000 = 15, and 30 x 20 / 1000 = 0.
			return (FPS * millis) / 1000;
		}
		
		public void SetFPS(int _fps) {
			FPS = _fps;
		}
		
		public void fadeIn(int millis){
			// Clearing first keeps at most one fade child in the layout.
			removeFadeView();
			m_frame = getFrame(millis);
			// Starting from the current alpha lets a reversed fade continue without a jump.
			m_startAlpha = m_nowAlpha;					// 現在のAlpha値を
			m_endAlpha = 0.0f;							// 0.0fへ遷移
			m_nowFrame = 0;
			m_fadeType = FADE_IN;
			
			createFade();
		}
		
		public void fadeOut(int millis){
			removeFadeView();
			m_frame = getFrame(millis);
			m_startAlpha = m_nowAlpha;					// 現在のAlpha値から
			m_endAlpha = 255.0f;						// 255.0fへ遷移
			m_nowFrame = 0;
			m_fadeType = FADE_OUT;
			
			createFade();
		}

		void createFade(){
			// A new child is made for each fade so the margins in effect at fade start apply.
			m_fade = new View(getContext());
			m_fade.setBackgroundColor(Color.argb((int)m_nowAlpha, m_red, m_green, m_blue));
			FrameLayout.LayoutParams layout;
			layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY);
			layout.setMargins(m_frameleft, m_frametop, m_frameright, m_framebottom);
			m_fadeLayout.addView(m_fade, layout);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Touches are consumed only while a fade runs; otherwise they pass to views below.
			if( m_fadeType != FADE_NONE ){
				return true;
			}
			return false;
		}
		
		void removeFadeView() {
			if( m_fadeLayout != null ){
				m_fadeLayout.removeAllViews();
				m_fade = null;
			}
		}

		public void removeView() {
			m_drawThread = null;
			removeFadeView();
			if( m_fadeLayout != null ){
				// This calls ViewGroup.removeView(View), an overload chosen by the argument type,
				// not this method again.
				removeView(m_fadeLayout);
				m_fadeLayout = null;
			}
		}

		// 上下左右のマージン指定を行います
		public void SetMargin(final int _left, final int _top, final int _right, final int _bottom) {
			m_frameleft = _left;
			m_frametop = _top;
			m_frameright = _right;
			m_framebottom = _bottom;
		}

		// 指定した色に変えます
		public void SetColor(int color) {
			// Only the RGB changes; the next tick repaints with the current alpha.
			m_red = Color.red(color);
			m_green = Color.green(color);
			m_blue = Color.blue(color);
		}

		// 現在のα値を返します(0.0 - 255.0)
		public float GetAlpha() {
			return m_nowAlpha;
		}
	}
}
