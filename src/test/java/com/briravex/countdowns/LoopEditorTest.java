/*
 * Edits a loop in a stored dataset through DatasetsDriver: it opens the dataset editor, then the
 * loop editor, and reads the result back from the editor's rows and from storage. One test adds a
 * new loop and sets every preference of it. The other renames an existing loop, turns the device,
 * and returns with a single back.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.DatasetsDriver.countdown;
import static com.briravex.countdowns.DatasetsDriver.end;
import static com.briravex.countdowns.DatasetsDriver.loop;
import static com.briravex.countdowns.DatasetsDriver.store;
import static com.briravex.countdowns.DatasetsDriver.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoopEditorTest {

    /**
     * Clears the datasets' cache and any purchase, so datasets stored by one test do not show in
     * the next.
     */
    @After
    public void tearDown() {
        DatasetsDriver.reset();
    }

    @Test
    public void loopButtonAddsAnEmptyLoopAtTheEndEditedInTheLoopEditor() throws Exception {
        // A single countdown, so the new loop lands after it, at row positions 1 and 2.
        store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.addElement(R.id.loop);
        driver.follow(EditLoopActivity.class);
        // Each text preference is set to its key plus "!", and its summary must then show that
        // exact text.
        for (String key : new String[] { "name", "enter-text", "exit-text" }) {
            driver.preference(key);
            driver.typeAndAccept(key + "!");
            assertEquals(key + "!", driver.summary(key));
        }
        driver.preference("repeats");
        SeekBar repeats = DatasetsDriver.dialog().findViewById(R.id.seekbar);
        // Progress 15, the maximum, is shown as "Runs 16 times" and stored as x16, so the number
        // of runs is the progress plus one.
        assertEquals(15, repeats.getMax());
        repeats.setProgress(repeats.getMax());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        driver.back();

        // An empty loop takes two rows, its begin and its end, and both carry the loop's name; the
        // enter text shows on the begin row, and the exit text and repeats show on the end row.
        assertEquals(Arrays.asList("Steep", "name!", "name!"), driver.column(R.id.name));
        assertEquals("enter-text!", DatasetsDriver.text(driver.rows().get(1), R.id.enter_text));
        assertEquals("exit-text!", DatasetsDriver.text(driver.rows().get(2), R.id.exit_text));
        assertEquals("Runs 16 times", DatasetsDriver.text(driver.rows().get(2), R.id.repeats));
        // Back on the dataset editor brings up a dialog, and its positive button saves: describe
        // then gives "Steep 60", "[name! x16" and "]", joined by spaces.
        driver.back();
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Tea: Steep 60 [name! x16 ]"), stored());
    }

    @Test
    public void editsOutliveTurningTheDeviceAndOneBackReturnsThem() throws Exception {
        store("Tea", null, loop("Rounds", 2), countdown("Steep", 60), end());
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.tapRow(0, R.id.main_layout);
        driver.follow(EditLoopActivity.class);
        driver.preference("name");
        driver.typeAndAccept("Laps");
        // The new name must survive the activity being rebuilt from saved state, as in a rotation.
        driver.recreate();
        assertEquals("Laps", driver.summary("name"));
        // One back is enough to return the edit, and the name appears on both the begin and the
        // end row of the loop.
        driver.back();

        assertTrue(driver.top() instanceof EditCountdownDatasetActivity);
        assertEquals(Arrays.asList("Laps", "Steep", "Laps"), driver.column(R.id.name));
    }
}
