/*
 * Checks the main list of datasets: the order of its rows, placeholder texts, total durations, the
 * buttons shown per row, the side panel, and the edit, clone and delete paths. Datasets are stored
 * directly before DatasetsDriver starts the app, so the list reads them on creation. Results are
 * checked on screen and through stored(), which reloads them from storage as a fresh start would.
 * Limits of the free version are checked without a purchase, and tests that need more than one
 * dataset make the purchase first.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    @After
    public void tearDown() {
        // Clears cached datasets and the purchase that some tests make.
        DatasetsDriver.reset();
    }

    @Test
    public void listShowsDatasetsByNameIgnoringCaseWithDescriptionAndDurationCountingLoopRepeats() throws Exception {
        // Total trace: the Sips loop is 3 x 5 = 15, Rounds is 2 x (10 + 15) = 50, and Rest adds 1,
        // so the total is 51 seconds; both loops multiply their contents by their repeats.
        store("tea", "Green", loop("Rounds", 2), countdown("Boil", 10), loop("Sips", 3), countdown("Sip", 5), end(), end(), countdown("Rest", 1));
        // A dataset with no name, no description and no elements: its row shows both placeholders,
        // sorts last, and hides its duration.
        store(null, null);
        // 3600 seconds, written as "1 hour".
        store("Coffee", null, countdown("Brew", 3600));

        DatasetsDriver driver = new DatasetsDriver();
        MainActivity main = driver.main();
        // Expected order: "Coffee", then "tea", then the nameless dataset.
        assertEquals(Arrays.asList("Coffee", "tea", main.getString(R.string.countdown_dataset_name_none)), driver.column(R.id.name));
        assertEquals(Arrays.asList(main.getString(R.string.countdown_dataset_description_none), "Green", main.getString(R.string.countdown_dataset_description_none)), driver.column(R.id.description));
        assertEquals("Total duration: 1 hour", driver.column(R.id.duration).get(0));
        assertEquals("Total duration: 51 seconds", driver.column(R.id.duration).get(1));
        assertEquals(View.GONE, driver.rows().get(2).findViewById(R.id.duration_layout).getVisibility());
    }

    @Test
    public void tappingARowShowsItsButtonsAndTappingAgainHidesThem() throws Exception {
        store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();

        // The first tap on the row's main area reveals the edit, clone, delete and run buttons; a
        // second tap hides their layout again.
        driver.tapRow(0, R.id.main_layout);
        View row = driver.rows().get(0);
        for (int button : new int[] { R.id.edit, R.id.clone, R.id.delete, R.id.run }) assertTrue(row.findViewById(button).isShown());
        driver.tapRow(0, R.id.main_layout);
        assertEquals(View.GONE, driver.rows().get(0).findViewById(R.id.buttons_layout).getVisibility());
    }

    @Test
    public void sidePanelOpensFromHomeAndMenuKeyAndClosesOnBack() {
        DatasetsDriver driver = new DatasetsDriver();
        MainActivity main = driver.main();
        View panel = main.findViewById(R.id.left_panel);

        // Both the home item and the menu key open the left panel, and back closes it without
        // finishing the main screen.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(panel.isShown());
        driver.back();
        assertEquals(View.GONE, panel.getVisibility());
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(panel.isShown());
        driver.back();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void editFromTheListSavesIntoTheSameDataset() throws Exception {
        store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.editFirst();
        // A tap on the editor's first row opens the editor for that countdown, which follow() then
        // checks by class.
        driver.rows().get(0).findViewById(R.id.main_layout).performClick();
        driver.follow(EditCountdownActivity.class);
        driver.preference("name");
        driver.typeAndAccept("Brew");
        // The first back returns the rename to the dataset editor, and the second leaves it.
        driver.back();
        driver.back();

        // One row and one stored dataset with the new name: the edit replaced the dataset instead
        // of adding a copy.
        assertEquals(Arrays.asList("Tea"), driver.column(R.id.name));
        assertEquals(Arrays.asList("Tea: Brew 60"), stored());
    }

    @Test
    public void cloneMakesACopyWithTheSameNameDescriptionAndElements() throws Exception {
        store("Tea", "Green", loop("Rounds", 3), countdown("Steep", 60), end());
        // A clone is a second dataset, which the free version refuses, as shown by the last test.
        DatasetsDriver.purchase(true);
        DatasetsDriver driver = new DatasetsDriver();
        driver.tapRow(0, R.id.main_layout);
        driver.tapRow(0, R.id.clone);
        // The clone opens in the dataset editor; leaving it keeps the copy, so both rows and both
        // stored datasets match the original.
        driver.follow(EditCountdownDatasetActivity.class);
        driver.back();

        assertEquals(Arrays.asList("Tea", "Tea"), driver.column(R.id.name));
        assertEquals(Arrays.asList("Green", "Green"), driver.column(R.id.description));
        assertEquals(Arrays.asList("Tea: [Rounds x3 Steep 60 ]", "Tea: [Rounds x3 Steep 60 ]"), stored());
    }

    @Test
    public void deleteWarnsAndTheRowStaysGoneAfterARestart() throws Exception {
        store("Coffee", null, countdown("Brew", 60));
        store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.tapRow(0, R.id.main_layout);
        driver.tapRow(0, R.id.delete);
        // Delete asks for confirmation with a checkbox; checking it before confirming stops the
        // dialog on later deletes, so the second delete goes through at once.
        assertEquals(driver.main().getString(R.string.action_cannot_be_undone_confirmation), DatasetsDriver.dialogMessage());
        ((CheckBox) DatasetsDriver.dialog().findViewById(R.id.checkbox)).setChecked(true);
        driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Tea"), driver.column(R.id.name));

        driver.tapRow(0, R.id.main_layout);
        driver.tapRow(0, R.id.delete);
        assertNull(DatasetsDriver.dialog());
        // The main screen is started again to prove that both deletions were stored, not only
        // removed from the list.
        driver.restartMain();
        assertEquals(View.VISIBLE, driver.main().findViewById(R.id.no_datasets_defined).getVisibility());
        assertEquals(Arrays.asList(), stored());
    }

    @Test
    public void aSecondDatasetOrCloneNeedsThePurchase() throws Exception {
        // One dataset and no purchase: both add and clone show the limit message instead of
        // opening the editor, so no activity is started.
        store("Tea", null, countdown("Steep", 60));
        DatasetsDriver driver = new DatasetsDriver();
        driver.click(R.id.add_countdown_dataset);
        assertEquals(driver.main().getString(R.string.max_number_of_countdown_datasets_in_freeware_version_reached), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        driver.tapRow(0, R.id.main_layout);
        driver.tapRow(0, R.id.clone);
        assertEquals(driver.main().getString(R.string.max_number_of_countdown_datasets_in_freeware_version_reached), DatasetsDriver.dialogMessage());
        driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(driver.main()).getNextStartedActivity());

        // After the purchase, add opens the dataset editor; follow() fails if any other screen
        // opens.
        DatasetsDriver.purchase(true);
        driver.click(R.id.add_countdown_dataset);
        driver.follow(EditCountdownDatasetActivity.class);
    }
}
