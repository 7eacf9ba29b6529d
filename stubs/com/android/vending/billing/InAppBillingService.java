// Stand-in for the store's in-app billing service: there is no store here, so billing is always
// available and the purchase flow buys nothing. The only way a product becomes owned is a test's
// own call to setPurchased, which then tells the listener, as the store does after a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class InAppBillingService {
	public interface OnPurchasesChangedListener {
		void onPurchasesChanged();
	}

	private static final Set<String> iPurchasedProducts = new HashSet<String>();
	private static OnPurchasesChangedListener iListener = null;

	/**
	 * One listener, the newest one: a new application instance replaces the one before it.
	 */
	public static synchronized void setOnPurchasesChangedListener(OnPurchasesChangedListener listener) {
		iListener = listener;
	}

	public static boolean isBillingAvailable(Context context) {
		return true;
	}

	public static synchronized boolean isPurchased(Context context, String productId) {
		return iPurchasedProducts.contains(productId);
	}

	/**
	 * The store's purchase flow. Without a store the user never pays, so nothing is recorded and
	 * the listener is not called.
	 */
	public static void purchase(Activity activity, String productId) {
	}

	/**
	 * For tests only: records (true) or withdraws (false) the purchase of a product and tells the
	 * listener when that changes what is owned. The state lasts for the whole process, so a test
	 * that records a purchase withdraws it when done.
	 */
	public static void setPurchased(String productId, boolean purchased) {
		OnPurchasesChangedListener listener;
		synchronized (InAppBillingService.class) {
			boolean changed = purchased ? iPurchasedProducts.add(productId) : iPurchasedProducts.remove(productId);
			listener = changed ? iListener : null;
		}
		if (listener != null) listener.onPurchasesChanged();
	}
}
