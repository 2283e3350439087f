/*
 * A JavaScript bridge object whose call method forwards a page's message to the given Unity object
 * as CallFromJS.
 */
package com.android.popup;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class PopupWebViewPluginInterface {

	private String mGameObject;

	public PopupWebViewPluginInterface(String gameObject)
	{
		mGameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message)
	{
		// メッセージの送信を行います.
		UnityPlayer.UnitySendMessage(mGameObject,"CallFromJS", message);
	}
}
