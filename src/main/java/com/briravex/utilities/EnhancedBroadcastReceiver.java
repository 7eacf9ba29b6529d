/*
 * Base for a receiver registered at run time on a given context, with enable and disable as its
 * switch. enable registers this receiver for each action string or IntentFilter in its argument,
 * then calls onEnabled; disable unregisters it and calls onDisabled. Each call does nothing when
 * the receiver is already in that state.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	protected final Context iContext;
	private boolean iEnabled;

	public EnhancedBroadcastReceiver(Context context) {
		super();
		iContext = context;
		iEnabled = false;
	}

	public boolean isEnabled() {
		return iEnabled;
	}

	protected void onEnabled() {
	}

	protected void onDisabled() {
	}
	
	public IntentFilter getIntentFilter(String[] actions, String dataScheme) {
		IntentFilter result = new IntentFilter();
		if (actions != null) {
			for (String action : actions) {
				result.addAction(action);
			}
		}
		if (dataScheme != null) result.addDataScheme(dataScheme);
		return result;
	}
	
	/**
	 * Objects other than String or IntentFilter are skipped; the array must not be null.
	 */
	public void enable(Object[] argument) {
		if (! iEnabled) {
			for (Object object : argument) {
				IntentFilter intentFilter;
				if (object instanceof String) intentFilter = new IntentFilter((String) object);
				else if (object instanceof IntentFilter) intentFilter = (IntentFilter) object;
				else intentFilter = null;
				if (intentFilter != null) iContext.registerReceiver(this, intentFilter);
			}
			iEnabled = true;
			onEnabled();
		}
	}
	
	public void disable() {
		if (iEnabled) {
			iContext.unregisterReceiver(this);
			iEnabled = false;
			onDisabled();
		}
	}
}
