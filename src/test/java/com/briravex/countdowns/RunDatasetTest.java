package com.briravex.countdowns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunDriver.SystemActivityManager.class)
public class RunDatasetTest {
    @After
    public void tearDown() throws Exception { RunDriver.reset(); }

    @Test
    public void explore() throws Exception {
        RunDriver.dataset("Tea", RunDriver.countdown("Steep", null, "Ready", 3), RunDriver.countdown("Drink", "Drink now?", null, 2));
        MainActivity main = RunDriver.startApp().get();
        View row = RunDriver.row(main, "Tea");
        row.findViewById(R.id.main_layout).performClick();
        RunDriver.settle();
        row = RunDriver.row(main, "Tea");
        System.out.println("run vis " + row.findViewById(R.id.run).getVisibility() + " buttons " + row.findViewById(R.id.buttons_layout).getVisibility());
        row.findViewById(R.id.run).performClick();
        RunDriver.settle();
        System.out.println("FG " + shadowOf(RunDriver.service()).getLastForegroundNotification().extras.get("android.text"));
        System.out.println("N " + RunDriver.notificationText() + " " + RunDriver.notificationActions());
        System.out.println("screen " + RunDriver.screen(RunningCountdownDatasetActivity.class));
        row = RunDriver.row(main, "Tea");
        System.out.println("running " + row.findViewById(R.id.countdown_dataset_is_running).getVisibility() + " run " + row.findViewById(R.id.run).getVisibility()+ " abort " + row.findViewById(R.id.abort).getVisibility());
        RunDriver.screen(RunningCountdownDatasetActivity.class).get().onBackPressed();
        RunDriver.settle();
        row = RunDriver.row(main, "Tea");
        System.out.println("running " + row.findViewById(R.id.countdown_dataset_is_running).getVisibility() + " run " + row.findViewById(R.id.run).getVisibility()+ " abort " + row.findViewById(R.id.abort).getVisibility());
        row.findViewById(R.id.abort).performClick();
        RunDriver.settle();
        System.out.println("dialog " + RunDriver.dialogText());
        RunDriver.click(android.content.DialogInterface.BUTTON_POSITIVE);
        System.out.println("service " + RunDriver.service() + " notif " + RunDriver.notification());
        row = RunDriver.row(main, "Tea");
        System.out.println("running " + row.findViewById(R.id.countdown_dataset_is_running).getVisibility() + " run " + row.findViewById(R.id.run).getVisibility()+ " abort " + row.findViewById(R.id.abort).getVisibility());
    }
}
