/*
 * Keeps the markers for an ItemizedOverlay in a list and shows a toast when one is tapped. Each
 * add or remove clears the focused index and calls populate, and the overlay then rebuilds its
 * items through size and createItem. These methods synchronize on the overlay so the list does not
 * change during a read.
 */
package com.example.myandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public final class MarkerOverlay extends ItemizedOverlay {

	private Context context = null;

	private ArrayList items = new ArrayList();

	public MarkerOverlay(Drawable marker, Context context) {
		super(boundCenter(marker));
		this.context = context;
		populate();
	}

	public final synchronized void addItem(OverlayItem item, Drawable marker) {

		item.setMarker(boundCenter(marker));
		items.add(item);

		setLastFocusedIndex(-1);
		populate();
	}

	public final synchronized void removeItem(OverlayItem item) {

		items.remove(item);

		setLastFocusedIndex(-1);
		populate();
	}

	protected final synchronized OverlayItem createItem(int i) {
		return (OverlayItem) items.get(i);
	}

	public final synchronized int size() {
		return items.size();
	}

	protected final synchronized boolean onTap(int index) {
		final OverlayItem item = getItem(index);

		final String name = item.getTitle();
		final String snippet = item.getSnippet();
		String distMeters = "";

		// The snippet is expected to start with latitude and longitude separated by spaces; with
		// fewer than two tokens only the title and snippet are shown.
		final String[] data = snippet.split(" ");
		final String text;
		if (data.length < 2) {
			text = name + "\n" + snippet;
		}
		else {
			int iDist = 0;
			// If either token fails to parse, the error is logged and the distance shows as 0 m;
			// otherwise the distance from the base is truncated to whole metres.
			try {
				iDist = (int) CellTracker.distanceFromBase(Double.parseDouble(data[0]), Double.parseDouble(data[1]));
			} catch (Exception e) {
				Log.e("onTap", e.toString());
			}
			distMeters = iDist + " m";
			text = name + "\n" + snippet + "\n" + distMeters;
		}

		Toast.makeText(context, text, Toast.LENGTH_LONG).show();

		// Returning true marks the tap as handled.
		return (true);
	}
}
