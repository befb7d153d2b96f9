package com.renbezo.lib.core.ads.state;

import java.util.HashMap;
import java.util.Map;

/** Whether an ad is loading, and the values of the server's ad config (vungleId, bannerWidth, ...). */
public class AdLoadingState {
    public static boolean loading = false;
    private static final Map<String, String> values = new HashMap<String, String>();

    public static synchronized void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * A key that is absent, or was put with a null value, gives defaultValue; an empty string is
     * returned as it is.
     */
    public static synchronized String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
