/*
 * Backs up or restores the app's preferences and database files on a background thread while
 * holding the database lock. doInBackground passes this object to EnhancedDatabase.acquireLock as
 * its lock callback, and onDatabaseLockAcquired dispatches on iOperation. onBackupRequired zips a
 * serialized preferences file with every file whose name starts with the database name.
 * onRestoreRequired unpacks the archive into the app's data directory, with onEntryFileLocated and
 * onEntryFileRestored choosing the entries and applying the preferences. Flags set during that
 * work decide the result, which is broadcast with ACTION_OPERATION_ENDED.
 */
package com.briravex.countdowns;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ZipFileUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BackupAppDataAsyncTask extends AsyncTask<Void, Void, Boolean> implements EnhancedDatabase.OnDatabaseLockAcquiredCallback, ZipFileUtilities.OnWorkingWithEntryFile {
	public static final String ACTION_BACKUP_RESTORED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_RESTORED";
	public static final String ACTION_OPERATION_ENDED = BackupAppDataAsyncTask.class.getName() + ".BACKUP_ENDED";
	
	public static final String EXTRA_OPERATION = "operation";
	public static final String EXTRA_RESULT = "result";
	
	public static final int BACKUP_DATA = 1;
	public static final int RESTORE_DATA = 2;
	
	private final Context iContext;
	protected final File iFile;
	protected final int iOperation;
	private final boolean iOperateAppSettings, iOperateAppDatabases;
	/**
	 * Set while the operation runs and checked in doInBackground: every requested part must have
	 * been found or written for the task to report success.
	 */
	private boolean iAppSettingsOperated = false, iAppDatabasesOperated = false;
	private int iRestoredFilesCount = 0;
	
	/**
	 * The two-argument form always backs up both settings and databases; the four-argument form
	 * always restores, and the caller chooses which parts.
	 */
	public BackupAppDataAsyncTask(Context context, File file) { this(context, file, BACKUP_DATA, true, true); }
	public BackupAppDataAsyncTask(Context context, File file, boolean operateAppSettings, boolean operateAppDatabases) { this(context, file, RESTORE_DATA, operateAppSettings, operateAppDatabases); }
	
	public BackupAppDataAsyncTask(Context context, File file, int operation, boolean operateAppSettings, boolean operateAppDatabases) {
		iContext = context;
		iFile = file;
		iOperation = operation;
		iOperateAppSettings = operateAppSettings;
		iOperateAppDatabases = operateAppDatabases;
	}
	
	protected Context getContext() { return iContext; }
	
	private boolean onBackupRequired() throws Exception {
		boolean result = true;
		// The temp file holds the serialized preferences only until zipping ends; the finally
		// block deletes it on every path.
		File preferencesFile = File.createTempFile("preferences", null);
		try {
			Map<String, String> files = new HashMap<String, String>();
			if (iOperateAppSettings) {
				if (ApplicationPreferences.backup(getContext(), preferencesFile.getPath())) {
					// Stored as files/preferences.xml although its content is Java-serialized, not
					// XML; onEntryFileLocated matches this same entry name.
					files.put("files/preferences.xml", preferencesFile.getPath());
					iAppSettingsOperated = true;
				} else throw new Exception("Can't backup preferences");
			}
			if (iOperateAppDatabases) {
				File[] fileList = getContext().getDatabasePath(ApplicationDatabase.DATABASE_NAME).getParentFile().listFiles();
				if (fileList != null) {
					for (File file : fileList) {
		 				if (file.getName().startsWith(ApplicationDatabase.DATABASE_NAME)) {
		 					files.put(String.format("databases/%s", file.getName()), file.getPath());
		 					// Every file with the name prefix goes into the archive, but only the
		 					// exact database file sets iAppDatabasesOperated.
		 					iAppDatabasesOperated |= file.getName().equals(ApplicationDatabase.DATABASE_NAME);
		 				}
					}
				}
			}
			// The old archive is deleted and its parent directory created before the zip is
			// written; the backup time is stamped only when the new archive also passes isValid.
			iFile.delete();
			iFile.getParentFile().mkdirs();
			result = ZipFileUtilities.createZip(iFile.getPath(), files);
			if (result) result &= ZipFileUtilities.isValid(iFile);
			if (result) ApplicationPreferences.putLong(ApplicationPreferences.LAST_APP_DATA_BACKUP_TIME_KEY, System.currentTimeMillis());
		} catch (Exception e) {
			LogUtilities.show(this, e);
			result = false;
		} finally {
			preferencesFile.delete();
		}
		return result;
	}
	
	@Override
	public boolean onEntryFileLocated(String zipPath, String entryName) {
		// Each recognised entry is counted even when its part was not requested; the return value
		// tells the unpacker whether to extract it, and unknown entries are not extracted.
		if (entryName.equals("files/preferences.xml")) {
			++iRestoredFilesCount;
			iAppSettingsOperated = true;
			return iOperateAppSettings;
		} else if (entryName.equals(String.format("databases/%s", ApplicationDatabase.DATABASE_NAME))) {
			++iRestoredFilesCount;
			iAppDatabasesOperated = true;
			return iOperateAppDatabases;
		} else if (entryName.startsWith(String.format("databases/%s-", ApplicationDatabase.DATABASE_NAME))) {
			++iRestoredFilesCount;
			return iOperateAppDatabases;
		} else return false;
	}

	@Override
	public boolean onEntryFileRestored(String zipPath, String entryName) {
        if (entryName.equals("files/preferences.xml")) {
        	// The extracted preferences file is applied through ApplicationPreferences.restore and
        	// then deleted; other entries need no further step.
        	boolean result = ApplicationPreferences.restore(getContext(), zipPath);
        	(new File(zipPath)).delete();
        	return result;
		} else  return true;
	}
	
	private boolean onRestoreRequired() {
		boolean result = ZipFileUtilities.isValid(iFile);
		if (result) result &= ZipFileUtilities.unpackZip(iFile.getPath(), getContext().getFilesDir().getParentFile().getPath(), this);
		// At least two recognised entries are required, e.g. preferences plus the main database;
		// an archive holding only files/preferences.xml counts 1 and fails.
		if (result) result &= iRestoredFilesCount >= 2;
		// Broadcast whether or not the restore succeeded.
		getContext().sendBroadcast(new Intent(ACTION_BACKUP_RESTORED));
		return result;
	}
	
	@Override
	public boolean onDatabaseLockAcquired() {
		try {
			if (iOperation == BACKUP_DATA) return onBackupRequired();
			else if (iOperation == RESTORE_DATA) return onRestoreRequired();
		} catch (Exception e) { LogUtilities.show(this, e); }
		return false;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		long t0 = System.currentTimeMillis();
		boolean result = true;
		// When neither part is requested, no lock is taken and the result stays true.
		if (iOperateAppSettings || iOperateAppDatabases) {
			result &= EnhancedDatabase.acquireLock(this);
			if (iOperateAppSettings) result &= iAppSettingsOperated;
			if (iOperateAppDatabases) result &= iAppDatabasesOperated;
		}
		getContext().sendBroadcast(new Intent(ACTION_OPERATION_ENDED).putExtra(EXTRA_OPERATION, iOperation).putExtra(EXTRA_RESULT, result));
		LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - t0));
		return result;
	}

}
