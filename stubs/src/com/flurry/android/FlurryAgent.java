/*
 * Stand-in for the Flurry Analytics SDK (an outside service that cannot be had here): logEvent
 * records each event with its parameters, in order, instead of sending it.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    /** "name {key=value, ...}" for each event logged. */
    public static final List<String> events = new ArrayList<String>();

    public static synchronized void logEvent(String name, Map<String, String> params) {
        events.add(name + " " + new TreeMap<String, String>(params));
    }
}
