/*
 * Wraps an SQLite database opened through an inner SQLiteOpenHelper and lets subclasses insert,
 * update, delete and query rows, with each data method throwing unless open() has succeeded.
 * Creation and version changes go to the subclass's abstract hooks. Successful writes mark the
 * database as changed. Outside a transaction, or at commit, that posts a notifier to the Handler
 * made by initialize(), which calls observers registered through other instances of the same
 * concrete class. A static list of open instances, guarded by its own monitor, lets acquireLock
 * run work only when no database is open.
 */
package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public abstract class EnhancedDatabase {
	public final static String ROW_ID = "_id";
	/**
	 * insert returns -1 on failure; add() compares against this value to decide whether anything
	 * changed.
	 */
	public final static long ROW_ID_ERROR = -1;
	public final static int ROW_ID_ORDER = 0;
	
	/**
	 * Shared by all instances and created once by initialize(). The constructor requires it, so
	 * observer notifications always run on this Handler's thread.
	 */
	private static Handler iHandler = null;
	/**
	 * Instances currently open: open() adds to it, close() removes from it, and acquireLock() only
	 * proceeds when it is empty.
	 */
	private static List<EnhancedDatabase> iOpenedDatabases = new ArrayList<EnhancedDatabase>();
	private static List<DatabaseChangedListenerData> iObservers = new ArrayList<DatabaseChangedListenerData>();
	
	protected SQLiteDatabase iSQLiteDatabase;
	private DatabaseHelper iDatabaseHelper;
	private boolean iCanWrite;
	/**
	 * Set by each successful write and cleared when observers are posted, so a commit notifies
	 * only if its transaction changed something.
	 */
	private boolean iDatabaseUpdated;
	private DatabaseNotifier iDatabaseNotifier = new DatabaseNotifier();
	
	public EnhancedDatabase(Context context, String name, int version, boolean canWrite) {
		// Fails fast, because callObservers() posts to iHandler and would otherwise fail on the
		// first write.
		if (iHandler == null) throw new Error("Please, call 'initialize' at Application.onCreate");
		iDatabaseHelper = new DatabaseHelper(context, name, version);
		// Write-ahead logging starts off on API 16 and later; subclasses can turn it on through
		// setWriteAheadLoggingEnabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iDatabaseHelper.setWriteAheadLoggingEnabled(false);
		iSQLiteDatabase = null;
		iCanWrite = canWrite;
		LogUtilities.show(this, "Class created");
	}
	
	protected void setWriteAheadLoggingEnabled(boolean writeAheadLoggingEnabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iDatabaseHelper.setWriteAheadLoggingEnabled(writeAheadLoggingEnabled);
	}
	
	protected long add(String table, ContentValues values) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		long result = iSQLiteDatabase.insert(table, null, values);
		// Only a real row id counts as a change; a failed insert notifies no one.
		if (result != ROW_ID_ERROR) databaseUpdated();
		return result;
	}
	
	protected int update(String table, String whereClause, String[] whereArgs, ContentValues values) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = iSQLiteDatabase.update(table, values, whereClause, whereArgs);
		if (result > 0) databaseUpdated();
		return result;
	}
	
	protected boolean update(String table, long rowid, ContentValues values) throws Exception {
		// For example, rowid 42 becomes the clause "_id=?" with argument "42"; the result is true
		// when at least one row was updated.
		return update(table, String.format("%s=?", ROW_ID), new String[] { Long.toString(rowid) }, values) != 0;
	}
	
	protected int delete(String table, String whereClause, String[] whereArgs) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = iSQLiteDatabase.delete(table, whereClause, whereArgs);
		if (result > 0) databaseUpdated();
		return result;
	}

	protected int delete(String table) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = iSQLiteDatabase.delete(table, null, null);
		if (result > 0) databaseUpdated();
		return result;
	}
	
	protected Cursor get(String table, String orderBy) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		// The first argument requests DISTINCT, so identical rows appear once; all columns are
		// returned.
		return iSQLiteDatabase.query(true ,table, null, null, null, null, null, orderBy, null);
	}
	
	protected Cursor get(String table) throws Exception {
		return get(table, null);
	}
	
	protected Cursor get(String table, String whereClause, String[] whereArgs, String orderBy) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		return iSQLiteDatabase.query(true, table, null, whereClause, whereArgs, null, null, orderBy, null);
	}
	
	protected Cursor get(String table, String whereClause, String[] whereArgs) throws Exception {
		return get(table, whereClause, whereArgs, null);
	}
	
	protected int count(String table, String whereClause, String[] whereArgs) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = 0;
		// Because the query is DISTINCT, identical rows are counted once. A read failure is logged
		// and gives 0, and the cursor is closed either way.
		Cursor cursor = iSQLiteDatabase.query(true, table, null, whereClause, whereArgs, null, null, null, null);
		if (cursor != null) {
			try { result = cursor.getCount(); } catch (Exception e) { LogUtilities.show(this, e); }
			finally { cursor.close(); }
		}
		return result;
	}
	
	protected boolean exists(String table, String whereClause, String[] whereArgs) throws Exception {
		return count(table, whereClause, whereArgs) != 0;
	}
	
	protected int sum(String table, String field, String whereClause, String[] whereArgs) throws Exception {
		if (! isOpened()) throw new Exception("Database isn't opened");
		int result = 0;
		Cursor cursor = null;
		// Table, field and clause go into the SQL text as given; only whereArgs are bound. A read
		// error is logged and 0 is returned.
		if (whereClause == null) cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s", field, table), null);
		else cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s WHERE %s", field, table, whereClause), whereArgs);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			} catch (Exception e) { LogUtilities.show(this, e); }
			finally { cursor.close(); }
		}
		return result;
	}
	
	public boolean open() throws Exception {
		synchronized(iOpenedDatabases) {
			LogUtilities.show(this, "Opening database");
			// An instance that is already open returns true without being registered again.
			if (iSQLiteDatabase != null) return true;
			if (iCanWrite) iSQLiteDatabase = iDatabaseHelper.getWritableDatabase();
			else iSQLiteDatabase = iDatabaseHelper.getReadableDatabase();
			// Changes from an earlier session must not trigger a notification on the first commit.
			iDatabaseUpdated = false;
			if (isOpened()) {
				iOpenedDatabases.add(this);
				return true;
			} else return false;
		}
	}
	
	public void close() {
		synchronized(iOpenedDatabases) {
			if (isOpened()) {
				LogUtilities.show(this, "Closing database");
				// The finally block clears the handle and unregisters even if closing throws, so
				// isOpened() turns false and acquireLock() can succeed.
				try {
					iDatabaseHelper.close();
					iSQLiteDatabase.close();
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					iSQLiteDatabase = null;
					iOpenedDatabases.remove(this);
				}
			}
		}
	}
	
	public boolean isOpened() {
		return (iSQLiteDatabase != null);
	}
	
	public boolean isOpened(boolean write) {
		return ((iSQLiteDatabase != null) && (iCanWrite == write));
	}
	
	public void beginTransaction() throws Exception {
		synchronized(this) {
			// A call made while already in a transaction is ignored rather than nested, so one
			// commit or rollback ends the whole transaction.
			if (isOpened() && (! inTransaction())) {
				LogUtilities.show(this, "Starting transaction");
				iSQLiteDatabase.beginTransaction();
			}
		}
	}
	
	public boolean inTransaction() {
		synchronized(this) {
			return (isOpened() && iSQLiteDatabase.inTransaction());
		}
	}

	public void commitTransaction() throws Exception {
		synchronized(this) {
			if (isOpened() && inTransaction()) {
				LogUtilities.show(this, "Commiting transaction");
				iSQLiteDatabase.setTransactionSuccessful();
				iSQLiteDatabase.endTransaction();
				// Notifications deferred by databaseUpdated() during the transaction are posted
				// here, once per commit.
				if (iDatabaseUpdated) callObservers();
			}
		}
	}
	
	public void rollbackTransaction() {
		synchronized(this) {
			synchronized(this) {
				if (isOpened() && inTransaction()) {
					LogUtilities.show(this, "Rolling back transaction");
					iSQLiteDatabase.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Inside a transaction the notification waits for commitTransaction; otherwise it is posted
	 * right away.
	 */
	private synchronized void databaseUpdated() {
		iDatabaseUpdated = true;
		if (! inTransaction()) callObservers();
	}
	
	private void _callObservers() {
		synchronized(iObservers) {
	    	// Only observers registered through an instance of the same concrete subclass are
	    	// called, and those registered through the instance that made the change are skipped.
	    	for (int i = iObservers.size()-1; i >= 0; i--) {
	    		DatabaseChangedListenerData data = iObservers.get(i);
	    		if (data.database.getClass().equals(getClass())) {
	    			if (data.database != this) data.observer.onDatabaseChangedListener();
	    		}
	    	}
		}
    }
	
	private void callObservers() {
		// Clearing the flag before posting means later writes set it again and get their own
		// notification. Observers run later on the Handler's thread, not inside the write.
		iDatabaseUpdated = false;
		iHandler.post(iDatabaseNotifier);
    }
	
	public void addObserver(OnDatabaseChangedListener o) {
		synchronized(iObservers) {
			if (o != null) {
				int i, max;
				for (i = 0, max = iObservers.size(); i < max; i++) {
					// This is an identity check: a listener already registered through any
					// instance is not added a second time.
					if (iObservers.get(i).observer == o) return;
				}
				iObservers.add(new DatabaseChangedListenerData(o,this));
			}
		}
	}
	
	public void removeObserver(OnDatabaseChangedListener o) {
		synchronized(iObservers) {
			for (int i = iObservers.size()-1; i >= 0; i--) {
				DatabaseChangedListenerData data = iObservers.get(i);
				if (data.observer == o) {
					iObservers.remove(data);
					break;
				}
			}
		}
	}
	
	/**
	 * This holds the same monitor as open() and close(), so no database can be opened or closed
	 * while the callback runs. It returns false without calling the callback if any instance is
	 * open, and true when the callback is null.
	 */
	public static boolean acquireLock(OnDatabaseLockAcquiredCallback callback) {
		synchronized(iOpenedDatabases) {
			if (iOpenedDatabases.isEmpty()) {
				if (callback != null) return callback.onDatabaseLockAcquired();
				else return true;
			} else return false;
		}
	}
	
	public static interface OnDatabaseChangedListener {
		public void onDatabaseChangedListener();
	}
	
	private class DatabaseChangedListenerData {
		public final OnDatabaseChangedListener observer;
		public final EnhancedDatabase database;
		
		DatabaseChangedListenerData(OnDatabaseChangedListener observer, EnhancedDatabase database) {
			this.observer = observer;
			this.database = database;
		}
	}
	
	public static interface OnDatabaseLockAcquiredCallback {
		public boolean onDatabaseLockAcquired();
	}
	
	protected abstract void onCreatingDatabase(SQLiteDatabase database);
	protected abstract void onUpgradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion);
	protected abstract void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

	/**
	 * Its callbacks run during getWritableDatabase or getReadableDatabase inside open(), so the
	 * hooks get the raw SQLiteDatabase before iSQLiteDatabase is assigned.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogUtilities.show(this, "Creating tables");
			EnhancedDatabase.this.onCreatingDatabase(db);
			LogUtilities.show(this, "Tables created");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtilities.show(this, "Updating tables");
			EnhancedDatabase.this.onUpgradingDatabase(db, oldVersion, newVersion);
			LogUtilities.show(this, "Tables updated");
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtilities.show(this, "Updating tables");
			EnhancedDatabase.this.onDowngradingDatabase(db, oldVersion, newVersion);
			LogUtilities.show(this, "Tables updated");
		}
	}
	
	private class DatabaseNotifier implements Runnable {
		@Override
		public void run() {
			EnhancedDatabase.this._callObservers();
	    }
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run from the main thread
	 * before any instance is created. Later calls keep the first Handler.
	 */
	public static void initialize(Context context) {
		if (iHandler == null) iHandler = new Handler();
	}
}
