package com.briravex.countdowns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays a person using the datasets screens: follows the screens the app opens, presses back on
 * them and hands their result to the screen that opened them, taps rows, menu items, preferences
 * and dialog buttons.
 */
public class DatasetsDriver {

    /**
     * One opened activity and the intent that started it; the intent is handed back with the
     * result when the activity closes, and is null for the main list.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Intent request) {
            this.controller = controller;
            this.request = request;
        }
    }

    /**
     * A stack of screens: index 0 is always the main list and the last one is the top. It is never
     * empty, because closeIfFinishing never removes the bottom screen.
     */
    private final List<Screen> iScreens = new ArrayList<Screen>();

    public DatasetsDriver() {
        iScreens.add(new Screen(AppDriver.startApp(screen -> { }), null));
    }

    public static void purchase(boolean purchased) {
        InAppBillingService.setPurchased("pro-version", purchased);
    }

    /** Empties what the tests leave in the process: the datasets' cache and any purchase. */
    public static void reset() {
        Main.getInstance().onBackupRestored();
        purchase(false);
    }

    public Activity top() {
        return iScreens.get(iScreens.size() - 1).controller.get();
    }

    public MainActivity main() {
        return (MainActivity) iScreens.get(0).controller.get();
    }

    /** Follows the screen the top one has just opened; it becomes the top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Class<T> activityClass) {
        // Takes the start request off the top screen's queue, so each started activity can be
        // followed only once. If nothing was started, this is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        assertEquals(activityClass.getName(), started.intent.getComponent().getClassName());
        // The opener is paused while the new screen runs, as on a device; closeIfFinishing resumes
        // it when the new screen closes.
        iScreens.get(iScreens.size() - 1).controller.pause();
        iScreens.add(new Screen(AppDriver.start(activityClass, started.intent), started.intent));
        return (T) top();
    }

    /**
     * Presses back on the top screen; when it closes, its opener gets its result and resumes. On a
     * device the framework's back ends in the activity's finish(); Robolectric's only marks it
     * finished, so finish() is called here in its place.
     */
    public void back() {
        Activity activity = top();
        activity.onBackPressed();
        // This is done only for screens above the main list, which is never closed here.
        if (activity.isFinishing() && iScreens.size() > 1) {
            // The finished mark is cleared so that finish() acts as it would on an activity not
            // yet finished.
            ReflectionHelpers.setField(Activity.class, activity, "mFinished", false);
            activity.finish();
        }
        // Idling first lets posted work run before checking whether the screen is finishing.
        AppDriver.idle();
        closeIfFinishing();
    }

    private void closeIfFinishing() {
        Activity closing = top();
        // A screen that is not finishing stays open, and so does the bottom one, so top() and
        // main() always have a screen.
        if (! closing.isFinishing() || iScreens.size() == 1) return;
        // The screen is removed first so that top() below is its opener, which receives the
        // result.
        Screen screen = iScreens.remove(iScreens.size() - 1);
        shadowOf(top()).receiveResult(screen.request, shadowOf(closing).getResultCode(), shadowOf(closing).getResultIntent());
        // The closing screen ends its lifecycle before its opener resumes, in the order a device
        // uses.
        screen.controller.pause().stop().destroy();
        iScreens.get(iScreens.size() - 1).controller.resume();
        AppDriver.idle();
    }

    /** Recreates the top screen from its saved state, as turning the device does. */
    public void recreate() {
        iScreens.get(iScreens.size() - 1).controller.recreate();
        AppDriver.idle();
    }

    /** Starts the main list again, as after leaving the app. */
    public void restartMain() {
        // Only the bottom screen is replaced; the new one was started for no result, so its
        // request is null.
        iScreens.get(0).controller.pause().stop().destroy();
        iScreens.set(0, new Screen(AppDriver.start(MainActivity.class, new Intent(Intent.ACTION_MAIN)), null));
    }

    /** The rows the top screen's list shows. */
    public List<View> rows() {
        // The list's first child holds one view per row, in the order shown.
        ViewGroup rows = (ViewGroup) ((ViewGroup) top().findViewById(R.id.list)).getChildAt(0);
        List<View> list = new ArrayList<View>();
        for (int i = 0; i < rows.getChildCount(); i++) list.add(rows.getChildAt(i));
        return list;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public List<String> column(int id) {
        List<String> texts = new ArrayList<String>();
        for (View row : rows()) texts.add(text(row, id));
        return texts;
    }

    public void click(View view) {
        view.performClick();
        AppDriver.idle();
    }

    public void click(int id) {
        click(top().findViewById(id));
    }

    /**
     * The position counts from 0 among the shown rows; a position past the last row throws.
     */
    public void tapRow(int position, int id) {
        click(rows().get(position).findViewById(id));
    }

    /** Opens the editor on the first dataset of the main list, from its row's edit button. */
    public EditCountdownDatasetActivity editFirst() {
        // The first tap shows the row's buttons; the edit button can only be tapped while they are
        // shown.
        tapRow(0, R.id.main_layout);
        tapRow(0, R.id.edit);
        return follow(EditCountdownDatasetActivity.class);
    }

    public void longPressRow(int position) {
        rows().get(position).findViewById(R.id.main_layout).performLongClick();
        AppDriver.idle();
    }

    /** Opens the editor's action buttons and taps one of them (R.id.countdown, loop or cancel). */
    public void addElement(int button) {
        // The editor's action buttons must be shown first. Each one is a layout, and the tap goes
        // to the R.id.button inside it.
        click(R.id.show_actions);
        click(top().findViewById(button).findViewById(R.id.button));
    }

    public void menu(int id) {
        shadowOf(top()).clickMenuItem(id);
        AppDriver.idle();
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts; a closed one gives null, and dialogMessage()
        // and press() then throw.
        return (dialog != null && dialog.isShowing()) ? (AlertDialog) dialog : null;
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.description)).getText().toString();
    }

    public void press(int button) {
        AlertDialog dialog = dialog();
        dialog.getButton(button).performClick();
        AppDriver.idle();
        // A dialog button can finish the top screen just as back does, so that screen is closed
        // here as well.
        closeIfFinishing();
    }

    /** Taps the preference with this key on the top screen's preference list. */
    public void preference(String key) {
        // The preferences fragment sits in the R.id.list container.
        PreferenceFragment fragment = (PreferenceFragment) top().getFragmentManager().findFragmentById(R.id.list);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first preference whose key matches is tapped; when none matches, an
            // AssertionError follows.
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    public String summary(String key) {
        PreferenceFragment fragment = (PreferenceFragment) top().getFragmentManager().findFragmentById(R.id.list);
        // A preference with no summary reads as "null".
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    /** Stores a dataset as the editor would save it. */
    public static ApplicationDatabase.CountdownDataset store(String name, String description, ApplicationDatabase.Element... elements) throws Exception {
        ApplicationDatabase.CountdownDataset dataset = new ApplicationDatabase.CountdownDataset(name, description);
        // The elements are copied into a list that can be changed, and then stored through the
        // application.
        dataset.set(RuntimeEnvironment.getApplication(), new ArrayList<ApplicationDatabase.Element>(Arrays.asList(elements)));
        return dataset;
    }

    public static ApplicationDatabase.Countdown countdown(String name, long seconds) {
        // Seconds become milliseconds, so 60 is stored as 60000. Every other field is null.
        return new ApplicationDatabase.Countdown(name, null, null, null, seconds * 1000, null, null);
    }

    public static ApplicationDatabase.LoopBegin loop(String name, int repeats) {
        return new ApplicationDatabase.LoopBegin(name, null, null, repeats);
    }

    public static ApplicationDatabase.LoopEnd end() {
        return new ApplicationDatabase.LoopEnd();
    }

    /** The stored datasets as a fresh start reads them, each as "name: elements". */
    public static List<String> stored() throws Exception {
        // The cache is emptied so the datasets are read back from storage, not from memory.
        Main.getInstance().onBackupRestored();
        List<String> datasets = new ArrayList<String>();
        for (ApplicationDatabase.CountdownDataset dataset : ApplicationDatabase.get(RuntimeEnvironment.getApplication())) {
            datasets.add(dataset.getName() + ": " + describe(dataset.get(RuntimeEnvironment.getApplication())));
        }
        return datasets;
    }

    /** Elements as text: a loop as "[name xrepeats ... ]", a countdown as "name seconds". */
    public static String describe(List<ApplicationDatabase.Element> elements) {
        StringBuilder text = new StringBuilder();
        for (ApplicationDatabase.Element element : elements) {
            if (text.length() > 0) text.append(' ');
            // Elements are joined by single spaces, so a closing bracket follows a space. For
            // example, the stored dataset Tea reads "Tea: [Rounds x3 Steep 60 ]". Seconds are the
            // duration divided by 1000, with any remainder dropped.
            if (element instanceof ApplicationDatabase.LoopBegin) text.append('[').append(((ApplicationDatabase.LoopBegin) element).getName()).append(" x").append(((ApplicationDatabase.LoopBegin) element).getRepeats());
            else if (element instanceof ApplicationDatabase.LoopEnd) text.append(']');
            else text.append(((ApplicationDatabase.Countdown) element).getName()).append(' ').append(((ApplicationDatabase.Countdown) element).getDuration() / 1000);
        }
        return text.toString();
    }

    /** Drags the row at from by its handle over the row at to, and lets go. */
    public void drag(int from, int to) {
        View decor = top().getWindow().getDecorView();
        // Without a measure and layout, the rows have no positions or sizes. The height of 4000 is
        // enough for all rows to be placed.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        View list = top().findViewById(R.id.list);
        // The drag starts at the handle's centre and ends at the target row's centre height. The x
        // position stays the handle's own.
        float[] start = centre(list, rows().get(from).findViewById(R.id.drag));
        float[] target = centre(list, rows().get(to));
        // All three events carry the same time stamp.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, start[0], target[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, start[0], target[1], 0));
        AppDriver.idle();
    }

    private static float[] centre(View list, View view) {
        int[] listLocation = new int[2], viewLocation = new int[2];
        list.getLocationInWindow(listLocation);
        view.getLocationInWindow(viewLocation);
        // This is the centre relative to the list. For example, an 80x40 view at (100, 300) in a
        // list at (0, 200) gives (140, 120).
        return new float[] { viewLocation[0] - listLocation[0] + view.getWidth() / 2f, viewLocation[1] - listLocation[1] + view.getHeight() / 2f };
    }

    /** Types into the text dialog on show and accepts it. */
    public void typeAndAccept(String text) {
        ((TextView) dialog().findViewById(R.id.name_1)).setText(text);
        // The text is set before the positive button is pressed, so the dialog accepts the typed
        // text.
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
