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
        CountdownDatasetExecutor.Runnable[] current = new CountdownDatasetExecutor.Runnable[1];
        CountdownDatasetExecutor executor = new CountdownDatasetExecutor(context, ApplicationDatabase.get(context, datasetId));
        executor.setListener(new CountdownDatasetExecutor.OnCountdownDatasetExecutorListener() {
            public void onTick(long remainingTime) { }
            public boolean onCurrentRunnableChanged(CountdownDatasetExecutor.Runnable runnable, long remainingTime, boolean last) {
                current[0] = runnable;
                String text = (runnable instanceof CountdownDatasetExecutor.LoopExitText) ? runnable.getDoneText(context) :
                        (runnable instanceof CountdownDatasetExecutor.LoopEnterText) ? runnable.getBeginText(context) : runnable.getRunningText(context);
                shown.add(text + (last ? " [last]" : ""));
                return true;
            }
        });
        for (boolean running = executor.execute(); running; running = executor.execute()) current[0].setHasCompleted();
        executor.abort();
        return shown;
    }

    @Test
    public void explore() throws Exception {
        System.out.println(run(dataset("A", loop("L", "in", "out", 2), countdown("C", null, null, 1), end())));
        System.out.println(run(dataset("B", countdown("First", null, null, 1), loop("L", null, null, 1), countdown("C", null, null, 1), end())));
        System.out.println(run(dataset("C", loop("Outer", "in", "out", 2), loop("Inner", "iin", "iout", 3), countdown("C", null, null, 1), end(), end())));
        System.out.println(run(dataset("D", loop("Outer", null, null, 1), loop("Inner", null, null, 2), countdown("C", null, null, 1), end(), end())));
    }
}
