/*
 * Writes a crash report for an uncaught exception through the tracker's crash-file methods, then
 * shuts the app down. The file gets a version header, then each throwable in the cause chain with
 * its stack frames as file, line and method. If writing the report throws, the error is only
 * logged. Exit still follows.
 */
package com.example.myandroid;

import android.util.Log;

/**
* Uncaught exception handler that writes the details to the log, then exits.
*/

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	final CellTracker tracker;
	CrashHandler (CellTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public final void uncaughtException(Thread t, Throwable ex) {
		try {
			tracker.setupCrashFile("crash");
			tracker.writeCrashString("CellTracker " + tracker.getVersionInfo() + "\n\n");
			Throwable e = ex;
			// Walks the cause chain until getCause returns null; only the first throwable is
			// labelled as unhandled.
			while (e != null) {
				if (e == ex)
					tracker.writeCrashString ("Unhandled exception: ");
				else
					tracker.writeCrashString ("Caused by: ");
				tracker.writeCrashString(e + "\n\n");
				StackTraceElement[] stack = e.getStackTrace();
				for (StackTraceElement ste:stack) {
					tracker.writeCrashString (ste.getFileName() + ":" + ste.getLineNumber() + ">> " +  ste.getMethodName() + "()\n");
				}
				tracker.writeCrashString ("\n");
				e = e.getCause();
			} 

			tracker.closeCrashFile();
		} catch (Exception x) {
			Log.e ("Unhandled exception", "Exception", x);
		}
		// Records the crash file's name in the cell stream only when cell writing is on and the
		// stream is open.
		if (CellTracker.cellWriteEnabled && tracker.cellStream != null) 
			tracker.writeCellString ("// Uncaught Exception " + ex + " wrote to " + tracker.crashFileName + "\n"); 
		tracker.exitApp (null, UpdateReason.EXIT);
	}
}
