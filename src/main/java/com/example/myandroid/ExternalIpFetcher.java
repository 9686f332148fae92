/*
 * Fetches the public address by an HTTP GET to tracker.externalIpUrl, with a 5 s connect timeout
 * and an 8 s read timeout. The body is stored in tracker.externalIp only when its declared length
 * is known and under 1024 bytes. Protocol and I/O failures are only logged, so externalIp keeps
 * its old value. In every outcome the finally block shuts down the client and posts an
 * ExternalIpCallback to the tracker's handler.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class ExternalIpFetcher implements Runnable {
	final CellTracker tracker;

	ExternalIpFetcher (CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void run() {
		HttpResponse httpResponse = null;
		HttpClient hc = null;
		try {
			HttpGet httpGet = new HttpGet(tracker.externalIpUrl);
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			hc = new DefaultHttpClient(httpParameters);
			httpResponse = hc.execute(httpGet);
			if (CellTracker.DEBUG)
				Log.w ("currentIP", "Status Line " + httpResponse.getStatusLine().toString());
			HttpEntity httpEntity = httpResponse.getEntity();
			if (CellTracker.DEBUG)
				Log.w("currentIP", "Entity " + httpEntity);
			if (httpEntity != null) {
				long len = httpEntity.getContentLength();
				if (CellTracker.DEBUG) 
					Log.w("currentIP", "Entity length " + len);
				// getContentLength gives -1 when the length is unknown; such replies, and ones of
				// 1024 bytes or more, are logged rather than stored.
				if (len != -1 && len < 1024) {
					tracker.externalIp = EntityUtils.toString(httpEntity);
					if (CellTracker.DEBUG)
						Log.w("currentIP", "External IP " + tracker.externalIp);
				} else {
					Log.w("currentIP", "Response too long or error: " + EntityUtils.toString(httpEntity));
				}
			} else {
				Log.e("currentIP", "Entity NULL " + httpResponse.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			Log.e("currentIP", "Client Protocol Exception in getting external IP " + e);
		} catch (IOException e) {
			Log.e("currentIP", "I/O Exception in getting external IP " + e);
		} finally {
			// hc is still null if the failure happened before the client was built.
			if (hc != null) hc.getConnectionManager().shutdown();
			// Posting from finally means the display refresh runs after failed lookups too.
			tracker.handler.post(new ExternalIpCallback(this));
		}
	}
}
