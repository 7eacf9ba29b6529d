package com.briravex.countdowns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays the host's part for tests and the start command: starts activities as the system does,
 * follows the activities they start, and runs background tasks and posted messages to the end.
 */
public class AppDriver {

    /**
     * Runs a background task on the calling thread while the clock goes on whenever that thread
     * sleeps: the interstitial ad waits for the clock to pass its delay.
     */
    private static void runWithClock(Runnable work) {
        Thread worker = Thread.currentThread();
        // For every 10 ms the worker spends in a timed wait, this thread moves the shadow clock on
        // by 50 ms, so a task waiting out a delay ends quickly. Example: a 3000 ms delay passes in
        // about 60 polls.
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(10);
                    // Only TIMED_WAITING counts: a task that is sleeping, not one blocked on a
                    // lock or waiting with no timeout.
                    if (worker.getState() == Thread.State.TIMED_WAITING) ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                }
            } catch (InterruptedException e) {
                // The task is over.
            }
        });
        clock.start();
        try {
            work.run();
        } finally {
            // The interrupt ends the clock thread even when the task throws.
            clock.interrupt();
        }
    }

    /** Runs everything posted to the main looper. */
    public static void idle() {
        // The paused looper runs nothing on its own, so posted task results run only when this is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // Background tasks run at once on the calling thread; their results are posted as usual.
        // Robolectric drops this after each test.
        ShadowPausedAsyncTask.overrideExecutor(AppDriver::runWithClock);
        // setup takes the activity through create, start and resume, as the system would.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /**
     * Starts the launcher activity and follows the app as a person would: through the tutorial
     * pages to its start button, then the consent page, answered with the given button, to the
     * main list. Each screen is handed to onScreen as it shows.
     */
    public static ActivityController<MainActivity> startApp(Consumer<Activity> onScreen, int consentButton) {
        Activity tutorial = start(TutorialActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // The loop ends when the tutorial finishes. Until the start button shows, the dot tagged
        // with the page number is clicked.
        for (int page = 1; !tutorial.isFinishing(); page++) {
            onScreen.accept(tutorial);
            View startButton = tutorial.findViewById(R.id.start_app);
            if (startButton != null) startButton.performClick();
            else ((ViewGroup) tutorial.findViewById(R.id.dots_layout)).findViewWithTag(page).performClick();
            idle();
        }
        ActivityController<MainActivity> main = start(MainActivity.class, nextStartedActivity());
        // Null when no consent page was started, as for a paid user.
        Intent consent = nextStartedActivity();
        if (consent != null) {
            Activity html = start(HtmlActivity.class, consent).get();
            onScreen.accept(html);
            html.findViewById(consentButton).performClick();
            idle();
            // After the consent the list waits for its next resume (see checkRunnable), so a pause
            // and resume are played here.
            main.pause().resume();
            idle();
        }
        onScreen.accept(main.get());
        return main;
    }

    public static ActivityController<MainActivity> startApp(Consumer<Activity> onScreen) {
        return startApp(onScreen, R.id.accept_button);
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed frame of 1080x1920 pixels, so every screenshot has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown text views, in the order of the view tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their children are skipped, and so are empty texts.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
