package com.renbezo.lib.core.ads.listener;

/** What a caller of AdManager.show hears about its request; each call passes the AdFormat value. */
public interface AdListener2 {
    /**
     * format is the AdFormat value: 1 AD, 2 Video, 3 Banner.
     */
    void onAdShown(int format);

    void onAdCompleted(int format);

    void onAdNotCompleted(int format);

    void onAdRewarded(int format);

    void onAdClosed(int format);

    void onAdNotShown(int format);

    void onLimitReached(int format);
}
