/*
 * Runs on the tracker's handler after an external IP lookup and calls updateLine8.
 */
package com.example.myandroid;

final class ExternalIpCallback implements Runnable {
	final ExternalIpFetcher fetcher;
	ExternalIpCallback(ExternalIpFetcher fetcher) {
		this.fetcher = fetcher;
	}
	@Override
	public final void run() {
		fetcher.tracker.updateLine8();
	}
}
