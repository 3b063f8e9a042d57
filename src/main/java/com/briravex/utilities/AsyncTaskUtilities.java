/*
 * Keeps the choice of executor in one place, so every task started through it runs alongside the
 * others.
 */
package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	
	/**
	 * Runs the task in parallel with any other, on the shared thread pool rather than the default
	 * serial executor. Every task takes Void parameters; typing them here makes the empty argument
	 * array a Void[] even when a raw AsyncTask is passed.
	 */
	public static void execute(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
