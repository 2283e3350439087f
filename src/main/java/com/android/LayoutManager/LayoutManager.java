/*
 * Builds, once, a full-screen stack of FrameLayout layers on top of the current Unity activity, so
 * native overlays can be placed at a fixed depth. getInstance creates the single instance on first
 * use. The constructor adds the layers to one root in order, and a FrameLayout draws later
 * children over earlier ones, so the web view layer is lowest and the error popup layer is
 * highest. Each getter hands out one layer as a ViewGroup, and callers add and remove their own
 * views in it.
 */
package com.android.LayoutManager;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class LayoutManager {

	/**
	 * Shared instance with no reset in this class, so the layers stay on whichever activity was
	 * current at the first getInstance call.
	 */
	static LayoutManager s_instance;
	FrameLayout m_root;
	FrameLayout m_webviewRoot;
	FrameLayout m_blackLabelRoot;
	FrameLayout m_popupWebviewRoot;
	FrameLayout m_underPopupRoot;
	FrameLayout m_popupRoot;
	FrameLayout m_movieRoot;
	FrameLayout m_blackFadeRoot;
	FrameLayout m_sceneChangeRoot;
	FrameLayout m_FadeWaitRoot;
	FrameLayout m_errorPopupRoot;

	/**
	 * The shown callers make this call inside runOnUiThread, which matters because the first call
	 * creates and attaches views.
	 */
	public static LayoutManager getInstance() {
		if (s_instance == null) {
			s_instance = new LayoutManager();
		}
		return s_instance;
	}

	/**
	 * Package-private, so other packages must go through getInstance.
	 */
	LayoutManager() {
		Activity a = UnityPlayer.currentActivity;

		// ルート作成
		m_root = new FrameLayout(a);
		// addContentView adds the root over the existing content instead of replacing it, so the
		// Unity view stays underneath.
		a.addContentView(m_root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// WebiewRoot
		m_webviewRoot = new FrameLayout(a);
		m_root.addView(m_webviewRoot);

		// 黒文字
		m_blackLabelRoot = new FrameLayout(a);
		m_root.addView(m_blackLabelRoot);

		// ポップアップ（下）
		m_underPopupRoot = new FrameLayout(a);
		m_root.addView(m_underPopupRoot);

		// webview(ポップアップ）
		m_popupWebviewRoot = new FrameLayout(a);
		m_root.addView(m_popupWebviewRoot);

		// ポップアップ
		m_popupRoot = new FrameLayout(a);
		m_root.addView(m_popupRoot);

		// ムービー
		m_movieRoot = new FrameLayout(a);
		m_root.addView(m_movieRoot);

		// 暗転
		m_blackFadeRoot = new FrameLayout(a);
		m_root.addView(m_blackFadeRoot);

		// シーン切り替え
		m_sceneChangeRoot = new FrameLayout(a);
		// The scene-change layer is the one FadeObject draws its fades into, above the movie and
		// black-fade layers.
		m_root.addView(m_sceneChangeRoot);

		// 駆動待ち
		m_FadeWaitRoot = new FrameLayout(a);
		m_root.addView(m_FadeWaitRoot);

		// エラーポップアップ
		m_errorPopupRoot = new FrameLayout(a);
		m_root.addView(m_errorPopupRoot);

	}

	public ViewGroup getBlackLabelRoot() {
		return m_blackLabelRoot;
	}

	public ViewGroup getUnderPopupRoot() {
		return m_underPopupRoot;
	}

	public ViewGroup getPopupWebviewRoot() {
		return m_popupWebviewRoot;
	}

	public ViewGroup getPopupRoot() {
		return m_popupRoot;
	}

	public ViewGroup getSceneChangeRoot() {
		return m_sceneChangeRoot;
	}

	public ViewGroup getFadeWaitRoot() {
		return m_FadeWaitRoot;
	}

	public ViewGroup getErrorPopupRoot() {
		return m_errorPopupRoot;
	}

	public ViewGroup getMovieRoot() {
		return m_movieRoot;
	}

	public ViewGroup getBlackFadeRoot() {
		return m_blackFadeRoot;
	}

	public ViewGroup getWebViewRoot() {
		return m_webviewRoot;
	}

}
