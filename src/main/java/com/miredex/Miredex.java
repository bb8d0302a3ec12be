/*
 * Application subclass that lazily creates and caches analytics trackers, one per TrackerName key.
 * getTracker is synchronized, so two concurrent first calls for a key build only one tracker, and
 * later calls return the cached one.
 */
package com.miredex;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Miredex extends Application {

	public static int GENERAL_TRACKER = 0;

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.

	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public Miredex() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
			}
			// Stores the result even when it is null, so containsKey stays true and a key with no
			// matching branch is never rebuilt.
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

}
