/*
 * A single instance, made when the class loads, hands each event name and Bundle to the
 * FirebaseAnalytics instance of the given context, looked up on every call.
 */
package com.firebase.analytics.biz;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Sends AnalyticsSdk's events to Firebase Analytics. */
public class GoogleBiz {
	private static GoogleBiz instance = new GoogleBiz();

	public static GoogleBiz getInstance() {
		return instance;
	}

	public void sendEvent(Context context, String name, Bundle bundle) {
		FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
	}
}
