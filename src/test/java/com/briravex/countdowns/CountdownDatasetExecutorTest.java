/*
 * Runs datasets through CountdownDatasetExecutor and checks the sequence of texts it presents. The
 * sequence covers loop enter and exit texts, countdown running texts with their pass counters, and
 * which step is flagged last. The run helper marks each current runnable completed and calls
 * execute again until it returns false, so no timers are involved.
 */
package com.briravex.countdowns;

import static com.briravex.countdowns.RunDriver.countdown;
import static com.briravex.countdowns.RunDriver.dataset;
import static com.briravex.countdowns.RunDriver.end;
import static com.briravex.countdowns.RunDriver.loop;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountdownDatasetExecutorTest {
    @After
    public void tearDown() throws Exception { RunDriver.reset(); }

    /** Runs the dataset to its end, going on to the next element at each one, and lists what each showed. */
    private static List<String> run(long datasetId) throws Exception {
        Context context = RunDriver.app();
        List<String> shown = new ArrayList<>();
        // A one-element array lets the anonymous listener hand the current runnable back to the
        // loop below.
        CountdownDatasetExecutor.Runnable[] current = new CountdownDatasetExecutor.Runnable[1];
        CountdownDatasetExecutor executor = new CountdownDatasetExecutor(context, ApplicationDatabase.get(context, datasetId));
        executor.setListener(new CountdownDatasetExecutor.OnCountdownDatasetExecutorListener() {
            public void onTick(long remainingTime) { }
            public boolean onCurrentRunnableChanged(CountdownDatasetExecutor.Runnable runnable, long remainingTime, boolean last) {
                current[0] = runnable;
                // Loop exit steps record their done text and loop enter steps their begin text;
                // every other step records its running text.
                String text = (runnable instanceof CountdownDatasetExecutor.LoopExitText) ? runnable.getDoneText(context) :
                        (runnable instanceof CountdownDatasetExecutor.LoopEnterText) ? runnable.getBeginText(context) : runnable.getRunningText(context);
                // The last flag is appended so the tests can see which step it marks.
                shown.add(text + (last ? " [last]" : ""));
                return true;
            }
        });
        // Each call presents the next step through the listener, and completing the current step
        // before calling again moves the dataset on. The loop ends once execute returns false.
        for (boolean running = executor.execute(); running; running = executor.execute()) current[0].setHasCompleted();
        executor.abort();
        return shown;
    }

    @Test
    public void aLoopRepeatsItsElementsBetweenItsEnterAndExitTextsShownOncePerPass() throws Exception {
        // Enter and exit texts show once around all three passes, while each countdown inside
        // shows its pass as (n of 3).
        assertEquals(Arrays.asList("Tea runs", "in", "Steep runs (1 of 3)", "Drink runs (1 of 3)",
                        "Steep runs (2 of 3)", "Drink runs (2 of 3)", "Steep runs (3 of 3)", "Drink runs (3 of 3)", "out [last]"),
                run(dataset("Tea", countdown("Tea", null, null, 1),
                        loop("Cups", "in", "out", 3), countdown("Steep", null, null, 1), countdown("Drink", null, null, 1), end())));
    }

    @Test
    public void nestedLoopsMultiplyAndCountEachRoundOnce() throws Exception {
        // The counter spans both loops: 2 outer passes times 3 inner passes give 6. The inner
        // enter text shows once per outer pass with its own (n of 2).
        assertEquals(Arrays.asList("outer", "inner (1 of 2)", "Run runs (1 of 6)", "Run runs (2 of 6)", "Run runs (3 of 6)",
                        "inner (2 of 2)", "Run runs (4 of 6)", "Run runs (5 of 6)", "Run runs (6 of 6) [last]"),
                run(dataset("Laps", loop("Sets", "outer", null, 2), loop("Laps", "inner", null, 3), countdown("Run", null, null, 1), end(), end())));
    }

    @Test
    public void theLastCountdownIsTheOneNothingFollowsInAnyLaterRound() throws Exception {
        // A loop with null enter and exit texts shows nothing of its own, so the last flag falls
        // on the final countdown.
        assertEquals(Arrays.asList("Tea runs", "Steep runs (1 of 1) [last]"),
                run(dataset("Tea", countdown("Tea", null, null, 1), loop("Once", null, null, 1), countdown("Steep", null, null, 1), end())));
        assertEquals(Arrays.asList("Run runs (1 of 2)", "Run runs (2 of 2) [last]"),
                run(dataset("Laps", loop("Sets", null, null, 1), loop("Laps", null, null, 2), countdown("Run", null, null, 1), end(), end())));
        // 2 outer passes times 2 inner passes count to 4.
        assertEquals(Arrays.asList("Run runs (1 of 4)", "Run runs (2 of 4)", "Run runs (3 of 4)", "Run runs (4 of 4) [last]"),
                run(dataset("Laps", loop("Sets", null, null, 2), loop("Laps", null, null, 2), countdown("Run", null, null, 1), end(), end())));
        // A loop with no elements shows none of its texts, so Tea, the only countdown, is last.
        assertEquals(Arrays.asList("Tea runs [last]"),
                run(dataset("Cup", countdown("Tea", null, null, 1), loop("Empty", "in", "out", 2), end())));
    }
}
