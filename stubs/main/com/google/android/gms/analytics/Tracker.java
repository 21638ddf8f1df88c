/*
 * Stand-in for Google Analytics v4's Tracker (see GoogleAnalytics.java). A hit is logged, not
 * sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	static final String TAG = "GAv4";

	private String mstrScreenName;

	Tracker() {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		mstrScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> oHit = new HashMap<String, String>(params);
		if (mstrScreenName != null) {
			oHit.put("&cd", mstrScreenName);
		}
		Log.i(TAG, "hit " + oHit);
	}
}
