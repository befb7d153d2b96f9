/*
 * Stand-in for Firebase Analytics (an outside service that cannot be had here): logEvent records
 * each event with its parameters, in order, instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    /** "name {key=value, ...}" for each event logged. */
    public static final List<String> events = new ArrayList<String>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(name + " " + (params == null ? "{}" : text(params)));
        }
    }

    private static String text(Bundle params) {
        java.util.TreeMap<String, Object> sorted = new java.util.TreeMap<String, Object>();
        for (String key : params.keySet()) {
            sorted.put(key, params.get(key));
        }
        return sorted.toString();
    }
}
