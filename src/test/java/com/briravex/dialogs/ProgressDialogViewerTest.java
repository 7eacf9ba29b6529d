/*
 * Shows a cancelable progress dialog, dismisses it with back, and checks that the next show()
 * displays it again; hide() then closes it.
 */
package com.briravex.dialogs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogViewerTest {

    @Test
    public void aCancelableDialogClosedWithBackShowsAgainOnTheNextShow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ProgressDialogViewer.show(activity, "Loading", true);
        // Back cancels the dialog without going through ProgressDialogViewer.hide().
        ShadowDialog.getLatestDialog().onBackPressed();

        ProgressDialogViewer.show(activity, "Loading", true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ProgressDialogViewer.hide(activity);
    }
}
