/*
 * Edits one countdown dataset, which is an ordered list of countdowns and loop begin and end
 * markers kept in iDataProvider and shown in a drag-and-drop list. A background task loads the
 * dataset and fills the list. The user then adds, reorders, selects, clones, deletes or wraps
 * elements in loops. Countdowns and loops are edited in child activities: iFocusedElement records
 * which element was sent, and onActivityResult writes the returned values back into it. Closing
 * always runs finish(int) in order: stage 1 may ask for confirmation, stage 2 saves and stage 3
 * closes. Free users are held to fixed numbers of countdowns and loops.
 */
package com.briravex.countdowns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.h6ah4i.android.advrecyclerview.DraggableArrayAdapter;
import com.h6ah4i.android.advrecyclerview.DraggableArrayAdapter.DrawableItem;
import com.h6ah4i.android.advrecyclerview.DraggableArrayAdapter.OnDrawableArrayAdapterEventListener;
import com.h6ah4i.android.advrecyclerview.common.data.DataProvider;
import com.h6ah4i.android.advrecyclerview.common.data.DataProvider.Data;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.briravex.countdowns.ApplicationDatabase.Countdown;
import com.briravex.countdowns.ApplicationDatabase.CountdownDataset;
import com.briravex.countdowns.ApplicationDatabase.Element;
import com.briravex.countdowns.ApplicationDatabase.LoopBegin;
import com.briravex.countdowns.ApplicationDatabase.LoopEnd;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedDataProvider;
import com.briravex.utilities.FabButtonManager;
import com.briravex.utilities.FabButtonManager.OnFabButtonEvent;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own adapter event listener, click and focus listener, text watcher and
 * floating-button listener, so every callback works on the same fields below.
 */
public class EditCountdownDatasetActivity extends AppCompatActivity
								implements OnDrawableArrayAdapterEventListener,
											View.OnClickListener,
											View.OnFocusChangeListener,
											TextWatcher,
											OnFabButtonEvent {

    /**
     * Intent extra with the stored dataset's id; when it is missing or -1, a new empty dataset is
     * created.
     */
    public static final String EXTRA_DATASET_ID = "id";
    /**
     * With ACTION_CLONE, the stored dataset's name, description and elements are loaded into a new
     * dataset; any other value edits the stored dataset itself.
     */
    public static final String EXTRA_ACTION = "action";

    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_CLONE = "clone";

    /**
     * Preference keys that are set when the user ticks "do not show anymore" in the matching
     * dialog, so that the dialog is skipped from then on.
     */
    private static final String BYPASS_DELETE_COUNTDOWN_ACTION_CANNOT_BE_UNDONE_WARNING_DIALOG_KEY = "bypass-delete-countdown-action-cannot-be-undone-warning-dialog";
    private static final String BYPASS_EMPTY_DATASET_ADVERTISEMENT_DIALOG_KEY = "bypass-empty-dataset-advertisement-dialog";
    private static final String BYPASS_EMPTY_LOOPS_ADVERTISEMENT_DIALOG_KEY = "bypass-empty-loops-advertisement-dialog";
    
    /**
     * View type codes returned by onItemViewTypeRequired; any other element type gets -1 and no
     * list item.
     */
    private static final int COUNTDOWN_ELEMENT = 1;
    private static final int LOOP_BEGIN_ELEMENT = 2;
    private static final int LOOP_END_ELEMENT = 3;
    
    /**
     * Loop colours are handed out in turn and wrap around: the counter goes 0,1,2,3,4, so the
     * fifth loop gets index 4%4=0 and is blue again.
     */
    private static final int[] LOOP_BACKGROUND_RESOURCES = {R.drawable.circle_blue, R.drawable.circle_green, R.drawable.circle_orange, R.drawable.circle_red};

    /**
     * These limits apply only when Main reports that the app has not been paid for.
     */
    private static final int MAX_NUMBER_OF_COUNTDOWNS_INTO_FREEWARE_VERSION = 3;
    private static final int MAX_NUMBER_OF_LOOPS_INTO_FREEWARE_VERSION = 1;
    
    /**
     * Request codes that onActivityResult uses to tell the countdown editor from the loop editor.
     */
    private static final int ADD_OR_UPDATE_COUNTDOWN_ACTIVITY = 101;
    private static final int UPDATE_LOOP_ACTIVITY = 102;

    /**
     * Enabled in onResume and disabled in onPause, so purchase events are only handled while the
     * activity is in the foreground.
     */
    private InAppEventsObserverBroadcastReceiver iReceiver;
	/**
	 * Non-null while the loader runs. finish treats a non-null value as "not loaded yet" and
	 * closes without saving.
	 */
	private AsyncTask iDatasetLoaderTask = null;
	/**
	 * The list's backing data, in display order; each item's object is an Element. save stores the
	 * elements in this order.
	 */
	private EnhancedDataProvider iDataProvider = new EnhancedDataProvider();
    /**
     * The inner adapter, kept for position lookups; iContentsAdapter wraps it for dragging and is
     * the one the RecyclerView uses and redraw notifies.
     */
    private DraggableArrayAdapter iArrayAdapter;
    private RecyclerView.Adapter iContentsAdapter;
    /**
     * Stays null until the loader sets it, so afterTextChanged ignores typing before then.
     */
    private ApplicationDatabase.CountdownDataset iDataset = null;
    /**
     * Keyed by a loop begin's Data item, so a loop keeps its colour when it is moved or when items
     * around it change.
     */
    private final Map<Data,Integer> iBackgroundResources = new HashMap<Data, Integer>();
    /**
     * Id of the field (name or description) that currently has focus; afterTextChanged uses it to
     * decide where typed text goes.
     */
    private int iTextWatchedId;
    private int iLastAssignedLoopBackgroundResource = -1;
    /**
     * Loop markers are selected and deselected in begin/end pairs. selectAll and invertSelection
     * replace the whole list instead of changing it in place.
     */
    private List<Element> iSelectedElements = new ArrayList<Element>();
    private boolean iElementsOptionsDialogShown = false;
    private FabButtonManager iFabButtonManager;
    /**
     * The element sent to a child editor; null means a new countdown is being added.
     */
    private Element iFocusedElement;
    private InterstitialAd iInterstitialAd;
    /**
     * Kept so the broadcast receiver can apply ad visibility again with the same listener.
     */
    private AdLoadedListener iAdLoadedListener = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iReceiver = new InAppEventsObserverBroadcastReceiver(this);
        setContentView(R.layout.edit_countdown_dataset_activity);
        ((EditText) findViewById(R.id.name)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.description)).setOnFocusChangeListener(this);
        // The manager gets the main button, the three action buttons (cancel, loop, countdown), a
        // background and the app bar; clicks come back to onClick, and open/close changes come
        // back to onFabButtonEvent.
        iFabButtonManager = new FabButtonManager(this,
												 (FloatingActionButton) findViewById(R.id.show_actions),
												  new View[] {findViewById(R.id.cancel), findViewById(R.id.loop), findViewById(R.id.countdown)},
												  findViewById(R.id.buttons_background),
												  findViewById(R.id.app_bar_layout),
												  this);
		iFabButtonManager.setOnFabButtonEventListener(this);
        final RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        // The inner adapter is stored first and then wrapped by the drag manager; the list must
        // use the wrapper so that dragging works.
        iContentsAdapter = dragMgr.createWrappedAdapter(iArrayAdapter = new DraggableArrayAdapter(this, iDataProvider));
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(iContentsAdapter);
        ((RecyclerView) findViewById(R.id.list)).setItemAnimator(new RefactoredDefaultItemAnimator());
        // Attached after the layout manager, adapter and animator are set on the list.
        dragMgr.attachRecyclerView((RecyclerView) findViewById(R.id.list));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
        // Loading is asynchronous; the list stays empty until onPostExecute reloads the provider.
        loadDataset();
        // The result stays RESULT_CANCELED unless save succeeds and sets RESULT_OK.
        setResult(RESULT_CANCELED);
    }
	
	@Override
    protected void onDestroy() {
		// Synchronized with onDatasetLoaded. Cancelling a running loader leads to onCancelled,
		// which hides the progress dialog.
		synchronized (this) {
			if (iDatasetLoaderTask != null) iDatasetLoaderTask.cancel(true);
			AdsUtilities.destroyAds(this);
			super.onDestroy();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
        // Paired with disable in onPause so the receiver is registered only while resumed.
        iReceiver.enable();
	}

	@Override
	protected void onPause() {
        iReceiver.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	// Stage 1 asks for confirmation when needed, stage 2 saves, stage 3 closes the activity
	public void finish(int stage) {
		// When stage 1 shows a dialog, that dialog's buttons continue to stage 2 or 3 later;
		// otherwise the dataset is saved and the activity closes straight away.
		if (stage == 1) {
			if (! showMeaninglessDatasetAdvertisementDialog()) finish(2);
		} else if (stage == 2) {
			save();
			finish(3);
		} else if (stage == 3) {
			super.finish();
		}
	}
	
	/**
	 * Back, Up and a failed load all close through here, so every close goes through the
	 * confirm-save-close stages.
	 */
	@Override
	public void finish() {
		finish(1);
	}
	
	/**
	 * Copies the elements from the list in display order and stores them through the dataset. A
	 * failed store shows a toast and leaves RESULT_CANCELED; an exception is only logged, and
	 * stage 3 still closes.
	 */
	private void save() {
		try {
			List<Element> elements = new ArrayList<Element>();
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) elements.add((Element) iDataProvider.getItem(i).object);
			if (! iDataset.set(this, elements)) Toast.makeText(this, R.string.error_storing_countdown_dataset, Toast.LENGTH_LONG).show();
			else setResult(RESULT_OK);
		} catch (Exception e) { LogUtilities.show(this, e); }
	}

	/**
	 * Returns true when it has taken over the close, either by closing at once or by showing a
	 * dialog whose buttons decide. It returns false when the caller should save and close.
	 */
	private boolean showMeaninglessDatasetAdvertisementDialog() {
		// A dataset whose loading has not ended, or a new dataset with no name, no description
		// and no elements, is closed without saving anything.
		if ((iDatasetLoaderTask != null) || (((iDataset.getName() == null) || (iDataset.getName().isEmpty())) &&
				((iDataset.getDescription() == null) || (iDataset.getDescription().isEmpty())) &&
				(iDataProvider.getCount() == 0) &&
				((! getIntent().hasExtra(EXTRA_DATASET_ID)) || (getIntent().getLongExtra(EXTRA_DATASET_ID, -1) == -1)))) {
			// Closes without saving: either the dataset is not loaded yet, or it is new and has no
			// name, no description and no elements.
			finish(3);
		} else if ((! ApplicationPreferences.getBoolean(BYPASS_EMPTY_DATASET_ADVERTISEMENT_DIALOG_KEY, false)) && (iDataProvider.getCount() == 0)) {
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.countdown_dataset_without_elements), false);
			dialog.setTitle(R.string.information);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_EMPTY_DATASET_ADVERTISEMENT_DIALOG_KEY, true);
					finish(2);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.do_not_save_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_EMPTY_DATASET_ADVERTISEMENT_DIALOG_KEY, true);
					finish(3);
				}
			});
			// A null listener only dismisses the dialog, so the activity stays open.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (! ApplicationPreferences.getBoolean(BYPASS_EMPTY_LOOPS_ADVERTISEMENT_DIALOG_KEY, false)) {
			boolean warning = false;
			// An end right after the latest begin means an empty loop. For [begin, end] the end is
			// at 1 = 0+1, so the dialog is shown. For [begin, begin, end, end] the warning fires
			// at i=2. For [begin, countdown, end] there is no warning.
			int lastBeginPosition = -1;
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) {
				int type = onItemViewTypeRequired(iDataProvider, i);
				if (type == LOOP_BEGIN_ELEMENT) {
					lastBeginPosition = i;
				} else if (type == LOOP_END_ELEMENT) {
					if (i == (lastBeginPosition+1)) {
						warning = true;
						break;
					}
				}
			}
			if (warning) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.countdown_dataset_includes_loop_without_elements), false);
				dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_EMPTY_LOOPS_ADVERTISEMENT_DIALOG_KEY, true);
						finish(2);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.do_not_save_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_EMPTY_LOOPS_ADVERTISEMENT_DIALOG_KEY, true);
						finish(3);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				return(false);
			}
		} else {
			return(false);
		}
		// Reached only after finish(3) or after a dialog has been shown.
		return(true);
	}

	/**
	 * Walks the list in order and fails at the first selected item that does not directly follow
	 * the previous one. For example, selections at 1, 2 and 4 fail at 4 because 2 ≠ 3. An empty
	 * selection returns true.
	 */
	private boolean checkIfSelectedElementsConsequtive() {
		int lastPosition = -1;
		for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) {
			if (iSelectedElements.contains(iDataProvider.getItem(i).object)) {
				if ((lastPosition != -1) && (lastPosition != (i-1))) return(false);
				lastPosition = i;
			}
		}
		return(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is only inflated while something is selected; redraw calls
		// invalidateOptionsMenu so this runs again after every change.
		if (! iSelectedElements.isEmpty()) {
			getMenuInflater().inflate(R.menu.edit_countdown_dataset_activity, menu);
			// "Select all" is hidden once every element is selected.
			menu.findItem(R.id.select_all).setVisible(iSelectedElements.size() != iDataProvider.getCount());
			// A loop wraps one range, so "add loop" is offered only for a contiguous selection.
			menu.findItem(R.id.add_loop).setVisible(checkIfSelectedElementsConsequtive());
		}
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		synchronized (this) {
			switch (item.getItemId()) {
				// Up behaves like Back, so it first clears the menu or the selection before
				// closing.
				case android.R.id.home:
					onBackPressed();
					break;
				case R.id.add_loop:
					addLoopOutsideSelection();
					break;
				case R.id.clone:
					cloneSelectedItems();
					break;
				case R.id.delete:
					deleteSelectedItems();
					break;
				case R.id.invert_selection:
					invertSelection();
					break;
				case R.id.select_all:
					selectAll();
					break;
			}
			return(true);
		}
	}
	
	@Override
	public void onBackPressed() {
        // Back first closes the floating menu, then clears the selection, and only then closes the
        // activity (through finish).
        if (iFabButtonManager.isOpened()) {
            iFabButtonManager.close();
        } else if (! iSelectedElements.isEmpty()) {
            iSelectedElements.clear();
            redraw();
        } else {
            super.onBackPressed();
        }
    }

    private synchronized void loadDataset() {
		AsyncTaskUtilities.execute(iDatasetLoaderTask = new CountdownDataSetLoader());
	}
	
	/**
	 * Clears the field only if it still holds this task, so an older task that finishes late
	 * cannot clear the reference to a newer one.
	 */
	private synchronized void onDatasetLoaded(AsyncTask task) {
		if (iDatasetLoaderTask == task) iDatasetLoaderTask = null;
	}

	private synchronized boolean isSelected(Element element) {
    	return(iSelectedElements.contains(element));
	}

	private void selectAll() {
		synchronized (this) {
			List<Element> list = new ArrayList<Element>();
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) list.add((Element) iDataProvider.getItem(i).object);
			iSelectedElements = list;
			redraw();
		}
	}
	
	/**
	 * Starts from a copy of the current selection, then removes each list element it finds there
	 * and adds each one it does not. For example, list [A,B,C] with [A] selected gives [B,C].
	 */
	private void invertSelection() {
		synchronized (this) {
			List<Element> list = new ArrayList<Element>();
			list.addAll(iSelectedElements);
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) {
				Element element = (Element) iDataProvider.getItem(i).object;
				if (! list.remove(element)) list.add(element);
			}
			iSelectedElements = list;
			redraw();
		}
	}
	
    /**
     * Toggles one element. For a loop begin or end, the matching partner is toggled with it, so a
     * loop is always selected or deselected as a whole pair.
     */
    private void onSelectionChanged(Element element) {
		synchronized (this) {
			if (iSelectedElements.contains(element)) {
				int position = iArrayAdapter.getPosition(element);
				int type = onItemViewTypeRequired(iDataProvider, position);
				// The partner is found by its nesting position, not by identity, so nested loops
				// pair correctly.
				if (type == LOOP_BEGIN_ELEMENT) iSelectedElements.remove(iDataProvider.getItem(getLoopEndFromPosition(position)).object);
				else if (type == LOOP_END_ELEMENT) iSelectedElements.remove(iDataProvider.getItem(getLoopBeginFromPosition(position)).object);
				iSelectedElements.remove(element);
			} else {
				int position = iArrayAdapter.getPosition(element);
				int type = onItemViewTypeRequired(iDataProvider, position);
				// A loop begin is always added before its end, so clones keep the begin first.
				if (type == LOOP_END_ELEMENT) iSelectedElements.add((Element) iDataProvider.getItem(getLoopBeginFromPosition(position)).object);
				iSelectedElements.add(element);
				if (type == LOOP_BEGIN_ELEMENT) iSelectedElements.add((Element) iDataProvider.getItem(getLoopEndFromPosition(position)).object);
			}
			redraw();
		}
    }

	@Override
	public void onFabButtonEvent(boolean opened) {
		if ((! opened) && (!iSelectedElements.isEmpty())) {
			iSelectedElements.clear();
			redraw();
		}
	}

    @Override
    public int onItemViewTypeRequired(DataProvider dataprovider, int position) {
    	Element element = (Element) dataprovider.getItem(position).object;
    	if (element instanceof LoopBegin) return(LOOP_BEGIN_ELEMENT);
    	if (element instanceof LoopEnd) return(LOOP_END_ELEMENT);
    	if (element instanceof Countdown) return(COUNTDOWN_ELEMENT);
        return(-1);
    }
    
    @Override
    public DrawableItem onNewDrawableItemRequired(DraggableArrayAdapter adapter, DataProvider dataprovider, int type) {
    	if (type == LOOP_BEGIN_ELEMENT) return(new LoopBeginElementListItem(adapter, dataprovider, ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loop_list_item, null)));
    	else if (type == LOOP_END_ELEMENT) return(new LoopEndPartListItem(adapter, dataprovider, ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loop_list_item, null)));
    	else if (type == COUNTDOWN_ELEMENT) return(new CountdownListItem(adapter, dataprovider, ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.countdown_list_item, null)));
		else return(null);
    }

	/**
	 * Keeps a running loop depth and fails as soon as an end has no open begin. For example, [end,
	 * begin] drops to -1 and fails.
	 */
	private boolean checkNestingLoops(DataProvider dataprovider) {
		int loops = 0;
		for (int i=0,l=dataprovider.getCount() ; i<l ; i++) {
			int type = onItemViewTypeRequired(dataprovider, i);
			if (type == LOOP_BEGIN_ELEMENT) loops++;
			else if (type == LOOP_END_ELEMENT) {
				if (--loops < 0) return(false);
			}
		}
		return(true);
	}
	
	@Override
	public boolean onRequestMoveItemPermission(DataProvider dataprovider, int fromPosition, int toPosition) {
		int type = onItemViewTypeRequired(dataprovider, fromPosition);
		// Only moves that could break the loops nesting are simulated and checked
		if ((type != COUNTDOWN_ELEMENT) && ((type != LOOP_BEGIN_ELEMENT) || (toPosition >= fromPosition)) && ((type != LOOP_END_ELEMENT) || (toPosition <= fromPosition))) {
			// The move is tried on a scratch copy, so the real list only changes if the check
			// passes. For example, in [begin, countdown, end], moving the end from 2 to 0 gives
			// [end, begin, countdown], which fails the check.
			DataProvider aux = new DataProvider();
			for (int i=0,l=dataprovider.getCount() ; i<l ; i++) aux.addItem(dataprovider.getItem(i).object);
			aux.moveItem(fromPosition, toPosition);
			return(checkNestingLoops(aux));
		} else {
			return(true);
		}
	}
    
	/**
	 * Shows the placeholder when the list is empty, refreshes every row and the menu, and shows
	 * the selection size as the title while something is selected.
	 */
	private void redraw() {
		boolean empty = (iDataProvider.getCount() == 0);
		findViewById(R.id.list).setVisibility(empty ? View.GONE : View.VISIBLE);
		findViewById(R.id.no_elements_defined).setVisibility(empty ? View.VISIBLE : View.GONE);
		iContentsAdapter.notifyDataSetChanged();
		invalidateOptionsMenu();
		setTitle(iSelectedElements.isEmpty() ? getString(R.string.edit_countdown_dataset) : Integer.toString(iSelectedElements.size()));
	}
	
	/**
	 * Stage 1 asks for confirmation unless the user opted out; stage 2 deletes.
	 */
	private void deleteSelectedItems(int stage) {
		if (stage == 1) {
			if (! ApplicationPreferences.getBoolean(BYPASS_DELETE_COUNTDOWN_ACTION_CANNOT_BE_UNDONE_WARNING_DIALOG_KEY, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.action_cannot_be_undone_confirmation), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_DELETE_COUNTDOWN_ACTION_CANNOT_BE_UNDONE_WARNING_DIALOG_KEY, true);
						deleteSelectedItems(2);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				deleteSelectedItems(2);
			}
		} else if (stage == 2) {
			// Walks from the end so each removal only shifts indexes that have already been
			// visited. Each deleted element is also taken out of the selection.
			for (int i=iDataProvider.getCount()-1 ; i>=0 ; i--) if (iSelectedElements.remove(iDataProvider.getItem(i).object)) iDataProvider.removeItem(i);
			redraw();
		}
	}
	    
	private void deleteSelectedItems() {
		deleteSelectedItems(1);
	}

	/**
	 * Adds the selected loops and countdowns to those already in the list and compares the totals
	 * with the free limits. For example, 2 countdowns plus 2 selected make 4, which is over 3, so
	 * cloning is refused. Loop ends are not counted.
	 */
	private boolean selectedItemsCanBeCloned() {
		if (! Main.getInstance().hasPayedFor()) {
			int loops = 0, countdowns = 0;
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) {
				int type = onItemViewTypeRequired(iDataProvider, i);
				if (type == LOOP_BEGIN_ELEMENT) loops++;
				else if (type == COUNTDOWN_ELEMENT) countdowns++;
			}
			for (Element element : iSelectedElements) {
				if (element instanceof LoopBegin) loops++;
				else if (element instanceof Countdown) countdowns++;
			}
			if (loops > MAX_NUMBER_OF_LOOPS_INTO_FREEWARE_VERSION) {
				Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.after_clone_max_number_of_loops_in_freeware_version_reached));
				return(false);
			} else if (countdowns > MAX_NUMBER_OF_COUNTDOWNS_INTO_FREEWARE_VERSION) {
				Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.after_clone_max_number_of_countdowns_in_freeware_version_reached));
				return(false);
			}
		}
		return(true);
	}

    private void cloneSelectedItems() {
    	if (selectedItemsCanBeCloned()) {
			// Empties the selection while appending copies to the end of the list in selection
			// order. Selection order keeps each begin before its end, so the cloned loops nest the
			// same way.
			while (! iSelectedElements.isEmpty()) {
    			Element element = iSelectedElements.remove(0);
    			if (element instanceof LoopBegin) {
    				// Each copy is built with default values and then filled by copyFrom from the
    				// selected element.
    				LoopBegin item = new LoopBegin(null, null, null, ApplicationPreferences.LOOP_REPEATS_DEFAULT);
    				item.copyFrom((LoopBegin) element);
    				iDataProvider.addItem(item);
    			} else if (element instanceof LoopEnd) {
    				LoopEnd item = new LoopEnd();
    				item.copyFrom(element);
    				iDataProvider.addItem(item);
    			} else if (element instanceof Countdown) {
    				Countdown item = new Countdown(null, null, null, null, ApplicationPreferences.COUNTDOWN_DURATION_DEFAULT, null, null);
    				item.copyFrom((Countdown) element);
    				iDataProvider.addItem(item);
    			}
    		}
    		redraw();
    	}
    }

	/**
	 * Inserts a loop end at index end and a loop begin at index begin. The end goes in first so
	 * that begin still points at the intended spot. For example, in [a,b,c] with begin=1 and
	 * end=3, inserting the end gives [a,b,c,E] and then the begin gives [a,B,b,c,E].
	 */
	private void addLoop(int begin, int end) {
		synchronized (this) {
			int loops = 0;
			// Paid users skip the count, so loops stays 0 and the limit check always passes.
			if (! Main.getInstance().hasPayedFor()) {
				for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) if (onItemViewTypeRequired(iDataProvider, i) == LOOP_BEGIN_ELEMENT) loops++;
			}
			if (loops < MAX_NUMBER_OF_LOOPS_INTO_FREEWARE_VERSION) {
				iDataProvider.addItem(end, new Data(new LoopEnd()));
				LoopBegin loop = new LoopBegin(null, null, null, ApplicationPreferences.LOOP_REPEATS_DEFAULT);
				iDataProvider.addItem(begin, new Data(loop));
				// Opens the editor for the new loop. The loop stays in the list even if that
				// editor is cancelled, because onActivityResult only acts on RESULT_OK.
				updateLoop(loop);
			} else {
				Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.max_number_of_loops_in_freeware_version_reached));
			}
		}
	}
	
	private void addLoopOutsideSelection() {
		synchronized (this) {
			// begin becomes the first selected index and end one past the last. For example, a
			// selection at 2..4 gives begin=2 and end=5. The menu item that calls this is only
			// shown for a contiguous, non-empty selection.
			int begin = Integer.MAX_VALUE;
			int end = -1;
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) {
				if (iSelectedElements.contains(iDataProvider.getItem(i).object)) {
					begin = Math.min(begin, i);
					end = i + 1;
				}
			}
			addLoop(begin, end);
			iSelectedElements.clear();
			redraw();
		}
	}

    private void updateElement(Countdown element) {
    	// A null element means a new countdown. The field is read again when the ad closes and in
    	// onActivityResult.
    	iFocusedElement = element;
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				Intent intent = new Intent(getBaseContext(), EditCountdownActivity.class);
				// A new countdown opens the editor with no extras.
				if (iFocusedElement != null) {
					intent.putExtra("id", (iFocusedElement == null) ? -1L : iFocusedElement.getId());
					if (iFocusedElement != null) {
						intent.putExtra("name", ((Countdown) iFocusedElement).getName());
						intent.putExtra("begin-text", ((Countdown) iFocusedElement).getBeginText());
						intent.putExtra("running-text", ((Countdown) iFocusedElement).getRunningText());
						intent.putExtra("done-text", ((Countdown) iFocusedElement).getDoneText());
						intent.putExtra("duration", ((Countdown) iFocusedElement).getDuration());
						intent.putExtra("notification-sound", ((Countdown) iFocusedElement).getNotificationSound());
						intent.putExtra("vibration-pattern", ((Countdown) iFocusedElement).getVibrationPattern());
					}
				}
				startActivityForResult(intent, ADD_OR_UPDATE_COUNTDOWN_ACTIVITY);
				// Loads the next interstitial after the editor has been started.
				AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
			}
		});
    }

    private void updateLoop(LoopBegin element) {
    	// Stored so that onActivityResult can write the editor's values into this loop begin.
    	iFocusedElement = element;
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				Intent intent = new Intent(getBaseContext(), EditLoopActivity.class);
				if (iFocusedElement != null) {
					intent.putExtra("id", iFocusedElement.getId());
					intent.putExtra("name", ((LoopBegin) iFocusedElement).getName());
					intent.putExtra("enter-text", ((LoopBegin) iFocusedElement).getEnterText());
					intent.putExtra("exit-text", ((LoopBegin) iFocusedElement).getExitText());
					intent.putExtra("repeats", ((LoopBegin) iFocusedElement).getRepeats());
				}
				// The loop editor's result comes back with UPDATE_LOOP_ACTIVITY.
				startActivityForResult(intent, UPDATE_LOOP_ACTIVITY);
				AdsUtilities.refreshInterstitialAd(getActivity(), iInterstitialAd);
			}
		});
    }

	private void addCountdown() {
		int countdowns = 0;
		// For paid users the counter stays 0, so the limit never blocks them.
		if (! Main.getInstance().hasPayedFor()) {
			for (int i=0,l=iDataProvider.getCount() ; i<l ; i++) if (onItemViewTypeRequired(iDataProvider, i) == COUNTDOWN_ELEMENT) countdowns++;
		}
		if (countdowns < MAX_NUMBER_OF_COUNTDOWNS_INTO_FREEWARE_VERSION) updateElement(null);
		else Main.getInstance().showPremiumFeatureDialog(this, getString(R.string.max_number_of_countdowns_in_freeware_version_reached));
	}
	
	private void addLoop() {
		// A new loop is empty and placed at the end: the end marker goes at the current count, and
		// the begin is inserted before it.
		addLoop(iDataProvider.getCount(), iDataProvider.getCount());
	}

	@Override
	public void onClick(View view) {
    	// Every action first closes the floating menu.
    	if (view.getId() == R.id.cancel) {
    		iFabButtonManager.close();
    	} else if (view.getId() == R.id.loop) {
    		iFabButtonManager.close();
    		addLoop();
    	} else if (view.getId() == R.id.countdown) {
    		iFabButtonManager.close();
    		addCountdown();
    	}
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		if ((view.getId() == R.id.name) || (view.getId() == R.id.description)) {
			if (focus) {
				iTextWatchedId = view.getId();
				((EditText) view).addTextChangedListener(this);
				((EditText) view).setSelection(((EditText) view).getText().length());
			} else {
				((EditText) view).removeTextChangedListener(this);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Typing before the dataset is loaded is ignored. The loaded text is set while neither
		// field is being watched.
		if (iDataset != null) {
			if (iTextWatchedId == R.id.name) {
				iDataset.setName(s.toString());
			} else if (iTextWatchedId == R.id.description) {
				iDataset.setDescription(s.toString());
			}
		}
	}

    /**
     * Scans backward and counts the ends passed; the begin that takes the counter below zero is
     * the match. For example, in [B,B,c,E,E] from 4: i=3 gives 1, i=1 gives 0, i=0 gives -1, so it
     * returns 0. For a countdown it returns the innermost enclosing begin, and -1 outside any
     * loop.
     */
    private int getLoopBeginFromPosition(int position) {
    	int counter = 0;
    	for (int i=position-1 ; i>=0 ; i--) {
			int type = onItemViewTypeRequired(iDataProvider, i);
    		if (type == LOOP_END_ELEMENT) counter++;
			else if (type == LOOP_BEGIN_ELEMENT) {
				if (--counter < 0) return(i);
			}
    	}
    	return(-1);
    }
    
    /**
     * The mirror of getLoopBeginFromPosition: it scans forward, counting the begins passed, to
     * find the end that closes the loop at this position.
     */
    private int getLoopEndFromPosition(int position) {
    	int counter = 0;
    	for (int i=position+1,l=iDataProvider.getCount() ; i<l ; i++) {
			int type = onItemViewTypeRequired(iDataProvider, i);
    		if (type == LOOP_BEGIN_ELEMENT) counter++;
			else if (type == LOOP_END_ELEMENT) {
				if (--counter < 0) return(i);
			}
    	}
    	return(-1);
    }
    
    /**
     * A begin uses its own Data; an end or a countdown uses its innermost enclosing begin. A loop
     * and its contents therefore share one colour, and anything outside a loop gets the primary
     * circle.
     */
    private int getBackgroundResource(int position) {
    	Data data = null;
    	if (onItemViewTypeRequired(iDataProvider, position) == LOOP_BEGIN_ELEMENT) data = iDataProvider.getItem(position);
    	if (data == null) {
    		int begin = getLoopBeginFromPosition(position);
    		if (begin != -1) data = iDataProvider.getItem(begin);
    		if (data == null) return(R.drawable.circle_primary);
    	}
    	if (! iBackgroundResources.containsKey(data)) {
    		// Colours are assigned lazily the first time a loop is drawn and never reassigned.
    		iBackgroundResources.put(data, LOOP_BACKGROUND_RESOURCES[(++iLastAssignedLoopBackgroundResource)%LOOP_BACKGROUND_RESOURCES.length]);
    	}
    	return(iBackgroundResources.get(data));
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor or a missing result changes nothing.
		if ((resultCode == RESULT_OK) && (data != null)) {
			if (requestCode == ADD_OR_UPDATE_COUNTDOWN_ACTIVITY) {
				// A null focused element means the editor was opened to add a countdown, so one is
				// created here.
				boolean added = (iFocusedElement == null);
				if (iFocusedElement == null) iFocusedElement = new Countdown(null, null, null, null, ApplicationPreferences.COUNTDOWN_DURATION_DEFAULT, null, null);
				((Countdown) iFocusedElement).setName(data.getStringExtra("name"));
				((Countdown) iFocusedElement).setBeginText(data.getStringExtra("begin-text"));
				((Countdown) iFocusedElement).setRunningText(data.getStringExtra("running-text"));
				((Countdown) iFocusedElement).setDoneText(data.getStringExtra("done-text"));
				((Countdown) iFocusedElement).setDuration(data.getLongExtra("duration", ApplicationPreferences.COUNTDOWN_DURATION_DEFAULT));
				((Countdown) iFocusedElement).setNotificationSound(data.getStringExtra("notification-sound"));
				((Countdown) iFocusedElement).setVibrationPattern(data.getStringExtra("vibration-pattern"));
				// A new countdown is appended at the end; an edited countdown is already in the
				// list and is updated in place.
				if (added) iDataProvider.addItem(iFocusedElement);
				redraw();
			} else if (requestCode == UPDATE_LOOP_ACTIVITY) {
				((LoopBegin) iFocusedElement).setName(data.getStringExtra("name"));
				((LoopBegin) iFocusedElement).setEnterText(data.getStringExtra("enter-text"));
				((LoopBegin) iFocusedElement).setExitText(data.getStringExtra("exit-text"));
				((LoopBegin) iFocusedElement).setRepeats(data.getIntExtra("repeats", ApplicationPreferences.LOOP_REPEATS_DEFAULT));
				redraw();
			}
		}
	}

	/**
	 * Reapplies ad visibility when billing availability or the pro-version state changes.
	 */
	private class InAppEventsObserverBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		InAppEventsObserverBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) ||
			    InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
                AdsUtilities.setAdsVisibility(EditCountdownDatasetActivity.this.getActivity(), iAdLoadedListener);
			}
		}
		
		public void enable() {
			enable(new String[] {
                InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED,
                InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED
            });
		}

	}

    /**
     * Falls back to a placeholder string when the name is null or empty.
     */
    public static String getNameString(Context context, CountdownDataset dataset) {
        String name = dataset.getName();
        return (StringUtilities.isEmptyOrNull(name)) ? context.getString(R.string.countdown_dataset_name_none) : name;
    }

    public static String getDescriptionString(Context context, CountdownDataset dataset) {
        String description = dataset.getDescription();
        return (StringUtilities.isEmptyOrNull(description)) ? context.getString(R.string.countdown_dataset_description_none) : description;
    }
	
	/**
	 * Keeps a stack of repeat counts for the open loops and multiplies each countdown's duration
	 * by all of them. For example, a 10 s countdown inside repeats 3 and 2, plus 5 s outside any
	 * loop, gives 10·3·2+5 = 65 s. Any exception returns 0.
	 */
	public static long getDuration(Context context, CountdownDataset dataset) {
		try {
			long total = 0;
			List<Integer> factors = new ArrayList<Integer>();
			for (Element element : dataset.get(context)) {
				if (element instanceof LoopBegin) {
					factors.add(((LoopBegin) element).getRepeats());
				} else if (element instanceof LoopEnd) {
					factors.remove(factors.size()-1);
				} else if (element instanceof Countdown) {
					long duration = ((Countdown) element).getDuration();
					for (Integer factor : factors) duration *= factor;
					total += duration;
				}
			}
			return(total);
		} catch (Exception e) { LogUtilities.show(EditCountdownDatasetActivity.class, e); }
		return(0);
	}
	
	/**
	 * Splits a duration into hours, minutes and seconds, leaves out the parts that are zero and
	 * drops milliseconds. For example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds.
	 */
	public static String getDurationString(Context context, long millis) {
		List<String> strings = new ArrayList<String>();
		Resources resources = context.getResources();
		if (millis >= DateUtils.HOUR_IN_MILLIS) {
			int hours = (int) (millis/DateUtils.HOUR_IN_MILLIS);
			strings.add(resources.getQuantityString(R.plurals.hours, hours, hours));
			millis %= DateUtils.HOUR_IN_MILLIS;
		}
		if (millis >= DateUtils.MINUTE_IN_MILLIS) {
			int minutes = (int) (millis/DateUtils.MINUTE_IN_MILLIS);
			strings.add(resources.getQuantityString(R.plurals.minutes, minutes, minutes));
			millis %= DateUtils.MINUTE_IN_MILLIS;
		}
		if (millis >= DateUtils.SECOND_IN_MILLIS) {
			int seconds = (int) (millis/DateUtils.SECOND_IN_MILLIS);
			strings.add(resources.getQuantityString(R.plurals.seconds, seconds, seconds));
		}
		return(StringUtilities.join(strings, context.getString(R.string.strings_middle_separator), context.getString(R.string.strings_and_separator)));
	}

	/**
	 * Runs doInBackground off the main thread and applies the result in onPostExecute; onFinished
	 * runs on both the completion path and the cancellation path.
	 */
	private class CountdownDataSetLoader extends AsyncTask<Void,Void,Boolean> {

		private List<Element> iElements = null;
		
		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}
		
		/**
		 * A missing or negative id gives a new dataset with an empty list. Edit reuses the stored
		 * dataset, and clone copies its name and description into a new one. If the id is not
		 * found, the element list stays null and the load fails.
		 */
		private boolean doInBackground() {
			try {
				long id = getIntent().hasExtra(EXTRA_DATASET_ID) ? getIntent().getLongExtra(EXTRA_DATASET_ID, -1) : -1;
				ApplicationDatabase.CountdownDataset stored = (id >= 0) ? ApplicationDatabase.get(getBaseContext(), id) : null;
				iDataset = ((! EditCountdownDatasetActivity.ACTION_CLONE.equals(getIntent().getStringExtra(EXTRA_ACTION))) && (id >= 0)) ? stored : new ApplicationDatabase.CountdownDataset();
				if (iDataset != null) {
					if ((stored != null) && (iDataset != stored)) {
						iDataset.setName(stored.getName());
						iDataset.setDescription(stored.getDescription());
					}
				}
				// The element list is null only when an id was given but no stored dataset was
				// found.
				List<Element> elements = (stored != null) ? stored.get(getBaseContext()) : ((id < 0) ? new ArrayList<Element>() : null);
				iElements = elements;
				return(elements != null);
			} catch (Exception e) { LogUtilities.show(this, e); }
			return(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			long start = SystemClock.elapsedRealtime();
			LogUtilities.show(this, "Loading countdown dataset");
			// Wraps the actual load with timing and a log line that says whether the dataset was
			// loaded.
			boolean result = doInBackground();
			LogUtilities.show(this, String.format(((iDataset == null) || (iElements == null)) ? "Countdown dataset data loader task has ended in %d ms but the dataset hasn't loaded" : "Countdown dataset data loaded in %d ms", SystemClock.elapsedRealtime()-start));
			return(result);
		}
		
		protected void onFinished() {
			// Hides the progress dialog and clears the task reference; after that, finish saves
			// normally.
			ProgressDialogViewer.hide(getActivity());
			onDatasetLoaded(this);
		}

		@Override
		protected void onCancelled() {
			onFinished();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A destroyed activity's views are not touched, but onFinished still runs.
			if (! isDestroyed()) {
				if (result) {
					// The list's data changes here on the main thread, where the list reads it.
					iDataProvider.reload(iElements);
					((EditText) findViewById(R.id.name)).setText(iDataset.getName());
					((EditText) findViewById(R.id.description)).setText(iDataset.getDescription());
					redraw();
				} else {
					Toast.makeText(getBaseContext(), R.string.error_loading_countdown_dataset, Toast.LENGTH_LONG).show();
					// finish() closes without saving, as the loading has not ended yet.
					finish();
				}
			}
			onFinished();
		}
		
	}

	/**
	 * Shared row behaviour: a check mark replaces the icon while the row is selected, and the drag
	 * handle is hidden during selection so items cannot be reordered then.
	 */
	private abstract class ElementListItem extends DrawableItem implements OnClickListener, OnLongClickListener {
		private final int iIcon;
		private Element iElement;
		
		ElementListItem(DraggableArrayAdapter adapter, DataProvider dataprovider, View view, int icon) {
			super(adapter, dataprovider, view);
			iIcon = icon;
		}

		@Override
		public View getContainer(View view) {
			return(view.findViewById(R.id.main_layout));
		}

		@Override
		public View getDragHandle(View view) {
			return(view.findViewById(R.id.drag));
		}

		@Override
		public void onBindView(View view, Data data, int position) {
			// Holders are reused, so the bound element is replaced on every bind.
			iElement = (Element) data.object;
			boolean selected = isSelected(iElement);
			((ImageView) view.findViewById(R.id.icon)).setImageResource(selected ? R.drawable.ic_actionbar_check : iIcon);
			((ImageView) view.findViewById(R.id.icon)).setBackgroundResource(selected ? R.drawable.circle_dark_gray : getBackgroundResource(position));
			((ImageView) view.findViewById(R.id.icon)).setOnClickListener(this);
			((ImageView) view.findViewById(R.id.drag)).setVisibility(iSelectedElements.isEmpty() ? View.VISIBLE : View.GONE);
			((RelativeLayout) view.findViewById(R.id.main_layout)).setOnClickListener(this);
			((RelativeLayout) view.findViewById(R.id.main_layout)).setOnLongClickListener(this);
		}

		public Element getElement() {
			return(iElement);
		}
		
		@Override
		public void onClick(View view) {
			if ((view.getId() == R.id.icon) || (view.getId() == R.id.main_layout)) onSelectionChanged(getElement());
		}

		@Override
		public boolean onLongClick(View view) {
			// A long click starts a selection only when none exists; otherwise it returns false.
			if ((view.getId() == R.id.main_layout) && (iSelectedElements.isEmpty())) {
				onSelectionChanged(getElement());
				return(true);
			} else {
				return(false);
			}
		}

	}

	private class CountdownListItem extends ElementListItem implements OnClickListener {
		
		CountdownListItem(DraggableArrayAdapter adapter, DataProvider dataprovider, View view) {
			super(adapter, dataprovider, view, R.drawable.ic_actionbar_countdown);
		}
		
		/**
		 * Picks one of four messages depending on whether the sound and the vibration are null
		 * (default) or set (custom).
		 */
		private String getNotificationSettingsString(Countdown countdown) {
			String sound = countdown.getNotificationSound();
			String vibration = countdown.getVibrationPattern();
			return(getString((sound == null) ?
					((vibration == null) ?
						R.string.countdown_uses_default_notification_settings_and_default_vibration_settings :
						R.string.countdown_uses_default_notification_settings_and_custom_vibration_settings) :
					((vibration == null) ?
						R.string.countdown_uses_custom_notification_settings_and_default_vibration_settings :
						R.string.countdown_uses_custom_notification_settings_and_custom_vibration_settings)));
		}

		@Override
		public void onBindView(View view, Data data, int position) {
			super.onBindView(view, data, position);
			Countdown countdown = (Countdown) getElement();
			((TextView) view.findViewById(R.id.name)).setText(EditCountdownActivity.getNameString(getBaseContext(), countdown));
			((TextView) view.findViewById(R.id.begin_text)).setText(EditCountdownActivity.getBeginTextString(getBaseContext(), countdown));
			((TextView) view.findViewById(R.id.running_text)).setText(EditCountdownActivity.getRunningTextString(getBaseContext(), countdown));
			((TextView) view.findViewById(R.id.countdown_duration)).setText(getString(R.string.countdown_duration_description, EditCountdownActivity.getDurationString(getBaseContext(), countdown)));
			((TextView) view.findViewById(R.id.done_text)).setText(EditCountdownActivity.getDoneTextString(getBaseContext(), countdown));
			((TextView) view.findViewById(R.id.notification_settings)).setText(getNotificationSettingsString(countdown));
		}
		
		@Override
		public void onClick(View view) {
			// With nothing selected, a row click opens the editor; during a selection it toggles
			// the row.
			if ((view.getId() == R.id.main_layout) && iSelectedElements.isEmpty()) updateElement((Countdown) getElement());
			else super.onClick(view);
		}
		
	}
	
	private class LoopBeginElementListItem extends ElementListItem implements OnClickListener {
		
		/**
		 * A begin row shows the enter text and hides the exit text.
		 */
		LoopBeginElementListItem(DraggableArrayAdapter adapter, DataProvider dataprovider, View view) {
			super(adapter, dataprovider, view, R.drawable.ic_actionbar_loop_begin);
		}
		
		@Override
		public void onBindView(View view, Data data, int position) {
			super.onBindView(view, data, position);
			LoopBegin loop = (LoopBegin) getElement();
			((TextView) view.findViewById(R.id.name)).setText(EditLoopActivity.getNameString(getBaseContext(), loop));
			((TextView) view.findViewById(R.id.enter_text)).setText(EditLoopActivity.getEnterTextString(getBaseContext(), loop));
			((LinearLayout) view.findViewById(R.id.enter_text_layout)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.repeats)).setText(EditLoopActivity.getRepeatsString(getBaseContext(), loop));
			((LinearLayout) view.findViewById(R.id.exit_text_layout)).setVisibility(View.GONE);
		}
		
		@Override
		public void onClick(View view) {
			if ((view.getId() == R.id.main_layout) && iSelectedElements.isEmpty()) updateLoop((LoopBegin) getElement());
			else super.onClick(view);
		}
		
	}
	
	private class LoopEndPartListItem extends ElementListItem implements OnClickListener {
		
		/**
		 * An end row shows the data of its matching begin, and clicking it edits that begin.
		 */
		LoopEndPartListItem(DraggableArrayAdapter adapter, DataProvider dataprovider, View view) {
			super(adapter, dataprovider, view, R.drawable.ic_actionbar_loop_end);
		}
		
		@Override
		public void onBindView(View view, Data data, int position) {
			super.onBindView(view, data, position);
			// The begin is found by nesting position, so this needs a matching begin before this
			// end.
			LoopBegin loop = (LoopBegin) getDataProvider().getItem(getLoopBeginFromPosition(position)).object;
			((TextView) view.findViewById(R.id.name)).setText(EditLoopActivity.getNameString(getBaseContext(), loop));
			((LinearLayout) view.findViewById(R.id.enter_text_layout)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.repeats)).setText(EditLoopActivity.getRepeatsString(getBaseContext(), loop));
			((TextView) view.findViewById(R.id.exit_text)).setText(EditLoopActivity.getExitTextString(getBaseContext(), loop));
			((LinearLayout) view.findViewById(R.id.exit_text_layout)).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onClick(View view) {
			if ((view.getId() == R.id.main_layout) && iSelectedElements.isEmpty()) updateLoop((LoopBegin) getDataProvider().getItem(getLoopBeginFromPosition(getPosition(getElement()))).object);
			else super.onClick(view);
		}
		
	}

	/**
	 * Lets the inner and anonymous classes pass this activity where an activity instance is
	 * needed.
	 */
	private EditCountdownDatasetActivity getActivity() {
		return(this);
	}
}
