/*
 * Stand-in for Google Analytics v4 (play-services-analytics, which no registry here serves).
 * It has only the members PorterTrac calls. Nothing is sent anywhere and no uncaught-exception
 * handler is installed: each hit is written to the log under the tag "GAv4".
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics moInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (moInstance == null) {
			moInstance = new GoogleAnalytics();
		}
		return moInstance;
	}

	/**
	 * @param configResId the tracker's xml configuration; the stand-in does not read it
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
