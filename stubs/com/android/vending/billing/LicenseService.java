// Stand-in for the licence server that checks promo codes: there is no server and no key here,
// so no code can be verified and every code is refused.
package com.android.vending.billing;

import android.content.Context;

public class LicenseService {
	public static boolean isPromoCodeValid(Context context, String code) {
		return false;
	}
}
