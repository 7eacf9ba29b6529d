package com.briravex.countdowns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.briravex.utilities.LogUtilities;

/**
 * Holds the billing availability and the pro version state reported by the billing service and
 * broadcasts ACTION_BILLING_AVAILABILITY_STATE_CHANGED or ACTION_PRO_VERSION_STATE_CHANGED when
 * either changes. Only the billing service can make the pro version owned.
 */
public class InAppPurchaseObserver implements InAppBillingService.OnPurchasesChangedListener {
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";

	private static final String PRO_VERSION_PRODUCT_ID = "pro-version";

	private final Context iContext;
	/**
	 * Both fields are read and written only under this object's lock, so a reader never sees one
	 * from an older report than the other.
	 */
	private boolean iBillingAvailable, iProVersionPurchased;

	public InAppPurchaseObserver(Context context) {
		iContext = context;
		// The first state is read without broadcasting: nobody has registered yet.
		iBillingAvailable = InAppBillingService.isBillingAvailable(context);
		iProVersionPurchased = InAppBillingService.isPurchased(context, PRO_VERSION_PRODUCT_ID);
		// Registered last, so a callback always finds both fields already set and compares against
		// them.
		InAppBillingService.setOnPurchasesChangedListener(this);
	}

	public synchronized boolean isBillingAvailable() {
		return iBillingAvailable;
	}

	public synchronized boolean isProVersionPurchased() {
		return iProVersionPurchased;
	}

	/**
	 * The billing service reports the outcome through onPurchasesChanged.
	 */
	public void purchaseProVersion(Activity activity) {
		InAppBillingService.purchase(activity, PRO_VERSION_PRODUCT_ID);
	}

	@Override
	public void onPurchasesChanged() {
		// The service is asked outside the lock so a slow answer never blocks the getters; only
		// the compare and store are locked.
		boolean billingAvailable = InAppBillingService.isBillingAvailable(iContext);
		boolean proVersionPurchased = InAppBillingService.isPurchased(iContext, PRO_VERSION_PRODUCT_ID);
		boolean billingAvailabilityChanged, proVersionChanged;
		synchronized (this) {
			billingAvailabilityChanged = (billingAvailable != iBillingAvailable);
			proVersionChanged = (proVersionPurchased != iProVersionPurchased);
			iBillingAvailable = billingAvailable;
			iProVersionPurchased = proVersionPurchased;
		}
		// Broadcasts are sent after the lock is released; a report with no change sends nothing.
		if (billingAvailabilityChanged) sendBroadcast(ACTION_BILLING_AVAILABILITY_STATE_CHANGED);
		if (proVersionChanged) sendBroadcast(ACTION_PRO_VERSION_STATE_CHANGED);
	}

	private void sendBroadcast(String action) {
		LogUtilities.show(this, String.format("Sending event '%s'", action));
		// setPackage keeps the broadcast within this app.
		iContext.sendBroadcast(new Intent(action).setPackage(iContext.getPackageName()));
	}
}
