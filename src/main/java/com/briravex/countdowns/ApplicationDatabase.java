/*
 * Keeps countdown datasets and their ordered elements in a two-table SQLite database, and shares
 * one in-memory CountdownDataset per row id through a static cache. The static get methods read
 * dataset rows and return the cached instance for each id, creating it the first time that id is
 * seen. A dataset's elements are read lazily from the elements table, ordered by position, and
 * handed out as copies. Edits reach the database only through set, which in one transaction saves
 * the dataset row, deletes element rows missing from the new list and saves the rest with their
 * list index as position. A successful set or delete updates the cache and records the update time
 * in preferences.
 */
package com.briravex.countdowns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationDatabase {
	/**
	 * Used both as the failure result compared against database.add and as the id of a dataset or
	 * element that has no row yet; get(Context, long) rejects it as a negative id.
	 */
	public static final long ROW_ID_ERROR = -1;
	
	public static final String DATABASE_NAME = "application";
	
	/**
	 * Maps row id to the shared dataset instance. It is read and written only while this map's own
	 * lock is held, except by clearCache.
	 */
	private static final Map<Long,CountdownDataset> iTimersCache = new HashMap<Long, CountdownDataset>();
	
	/**
	 * One row of the datasets table plus its lazily loaded element list. Mutating methods lock on
	 * the instance, and the cache shares that instance, so an edit made through one reference is
	 * seen by every holder of that id.
	 */
	public static class CountdownDataset {
		protected static final String TABLE_NAME = "datasets";
		
		public static final String _ID = "_id";
		/**
		 * These indexes follow the column order of the datasets table created in
		 * Database.onCreatingDatabase, and the cursor constructor reads by index, so both must
		 * change together.
		 */
		public static final int _ID_ORDER = 0;
		public static final String NAME = "name";
		public static final int NAME_ORDER = 1;
		public static final String DESCRIPTION = "description";
		public static final int DESCRIPTION_ORDER = 2;
		
		private long iId;
		private String iName;
		private String iDescription;
		/**
		 * iUpdated marks name or description changes not yet written; iElementsLoaded tells
		 * whether iElements mirrors the stored elements.
		 */
		private boolean iUpdated, iElementsLoaded;
		private List<Element> iElements;
		
		/**
		 * Built from a datasets row; elements are not read here, so iElements stays null until a
		 * load succeeds.
		 */
		private CountdownDataset(Cursor cursor) throws Exception {
			iId = cursor.getLong(_ID_ORDER);
			iName = cursor.getString(NAME_ORDER);
			iDescription = cursor.getString(DESCRIPTION_ORDER);
			iUpdated = false;
			iElementsLoaded = false;
		}
		
		/**
		 * A dataset with no row yet: it is marked updated so the first set inserts it, and its
		 * element list is empty and already loaded, so set need not query for old elements.
		 */
		public CountdownDataset(final String name, final String description) {
			iId = ROW_ID_ERROR;
			iName = name;
			iDescription = description;
			iElements = new ArrayList<ApplicationDatabase.Element>();
			iUpdated = true;
			iElementsLoaded = true;
		}
		
		public CountdownDataset() { this(null, null); }
		
		public long getId() {
			return iId;
		}
		
		public String getName() {
			return iName;
		}
		
		/**
		 * Marks the dataset changed only when StringUtilities.equals reports a difference, so
		 * setting the same name causes no row update on the next set.
		 */
		public synchronized void setName(final String name) {
			if (! StringUtilities.equals(iName, name)) {
				iName = name;
				iUpdated = true;
			}
		}
		
		public String getDescription() {
			return iDescription;
		}
		
		public synchronized void setDescription(final String description) {
			if (! StringUtilities.equals(iDescription, description)) {
				iDescription = description;
				iUpdated = true;
			}
		}

		/**
		 * Reads this dataset's element rows ordered by position and builds the subclass matching
		 * each row's type column; rows with any other type are skipped. Returns null when the
		 * query gives no cursor, and an empty list when no rows match.
		 */
		private List<Element> loadElements(final Database database) throws Exception {
			Cursor cursor = database.get(Element.TABLE_NAME, String.format("%s=?", Element._DATASET_ID), new String[] { Long.toString(iId) }, String.format("%s ASC", Element.POSITION));
			if (cursor != null) {
				List<Element> elements = null;
				try {
					elements = new ArrayList<ApplicationDatabase.Element>();
					// For an empty cursor isAfterLast is already true, so the loop does not run.
					cursor.moveToFirst();
					while (! cursor.isAfterLast()) {
						switch (cursor.getInt(Element.TYPE_ORDER)) {
							case LoopBegin.TYPE:
								elements.add(new LoopBegin(cursor));
								break;
							case LoopEnd.TYPE:
								elements.add(new LoopEnd(cursor));
								break;
							case Countdown.TYPE:
								elements.add(new Countdown(cursor));
								break;
						}
						cursor.moveToNext();
					}
				} finally { cursor.close(); }
				return elements;
			}
			return null;
		}

		/**
		 * Loads at most once per instance. If the database cannot be opened, iElementsLoaded stays
		 * false and the current iElements, possibly null, is returned, so a later call tries
		 * again.
		 */
		private List<Element> loadElements(final Context context) throws Exception {
			synchronized (this) {
				if (! iElementsLoaded) {
					Database database = new Database(context, false);
					if (database.open()) {
						try {
							iElements = loadElements(database);
							iElementsLoaded = true;
						} finally { database.close(); }
					}
				}
				return iElements;
			}
		}
		
		/**
		 * Copies each element through its copy constructor; a null list yields an empty one, which
		 * is how set stores an empty element list.
		 */
		private List<Element> cloneElements(final List<Element> elements) {
			List<Element> ret = new ArrayList<ApplicationDatabase.Element>();
			if (elements != null) {
				for (Element element : elements) {
					if (element instanceof LoopBegin) ret.add(new LoopBegin((LoopBegin) element));
					else if (element instanceof LoopEnd) ret.add(new LoopEnd((LoopEnd) element));
					else if (element instanceof Countdown) ret.add(new Countdown((Countdown) element));
				}
			}
			return ret;
		}

		/**
		 * Returns copies, so a caller can edit elements freely; changes reach the database and the
		 * shared list only when passed to set. Returns null when the elements could not be loaded.
		 */
		public List<Element> get(final Context context) throws Exception {
			synchronized (this) {
				loadElements(context);
				return (iElementsLoaded ? cloneElements(iElements) : null);
			}
		}
		
		public void load(final Context context) throws Exception {
			loadElements(context);
		}
		
		/**
		 * Writes name and description only when changed. With no id it inserts and takes the new
		 * row id; otherwise it updates by id and counts success only when exactly one row changed.
		 * Unchanged data returns true with nothing written.
		 */
		private boolean save(final Database database) throws Exception {
			if (iUpdated) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(NAME, iName);
				contentValues.put(DESCRIPTION, iDescription);
				if (iId == ROW_ID_ERROR) {
					if ((iId = database.add(CountdownDataset.TABLE_NAME, contentValues)) != ROW_ID_ERROR) iUpdated = false; else return false;
				} else if (database.update(CountdownDataset.TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(iId) }, contentValues) == 1) {
					iUpdated = false;
				} else return false;
			}
			return true;
		}
		
		/**
		 * Matches by row id only, so an element never saved is never found, and a null list
		 * contains nothing.
		 */
		private boolean inList(final List<Element> list, final Element element) {
			if (element.getId() != ROW_ID_ERROR && list != null) {
				for (Element vsElement : list)
					if (vsElement.getId() == element.getId()) return true;
			}
			return false;
		}
		
		/**
		 * Replaces the stored elements with the given list in one transaction. Every return of
		 * false leaves the transaction uncommitted, so the finally block rolls it back; only a
		 * full run commits, replaces the shared list with copies of the argument and updates the
		 * cache.
		 */
		public boolean set(final Context context, final List<Element> elements) throws Exception {
			synchronized (this) {
				Database database = new Database(context, true);
				if (database.open()) {
					try {
						database.beginTransaction();
						if (save(database)) {
							List<Element> dbElements;
							// A loaded shared list already mirrors the stored rows, so it is used
							// to find rows to delete instead of querying again.
							if (iElementsLoaded) dbElements = iElements;
							else dbElements = loadElements(database);
							if (dbElements != null) {
								// Deletes come first: each stored element whose row id is absent
								// from the new list loses its row, and with a null list every
								// stored element is deleted.
								for (Element element : dbElements) {
									if (! inList(elements, element)) {
										if (! element.delete(database)) return false;
									}
								}
								if (elements != null) {
									int count = elements.size();
									// Each element's list index becomes its position; for example,
									// moving an element from index 3 to 0 makes its save rewrite
									// the position column even if no field changed.
									for (int i = 0; i < count; ++i)
										if (! elements.get(i).save(database, iId, i)) return false;
								}
								// Stores copies, so later edits to the caller's objects do not
								// alter the shared list without another set.
								iElements = cloneElements(elements);
								iElementsLoaded = true;
								database.commitTransaction();
								onCountdownDatasetSaved(this);
								return true;
							}
						}
					} finally {
						if (database.inTransaction()) database.rollbackTransaction();
						database.close();
					}
				}
				return false;
			}
		}
		
		/**
		 * Removes the dataset's element rows and then its own row in one transaction; a dataset
		 * with no row returns false. On success the instance becomes an unsaved dataset with an
		 * empty element list, so a later set inserts it again under a new id.
		 */
		public boolean delete(final Context context) throws Exception {
			synchronized (this) {
				Database database = new Database(context, true);
				if (database.open()) {
					try {
						database.beginTransaction();
						if (iId != ROW_ID_ERROR) {
							database.delete(Element.TABLE_NAME, String.format("%s=?", Element._DATASET_ID), new String[] { Long.toString(iId) });
							// The dataset row is only removed once no element of it remains
							List<Element> elements = loadElements(database);
							if (elements != null && elements.isEmpty()) {
								if (database.delete(TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(iId) }) == 1) {
									iId = ROW_ID_ERROR;
									iElements = new ArrayList<ApplicationDatabase.Element>();
									iUpdated = true;
									iElementsLoaded = true;
									database.commitTransaction();
									onCountdownDatasetDeleted(this);
									return true;
								}
							}
						}
					} finally {
						if (database.inTransaction()) database.rollbackTransaction();
						database.close();
					}
				}
				return false;
			}
		}
	}
	
	/**
	 * Common part of an elements row: row id, owning dataset id and position, plus the shared save
	 * and delete logic. Subclasses add their own columns and a type value stored in the type
	 * column, which loadElements uses to pick the class.
	 */
	public static abstract class Element {
		protected static final String TABLE_NAME = "elements";
		
		protected static final String _ID = "_id";
		/**
		 * These indexes follow the column order of the elements table in onCreatingDatabase; the
		 * cursor constructors read by index.
		 */
		protected static final int _ID_ORDER = 0;
		protected static final String _DATASET_ID = "dataset_id";
		protected static final int _DATASET_ID_ORDER = 1;
		protected static final String POSITION = "position";
		protected static final int POSITION_ORDER = 2;
		protected static final String TYPE = "type";
		protected static final int TYPE_ORDER = 3;
		protected static final String NAME = "name";
		protected static final int NAME_ORDER = 4;
		protected static final String BEGIN_TEXT = "begin_text";
		protected static final int BEGIN_TEXT_ORDER = 5;
		protected static final String RUNNING_TEXT = "running_text";
		protected static final int RUNNING_TEXT_ORDER = 6;
		protected static final String DONE_TEXT = "done_text";
		protected static final int DONE_TEXT_ORDER = 7;
		protected static final String DURATION = "duration";
		protected static final int DURATION_ORDER = 8;
		protected static final String REPEATS = "repeats";
		protected static final int REPEATS_ORDER = 9;
		protected static final String NOTIFICATION_SOUND = "notification_sound";
		protected static final int NOTIFICATION_SOUND_ORDER = 10;
		protected static final String VIBRATION_PATTERN = "vibration_pattern";
		protected static final int VIBRATION_PATTERN_ORDER = 11;
		
		private long iId;
		private long iDatasetId;
		private int iPosition;
		/**
		 * Set by subclass setters when a field changes; save writes the row when this is set or
		 * when the dataset or position differs.
		 */
		protected boolean iUpdated;
		
		Element(final Cursor cursor) {
			iId = cursor.getLong(_ID_ORDER);
			iDatasetId = cursor.getLong(_DATASET_ID_ORDER);
			iPosition = cursor.getInt(POSITION_ORDER);
			iUpdated = false;
		}
		
		/**
		 * A copy starts unchanged even if the source had pending edits, so it is rewritten only
		 * when its dataset or position differ or a setter changes it later.
		 */
		Element(final Element element) {
			iId = element.iId;
			iDatasetId = element.iDatasetId;
			iPosition = element.iPosition;
			iUpdated = false;
		}
		
		/**
		 * A new element has no row, no dataset and position -1, and is marked updated, so its
		 * first save always inserts a row.
		 */
		Element() {
			iId = ROW_ID_ERROR;
			iDatasetId = ROW_ID_ERROR;
			iPosition = -1;
			iUpdated = true;
		}
		
		protected long getId() {
			return iId;
		}
		
		protected boolean isUpdated(final int position) {
			return (iUpdated || (iPosition != position));
		}
		
		/**
		 * Does nothing here. The subclasses' copyFrom methods take their own type and copy fields
		 * through the setters, so iUpdated is set only for values that actually change.
		 */
		protected void copyFrom(final Element element) {
			return;
		}
		
		protected abstract boolean save(final Database database, final long datasetId, final int position) throws Exception;

		/**
		 * Adds dataset id, position and type to the subclass's values and writes them only when
		 * something changed. It updates by id when the element already has a row in the same
		 * dataset, otherwise it inserts; for example, an element with row 5 in dataset 2 saved
		 * into dataset 3 gets a new row and id, and row 5 is left untouched. The in-memory dataset
		 * and position are taken over only after the write succeeds.
		 */
		protected boolean save(final Database database, final long datasetId, final int position, final int type, ContentValues contentValues) throws Exception {
			if (iUpdated || (iDatasetId != datasetId) || (iPosition != position)) {
				if (contentValues == null) contentValues = new ContentValues();
				contentValues.put(_DATASET_ID, datasetId);
				contentValues.put(POSITION, position);
				contentValues.put(TYPE, type);
				if (! ((iId != ROW_ID_ERROR && iDatasetId == datasetId) ?
					(database.update(TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(iId) }, contentValues) == 1) :
					((iId = database.add(TABLE_NAME, contentValues)) != ROW_ID_ERROR))) return false;
				iUpdated = false;
				iDatasetId = datasetId;
				iPosition = position;
			}
			return true;
		}
		
		/**
		 * Returns true when the element has no row afterwards: either it never had one, or exactly
		 * one row was deleted by its id.
		 */
		protected boolean delete(Database database) throws Exception {
			if (iId != ROW_ID_ERROR) {
				if (database.delete(TABLE_NAME, String.format("%s=?", _ID), new String[] { Long.toString(iId) }) == 1) {
					iId = ROW_ID_ERROR;
				}
			}
			return (iId == ROW_ID_ERROR);
		}
	}
	
	/**
	 * Marks the start of a loop with a name, enter and exit texts and a repeat count, stored as
	 * type 1.
	 */
	public static class LoopBegin extends Element {
		protected static final int TYPE = 1; 
		
		/**
		 * Enter and exit texts reuse the begin_text and done_text columns of the shared elements
		 * table.
		 */
		protected static final String ENTER_TEXT = BEGIN_TEXT;
		protected static final String EXIT_TEXT = DONE_TEXT; 

		private static final String NAME = "name";
		private static final String REPEATS = "repeats";
		
		private String iName;
		private String iEnterText;
		private String iExitText; 
		private int iRepeats;
		
		LoopBegin(final Cursor cursor) {
			super(cursor);
			iName = cursor.getString(NAME_ORDER);
			iEnterText = cursor.getString(BEGIN_TEXT_ORDER);
			iExitText = cursor.getString(DONE_TEXT_ORDER);
			iRepeats = cursor.getInt(REPEATS_ORDER);
		}
		
		LoopBegin(final LoopBegin loopBegin) {
			super(loopBegin);
			iName = loopBegin.iName;
			iEnterText = loopBegin.iEnterText;
			iExitText = loopBegin.iExitText;
			iRepeats = loopBegin.iRepeats;
		}
		
		LoopBegin(final String name, final String enterText, final String exitText, final int repeats) {
			iName = name;
			iEnterText = enterText;
			iExitText = exitText;
			iRepeats = repeats;
		}
		
		public String getName() {
			return iName;
		}
		
		public void setName(final String name) {
			if (! StringUtilities.equals(iName, name)) {
				iName = name;
				iUpdated = true;
			}
		}

		public String getEnterText() {
			return iEnterText;
		}
		
		public void setEnterText(final String enterText) {
			if (! StringUtilities.equals(iEnterText, enterText)) {
				iEnterText = enterText;
				iUpdated = true;
			}
		}

		public String getExitText() {
			return iExitText;
		}
		
		public void setExitText(final String exitText) {
			if (! StringUtilities.equals(iExitText, exitText)) {
				iExitText = exitText;
				iUpdated = true;
			}
		}

		public int getRepeats() {
			return iRepeats;
		}
		
		public void setRepeats(final int repeats) {
			if (iRepeats != repeats) {
				iRepeats = repeats;
				iUpdated = true;
			}
		}

		/**
		 * Copies field values through the setters and leaves row id, dataset and position
		 * untouched, so only differing values mark the element changed.
		 */
		public void copyFrom(final LoopBegin loopBegin) {
			super.copyFrom(loopBegin);
			setName(loopBegin.iName);
			setEnterText(loopBegin.iEnterText);
			setExitText(loopBegin.iExitText);
			setRepeats(loopBegin.iRepeats);
		}
		
		@Override
		protected boolean save(final Database database, final long datasetId, final int position) throws Exception {
			ContentValues contentValues = new ContentValues();
			contentValues.put(NAME, iName);
			contentValues.put(ENTER_TEXT, iEnterText);
			contentValues.put(EXIT_TEXT, iExitText);
			contentValues.put(REPEATS, iRepeats);
			return save(database, datasetId, position, TYPE, contentValues);
		}
	}
	
	/**
	 * Marks the end of a loop; it has no columns beyond the shared ones and is stored as type 2.
	 */
	public static class LoopEnd extends Element {
		protected static final int TYPE = 2; 

		LoopEnd(final Cursor cursor) {
			super(cursor);
		}
		
		LoopEnd(final LoopEnd loopEnd) {
			super(loopEnd);
		}
		
		LoopEnd() {
		}

		public void copyFrom(final LoopEnd loopEnd) {
			super.copyFrom(loopEnd);
		}
		
		@Override
		protected boolean save(final Database database, final long datasetId, final int position) throws Exception {
			// Passes null, so the shared save builds fresh values holding only dataset id,
			// position and type.
			return save(database, datasetId, position, TYPE, null);
		}
	}

	/**
	 * A single countdown step with texts, a duration, a notification sound and a vibration
	 * pattern, stored as type 3.
	 */
	public static class Countdown extends Element {
		protected static final int TYPE = 3; 
		
		private static final String MULTIPLE_VALUES_SEPARATOR = "%";
		private static final String NAME = "name";
		private static final String BEGIN_TEXT = "begin_text";
		private static final String RUNNING_TEXT = "running_text";
		private static final String DONE_TEXT = "done_text";
		private static final String DURATION = "duration";
		private static final String NOTIFICATION_SOUND = "notification_sound";
		private static final String VIBRATION_PATTERN = "vibration_pattern";
		
		private String iName;
		private String iBeginText;
		private String iRunningText;
		private String iDoneText;
		private long iDuration;
		private String iNotificationSound;
		private String iVibrationPattern;

		Countdown(final Cursor cursor) {
			super(cursor);
			iName = cursor.getString(NAME_ORDER);
			iBeginText = cursor.getString(BEGIN_TEXT_ORDER);
			iRunningText = cursor.getString(RUNNING_TEXT_ORDER);
			iDoneText = cursor.getString(DONE_TEXT_ORDER);
			iDuration = cursor.getLong(DURATION_ORDER);
			iNotificationSound = cursor.getString(NOTIFICATION_SOUND_ORDER);
			iVibrationPattern = cursor.getString(VIBRATION_PATTERN_ORDER);
		}
		
		Countdown(final Countdown countdown) {
			super(countdown);
			iName = countdown.iName;
			iBeginText = countdown.iBeginText;
			iRunningText = countdown.iRunningText;
			iDoneText = countdown.iDoneText;
			iDuration = countdown.iDuration;
			iNotificationSound = countdown.iNotificationSound;
			iVibrationPattern = countdown.iVibrationPattern;
		}
		
		Countdown(final String name, final String beginText, final String runningText, final String doneText, final long duration, final String notificationSound, final String vibrationPattern) {
			iName = name;
			iBeginText = beginText;
			iRunningText = runningText;
			iDoneText = doneText;
			iDuration = duration;
			iNotificationSound = notificationSound;
			iVibrationPattern = vibrationPattern;
		}
		
		public String getName() {
			return iName;
		}
		
		public void setName(final String name) {
			if (! StringUtilities.equals(iName, name)) {
				iName = name;
				iUpdated = true;
			}
		}
		
		public String getBeginText() {
			return iBeginText;
		}
		
		public void setBeginText(final String beginText) {
			if (! StringUtilities.equals(iBeginText, beginText)) {
				iBeginText = beginText;
				iUpdated = true;
			}
		}

		public String getRunningText() {
			return iRunningText;
		}
		
		public void setRunningText(final String runningText) {
			if (! StringUtilities.equals(iRunningText, runningText)) {
				iRunningText = runningText;
				iUpdated = true;
			}
		}

		public String getDoneText() {
			return iDoneText;
		}
		
		public void setDoneText(final String doneText) {
			if (! StringUtilities.equals(iDoneText, doneText)) {
				iDoneText = doneText;
				iUpdated = true;
			}
		}

		public long getDuration() {
			return iDuration;
		}
		
		public void setDuration(final long duration) {
			if (iDuration != duration) {
				iDuration = duration;
				iUpdated = true;
			}
		}
		
		public String getNotificationSound() {
			return iNotificationSound;
		}
		
		public void setNotificationSound(final String notificationSound) {
			if (! StringUtilities.equals(iNotificationSound, notificationSound)) {
				iNotificationSound = notificationSound;
				iUpdated = true;
			}
		}

		public String getVibrationPattern() {
			return iVibrationPattern;
		}
		
		public void setVibrationPattern(final String vibrationPattern) {
			if (! StringUtilities.equals(iVibrationPattern, vibrationPattern)) {
				iVibrationPattern = vibrationPattern;
				iUpdated = true;
			}
		}
		
		/**
		 * Follows the same pattern as LoopBegin.copyFrom: each field goes through its setter, so
		 * only differing values set iUpdated.
		 */
		public void copyFrom(final Countdown countdown) {
			super.copyFrom(countdown);
			setName(countdown.iName);
			setBeginText(countdown.iBeginText);
			setRunningText(countdown.iRunningText);
			setDoneText(countdown.iDoneText);
			setDuration(countdown.iDuration);
			setNotificationSound(countdown.iNotificationSound);
			setVibrationPattern(countdown.iVibrationPattern);
		}
		
		@Override
		protected boolean save(final Database database, final long datasetId, final int position) throws Exception {
			ContentValues contentValues = new ContentValues();
			contentValues.put(NAME, iName);
			contentValues.put(BEGIN_TEXT, iBeginText);
			contentValues.put(RUNNING_TEXT, iRunningText);
			contentValues.put(DONE_TEXT, iDoneText);
			contentValues.put(DURATION, iDuration);
			contentValues.put(NOTIFICATION_SOUND, iNotificationSound);
			contentValues.put(VIBRATION_PATTERN, iVibrationPattern);
			return save(database, datasetId, position, TYPE, contentValues);
		}
	}

	/**
	 * Stores the current time in milliseconds under a preference key after every successful
	 * dataset save or delete.
	 */
	private static void setLastDatabaseUpdateTime() {
		ApplicationPreferences.putLong("last-database-update-time", System.currentTimeMillis());
	}
	
	/**
	 * Registers the instance under its id, so later get calls return this same object. A new
	 * dataset joins the cache only here, after its first successful set.
	 */
	private static void onCountdownDatasetSaved(final CountdownDataset dataset) {
		synchronized (iTimersCache) {
			if (dataset.getId() != ROW_ID_ERROR) iTimersCache.put(dataset.getId(), dataset);
			setLastDatabaseUpdateTime();
		}
	}

	private static void onCountdownDatasetDeleted(final CountdownDataset dataset) {
		synchronized (iTimersCache) {
			// The dataset id is already reset here, so the entry is removed by value
			iTimersCache.values().remove(dataset);
			setLastDatabaseUpdateTime();
		}
	}

	/**
	 * Drops every cached dataset (after a restore), so datasets are read again from the database.
	 * Called while the restore holds the database lock, so the cache's own lock is not taken: a
	 * reader may hold it while waiting for that database lock, and none can fill the cache again
	 * before the restore ends.
	 */
	static void clearCache() {
		iTimersCache.clear();
	}

	/**
	 * Returns the cached instance for the cursor's row id and builds one from the row only if none
	 * exists, so an already cached dataset is not refreshed from the row. Both callers hold the
	 * cache lock while calling this.
	 */
	private static CountdownDataset get(final Cursor cursor) throws Exception {
		final long id = cursor.getLong(CountdownDataset._ID_ORDER);
    	if (! iTimersCache.containsKey(id)) iTimersCache.put(id, new CountdownDataset(cursor));
    	return iTimersCache.get(id);
	}
    
	/**
	 * Negative ids, including ROW_ID_ERROR, return null without opening the database. The cache
	 * lock is held across the read, so concurrent calls for one id end up with the same instance;
	 * an id with no row, or a database that fails to open, yields null.
	 */
	public static CountdownDataset get(final Context context, final long id) throws Exception {
    	if (id >= 0) {
    		synchronized (iTimersCache) {
		    	if (! iTimersCache.containsKey(id)) {
		    		Database database = new Database(context, false);
		    		if (database.open()) {
		    			try {
							Cursor cursor = database.get(CountdownDataset.TABLE_NAME, String.format("%s=?", CountdownDataset._ID), new String[] { Long.toString(id) }, null);
							if (cursor != null) {
								try {
									if (cursor.moveToFirst()) get(cursor);
								} finally { cursor.close(); }
							}
		    			} finally { database.close(); }
		    		}
		    	}
		    	return iTimersCache.get(id);
	    	}
    	}
    	return null;
	}
    
	/**
	 * Lists every dataset row in ascending id order, returning cached instances where they exist.
	 * Returns null when the database cannot be opened or the query gives no cursor; the cache lock
	 * is held only while rows are turned into instances.
	 */
	public static List<CountdownDataset> get(final Context context) throws Exception {
		List<CountdownDataset> datasets = null;
		Database database = new Database(context, false);
		if (database.open()) {
			try {
				Cursor cursor = database.get(CountdownDataset.TABLE_NAME, null, null, String.format("%s ASC", CountdownDataset._ID));
				if (cursor != null) {
					try {
						datasets = new ArrayList<ApplicationDatabase.CountdownDataset>();
						cursor.moveToFirst();
				    	synchronized (iTimersCache) {
							while (! cursor.isAfterLast()) {
								datasets.add(get(cursor));
						        cursor.moveToNext();
							}
				    	}
					} finally { cursor.close(); }
				}
			} finally { database.close(); }
		}
		return datasets;
	}

	/**
	 * Binds EnhancedDatabase to this file's database name and schema version. The read paths
	 * construct it with protectedWrite false, and set and delete construct it with true.
	 */
	private static class Database extends EnhancedDatabase {
		private static final int DATABASE_VERSION = 1;

		Database(final Context context, boolean protectedWrite) {
			super(context, DATABASE_NAME, DATABASE_VERSION, protectedWrite);
		}

	    @Override
	    protected void onCreatingDatabase(SQLiteDatabase database) {
			LogUtilities.show(Database.class, "Creating database tables");
			// The datasets table holds an autoincrement id and the name and description columns,
			// in the order of the _ORDER constants.
			database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s STRING)",
				CountdownDataset.TABLE_NAME,
				CountdownDataset._ID,
				CountdownDataset.NAME,
				CountdownDataset.DESCRIPTION));
			// All element kinds share one row shape, so the columns a type does not write keep
			// their default: null, except repeats, which defaults to 1.
			database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s INTEGER, %s STRING, %s STRING, %s STRING, %s STRING, %s INTEGER, %s INTEGER DEFAULT %d, %s STRING, %s STRING)",
				Element.TABLE_NAME,
				Element._ID,
				Element._DATASET_ID,
				Element.POSITION,
				Element.TYPE,
				Element.NAME,
				Element.BEGIN_TEXT,
				Element.RUNNING_TEXT,
				Element.DONE_TEXT,
				Element.DURATION,
				Element.REPEATS, 1,
				Element.NOTIFICATION_SOUND,
				Element.VIBRATION_PATTERN));
			LogUtilities.show(Database.class, "Database tables created");
		}

		/**
		 * Empty: schema version 1 defines no migration steps.
		 */
		@Override
	    protected void onUpgradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
		}

		@Override
	    protected void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
		
		@Override
		public long add(final String tableName, final ContentValues contentValues) throws Exception {
			return super.add(tableName, contentValues);
		}
		
		@Override
		public int update(final String tableName, final String whereClause, final String[] whereArgs, final ContentValues contentValues) throws Exception {
			return super.update(tableName, whereClause, whereArgs, contentValues);
		}
		
		@Override
		public int delete(final String tableName, final String whereClause, final String[] whereArgs) throws Exception {
			return super.delete(tableName, whereClause, whereArgs);
		}
		
		@Override
		public Cursor get(final String tableName, final String whereClause, final String[] whereArgs, final String sortOrder) throws Exception {
			return super.get(tableName, whereClause, whereArgs, sortOrder);
		}

	}
	
}
