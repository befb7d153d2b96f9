/*
 * Stand-in for Google Mobile Ads' PublisherAdView (an ad service that cannot be had here): a view
 * that shows a plain grey placeholder with the word "Ad". A load with an ad unit id reports
 * loaded to the listener; one without reports failed (error 1, invalid request).
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {
    private String adUnitId = "";
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    /** The placeholder takes the size of its layout. */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Ends the ad: its listener hears no more of it. */
    public void destroy() {
        adListener = null;
    }

    /**
     * Reports before returning; Google's view loads in the background and reports later.
     */
    public void loadAd(PublisherAdRequest request) {
        if (adListener == null) {
            return;
        }
        if (adUnitId == null || "".equals(adUnitId)) {
            adListener.onAdFailedToLoad(1);
        } else {
            adListener.onAdLoaded();
        }
    }
}
