/*
 * Checks that datasets written to the application database read back intact. A stored dataset with
 * a loop, a fully filled countdown and a plain countdown must come back as a new object with the
 * same name, description, element order, nesting and texts. An element list that is reordered,
 * renamed and trimmed must be saved over the stored one. Each test stores through DatasetsDriver
 * and calls onBackupRestored before reading.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.DatasetsDriver.countdown;
import static com.briravex.countdowns.DatasetsDriver.describe;
import static com.briravex.countdowns.DatasetsDriver.end;
import static com.briravex.countdowns.DatasetsDriver.store;
import static com.briravex.countdowns.DatasetsDriver.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDatabaseTest {

    private final Context iContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DatasetsDriver.reset();
    }

    @Test
    public void savedDatasetReadsBackTheSameWithItsOrderNestingAndFields() throws Exception {
        // Elements form a flat list: LoopBegin opens a 3-pass loop and end() closes it, so Steep
        // sits inside the loop and Rest follows it.
        ApplicationDatabase.CountdownDataset saved = store("Tea", "Green",
                new ApplicationDatabase.LoopBegin("Rounds", "In", "Out", 3),
                new ApplicationDatabase.Countdown("Steep", "Begin", "Running", "Done", 60000, "2,500,sound", "1,0,0 100"),
                end(), countdown("Rest", 10));
        // onBackupRestored runs between storing and reading, and assertNotSame below confirms the
        // dataset comes back as a different object.
        Main.getInstance().onBackupRestored();

        ApplicationDatabase.CountdownDataset read = ApplicationDatabase.get(iContext, saved.getId());
        assertNotSame(saved, read);
        assertEquals(Arrays.asList("Tea", "Green"), Arrays.asList(read.getName(), read.getDescription()));
        List<ApplicationDatabase.Element> elements = read.get(iContext);
        // describe writes a loop as [name xcount ... ] and a countdown as its name and seconds, so
        // the 60000 ms Steep shows as 60.
        assertEquals("[Rounds x3 Steep 60 ] Rest 10", describe(elements));
        ApplicationDatabase.LoopBegin loop = (ApplicationDatabase.LoopBegin) elements.get(0);
        assertEquals(Arrays.asList("In", "Out"), Arrays.asList(loop.getEnterText(), loop.getExitText()));
        ApplicationDatabase.Countdown steep = (ApplicationDatabase.Countdown) elements.get(1);
        // The sound string and vibration pattern are free-form and must come back unchanged.
        assertEquals(Arrays.asList("Begin", "Running", "Done", "2,500,sound", "1,0,0 100"), Arrays.asList(
                steep.getBeginText(), steep.getRunningText(), steep.getDoneText(), steep.getNotificationSound(), steep.getVibrationPattern()));
    }

    @Test
    public void movedChangedAndRemovedElementsAreSavedOverTheStoredOnes() throws Exception {
        // Stored order is 0 Rounds (2 passes), 1 Steep, 2 loop end, 3 Rest, 4 Boil.
        store("Tea", null, DatasetsDriver.loop("Rounds", 2), countdown("Steep", 60), end(), countdown("Rest", 10), countdown("Boil", 30));
        Main.getInstance().onBackupRestored();
        ApplicationDatabase.CountdownDataset dataset = ApplicationDatabase.get(iContext).get(0);
        List<ApplicationDatabase.Element> elements = dataset.get(iContext);
        // Moving index 4 (Boil) to the front gives Boil, Rounds, Steep, end, Rest, so Steep is now
        // index 2 and Rest index 4 for the next two lines.
        elements.add(0, elements.remove(4));
        ((ApplicationDatabase.Countdown) elements.get(2)).setName("Brew");
        elements.remove(4);
        dataset.setName("Coffee");
        // set saves the edited list and the new name together: Boil first, Steep renamed Brew
        // inside the loop, and Rest gone.
        dataset.set(iContext, elements);

        assertEquals(Arrays.asList("Coffee: Boil 30 [Rounds x2 Brew 60 ]"), stored());
    }
}
