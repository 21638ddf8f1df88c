/*
 * Stand-in for Google Analytics v4's hit builders (see GoogleAnalytics.java): each builds the
 * parameter map of one hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter maps of screen-view and exception hits, keyed by names such as "&t".
 */
public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> oHit = new HashMap<String, String>();
			oHit.put("&t", "screenview");
			return oHit;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> moHit = new HashMap<String, String>();

		public ExceptionBuilder() {
			moHit.put("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			moHit.put("&exd", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			moHit.put("&exf", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(moHit);
		}
	}
}
