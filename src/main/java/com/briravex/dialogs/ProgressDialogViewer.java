/*
 * Keeps one app-wide indeterminate progress dialog behind static synchronized methods. show
 * creates and displays a new dialog only when none is showing; otherwise it just replaces the
 * message of the visible one. It also records the calling activity as owner. hide dismisses the
 * dialog only for that owner, or when no owner was recorded, and then clears both fields so the
 * next show starts fresh.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;

import com.briravex.countdowns.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
    private static ProgressDialog iDialog = null;
	private static Activity iOwner = null;

    public static synchronized void show(final Activity owner, final String message, final boolean cancelable){
        try{
            // A null or finishing activity is skipped, since it cannot host a new dialog.
            if (owner != null && ! owner.isFinishing()) {
                try {
                    if (iDialog == null || ! iDialog.isShowing()) {
                        iDialog = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new ProgressDialog(owner) : new ProgressDialog(owner, R.style.AppThemeDialog));
                        iDialog.setIndeterminate(true);
                        iDialog.setMessage(message);
                        iDialog.setCancelable(cancelable);
                        iDialog.show();
                    } else {
                        iDialog.setMessage(message);
                    }
                } catch (Exception e) {
                    LogUtilities.show(ProgressDialogViewer.class, e);
                } finally {
                    // The owner is recorded even when creating or showing throws, so that owner's
                    // hide call can still clear the state.
                    iOwner = owner;
                }
            }
        }catch(Exception e){
            LogUtilities.show(ProgressDialogViewer.class, e);
        }
    }

    public static synchronized void show(final Activity owner, final String message){
        show(owner, message, false);
    }

    public static synchronized void show(final Activity owner, final int resource, final boolean cancelable){
        show(owner, owner.getString(resource), cancelable);
    }

    public static synchronized void show(final Activity owner, final int resource){
        show(owner, resource, false);
    }

    public static synchronized void show(final Activity owner, final boolean cancelable){
        show(owner, R.string.loading, cancelable);
    }

    public static synchronized void show(final Activity owner){
        show(owner, false);
    }

    public static synchronized void hide(Activity owner){
        try{
            // A hide from any other activity leaves the current owner's dialog up.
            if (iDialog != null && iDialog.isShowing() && (iOwner == owner || iOwner == null)) {
                try{
                    iDialog.dismiss();
                }catch(Exception e){
            	    LogUtilities.show(ProgressDialogViewer.class, e);
                }finally{
                    iDialog = null;
                    iOwner = null;
                }
            }
        }catch(Exception e){
    	    LogUtilities.show(ProgressDialogViewer.class, e);
        }
    }
}
