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
		// Runs on the handler's thread and reads mmapResult that the worker set before posting.
		CellTracker.handleMmapResult(request.tracker, request.tracker.mmapResult, request.withDetails);
		// A result of 0 counts as success for the follow-up step.
		CellTracker.afterMmap(request.tracker, request.tracker.mmapResult == 0, request.tracker.mmapFlag);
	}
}
