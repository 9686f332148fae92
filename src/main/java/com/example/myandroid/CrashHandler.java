package com.example.myandroid;

import android.util.Log;

/**
* Uncaught exception handler that writes the details to the log, then exits.
*/

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Saves state and writes the whole cause chain to the app log before ending the activity.
	 */
	final CellTracker tracker;
	CrashHandler (CellTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public final void uncaughtException(Thread t, Throwable ex) {
		try {
			// State is saved first so it survives even if log writing fails.
			tracker.saveState("crash");
			tracker.appendLog("CellTracker " + tracker.versionString() + "\n\n");
			Throwable e = ex;
			// Walks getCause() so every nested cause gets its own stack dump.
			while (e != null) {
				if (e == ex)
					tracker.appendLog ("Unhandled exception: ");
				else
					tracker.appendLog ("Caused by: ");
				tracker.appendLog(e + "\n\n");
				StackTraceElement[] stack = e.getStackTrace();
				for (StackTraceElement ste:stack) {
					tracker.appendLog (ste.getFileName() + ":" + ste.getLineNumber() + ">> " +  ste.getMethodName() + "()\n");
				}
				tracker.appendLog ("\n");
				e = e.getCause();
			} 

			tracker.flushLog();
		} catch (Exception x) {
			Log.e ("Unhandled exception", "Exception", x);
		}
		if (CellTracker.logToFile && tracker.logStream != null) 
			tracker.writeLogFile ("// Uncaught Exception " + ex + " wrote to " + tracker.logFileName + "\n"); 
		// Always reached, whether logging succeeded or not.
		tracker.finish (null, UpdateReason.EXIT);
	}
}
