package com.briravex.utilities;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtilities {

	/**
	 * Runs the task on the thread pool, so tasks run in parallel instead of one after another as
	 * AsyncTask.execute does since HONEYCOMB.
	 */
	public static void execute(AsyncTask<Void, ?, ?> task) {
		// executeOnExecutor exists only from HONEYCOMB; before it, execute already ran tasks in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else task.execute();
	}

}
