package com.example.myandroid;

/**
* Terminates the process after running pending finalizers.
*/

final class ExitTask implements Runnable {
	final CellTracker tracker;
	ExitTask (CellTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public final void run() {
		// Finalizers run before exit; the process always ends with status 0.
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}

}
