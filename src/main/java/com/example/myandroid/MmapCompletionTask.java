package com.example.myandroid;

/**
* Called as a runnable in the main thread to handle the result of the
* MMAP request.
*/

final class MmapCompletionTask implements Runnable {
	final MmapRequest request;
	MmapCompletionTask(MmapRequest request) {
		this.request = request;
	}
	@Override
	public final void run() {
		// Runs on the handler's thread and reads mmapStatus that the worker set before posting.
		request.tracker.updateLine7(request.tracker.mmapStatus, request.gsmCase);
		// A result of 0 counts as success for the follow-up step.
		request.tracker.showMmapOverlay(request.tracker.mmapStatus == 0, request.tracker.sector);
	}
}
