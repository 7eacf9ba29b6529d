/*
 * Shows the main screen: a list of countdown datasets, a left drawer and buttons to add a dataset,
 * open settings or buy the pro version. Each resume runs initialize, which starts a background
 * CountdownDatasetsLoader the first time or until a load succeeds; the loader reads and sorts the
 * datasets, then refills iDataProvider and redraws on the main thread.
 * InAppEventsObserverBroadcastReceiver is enabled on resume and disabled on pause, and tracks
 * which dataset the service runs, whether it is paused and its icon, redrawing when these change.
 * Each CountdownDatasetListItem reads that shared running state and iFocusedListItem when bound,
 * and sends edit, clone, delete, run and abort taps back to the activity. Edit, add and settings
 * show an interstitial ad before opening their activity, and any result reloads the list.
 */
package com.briravex.countdowns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.h6ah4i.android.advrecyclerview.DraggableArrayAdapter;
import com.h6ah4i.android.advrecyclerview.common.data.DataProvider;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedDataProvider;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.ImageViewAnimator;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements DraggableArrayAdapter.OnDrawableArrayAdapterEventListener, View.OnClickListener, SideBarEventsCapturer.OnSideBarStateChangedListener, AdapterView.OnItemClickListener {
    /**
     * Request codes for startActivityForResult; onActivityResult ignores them and reloads the
     * datasets whatever activity returned.
     */
    private static final int GLOBAL_SETTINGS_ACTIVITY = 101;
    private static final int ADD_OR_UPDATE_COUNTDOWN_DATASET_ACTIVITY = 102;

    /**
     * Preference key set to true once the user ticks the checkbox on the delete warning; after
     * that deleteCountdownDataset skips the dialog and deletes at once.
     */
    private static final String BYPASS_DELETE_COUNTDOWN_DATASET_ACTION_CANNOT_BE_UNDONE_WARNING_DIALOG_KEY =
            "bypass-delete-countdown-dataset-action-cannot-be-undone-warning-dialog";

    /**
     * Limit used by add and clone for unpaid users: the check is count < 1, so with one dataset
     * already listed, 1 < 1 is false and the premium dialog is shown instead.
     */
    private static final int MAX_NUMBER_OF_COUNTDOWN_DATASETS_IN_FREEWARE_VERSION = 1;

    private InAppEventsObserverBroadcastReceiver iReceiver;

    private SideBarEventsCapturer iLeftPanelEventsCapturer;

    /**
     * Loader that is currently pending, or null; it is read and replaced only under synchronized
     * (this) in loadCountdownDatasets, onCountdownDatasetsLoaded and onDestroy.
     */
    private AsyncTask iCountdownDatasetsLoaderTask = null;

    private DraggableArrayAdapter iArrayAdapter;
    private RecyclerView.Adapter iContentsAdapter;
    private EnhancedArrayAdapter iLeftPanelListAdapter;
    /**
     * Holds the dataset objects as Data.object; row binding, redraw and the index lookup for
     * deletion all read it.
     */
    private EnhancedDataProvider iDataProvider = new EnhancedDataProvider();

    /**
     * Dataset id of the row whose button bar is expanded; -1 means no row is expanded.
     */
    private long iFocusedListItem = -1;

    /**
     * Dataset id the service reports as running, or -1 when nothing runs; each row compares its
     * own dataset id with it when bound.
     */
    private long iDatasetId = -1;
    /**
     * Icon and paused flag from the last service report; onRunningDataChanged compares new values
     * with them to decide whether to redraw.
     */
    private int iRunningIcon;
    private boolean iRunningPaused;

    /**
     * One animator is shared by the whole list, so at most one row animates; it is stopped on
     * pause, when the running dataset changes or stops, and when the running row leaves the
     * window.
     */
    private ImageViewAnimator iCountdownRunningAnimator = new ImageViewAnimator(
            new int[] { R.drawable.ic_countdown_running_1, R.drawable.ic_countdown_running_2, R.drawable.ic_countdown_running_3,
                        R.drawable.ic_countdown_running_4, R.drawable.ic_countdown_running_5, R.drawable.ic_countdown_running_6,
                        R.drawable.ic_countdown_running_7, R.drawable.ic_countdown_running_8 }, 300);

    /**
     * Becomes true only after a load that produced a list; while false, resumes reload from the
     * database and the loader shows a progress dialog.
     */
    private boolean iDataLoaded = false;

    /**
     * Stays null until the first initialize, so its being null marks that ads have not been loaded
     * yet.
     */
    private AdLoadedListener iAdLoadedListener = null;
    private InterstitialAd iInterstitialAd = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        iReceiver = new InAppEventsObserverBroadcastReceiver(this);
        // The drawer listener drives the toolbar toggle and reports open and close through
        // onSideBarStateChanged.
        iLeftPanelEventsCapturer = new SideBarEventsCapturer(this, (DrawerLayout) findViewById(R.id.drawer_layout), R.string.app_name, R.string.app_name, this, Gravity.LEFT);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(iLeftPanelEventsCapturer);
        iLeftPanelListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.main_activity_left_panel_list_item });
        // The left panel holds a single entry, drawn as selected.
        iLeftPanelListAdapter.add(new LeftPanelItem(iLeftPanelListAdapter, R.string.countdown_datasets, R.string.countdown_datasets_description, true));
        ((ListView) findViewById(R.id.left_panel).findViewById(R.id.list)).setAdapter(iLeftPanelListAdapter);
        ((ListView) findViewById(R.id.left_panel).findViewById(R.id.list)).setOnItemClickListener(this);
        RecyclerViewDragDropManager dm = new RecyclerViewDragDropManager();
        // The drag-drop manager wraps the dataset adapter; the wrapped adapter is the one set on
        // the list and notified in redraw and initialize.
        iContentsAdapter = dm.createWrappedAdapter(iArrayAdapter = new DraggableArrayAdapter(this, iDataProvider));
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(iContentsAdapter);
        ((RecyclerView) findViewById(R.id.list)).setItemAnimator(new RefactoredDefaultItemAnimator());
        dm.attachRecyclerView((RecyclerView) findViewById(R.id.list));
        findViewById(R.id.add_countdown_dataset).setOnClickListener(this);
        ((ImageView) findViewById(R.id.settings).findViewById(R.id.icon)).setImageResource(R.drawable.ic_settings);
        ((TextView) findViewById(R.id.settings).findViewById(R.id.title)).setText(R.string.settings);
        ((TextView) findViewById(R.id.settings).findViewById(R.id.title)).setAllCaps(true);
        findViewById(R.id.settings).findViewById(R.id.description).setVisibility(View.GONE);
        findViewById(R.id.settings).setOnClickListener(this);
        ((ImageView) findViewById(R.id.buy_pro_version).findViewById(R.id.icon)).setImageResource(R.drawable.ic_play_store);
        ((TextView) findViewById(R.id.buy_pro_version).findViewById(R.id.title)).setText(R.string.buy_it);
        ((TextView) findViewById(R.id.buy_pro_version).findViewById(R.id.title)).setAllCaps(true);
        findViewById(R.id.buy_pro_version).findViewById(R.id.description).setVisibility(View.GONE);
        // Hidden when a purchase is not possible or already made; onProVersionStatusChanged
        // applies the same rule, written as its negation, when billing state changes.
        findViewById(R.id.buy_pro_version).setVisibility((! Main.getInstance().canBuyProVersion()) || Main.getInstance().hasPayedFor() ? View.GONE : View.VISIBLE);
        findViewById(R.id.buy_pro_version).setOnClickListener(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toolbar toggle match whether the drawer is open.
        iLeftPanelEventsCapturer.syncState();
    }

    protected void onDestroy() {
        // Cancelling under the same lock as loadCountdownDatasets keeps a load from being started
        // and left running past destruction.
        synchronized (this) {
            if (iCountdownDatasetsLoaderTask != null) iCountdownDatasetsLoaderTask.cancel(true);
            AdsUtilities.destroyAds(this);
            super.onDestroy();
        }
    }

    protected void onResume() {
        super.onResume();
        initialize();
    }

    protected void onPause() {
        // With the receiver disabled, no broadcast can redraw the list while the screen is not
        // visible; initialize enables it again on resume.
        iCountdownRunningAnimator.stop();
        iReceiver.disable();
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    private void onProVersionStatusChanged() {
        AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
        findViewById(R.id.buy_pro_version).setVisibility(Main.getInstance().canBuyProVersion() && (! Main.getInstance().hasPayedFor()) ? View.VISIBLE : View.GONE);
    }

    private void initialize() {
        // When checkRunnable returns false nothing below runs, so no ads, receiver or data load
        // are started.
        if (Main.getInstance().checkRunnable(this)) {
            if (iAdLoadedListener == null) {
                // The first pass loads the interstitial and creates the ad listener; later resumes
                // only resume the ads already created.
                iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
                iAdLoadedListener = new AdLoadedListener(this);
            } else AdsUtilities.resumeAds(this);
            // Enabling also reads the service and pro state at once, so changes made while paused
            // show up without waiting for a broadcast.
            iReceiver.enable();
            // Data is read from the database until a load succeeds; later resumes only rebind the
            // rows so that durations and running state are refreshed.
            if (! iDataLoaded) loadCountdownDatasets();
            else iContentsAdapter.notifyDataSetChanged();
        }
    }

    private void loadCountdownDatasets() {
        synchronized (this) {
            // A pending load is cancelled before a new one starts; when the old task finishes,
            // onCountdownDatasetsLoaded finds the newer task in the field and leaves it alone.
            if (iCountdownDatasetsLoaderTask != null) iCountdownDatasetsLoaderTask.cancel(true);
            // The progress dialog is requested only while no load has succeeded yet; reloads after
            // an activity result run without it.
            AsyncTaskUtilities.execute(iCountdownDatasetsLoaderTask = new CountdownDatasetsLoader(! iDataLoaded));
        }
    }

    private void onCountdownDatasetsLoaded(AsyncTask task, boolean loaded) {
        synchronized (this) {
            // Only the task that is still current may clear the field and mark data as loaded; a
            // cancelled earlier task finishing late finds a newer task stored here and changes
            // nothing. A failed load leaves the data unloaded, so the next resume reads it again.
            if (iCountdownDatasetsLoaderTask == task) {
                iCountdownDatasetsLoaderTask = null;
                iDataLoaded = loaded;
            }
        }
    }

    public void onBackPressed() {
        // Back closes the open drawer first and leaves the activity only when the drawer is
        // already closed.
        if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
        else super.onBackPressed();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer, and returning true keeps the default menu
        // handling from running.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
            else iLeftPanelEventsCapturer.show();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void redraw() {
        // An empty provider hides the list and shows the no-datasets message;
        // invalidateOptionsMenu runs onCreateOptionsMenu again.
        boolean list_visible = iDataProvider.getCount() != 0;
        findViewById(R.id.list).setVisibility(list_visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.no_datasets_defined).setVisibility(list_visible ? View.GONE : View.VISIBLE);
        iContentsAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
   }

    public DraggableArrayAdapter.DrawableItem onNewDrawableItemRequired(DraggableArrayAdapter adapter, DataProvider provider, int viewType) {
        // Every row inflates its own view from the single row layout, matching the single view
        // type 0 returned below.
        return new CountdownDatasetListItem(iArrayAdapter, iDataProvider, ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.countdown_dataset_list_item, null));
    }

    public int onItemViewTypeRequired(DataProvider provider, int position) {
        return 0;
    }

    public boolean onRequestMoveItemPermission(DataProvider provider, int fromPosition, int toPosition) {
        // Every move request is refused, so dragging cannot reorder the datasets.
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false while the drawer is open hides the options menu; onSideBarStateChanged
        // invalidates the menu on each open and close, so this runs again then.
        return ! iLeftPanelEventsCapturer.isOpened();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items go to the drawer toggle so the home button opens and closes the drawer; every item
        // counts as handled.
        iLeftPanelEventsCapturer.onOptionsItemSelected(item);
        return true;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The only entry is the datasets list already shown, so a tap just closes the drawer.
        iLeftPanelEventsCapturer.hide();
    }

    public void onClick(View view) {
        // The first check is not chained with else, but the ids differ, so at most one branch runs
        // for a view.
        if (view.getId() == R.id.add_countdown_dataset) {
            iLeftPanelEventsCapturer.hide();
            addCountdownDataset();
        }
        if (view.getId() == R.id.settings) {
            iLeftPanelEventsCapturer.hide();
            openGlobalSettings();
        } else if (view.getId() == R.id.buy_pro_version) {
            iLeftPanelEventsCapturer.hide();
            Main.getInstance().buyProVersion(this);
        }
    }

    private void runCountdownDataset(final CountdownDatasetListItem item) {
        runCountdownDataset(item, 1);
    }

    private void runCountdownDataset(final CountdownDatasetListItem item, int step) {
        // Step 1 asks for confirmation when the service already runs a dataset; the message
        // depends on whether it is this row's dataset or another. Accept moves to step 2, which
        // restarts the service with this dataset id. The negative button has no listener and just
        // closes the dialog.
        if (step == 1) {
            final MainService.MainServiceRunningData data = MainService.getRunningServiceData(this);
            if (data != null) {
                ShowMessageDialog dialog = new ShowMessageDialog(MainActivity.this, getString((data.getDatasetId() != item.getDataset().getId() ? R.string.another_countdown_dataset_running_warning_message : R.string.countdown_dataset_already_running_warning_message)));
                dialog.setTitle(R.string.information);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runCountdownDataset(item, 2);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else runCountdownDataset(item, 2);
        } else if (step == 2) MainService.restartService(this, item.getDataset().getId());
    }

    /**
     * Finds the row by object identity, not by id, and returns -1 when the provider no longer
     * holds that exact object.
     */
    private int getCountdownDatasetListItemIndex(CountdownDatasetListItem item) {
        ApplicationDatabase.CountdownDataset dataset = item.getDataset();
        for (int i = 0, l = iDataProvider.getCount(); i < l; i++) {
            if (iDataProvider.getItem(i).object == dataset) return i;
        }
        return -1;
    }

    private void abortCountdownDatasetExecution(CountdownDatasetListItem item) {
        AlertActionReceiverActivity.onRequestForAbortCountdownDatasetExecution(this);
    }

    private void deleteCountdownDataset(final CountdownDatasetListItem item) {
        deleteCountdownDataset(item, 1);
    }

    /**
     * Step 1 shows the cannot-be-undone warning unless the bypass preference is set, and saves
     * that preference when accept is pressed with the checkbox ticked. Step 2 deletes from the
     * database first, so when that throws, the row stays listed and an error toast is shown.
     */
    private void deleteCountdownDataset(final CountdownDatasetListItem item, int step) {
        if (step == 1) {
            if (! ApplicationPreferences.getBoolean(BYPASS_DELETE_COUNTDOWN_DATASET_ACTION_CANNOT_BE_UNDONE_WARNING_DIALOG_KEY, false)) {
                ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.action_cannot_be_undone_confirmation), false);
                dialog.setTitle(R.string.warning);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked())
                            ApplicationPreferences.putBoolean(BYPASS_DELETE_COUNTDOWN_DATASET_ACTION_CANNOT_BE_UNDONE_WARNING_DIALOG_KEY, true);
                        deleteCountdownDataset(item, 2);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else deleteCountdownDataset(item, 2);
        } else if (step == 2) {
            try {
                item.getDataset().delete(getBaseContext());
                iDataProvider.removeItem(getCountdownDatasetListItemIndex(item));
                redraw();
            } catch (Exception e) {
                LogUtilities.show(this, e);
                Toast.makeText(getBaseContext(), R.string.error_deleting_countdown_dataset, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateCountdownDataset(final CountdownDatasetListItem item) {
        updateCountdownDataset(item, "edit");
    }

    private void cloneCountdownDataset(final CountdownDatasetListItem item) {
        // Cloning adds a dataset, so it uses the same limit as adding.
        if (Main.getInstance().hasPayedFor() || (iDataProvider.getCount() < MAX_NUMBER_OF_COUNTDOWN_DATASETS_IN_FREEWARE_VERSION)) {
            updateCountdownDataset(item, "clone");
            return;
        }
        Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.max_number_of_countdown_datasets_in_freeware_version_reached));
    }

    /**
     * The editor opens only once the ad is closed. The intent carries "id" when a row is given,
     * plus the action; adding passes a null item and so sends "edit" with no id. The same
     * interstitial object is refreshed after each use.
     */
    private void updateCountdownDataset(final CountdownDatasetListItem item, final String action) {
        AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
            public void onAdClosed() {
                Intent intent = new Intent(getBaseContext(), EditCountdownDatasetActivity.class);
                if (item != null) intent.putExtra("id", item.getDataset().getId());
                intent.putExtra("action", action);
                startActivityForResult(intent, ADD_OR_UPDATE_COUNTDOWN_DATASET_ACTIVITY);
                AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
            }
        });
    }

    private void addCountdownDataset() {
        if (Main.getInstance().hasPayedFor() || (iDataProvider.getCount() < MAX_NUMBER_OF_COUNTDOWN_DATASETS_IN_FREEWARE_VERSION)) {
            updateCountdownDataset(null);
            return;
        }
        Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.max_number_of_countdown_datasets_in_freeware_version_reached));
    }

    private void openGlobalSettings() {
        AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
            public void onAdClosed() {
                startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), GLOBAL_SETTINGS_ACTIVITY);
                AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a cancelled edit, reloads the datasets. onResume follows, and if
        // no load has succeeded yet, initialize starts another load that cancels this one.
        loadCountdownDatasets();
    }

    public void onSideBarStateChanged(boolean open) {
        invalidateOptionsMenu();
    }

    /**
     * Lets the anonymous ad listeners reach the activity, since this inside them names the
     * listener.
     */
    private MainActivity getActivity() {
        return this;
    }

    private class InAppEventsObserverBroadcastReceiver extends EnhancedBroadcastReceiver {
        InAppEventsObserverBroadcastReceiver(Context context) {
            super(context);
        }

        private void onRunningDataChanged() {
            // A redraw is needed when the running dataset stops, another dataset starts, pause
            // toggles or the icon changes. For example, with the same id and paused going from
            // true to false, the XOR is true and the list is redrawn.
            boolean change = false;
            MainService.MainServiceRunningData data = MainService.getRunningServiceData(MainActivity.this.getBaseContext());
            if (data == null) {
                if (iDatasetId != -1) {
                    iCountdownRunningAnimator.stop();
                    change = true;
                }
                iDatasetId = -1;
            } else {
                long datasetId = data.getDatasetId();
                boolean paused = data.isPaused();
                CountdownDatasetExecutor.Runnable runnable = data.getRunnable();
                // With no runnable the icon is 0; otherwise the runnable supplies an icon resource
                // for the white color.
                int icon = ((runnable == null) ? 0 : runnable.getIconResource(ColorUtilities.getColorFromResource(MainActivity.this.getBaseContext(), R.color.white)));
                if (iDatasetId != datasetId) {
                    // The animator stops before the running dataset changes so it no longer
                    // animates the previous row's image.
                    iCountdownRunningAnimator.stop();
                    change = true;
                } else if ((iRunningPaused ^ paused) || (iRunningIcon != icon)) change = true;
                iDatasetId = datasetId;
                iRunningPaused = paused;
                iRunningIcon = icon;
            }
            if (change) redraw();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", action));
            // Billing and pro-version broadcasts update ad visibility and the buy button; service
            // broadcasts update the running state.
            if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action))) {
                onProVersionStatusChanged();
            } else if (MainService.ACTION_MAIN_SERVICE_STATE_CHANGED.equals(action)) {
                onRunningDataChanged();
            }
        }

        public void enable() {
            // Registers for the three actions, then syncs both states at once, since broadcasts
            // sent while disabled were not received.
            enable(new String[] { InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, MainService.ACTION_MAIN_SERVICE_STATE_CHANGED });
            onRunningDataChanged();
            onProVersionStatusChanged();
        }
    }

    private class CountdownDatasetsLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Set from the constructor argument, so the dialog is shown only while no load has
         * succeeded yet.
         */
        private final boolean iShowProgressDialog;
        private List<ApplicationDatabase.CountdownDataset> iDatasets = null;

        CountdownDatasetsLoader(boolean showProgressDialog) {
            iShowProgressDialog = showProgressDialog;
        }

        protected void onPreExecute() {
            if (iShowProgressDialog) ProgressDialogViewer.show(getActivity());
        }

        /**
         * Does the work off the main thread; iDatasets stays null unless a list was read, loaded
         * and sorted without an exception.
         */
        private void doInBackground() {
            try {
                List<ApplicationDatabase.CountdownDataset> datasets = ApplicationDatabase.get(getBaseContext());
                // The list is only read and sorted here; onPostExecute hands it to the provider on
                // the main thread, so a cancelled loader never touches the rows. When the database
                // returns null or throws, iDatasets stays null and the load counts as failed.
                if (datasets != null) {
                    // Each dataset is loaded before sorting, and the list is then ordered by
                    // display name.
                    for (ApplicationDatabase.CountdownDataset dataset : datasets) dataset.load(getBaseContext());
                    Collections.sort(datasets, new CountdownDatasetsComparator());
                    iDatasets = datasets;
                }
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        }

        protected Void doInBackground(Void... param) {
            long start_time = SystemClock.elapsedRealtime();
            LogUtilities.show(this, "Loading countdown datasets");
            doInBackground();
            // Logs how long the load took, in milliseconds of elapsed realtime.
            LogUtilities.show(this, String.format("Countdown datasets loaded in %d ms", SystemClock.elapsedRealtime() - start_time));
            return null;
        }

        protected void onFinished() {
            // The dialog is hidden even when it was never shown, and success is reported as
            // whether a list was produced.
            ProgressDialogViewer.hide(getActivity());
            onCountdownDatasetsLoaded(this, iDatasets != null);
        }

        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the provider is left untouched; only the
            // dialog and the task bookkeeping are updated.
            onFinished();
        }

        protected void onPostExecute(Void result) {
            // The list is refilled and redrawn only while the activity is alive, and kept as it was
            // when the load failed; onFinished still runs either way so the progress dialog is
            // hidden and the task field is cleared.
            if (! isDestroyed()) {
                if (iDatasets != null) iDataProvider.reload(iDatasets);
                else Toast.makeText(getBaseContext(), R.string.error_loading_countdown_dataset, Toast.LENGTH_LONG).show();
                redraw();
            }
            onFinished();
        }

        private class CountdownDatasetsComparator implements Comparator<ApplicationDatabase.CountdownDataset> {
            /**
             * Compares display names ignoring case, so "alpha" sorts before "Beta".
             */
            public int compare(ApplicationDatabase.CountdownDataset o1, ApplicationDatabase.CountdownDataset o2) {
                return EditCountdownDatasetActivity.getNameString(getBaseContext(), o1).compareToIgnoreCase(EditCountdownDatasetActivity.getNameString(getBaseContext(), o2));
            }
        }
    }

    /**
     * Holds the dataset of the row it was last bound to and forwards the row's button taps to the
     * activity's methods.
     */
    private class CountdownDatasetListItem extends DraggableArrayAdapter.DrawableItem implements View.OnClickListener, View.OnLongClickListener {
        private ApplicationDatabase.CountdownDataset iDataset;

        CountdownDatasetListItem(DraggableArrayAdapter adapter, DataProvider provider, View view){
            super(adapter, provider, view);
        }

        /**
         * The main layout is the draggable container; with a null drag handle no separate handle
         * view is given.
         */
        public View getContainer(View view) {
            return view.findViewById(R.id.main_layout);
        }

        public View getDragHandle(View view) {
            return null;
        }

        private void setCountdownDatasetRunningStatus(View view, boolean running) {
            // The icon animates only when the animate-icons preference is on, the service uses the
            // default running icon and is not paused. Otherwise the animator stops and the image
            // shows the paused icon or the service's icon. The indicator is hidden for rows that
            // are not running.
            if (running) {
                if (ApplicationPreferences.getBoolean("animate-icons", ApplicationPreferences.ANIMATE_COUNTDOWN_RUNNING_ICON_DEFAULT) && (iRunningIcon == R.drawable.ic_countdown_running) && (! iRunningPaused)) {
                    iCountdownRunningAnimator.start(((ImageView) view.findViewById(R.id.countdown_dataset_is_running_icon)));
                } else {
                    iCountdownRunningAnimator.stop();
                    ((ImageView) view.findViewById(R.id.countdown_dataset_is_running_icon)).setImageResource(iRunningPaused ? R.drawable.ic_countdown_paused : iRunningIcon);
                }
            }
            ((LinearLayout) view.findViewById(R.id.countdown_dataset_is_running)).setVisibility(running ? View.VISIBLE : View.GONE);
        }

        public void onBindView(View view, DataProvider.Data data, int position) {
            // Holders are rebound as rows scroll, so iDataset always refers to the dataset last
            // bound to this holder.
            iDataset = (ApplicationDatabase.CountdownDataset) data.object;
            boolean running = iDataset.getId() == iDatasetId;
            ((TextView) view.findViewById(R.id.name)).setText(EditCountdownDatasetActivity.getNameString(MainActivity.this.getBaseContext(), iDataset));
            ((TextView) view.findViewById(R.id.description)).setText(EditCountdownDatasetActivity.getDescriptionString(MainActivity.this.getBaseContext(), iDataset));
            // A duration of 0 hides the duration line entirely.
            long duration = EditCountdownDatasetActivity.getDuration(MainActivity.this.getBaseContext(), iDataset);
            ((TextView) view.findViewById(R.id.duration)).setText(MainActivity.this.getString(R.string.countdown_dataset_duration_description, EditCountdownDatasetActivity.getDurationString(MainActivity.this.getBaseContext(), duration)));
            ((LinearLayout) view.findViewById(R.id.duration_layout)).setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
            setCountdownDatasetRunningStatus(view, running);
            ((RelativeLayout) view.findViewById(R.id.main_layout)).setOnClickListener(this);
            ((RelativeLayout) view.findViewById(R.id.main_layout)).setOnLongClickListener(this);
            ((LinearLayout) view.findViewById(R.id.buttons_layout)).setVisibility(iFocusedListItem == iDataset.getId() ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.run).setVisibility(running ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.abort).setVisibility(running ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.edit).setOnClickListener(this);
            view.findViewById(R.id.clone).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
            view.findViewById(R.id.run).setOnClickListener(this);
            view.findViewById(R.id.abort).setOnClickListener(this);
        }

        public void onViewDetachedFromWindow() {
            // Stops the shared animator when the running row scrolls out, so it no longer targets
            // a detached image.
            if (iDataset.getId() == iDatasetId) iCountdownRunningAnimator.stop();
        }

        public void onClick(View view) {
            if (view.getId() == R.id.main_layout) {
                // Tapping the focused row collapses it to -1, and tapping another row moves the
                // focus there; redraw rebinds every row.
                iFocusedListItem = (iFocusedListItem == iDataset.getId() ? -1 : iDataset.getId());
                redraw();
            } else if (view.getId() == R.id.edit) {
                updateCountdownDataset(this);
            } else if (view.getId() == R.id.clone) {
                cloneCountdownDataset(this);
            } else if (view.getId() == R.id.delete) {
                deleteCountdownDataset(this);
            } else if (view.getId() == R.id.run) {
                runCountdownDataset(this);
            } else if (view.getId() == R.id.abort) {
                abortCountdownDatasetExecution(this);
            }
        }

        public boolean onLongClick(View view) {
            if (view.getId() == R.id.main_layout) {
                // A long press on the row acts like a tap and is consumed.
                onClick(view);
                return true;
            }
            return false;
        }

        public ApplicationDatabase.CountdownDataset getDataset() {
            return iDataset;
        }
    }

    private class LeftPanelItem extends EnhancedListItem {
        private final String iTitle;
        private final String iDescription;
        private final boolean iSelected;

        LeftPanelItem(EnhancedArrayAdapter adapter, String title, String description, boolean selected) {
            super(adapter);
            iTitle = title;
            iDescription = description;
            iSelected = selected;
        }

        LeftPanelItem(EnhancedArrayAdapter adapter, int titleResourceId, int descriptionResourceId, boolean selected) {
            // Resolves the title and description string resources, then delegates to the string
            // constructor.
            this(adapter, MainActivity.this.getString(titleResourceId), MainActivity.this.getString(descriptionResourceId), selected);
        }

        public void initializeView(Context context, View view, int position) {
            ((ImageView) view.findViewById(R.id.icon)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.title)).setText(iTitle);
            ((TextView) view.findViewById(R.id.description)).setText(iDescription);
            // A null description hides its view, and the selected entry gets the light gray
            // background.
            view.findViewById(R.id.description).setVisibility(iDescription != null ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.main_layout).setBackgroundResource(iSelected ? R.drawable.grid_selector_super_light_gray_by_default : R.drawable.grid_selector);
        }

        public int getLayout() {
            return R.layout.main_activity_left_panel_list_item;
        }
    }
}
