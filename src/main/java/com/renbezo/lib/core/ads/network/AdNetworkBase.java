/*
 * Each adapter instance keeps its own callback, busy set and failure counts. onAdStarted marks a
 * format busy, and onAdFinished, cancelLoad, resetState or release frees it. The three-argument
 * reportError counts a failure, and a successful load clears the count. Every event is passed on
 * to the callback and is dropped while init has not been called. The static instance is updated by
 * the show methods.
 */
package com.renbezo.lib.core.ads.network;

import com.renbezo.lib.core.AdLog;
import com.renbezo.lib.core.ads.listener.callback.AdNetworkCallback;
import com.renbezo.lib.core.ads.model.AdFormats.AdFormat;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * What every network adapter shares: the callback it reports to, which formats are busy playing
 * (from the ad's start to its end), and how many errors each format has had since its last load.
 */
public abstract class AdNetworkBase {
    /**
     * Errors 1, 2 and 3 with no load between make the count 3, and hasTooManyFailures turns true.
     */
    private static final int MAX_FAILURES = 3;

    /** The adapter that showed the last ad. */
    public static AdNetworkBase instance = null;

    private AdNetworkCallback callback = null;
    private final Set<AdFormat> busy = EnumSet.noneOf(AdFormat.class);
    private final Map<AdFormat, Integer> failures = new EnumMap<AdFormat, Integer>(AdFormat.class);

    public abstract AdNetwork getVendor();

    public void init(AdNetworkCallback callback) {
        this.callback = callback;
    }

    public void initAd() {
        AdLog.info(getVendor() + " initAd");
    }

    public void initVideo() {
        AdLog.info(getVendor() + " initVideo");
    }

    /**
     * instance is only updated here, so an override that does not call super leaves it on the
     * previous adapter.
     */
    public void showAd(int scene) {
        instance = this;
    }

    public void showVideo(int scene) {
        instance = this;
    }

    public void showBanner(int scene) {
        instance = this;
    }

    /**
     * Both default to false, so an adapter that overrides neither is never picked by
     * AdDispatcher.show.
     */
    public boolean supportsAdType(AdFormat adType) {
        return false;
    }

    public boolean isAdReady(AdFormat adFormat) {
        return false;
    }

    public synchronized boolean isBusy(AdFormat adFormat) {
        return busy.contains(adFormat);
    }

    public synchronized boolean hasTooManyFailures(AdFormat adFormat) {
        Integer n = failures.get(adFormat);
        return n != null && n >= MAX_FAILURES;
    }

    /**
     * Frees the format and reports a failure to the callback without adding to the failure count.
     */
    public void cancelLoad(AdFormat adFormat) {
        resetState(adFormat);
        finishLoad(adFormat, false);
    }

    /** Frees the formats of an ad that started and never ended. */
    public synchronized void release() {
        busy.clear();
    }

    /**
     * A success goes through onAdLoaded and clears the failure count; a failure is reported but
     * not counted.
     */
    protected void finishLoad(AdFormat adFormat, boolean success) {
        if (success) {
            onAdLoaded(adFormat, getVendor().name());
        } else if (callback != null) {
            callback.onAdFailed(getVendor(), adFormat);
        }
    }

    protected void onAdLoaded(AdFormat adFormat, String network) {
        synchronized (this) {
            failures.remove(adFormat);
        }
        if (callback != null) {
            callback.onAdLoaded(getVendor(), adFormat);
        }
    }

    /**
     * Only logs; unlike the three-argument form it neither counts nor tells the callback.
     */
    protected void reportError(AdFormat adFormat, String message) {
        AdLog.warn(getVendor() + " " + adFormat + " error: " + message);
    }

    /** Counts the error toward hasTooManyFailures. */
    protected void reportError(AdFormat adFormat, String network, int code) {
        synchronized (this) {
            Integer n = failures.get(adFormat);
            failures.put(adFormat, n == null ? 1 : n + 1);
        }
        if (callback != null) {
            callback.onAdFailed(getVendor(), adFormat);
        }
    }

    /** Hook for an adapter whose ad screen shows the game's icon; the base has none to change. */
    protected void changeIcon(AdFormat adFormat) {
    }

    /**
     * Marked busy before the callback runs, so isBusy is already true when the listener hears the
     * show.
     */
    protected void onAdStarted(AdFormat adFormat, String network) {
        synchronized (this) {
            busy.add(adFormat);
        }
        if (callback != null) {
            callback.onAdShown(getVendor(), adFormat);
        }
    }

    protected void onAdCompleted(AdFormat adFormat, String network) {
        if (callback != null) {
            callback.onAdCompleted(getVendor(), adFormat);
        }
    }

    protected void onAdNotCompleted(AdFormat adFormat) {
        if (callback != null) {
            callback.onAdNotCompleted(getVendor(), adFormat);
        }
    }

    protected void onAdRewarded(AdFormat adFormat, String network) {
        if (callback != null) {
            callback.onAdRewarded(getVendor(), adFormat);
        }
    }

    /**
     * The format is freed before onAdClosed, so a new show started from the close is not seen as
     * busy.
     */
    protected void onAdFinished(AdFormat adFormat) {
        resetState(adFormat);
        if (callback != null) {
            callback.onAdClosed(getVendor(), adFormat);
        }
    }

    protected synchronized void resetState(AdFormat adFormat) {
        busy.remove(adFormat);
    }
}
