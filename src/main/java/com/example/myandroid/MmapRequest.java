package com.example.myandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
* Perform an MMAP request in a separate thread from the main activity, and post the
* handling of the result back to the main thread.  Failures set a negative mmapStatus code.
*/

final class MmapRequest implements Runnable {
	final CellTracker tracker;
	final int mcc, mnc, lac, cellId;
	final boolean gsmCase;
	MmapRequest (CellTracker tracker, int mcc, int mnc, int lac, int cellId, boolean gsmCase){
		this.tracker = tracker;
		this.mcc = mcc; this.mnc = mnc; this.lac =lac; this.cellId = cellId; this.gsmCase = gsmCase;
	}

	@Override
	public final void run() {
		// Runs off the main thread; the result is reported through tracker.mmapStatus, negative on
		// failure.
		HttpURLConnection conn = null;

		InputStream is = null;
		OutputStream os = null;
		try {
			final URL url = new URL(tracker.mmapUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Times out after 5 s to connect and 8 s per read, instead of blocking the worker
			// thread indefinitely.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(8000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			os = conn.getOutputStream();
			// The request body must be fully written before getInputStream(), which sends it and
			// waits for the reply.
			tracker.writeMmapRequest(os, mcc, mnc, lac, cellId, gsmCase);
			is = conn.getInputStream();
			tracker.mmapStatus = tracker.readMmapReply(is);
		} catch( SocketTimeoutException sx ) {
			tracker.mmapStatus = -2;
			Log.e("mmapRequest", "HTTP MMAP socket timeout exception " + sx);
		} catch (MalformedURLException mx){
			tracker.mmapStatus = -3;
			Log.e("mmapRequest", "HTTP MMAP malformed URL exception " + mx);
		} catch (ProtocolException px) {
			tracker.mmapStatus = -4;
			Log.e("mmapRequest", "HTTP MMAP protocol exception " + px);
		} catch (IOException ioe) {
			tracker.mmapStatus = -5;
			Log.e("mmapRequest", "HTTP MMAP I/O exception " + ioe);
		} finally {
			// An exception while closing is logged and does not prevent the completion task from
			// being posted.
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				if (conn != null)
					conn.disconnect();
			} catch (IOException ix) {
				Log.e ("mmapRequest", "HTTP MMAP closing exception " + ix);
			}
			// Call into the activity in its own thread to avoid threading
			// conflicts in using the main UI thread.
			final MmapCompletionTask completionTask = new MmapCompletionTask(this);
			// Posted from finally so the main thread always gets a completion, even after a
			// failure.
			tracker.handler.post(completionTask);
		}

	}

}
