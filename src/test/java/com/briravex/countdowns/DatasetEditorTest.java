/*
 * Tests the dataset editor screen. It covers saving on back, datasets and loops with nothing in
 * them, selection mode with its title counter and menu actions, deleting, cloning, wrapping a
 * selection in a loop, dragging rows, and the freeware limits on countdowns and loops. Results are
 * read from the list's columns and from stored(), which gives each saved dataset as "name:
 * elements". In that text a countdown is its name and seconds and a loop is [name xcount ... ].
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.DatasetsDriver.countdown;
import static com.briravex.countdowns.DatasetsDriver.end;
import static com.briravex.countdowns.DatasetsDriver.loop;
import static com.briravex.countdowns.DatasetsDriver.store;
import static com.briravex.countdowns.DatasetsDriver.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatasetEditorTest {

    @After
    public void tearDown() {
        DatasetsDriver.reset();
    }

    private static void type(EditCountdownDatasetActivity editor, int field, String text) {
        EditText view = editor.findViewById(field);
        view.requestFocus();
        view.setText(text);
    }


    @Test
    public void addedDatasetIsSavedOnBackAndShownInTheList() throws Exception {
        DatasetsDriver driver = new DatasetsDriver();
        // A new countdown added and left with back is saved with no name and 300 seconds, which
        // stored() shows as "null 300".
        driver.click(R.id.add_countdown_dataset);
        EditCountdownDatasetActivity editor = driver.follow(EditCountdownDatasetActivity.class);
        type(editor, R.id.name, "Tea");
        type(editor, R.id.description, "Green tea");
        driver.addElement(R.id.countdown);
        driver.follow(EditCountdownActivity.class);
        driver.back();
        driver.back();

        assertEquals(Arrays.asList("Tea"), driver.column(R.id.name));
        assertEquals(Arrays.asList("Green tea"), driver.column(R.id.description));
        assertEquals(Arrays.asList("Tea: null 300"), stored());
    }

    @Test
    public void newDatasetLeftEmptyIsNotSaved() throws Exception {
        DatasetsDriver driver = new DatasetsDriver();
        driver.click(R.id.add_countdown_dataset);
        driver.follow(EditCountdownDatasetActivity.class);
        // Backing out of an untouched new dataset returns to the main list with no dialog and
        // nothing stored.
        driver.back();

        assertTrue(driver.top() instanceof MainActivity);
        assertNull(DatasetsDriver.dialog());
        assertEquals(Collections.emptyList(), stored());
    }

    @Test
    public void datasetGoneBeforeItsEditorLoadsClosesItSavingNothing() throws Exception {
        ApplicationDatabase.CountdownDataset tea = store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.tapRow(0, R.id.main_layout);
        driver.tapRow(0, R.id.edit);
        // The dataset is deleted between the tap and the editor's start, so the editor finishes on
        // its own.
        tea.delete(RuntimeEnvironment.getApplication());
        EditCountdownDatasetActivity editor = driver.follow(EditCountdownDatasetActivity.class);

        assertTrue(editor.isFinishing());
        assertNull(DatasetsDriver.dialog());
        assertEquals(Collections.emptyList(), stored());
    }

    @Test
    public void datasetWithoutElementsAsksAndDontShowAgainIsRemembered() throws Exception {
        DatasetsDriver driver = new DatasetsDriver();
        driver.click(R.id.add_countdown_dataset);
        EditCountdownDatasetActivity editor = driver.follow(EditCountdownDatasetActivity.class);
        type(editor, R.id.name, "Tea");
        // A named dataset with no elements asks before leaving, and neutral keeps the editor open.
        driver.back();
        assertEquals(editor.getString(R.string.countdown_dataset_without_elements), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(editor.isFinishing());

        driver.back();
        ((CheckBox) DatasetsDriver.dialog().findViewById(R.id.checkbox)).setChecked(true);
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.emptyList(), stored());

        driver.click(R.id.add_countdown_dataset);
        type(driver.follow(EditCountdownDatasetActivity.class), R.id.name, "Coffee");
        driver.back();
        assertTrue(driver.top() instanceof MainActivity);
        assertEquals(Arrays.asList("Coffee: "), stored());
    }

    @Test
    public void loopWithNothingInsideAsksBeforeSaving() throws Exception {
        store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.addElement(R.id.loop);
        driver.follow(EditLoopActivity.class);
        driver.back();
        driver.back();

        // The empty loop prompts on leaving, and positive saves it as "[null x2 ]": a new loop has
        // no name and 2 passes.
        assertEquals(driver.top().getString(R.string.countdown_dataset_includes_loop_without_elements), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Tea: Steep 60 [null x2 ]"), stored());
    }

    @Test
    public void selectionModeSelectsLoopsWholeAndCountsInTheTitle() throws Exception {
        // Rows are 0 Rounds, 1 Steep, 2 loop end (shown with the loop's name) and 3 Rest.
        store("Tea", null, loop("Rounds", 2), countdown("Steep", 60), end(), countdown("Rest", 10));
        DatasetsDriver driver = new DatasetsDriver();
        EditCountdownDatasetActivity editor = driver.editFirst();

        // Long-pressing the loop end selects both of the loop's rows, so the title reads 2. Adding
        // Rest makes 3, tapping the loop start drops both loop rows and leaves 1, inverting gives
        // 4 - 1 = 3, and select all gives 4.
        driver.longPressRow(2);
        assertEquals("2", editor.getTitle().toString());
        driver.tapRow(3, R.id.main_layout);
        assertEquals("3", editor.getTitle().toString());
        driver.tapRow(0, R.id.main_layout);
        assertEquals("1", editor.getTitle().toString());
        driver.menu(R.id.invert_selection);
        assertEquals("3", editor.getTitle().toString());
        driver.menu(R.id.select_all);
        assertEquals("4", editor.getTitle().toString());
        // Back leaves selection mode and brings back the normal title.
        driver.back();
        assertEquals(editor.getString(R.string.edit_countdown_dataset), editor.getTitle().toString());

        driver.longPressRow(1);
        // After a long press the cancel button stays hidden until show_actions is clicked; cancel
        // then ends selection mode.
        assertFalse(editor.findViewById(R.id.cancel).findViewById(R.id.button).isShown());
        driver.click(R.id.show_actions);
        assertEquals("1", editor.getTitle().toString());
        driver.click(editor.findViewById(R.id.cancel).findViewById(R.id.button));
        assertEquals(editor.getString(R.string.edit_countdown_dataset), editor.getTitle().toString());

        driver.longPressRow(3);
        // Pressing negative on the dialog that add loop opens also ends selection mode.
        driver.menu(R.id.add_loop);
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(editor.getString(R.string.edit_countdown_dataset), editor.getTitle().toString());
    }

    @Test
    public void deletingTheSelectionWarnsAndDontShowAgainIsRemembered() throws Exception {
        store("Tea", null, countdown("Boil", 60), countdown("Steep", 60), countdown("Rest", 10));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.longPressRow(0);
        // The first delete shows the cannot-be-undone warning. With its box ticked, the second
        // delete, of the new row 0 (Steep), goes ahead with no dialog and leaves only Rest.
        driver.menu(R.id.delete);
        assertEquals(driver.top().getString(R.string.action_cannot_be_undone_confirmation), DatasetsDriver.dialogMessage());
        ((CheckBox) DatasetsDriver.dialog().findViewById(R.id.checkbox)).setChecked(true);
        driver.press(AlertDialog.BUTTON_POSITIVE);
        driver.longPressRow(0);
        driver.menu(R.id.delete);
        driver.back();

        assertEquals(Arrays.asList("Tea: Rest 10"), stored());
    }

    @Test
    public void cloningTheSelectionAppendsCopies() throws Exception {
        store("Tea", null, loop("Rounds", 2), countdown("Steep", 60), end(), countdown("Rest", 10));
        // Bought up front, since cloning can run into the freeware limit.
        DatasetsDriver.purchase(true);
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        // Selecting the loop start takes both loop rows but not Steep inside. With Rest added, the
        // copies appended are Rounds, Rounds, Rest, which stores as an empty loop plus Rest.
        driver.longPressRow(0);
        driver.tapRow(3, R.id.main_layout);
        driver.menu(R.id.clone);
        assertEquals(Arrays.asList("Rounds", "Steep", "Rounds", "Rest", "Rounds", "Rounds", "Rest"), driver.column(R.id.name));
        driver.back();
        // The copied loop holds nothing, and leaving needs a positive answer before the list is
        // saved.
        driver.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Tea: [Rounds x2 Steep 60 ] Rest 10 [Rounds x2 ] Rest 10"), stored());
    }

    @Test
    public void addLoopWrapsAConsecutiveSelection() throws Exception {
        store("Tea", null, countdown("Boil", 60), countdown("Steep", 60), countdown("Rest", 10));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        Toolbar toolbar = driver.top().findViewById(R.id.toolbar);
        driver.longPressRow(0);
        driver.tapRow(2, R.id.main_layout);
        // Rows 0 and 2 are not consecutive, so add loop is hidden; switching the selection to rows
        // 1 and 2 shows it.
        assertFalse(toolbar.getMenu().findItem(R.id.add_loop).isVisible());
        driver.tapRow(0, R.id.main_layout);
        driver.tapRow(1, R.id.main_layout);
        assertTrue(toolbar.getMenu().findItem(R.id.add_loop).isVisible());
        driver.menu(R.id.add_loop);
        driver.follow(EditLoopActivity.class);
        driver.back();
        driver.back();

        // The new loop wraps Steep and Rest, with no name and 2 passes.
        assertEquals(Arrays.asList("Tea: Boil 60 [null x2 Steep 60 Rest 10 ]"), stored());
    }

    @Test
    public void draggingARowByItsHandleMovesItUnlessItBreaksTheLoop() throws Exception {
        store("Tea", null, loop("Rounds", 2), countdown("Steep", 60), end(), countdown("Rest", 10));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        // Dragging Rest from row 3 to row 1 puts it inside the loop ahead of Steep. Dragging the
        // loop start to row 3 would place it after its own end, so the order stays.
        driver.drag(3, 1);
        assertEquals(Arrays.asList("Rounds", "Rest", "Steep", "Rounds"), driver.column(R.id.name));
        driver.drag(0, 3);
        assertEquals(Arrays.asList("Rounds", "Rest", "Steep", "Rounds"), driver.column(R.id.name));
        driver.back();

        assertEquals(Arrays.asList("Tea: [Rounds x2 Rest 10 Steep 60 ]"), stored());
    }

    @Test
    public void freewareLimitsShowThePremiumDialogUntilPaid() throws Exception {
        // With three countdowns and one loop stored, adding either kind is refused, and cloning
        // Boil at row 1 would add a fourth countdown.
        store("Tea", null, loop("Rounds", 2), countdown("Boil", 60), countdown("Steep", 60), countdown("Rest", 10), end());
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        driver.addElement(R.id.countdown);
        assertEquals(driver.top().getString(R.string.max_number_of_countdowns_in_freeware_version_reached), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        driver.addElement(R.id.loop);
        assertEquals(driver.top().getString(R.string.max_number_of_loops_in_freeware_version_reached), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        driver.longPressRow(1);
        driver.menu(R.id.clone);
        assertEquals(driver.top().getString(R.string.after_clone_max_number_of_countdowns_in_freeware_version_reached), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);

        // After the purchase, the pending selection clones and a new loop and a new countdown are
        // both allowed. The stored line shows Boil cloned after the loop, then an unnamed 2-pass
        // loop and an unnamed 300-second countdown.
        DatasetsDriver.purchase(true);
        driver.menu(R.id.clone);
        driver.addElement(R.id.loop);
        driver.follow(EditLoopActivity.class);
        driver.back();
        driver.addElement(R.id.countdown);
        driver.follow(EditCountdownActivity.class);
        driver.back();
        driver.back();
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Tea: [Rounds x2 Boil 60 Steep 60 Rest 10 ] Boil 60 [null x2 ] null 300"), stored());
    }
}
