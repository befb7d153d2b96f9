/*
 * Adapters report here. Load and failure events go straight to AdManager. The other events look up
 * AdDispatcher's current request each time and go to its listener, doing nothing when there is no
 * request or no listener. A show also counts the request's plan and, for interstitials and videos,
 * is reported to AnalyticsSdk; a close stamps UnityApiAbsorb's ad times, which AdCooldownGate
 * reads for interstitials.
 */
package com.renbezo.lib.core.ads.listener.callback;

import com.firebase.analytics.AnalyticsSdk;
import com.renbezo.lib.core.ads.AdManager;
import com.renbezo.lib.core.ads.dispatch.AdDispatcher;
import com.renbezo.lib.core.ads.listener.AdListener2;
import com.renbezo.lib.core.ads.model.AdFormats.AdFormat;
import com.renbezo.lib.core.ads.model.AdRequest;
import com.renbezo.lib.core.ads.network.AdNetwork;
import com.sdkUnity.UnityApiAbsorb;

/**
 * Takes the adapters' events to the listener of the request being shown, counts the shows of its
 * plan, and keeps the game's ad times.
 */
public class AdNetworkCallback {

    public void onAdLoaded(AdNetwork network, AdFormat adFormat) {
        AdManager.onAdLoaded(network, adFormat);
    }

    public void onAdFailed(AdNetwork network, AdFormat adFormat) {
        AdManager.onAdFailed(network, adFormat);
    }

    /**
     * Counting happens here, when the network reports the ad on screen, not when it was requested;
     * a Banner is counted but not sent to AnalyticsSdk.
     */
    public void onAdShown(AdNetwork network, AdFormat adFormat) {
        AdRequest request = AdDispatcher.getInstance().getCurrentRequest();
        if (request == null) {
            return;
        }
        AdDispatcher.getInstance().countShow(request.planIndex);
        if (adFormat == AdFormat.AD) {
            AnalyticsSdk.showFull(network.name(), request.planIndex);
        } else if (adFormat == AdFormat.Video) {
            AnalyticsSdk.showVideo(network.name(), request.planIndex);
        }
        if (request.listener != null) {
            request.listener.onAdShown(adFormat.value);
        }
    }

    public void onAdCompleted(AdNetwork network, AdFormat adFormat) {
        AdListener2 listener = currentListener();
        if (listener != null) {
            listener.onAdCompleted(adFormat.value);
        }
    }

    public void onAdNotCompleted(AdNetwork network, AdFormat adFormat) {
        AdListener2 listener = currentListener();
        if (listener != null) {
            listener.onAdNotCompleted(adFormat.value);
        }
    }

    public void onAdRewarded(AdNetwork network, AdFormat adFormat) {
        AdListener2 listener = currentListener();
        if (listener != null) {
            listener.onAdRewarded(adFormat.value);
        }
    }

    /**
     * The times are set before the listener hears the close, so a request made from onAdClosed
     * already meets the cooldown: with "cooldown" at "30", AdCooldownGate blocks interstitials for
     * 30000 ms from this moment.
     */
    public void onAdClosed(AdNetwork network, AdFormat adFormat) {
        if (adFormat == AdFormat.AD) {
            UnityApiAbsorb.isHasShowAd = true;
            UnityApiAbsorb.adStartTime = System.currentTimeMillis();
        } else if (adFormat == AdFormat.Video) {
            UnityApiAbsorb.videoStartTime = System.currentTimeMillis();
        }
        AdListener2 listener = currentListener();
        if (listener != null) {
            listener.onAdClosed(adFormat.value);
        }
    }

    private AdListener2 currentListener() {
        AdRequest request = AdDispatcher.getInstance().getCurrentRequest();
        return request == null ? null : request.listener;
    }
}
