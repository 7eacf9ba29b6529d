package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities {

	/**
	 * The colour value (ARGB) of a colour resource, in the context's theme where the API allows.
	 */
	@SuppressWarnings("deprecation")
	public static int getColorFromResource(Context context, int resource) {
		// Context.getColor exists only from M; the older call ignores the theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getColor(resource);
		else return context.getResources().getColor(resource);
	}

}
