/*
 * Checks under Robolectric that TimeUtilities converts between elapsed-realtime and wall-clock
 * milliseconds in both directions, and measures deltas from now, each to within one second.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilitiesTest {

    @Test
    public void elapsedAndWallClockTimesConvertBothWays() {
        // Both instants lie five seconds in the past, so each conversion should land on the
        // other's value. The 1000 ms tolerance absorbs the clocks moving between calls.
        long elapsed = SystemClock.elapsedRealtime() - 5000L;
        long wallClock = System.currentTimeMillis() - 5000L;

        assertEquals(wallClock, TimeUtilities.getCurrentTimeFromElapsedTime(elapsed), 1000L);
        assertEquals(elapsed, TimeUtilities.getElapsedTimeFromCurrentTime(wallClock), 1000L);
        assertEquals(elapsed, TimeUtilities.getElapsedTimeFromCurrentTime(TimeUtilities.getCurrentTimeFromElapsedTime(elapsed)), 1000L);
    }

    @Test
    public void deltasAreMeasuredFromNow() {
        // An offset of one minute ahead, and one of a minute back, must come back unchanged as the
        // delta from now.
        assertEquals(60000L, TimeUtilities.getDeltaFromElapsedTime(TimeUtilities.getElapsedTime(60000L)), 1000L);
        assertEquals(-60000L, TimeUtilities.getDeltaFromCurrentTime(TimeUtilities.getCurrentTime(-60000L)), 1000L);
    }
}
