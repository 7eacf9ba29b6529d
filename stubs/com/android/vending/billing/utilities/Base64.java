// Stand-in for the Base64 helper of the in-app billing sample code: the plain (RFC 4648) alphabet,
// with java.util.Base64 doing the work. Only the members RSA calls.
package com.android.vending.billing.utilities;

public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Throws IllegalArgumentException for text that is no Base64.
	 */
	public static byte[] decode(String text) {
		// The sample's decode throws the checked Base64DecoderException instead.
		return java.util.Base64.getDecoder().decode(text);
	}

}
