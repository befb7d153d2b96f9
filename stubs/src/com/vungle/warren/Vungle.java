/*
 * Stand-in for the Vungle ads SDK (an ad service that cannot be had here). The ads it can serve
 * are the entries of "ads" (placement id -> the ad's call-to-action URL); "rewardedPlacements"
 * names the placements that reward a viewer who watches to the end, and "watchToEnd" says whether
 * the viewer does; "errors" names placements whose load and play fail with that error code. init
 * needs an app id; loadAd caches a placement's ad; playAd plays a cached ad at once (start, then
 * end) and uses it up. Callbacks come on the calling thread. The private
 * _instance.storage.findValidAdvertisementForPlacement(id).getCTAURL(false) gives a cached ad's
 * URL, as VungleAdapter reads it by reflection.
 */
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Vungle {
    public static final Map<String, String> ads = new HashMap<String, String>();
    public static final Set<String> rewardedPlacements = new HashSet<String>();
    public static boolean watchToEnd = true;
    public static final Map<String, Integer> errors = new HashMap<String, Integer>();

    private static Vungle _instance = new Vungle();

    private final Storage storage = new Storage();
    private boolean initialized = false;

    public static void init(String appId, Context context, InitCallback callback) {
        if (appId == null || "".equals(appId)) {
            callback.onError(new VungleException(11));
            return;
        }
        _instance.initialized = true;
        callback.onSuccess();
    }

    public static boolean isInitialized() {
        return _instance.initialized;
    }

    public static boolean canPlayAd(String placementId) {
        return _instance.storage.findValidAdvertisementForPlacement(placementId) != null;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        if (!_instance.initialized) {
            callback.onError(placementId, new VungleException(9));
        } else if (errors.containsKey(placementId)) {
            callback.onError(placementId, new VungleException(errors.get(placementId)));
        } else if (!ads.containsKey(placementId)) {
            callback.onError(placementId, new VungleException(1));
        } else {
            _instance.storage.cached.put(placementId, new Advertisement(ads.get(placementId)));
            callback.onAdLoad(placementId);
        }
    }

    /**
     * Ignores config and reports start and end before returning; Vungle plays the ad in its own
     * activity and reports when it closes.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!_instance.initialized) {
            callback.onError(placementId, new VungleException(9));
        } else if (errors.containsKey(placementId)) {
            callback.onError(placementId, new VungleException(errors.get(placementId)));
        } else if (_instance.storage.cached.remove(placementId) == null) {
            callback.onError(placementId, new VungleException(10));
        } else {
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, watchToEnd, watchToEnd && rewardedPlacements.contains(placementId));
        }
    }

    public static class Storage {
        private final Map<String, Advertisement> cached = new HashMap<String, Advertisement>();

        public Advertisement findValidAdvertisementForPlacement(String placementId) {
            return cached.get(placementId);
        }
    }

    public static class Advertisement {
        private final String ctaUrl;

        Advertisement(String ctaUrl) {
            this.ctaUrl = ctaUrl;
        }

        public String getCTAURL(boolean incentivized) {
            return ctaUrl;
        }
    }
}
