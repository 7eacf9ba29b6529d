/*
 * Checks ListSelectionDialog's accept button and its selection against taps on rows built from two
 * labels and their values. shown() gives the dialog a positive Accept button before showing it, so
 * getButton has one to check. row() asks the list's adapter for a fresh row view on each call, so
 * each click goes through the adapter's own handlers.
 */
package com.briravex.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.briravex.countdowns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListSelectionDialogTest {
    private static final String[] DAYS = { "Monday", "Tuesday" };
    private static final String[] VALUES = { "mon", "tue" };

    private static <T extends AlertDialog> T shown(T dialog) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", (DialogInterface.OnClickListener) null);
        dialog.show();
        return dialog;
    }

    private static View row(AlertDialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tickingAndUntickingACheckBoxTurnsAcceptOnAndOff() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Nothing is selected at first; one tick turns Accept on and unticking the same row turns
        // it off again.
        ListSelectionDialog dialog = shown(new ListSelectionDialog(activity, "Days", DAYS, VALUES, (String[]) null, null));

        row(dialog, 0).findViewById(R.id.check).performClick();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        row(dialog, 0).findViewById(R.id.check).performClick();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void tappingTheRowOfADisabledItemLeavesTheSelection() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Starts with mon selected and tue disabled; tapping tue's row leaves the selection as
        // just mon.
        ListSelectionDialog dialog = shown(new ListSelectionDialog(activity, "Day", DAYS, VALUES, "mon", new String[] { "tue" }));

        row(dialog, 1).performClick();
        assertEquals(Arrays.asList("mon"), dialog.getSelection());
    }
}
