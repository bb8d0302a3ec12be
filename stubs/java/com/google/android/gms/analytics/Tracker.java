/*
 * Stand-in for Google Analytics' Tracker: the app only keeps it, so it holds its tracking id.
 */
package com.google.android.gms.analytics;

public class Tracker {

    final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
