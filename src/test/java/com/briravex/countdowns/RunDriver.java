package com.briravex.countdowns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part while a dataset runs: it creates MainService when the app asks for it
 * and destroys it when the app stops it, binds the running screen to it, starts the screens the
 * app opens (the running screen and the dialogs' activity) and ends those that finish, and lets
 * the clock pass. Tests that use it run with {@code @Config(shadows = RunDriver.SystemActivityManager.class)}.
 */
public class RunDriver {

    /** The system's list of running services, which answers at once after a stop request as the system does. */
    @Implements(ActivityManager.class)
    public static class SystemActivityManager extends ShadowActivityManager {
        /**
         * Answers from this driver's view of MainService alone; maxNum is ignored.
         */
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            if (! running()) return Collections.emptyList();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), MainService.class);
            return Collections.singletonList(info);
        }
    }

    /**
     * Static state shared across a test; reset() must clear all of it.
     */
    private static ServiceController<MainService> service;
    private static boolean stopping;
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static final Set<ActivityController<? extends Activity>> paused = new HashSet<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Datasets, saved through the app's own database

    public static ApplicationDatabase.Countdown countdown(String name, String beginText, String doneText, int seconds) {
        // Long multiplication: 3 seconds gives 3000 ms. The running text is the name plus " runs",
        // e.g. "Steep runs".
        return new ApplicationDatabase.Countdown(name, beginText, name + " runs", doneText, seconds * 1000L, null, null);
    }

    public static ApplicationDatabase.LoopBegin loop(String name, String enterText, String exitText, int repeats) {
        return new ApplicationDatabase.LoopBegin(name, enterText, exitText, repeats);
    }

    public static ApplicationDatabase.LoopEnd end() {
        return new ApplicationDatabase.LoopEnd();
    }

    public static long dataset(String name, ApplicationDatabase.Element... elements) throws Exception {
        ApplicationDatabase.CountdownDataset dataset = new ApplicationDatabase.CountdownDataset(name, null);
        // A resizable copy, since Arrays.asList alone is fixed-size.
        dataset.set(app(), new ArrayList<>(Arrays.asList(elements)));
        return dataset.getId();
    }

    // The system

    /** A service asked to stop lives on while a client is bound to it. */
    private static boolean running() {
        // Stop requests are taken before answering, so a stop counts as soon as it is asked.
        takeStopRequests();
        return (service != null) && (! stopping || ! shadowOf(app()).getBoundServiceConnections().isEmpty());
    }

    private static void takeStopRequests() {
        Intent stop;
        while ((stop = shadowOf(app()).getNextStoppedService()) != null) {
            // Only a stop of MainService while one exists counts; other stop requests are drained
            // and ignored.
            if (MainService.class.getName().equals(stop.getComponent().getClassName()) && (service != null)) stopping = true;
        }
    }

    /** Runs what is due and answers the app's requests until nothing more happens. */
    public static void settle() {
        // Repeats until a whole pass changes nothing, since each step can trigger another: a
        // started screen may start the service, a stop may finish a screen.
        boolean changed = true;
        while (changed) {
            AppDriver.idle();
            changed = false;
            // Destroyed only once stopped and no client is bound.
            if ((service != null) && ! running()) {
                service.destroy();
                service = null;
                stopping = false;
                changed = true;
            }
            Intent start;
            while ((start = shadowOf(app()).getNextStartedService()) != null) {
                // Binding asks for no action; only start commands create and start the service.
                if (start.getAction() == null) continue;
                // Created once; later start commands reach the same instance.
                if (service == null) service = Robolectric.buildService(MainService.class, start).create();
                // A start after a stop request cancels that stop.
                stopping = false;
                service.withIntent(start).startCommand(0, 1);
                changed = true;
            }
            if (service != null) {
                // Registered on every pass so a bind after the service was created gets its
                // binder.
                shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MainService.class),
                        service.get().onBind(new Intent(app(), MainService.class)));
            }
            // Inserting at the front reverses the order the intents are taken in.
            List<Intent> started = new ArrayList<>();
            Intent intent;
            while ((intent = AppDriver.nextStartedActivity()) != null) started.add(0, intent);
            for (Intent screen : started) {
                // An intent without a component, or for another class, is not shown but still
                // counts as a change.
                String name = (screen.getComponent() == null) ? "" : screen.getComponent().getClassName();
                if (name.equals(AlertActionReceiverActivity.class.getName())) show(Robolectric.buildActivity(AlertActionReceiverActivity.class, screen));
                else if (name.equals(RunningCountdownDatasetActivity.class.getName())) show(Robolectric.buildActivity(RunningCountdownDatasetActivity.class, screen));
                changed = true;
            }
            // Iterates a copy because end() removes from screens.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    // The top is noted before ending; the new top resumes only if the screen is
                    // on.
                    boolean top = (screen == top());
                    end(screen);
                    if (top && interactive()) resume(top());
                    changed = true;
                }
            }
        }
    }

    private static ActivityController<? extends Activity> top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    private static boolean interactive() {
        return ((PowerManager) app().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    private static void pause(ActivityController<? extends Activity> screen) {
        // The paused set keeps a screen from being paused or resumed twice.
        if ((screen != null) && paused.add(screen)) screen.pause();
    }

    private static void resume(ActivityController<? extends Activity> screen) {
        if ((screen != null) && paused.remove(screen)) screen.resume();
    }

    private static void end(ActivityController<? extends Activity> screen) {
        // Pausing first gives even a resumed screen the pause, stop, destroy order.
        pause(screen);
        screen.stop().destroy();
        screens.remove(screen);
        paused.remove(screen);
    }

    /** Shows a screen on top of the others, which pause under it; with the screen off it waits paused. */
    private static void show(ActivityController<? extends Activity> screen) {
        // The old top pauses before the new screen goes on top.
        pause(top());
        screens.add(screen);
        screen.setup();
        // With the screen off the new screen is set up in full, then paused.
        if (! interactive()) pause(screen);
    }

    /** Starts the app to its main list, as the first screen. */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = AppDriver.startApp(screen -> { });
        // Added as the bottom screen so settling can pause and resume it.
        screens.add(main);
        settle();
        return main;
    }

    /** Turns the screen off: the shown screen pauses. */
    public static void screenOff() {
        // Marked not interactive first, so settling after the broadcast sees the screen off.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        pause(top());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
    }

    /** Turns the screen on and unlocks the device. */
    public static void unlock() {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Resumed only after the unlock broadcasts have been sent.
        resume(top());
        settle();
    }

    /** Lets the given number of seconds pass, a second at a time. */
    public static void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // One second per step with a settle after each, so pass(3) runs three ticks and three
            // settles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    public static void run(long datasetId) {
        MainService.startService(app(), datasetId);
        settle();
    }

    public static MainService service() {
        return (service == null) ? null : service.get();
    }

    /** The screen of that class the app shows now, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> screen(Class<T> type) {
        // Searches from the top down; the topmost match wins.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i).get())) return (ActivityController<T>) screens.get(i);
        }
        return null;
    }

    // The notification

    public static Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    public static String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The remaining time the notification shows, in seconds. */
    public static int remainingSeconds() {
        // Reads the first mm:ss token: "07:00 \n\n..." gives 7 * 60 + 0 = 420.
        String[] time = notificationText().split(" ")[0].split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    public static List<String> notificationActions() {
        List<String> titles = new ArrayList<>();
        // No actions gives an empty list.
        if (notification().actions != null) for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    public static Notification.Action action(String title) {
        for (Notification.Action action : notification().actions) if (action.title.toString().equals(title)) return action;
        // Fails the test, listing the titles that are there.
        throw new AssertionError(title + " is not among " + notificationActions());
    }

    /** Taps the notification's button with that title. */
    public static void tap(String title) throws Exception {
        action(title).actionIntent.send();
        settle();
    }

    // Dialogs

    /** The dialog shown now, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog, and only while it still shows; the cast assumes an AlertDialog.
        return ((dialog != null) && dialog.isShowing()) ? (AlertDialog) dialog : null;
    }

    public static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.description)).getText().toString();
    }

    public static void click(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** The choices of the options dialog shown now. */
    public static List<String> options() {
        Spinner spinner = dialog().findViewById(R.id.spinner);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) options.add(spinner.getItemAtPosition(i).toString());
        return options;
    }

    /** Picks that choice in the options dialog and does it. */
    public static void choose(String option) {
        Spinner spinner = dialog().findViewById(R.id.spinner);
        // An option not offered gives index -1.
        spinner.setSelection(options().indexOf(option));
        click(DialogInterface.BUTTON_POSITIVE);
    }

    // Sound and vibration

    private static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Makes a sound file of one second playable, and records the players made from then on. */
    public static void addSound(String uri) {
        // Duration 1000 ms with no preparation delay; the create listener is replaced on each
        // call, so each player is recorded once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The last player made, or null. */
    public static ShadowMediaPlayer player() {
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    public static boolean playing() {
        return (player() != null) && (player().getState() == ShadowMediaPlayer.State.STARTED);
    }

    public static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** The rows of the main list, by their shown name. */
    public static View row(MainActivity main, String name) {
        // The list's first child holds the rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.list)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** Ends what a test left running, and empties the database cache. */
    @SuppressWarnings("unchecked")
    public static void reset() throws Exception {
        while (top() != null) end(top());
        // Screens are ended before the service is destroyed.
        if (service != null) service.destroy();
        service = null;
        stopping = false;
        players.clear();
        // Clears the static iTimersCache by reflection; renaming that field breaks this.
        Field cache = ApplicationDatabase.class.getDeclaredField("iTimersCache");
        cache.setAccessible(true);
        ((Map<Long, ?>) cache.get(null)).clear();
    }
}
