/*
 * Schedules alarms through EnhancedAlarmsReceiver and moves the main looper's clock forward to
 * check when each reaches an observer registered for the identifiers first and second. The
 * observer records every call as identifier=argument in iReceived. Auto scheduling on
 * ShadowAlarmManager lets due alarms be delivered while the looper idles, and tearDown removes the
 * observer since it is registered through a static call.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnhancedAlarmsReceiverTest {
    private final List<String> iReceived = new ArrayList<>();
    private final EnhancedAlarmsReceiver.EnhancedAlarmObserver iObserver = (identifier, argument) -> iReceived.add(identifier + "=" + argument);
    private Context iContext;

    @Before
    public void setUp() {
        iContext = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setAutoSchedule(true);
        EnhancedAlarmsReceiver.addObserver(iObserver, new String[] { "first", "second" });
    }

    @After
    public void tearDown() {
        EnhancedAlarmsReceiver.removeObserver(iObserver);
    }

    @Test
    public void scheduledAlarmReachesItsObserverWhenDue() {
        // Due 30000 ms ahead: after 29 s nothing has arrived and the alarm is pending; 2 s more,
        // 31 s in all, delivers first=7 once and leaves nothing pending.
        EnhancedAlarmsReceiver.schedule(iContext, "first", 7, 30000L);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(iReceived.isEmpty());
        assertTrue(EnhancedAlarmsReceiver.hasPendingAlarms(iContext, "first"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("first=7"), iReceived);
        assertFalse(EnhancedAlarmsReceiver.hasPendingAlarms(iContext, "first"));
    }

    @Test
    public void cancelledAlarmDoesNotReachItsObserver() {
        EnhancedAlarmsReceiver.schedule(iContext, "first", 1, 30000L);
        EnhancedAlarmsReceiver.schedule(iContext, "second", 2, 30000L);
        // Cancelling first leaves second alone, so after a minute only second=2 has arrived.
        EnhancedAlarmsReceiver.cancel(iContext, "first");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(List.of("second=2"), iReceived);
    }

    @Test
    public void alarmSetInThePastFiresAfterTheMinimumDelay() {
        // A time a minute in the past does not fire at once: nothing after 9 s, delivered by 11 s,
        // so the minimum delay lies between the two.
        EnhancedAlarmsReceiver.scheduleAtTime(iContext, "first", 3, System.currentTimeMillis() - 60000L);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(iReceived.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("first=3"), iReceived);
    }
}
