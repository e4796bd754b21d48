/*
 * Stand-in for a Google Analytics tracker (Play services are not rebuilt here; nothing is sent).
 */
package com.google.android.gms.analytics;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** "&tid" is the tracking id. */
	public String get(String key) {
		return "&tid".equals(key) ? trackingId : null;
	}
}
