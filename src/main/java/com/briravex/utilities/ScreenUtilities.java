/*
 * Small view and power helpers: isScreenOn picks the PowerManager query that suits the running API
 * level, and setMargins applies margins to the layout-param types it recognises.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

public class ScreenUtilities {
	
	public static boolean isScreenOn(Context pContext) {
	    PowerManager pm = ((PowerManager)pContext.getSystemService(Context.POWER_SERVICE));
	    // isScreenOn is used only below API 20 (KITKAT_WATCH), where isInteractive is not
	    // available.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) return pm.isScreenOn();
	    else return pm.isInteractive();
	}
	
	public static void setMargins(ViewGroup.LayoutParams pParams, int pLeft, int pTop, int pRight, int pBottom) {
		// The type checks run in order. Any LayoutParams type that is not listed is left unchanged
		// and no error is raised.
		if (pParams instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams)pParams).setMargins(pLeft, pTop, pRight, pBottom);
		} else if (pParams instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams)pParams).setMargins(pLeft, pTop, pRight, pBottom);
		} else if (pParams instanceof TableRow.LayoutParams) {
			((TableRow.LayoutParams)pParams).setMargins(pLeft, pTop, pRight, pBottom);
		}
	}

}
