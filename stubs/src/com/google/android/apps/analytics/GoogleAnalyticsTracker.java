// Stand-in for the analytics service's tracker, which is not served: it only logs the calls.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Logs calls only; dispatch sends nothing, unlike the real tracker, which uploads hits.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "AnalyticsStandIn";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d(TAG, "session " + accountId);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void dispatch() {
	}

	public void stopSession() {
	}
}
