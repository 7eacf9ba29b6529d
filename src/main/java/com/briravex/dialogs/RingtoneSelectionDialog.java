/*
 * Launches the system ringtone picker for a result and delivers the picked sound, as a URI string,
 * to a listener that is either a Preference or an OnRingtoneSelected. show stores the listener and
 * request code, then starts the picker. The host activity must forward its onActivityResult here;
 * that method matches the request code, saves the sound and notifies the listener. Static helpers
 * turn a sound string into a URI, into a display title, or into the default URI for a ringtone
 * type.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

import com.briravex.utilities.LogUtilities;

public class RingtoneSelectionDialog {
	public interface OnRingtoneSelected { public void onSelected(String sound); }
	
	private String iSound;
	/**
	 * Typed as Object so that either a Preference or an OnRingtoneSelected can be passed; a
	 * listener of any other type is stored but never called.
	 */
	private Object iListener;
	private int iRequestCode;
	private Object iTag = null;
	private final int iType;
	private final boolean iShowSilent, iShowDefault;
	
	public RingtoneSelectionDialog(int type, boolean showSilent, boolean showDefault) {
		iType = type;
		iShowSilent = showSilent;
		iShowDefault = showDefault;
	}

	public void show(Activity activity, String sound, int requestCode, Object listener, String title) {
		iListener = listener;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, iType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, iShowSilent);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, iShowDefault);
        // A null sound gives the picker no current selection.
        Uri ringtoneUri = (sound == null)?null:Uri.parse(sound);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
        iRequestCode = requestCode;
        activity.startActivityForResult(intent, iRequestCode);
	}

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returns true for this dialog's request code even when the user cancelled, so the caller
    	// knows the result was consumed; any other code returns false.
    	if (iRequestCode == requestCode) {
    		if (resultCode == Activity.RESULT_OK) {
    	        Uri uri = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    	        // A null picked URI is kept as a null sound.
    	        iSound = (uri == null)?null:uri.toString();
    	        // A Preference with a change listener receives the sound through
    	        // onPreferenceChange, and the returned boolean is ignored.
    	        if ((iListener instanceof Preference) && (((Preference)iListener).getOnPreferenceChangeListener() != null)) {
    	        	((Preference)iListener).getOnPreferenceChangeListener().onPreferenceChange((Preference)iListener, iSound);
    	        } else if (iListener instanceof OnRingtoneSelected) {
    	        	((OnRingtoneSelected)iListener).onSelected(iSound);
    	        }
    		}
    		return true;
    	}
    	return false;
    }

    public String getSound() { return iSound; }

    /**
     * Any parse failure, including a null sound, yields null instead of an exception.
     */
    public static Uri getSoundUri(String sound) {
		try {
			return Uri.parse(sound);
		} catch(Exception e) {
			return null;
		}
    }
        
    /**
     * Returns null whenever the sound can't be parsed or resolved to a ringtone, because every
     * exception here is caught.
     */
    public static String getSoundTitle(Context context, String sound) {
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(sound));
			return ringtone.getTitle(context).toString();
		} catch (Exception e) {
			return null;
		}
    }

	/**
	 * type is one of the RingtoneManager type constants; failures are logged and give null.
	 */
	public static String getDefaultRingtone(Context context, int type) {
		try {
			Uri defaultUri = RingtoneManager.getDefaultUri(type);
			return (defaultUri == null)?null:defaultUri.toString();
		} catch (Exception e) {
			LogUtilities.show(RingtoneSelectionDialog.class, e);
			return null;
		}
	}

    public Object getTag() { return iTag; }

    public void setTag(Object tag) {
    	iTag = tag;
    }
}
