/*
 * Embeds a hidden, focusable WebView in a full-screen overlay and routes page navigation and
 * script calls back to Unity objects through UnitySendMessage. Init must run first: it posts the
 * WebView's creation and settings to the UI thread, and every other public method also posts its
 * work there and uses mWebView. All instances share one static FrameLayout, which is attached to
 * the LayoutManager popup root only once. A global-layout listener guesses whether the soft
 * keyboard is shown and reports it to Unity, and Destroy removes that listener, the WebView and
 * the headers.
 */
package com.android.popup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.LayoutManager.LayoutManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class PopupWebView {

	private WebView mWebView;
	/**
	 * Extra HTTP headers for LoadURL_Header: an empty map after Init, or the caller's own map
	 * after SetHeaderValue.
	 */
	private Map<String, String> extraHeaders = null;
	/**
	 * Unity object that receives "nativecommand:" links as OnUrlTap; other messages go to the
	 * gameObject passed to Init.
	 */
	private String m_call_back_object_name;
	/**
	 * Kept so that Destroy can detach the same listener instance that Init registered.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

	public PopupWebView(String _call_back_object_name) {

		// 受け取ったオブジェクト名を登録します.
		m_call_back_object_name = _call_back_object_name;
	}

	// WebView を配置するレイアウト.
	private static FrameLayout layout = null;

	// Webview を生成します.
	public void Init(final String gameObject) {

		// 親アクティビティの取得です.
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			public void run() {

				// Webview の実体を生成.
				mWebView = new WebView(activity);
				// Starts hidden; SetVisibility(true) shows it.
				mWebView.setVisibility(View.GONE);

				// ダイアログ内にキーボードを表示することが出来る様にする.
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);

				// WebView を配置するファイルの親レイアウトを取得.
				if (layout == null) {
					// The shared layout is built only on the first Init, so later WebViews are
					// stacked in the same full-screen container.
					ViewGroup root_layout = LayoutManager.getInstance().getPopupWebviewRoot();

					layout = new FrameLayout(activity);
					// フルスクリーンで表示する.
					layout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					// キーボードイベントを受け取れるようにします.
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
					root_layout.addView(layout);
				}

				// とりあえず、作成した Web View を最前面に張り付けます.
				layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY));
				// Webview からクライアント へ通知できる JS のエラー処理をします.
				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage cm) {
						// Returning true marks each console message as handled, so nothing more is
						// done with it.
						return true;
					}
				});

				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// true means the WebView does not load the URL itself; only the file and
						// javascript branches hand loading back to it.
						boolean ret = true;
						if (url.startsWith("file://") || url.startsWith("javascript:")) {
							ret = false;
						} else if (url.startsWith("http://") || url.startsWith("https://")) {
							// Web links are passed whole to Unity as CallFromJS and are not opened
							// in the view.
							UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", url);
						} else if (url.startsWith("nativecommand:")) {
							// For example "nativecommand:close" sends "close" to the callback
							// object.
							String command = url.substring("nativecommand:".length());
							// コマンドを実行します.
							UnityPlayer.UnitySendMessage(m_call_back_object_name, "OnUrlTap", command);
						} else if (url.startsWith("unity:")) {
							int index = url.indexOf("unity:");
							// The prefix is at index 0 here, so "unity:open" forwards "open".
							UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", url.substring(index + "unity:".length()));
						} else {
							// Any other scheme is offered to whatever app handles ACTION_VIEW; if
							// none exists, the link is dropped.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								view.getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// 開けるアプリが無いリンクは開きません.
								e.printStackTrace();
							}
						}

						return ret;
					}
				});

				// Page scripts reach PopupWebViewPluginInterface as window.Unity.
				mWebView.addJavascriptInterface(new PopupWebViewPluginInterface(gameObject), "Unity");

				extraHeaders = new HashMap<String, String>();

				WebSettings webSettings = mWebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptEnabled(true);
				// These two setters exist only from API 16, hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					webSettings.setAllowUniversalAccessFromFileURLs(false);
					webSettings.setAllowFileAccessFromFileURLs(false);
				}
				webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				// Pages are always fetched fresh, never taken from the HTTP cache.
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				// Web storage data is kept in the app-private "databases" directory.
				String databasePath = mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
				webSettings.setDatabaseEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setDatabasePath( databasePath );
			}
		});

		//レイアウト変更を検出し、キーボードの表示状態を通知する
		final View activityRootView = activity.getWindow().getDecorView().getRootView();
		// Registered on the calling thread, so unlike the WebView it exists as soon as Init
		// returns.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
			mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {

					Rect r = new Rect();
					activityRootView.getWindowVisibleDisplayFrame(r);

					Display display = activity.getWindowManager().getDefaultDisplay();
		            Point size = new Point();
		            display.getSize(size);
		            int screenHeight = size.y;

		            // With a 1920-pixel screen and root view, a 1000-pixel visible frame gives a
		            // difference of 920, which is over 640, so "true" is sent.
		            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
					if( heightDiff > (screenHeight/3) ){
						// メッセージの送信を行います（キーボードが表示されている状態になっている）.
						UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
					} else {
						// メッセージの送信を行います（キーボードが表示されていない状態になっている）.
						UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
					}
				}
			}
		);
	}

	// WebView を閉じます.
	public void Destroy() {
		// 親アクティビティの取得です.
		Activity activity = UnityPlayer.currentActivity;

		// 生成した Webview を削除する.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Detaches the keyboard listener before the WebView is torn down.
				activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
				if (mWebView != null) {
					layout.removeView(mWebView);
					mWebView.destroy();
					mWebView = null;
				}
				if (extraHeaders != null) {
					// After SetHeaderValue this is the caller's map, so clearing it empties that
					// map as well.
					extraHeaders.clear();
					extraHeaders = null;
				}
			}
		});
	}

	// 指定されたアドレスをロードします.
	public void LoadURL(final String url) {
		// 親アクティビティの取得です.
		Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			public void run() {
				// Depends on Init having created mWebView; the runnables run in the order they
				// were posted.
				mWebView.loadUrl(url);
			}
		});
	}

	public void SetHeaderValue(final Map<String, String> _map) {
		// 親アクティビティの取得です.
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Stores the map reference as given, on the UI thread, so that it is ordered with
				// the loads that read it.
				extraHeaders = _map;
			}
		});
	}

	// 指定されたアドレスをロードします.
	public void LoadURL_Header(final String url) {
		// 親アクティビティの取得です.
		Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			public void run() {
				// Sends the stored headers with this request only.
				mWebView.loadUrl(url, extraHeaders);
			}
		});
	}

	public void EvaluateJS(final String js) {
		// 親アクティビティの取得です.
		Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Runs the script in the current page by loading it as a javascript: URL.
				mWebView.loadUrl("javascript:" + js);
			}
		});
	}

	public void SetMargins(final int left, final int top, final int right, final int bottom) {
		// Built on the caller's thread and applied on the UI thread; the margins inset the WebView
		// from each edge of the full-screen layout.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);

		// 親アクティビティの取得です.
		Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.setLayoutParams(params);
			}
		});
	}

	public void SetVisibility(final boolean visibility) {
		Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			public void run() {

				if (visibility) {
					mWebView.setVisibility(View.VISIBLE);
					// The container takes focus first and then the WebView, so keyboard input goes
					// to the page.
					layout.requestFocus();
					mWebView.requestFocus();
				} else {
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}
}
