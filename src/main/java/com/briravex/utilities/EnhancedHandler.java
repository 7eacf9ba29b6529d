/*
 * A Handler that passes each message to onHandleMessage with the current owner. It does so only
 * while enabled and, unless built to run without one, while an owner is set. Setting or clearing
 * the owner then drops queued messages with the listed codes, so messages queued for one owner
 * never reach the next.
 */
package com.briravex.utilities;

import android.os.Handler;
import android.os.Message;

public class EnhancedHandler extends Handler {

	private final int iHandledMessages[];
	private final boolean iCanHandleMessagesIfNoOwner;
	private boolean iEnabled = true;
	private Object iOwner = null;

	public EnhancedHandler(int[] handledMessages, boolean canHandleMessagesIfNoOwner) {
		iHandledMessages = handledMessages;
		iCanHandleMessagesIfNoOwner = canHandleMessagesIfNoOwner;
	}
	
	public EnhancedHandler(int[] handledMessages) {
		this(handledMessages, false);
	}
	
	protected Object getOwner() {
		return iOwner;
	}
	
	public boolean hasOwner() {
		return (iOwner != null);
	}
	
	public boolean isOrphan() {
		return (! hasOwner());
	}
	
	@Override
	public synchronized void handleMessage(Message message ) {
		// An orphan handler built with canHandleMessagesIfNoOwner false drops the message
		// silently, and a disabled handler drops it in every case.
		if ((iOwner != null) || iCanHandleMessagesIfNoOwner) if (iEnabled) onHandleMessage(message, iOwner);
	}

	protected void onOwnerAssigned() {
		if (! iCanHandleMessagesIfNoOwner) removeMessages(iHandledMessages);
	}
	
	public synchronized void setOwner(Object owner) {
		iOwner = owner;
		onOwnerAssigned();
	}

	protected void onOwnerUnassigned() {
		if (! iCanHandleMessagesIfNoOwner) removeMessages(iHandledMessages);
	}

	public synchronized void unsetOwner(Object owner) {
		// Only the current owner can clear itself, so a late call from a replaced owner leaves the
		// new owner in place.
		if (iOwner == owner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}
	
	protected void onHandleMessage(Message message, Object owner) {
		; // To be overriden
	}
	
	protected void removeMessages(int[] messages) {
		if (messages != null) {
			for (int i : messages) {
				removeMessages(i);
			}
		}
	}
	
	protected void removeMessages(int[] messages, Object object) {
		if (messages != null) {
			for (int i : messages) {
				removeMessages(i, object);
			}
		}
	}
	
	public synchronized void enable() {
		iEnabled = true;
	}
	
	public synchronized void disable() {
		iEnabled = false;
	}
	
	public synchronized boolean isEnabled() {
		return iEnabled;
	}
}
