/*
 * Reads and sets the volume of an AudioManager stream, which callers identify by one of its stream
 * constants.
 */
package com.briravex.utilities;

import android.content.Context;
import android.media.AudioManager;

public class VolumeUtilities {

	public static int getVolume(Context pContext, int pStream) {
		return ((AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(pStream);
	}
	
	public static int getMinVolume(Context pContext, int pStream) {
		// Fixed at 0 for every stream; neither parameter is used.
		return 0;
	}

	public static int getMaxVolume(Context pContext, int pStream) {
		AudioManager audioManager = ((AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE));
		return audioManager.getStreamMaxVolume(pStream);
	}

	public static boolean setVolume(Context pContext, int pStream, int pValue) {
		try {
			AudioManager audioManager = ((AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE));
			// Only the upper bound is checked: with a maximum of 15, a value of 16 returns false
			// and changes nothing. FLAG_REMOVE_SOUND_AND_VIBRATE suppresses feedback sound and
			// vibration, and any exception is logged and returns false.
			if (pValue <= audioManager.getStreamMaxVolume(pStream)) {
				audioManager.setStreamVolume(pStream, pValue, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				return true;
			}
		} catch (Exception e) { LogUtilities.show(VolumeUtilities.class, e); }
		return false;
	}
}
