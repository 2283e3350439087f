/*
 * Reads the device's ANDROID_ID once, through the current Unity activity, when constructed, and
 * returns that cached value on each getAndroidID call.
 */
package com.service;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class AndroidServicePlugin
{
	String m_android_id;

	public AndroidServicePlugin()
	{
		Activity activ = UnityPlayer.currentActivity;
		m_android_id = Settings.Secure.getString(activ.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getAndroidID()
	{
		return m_android_id;
	}
}
