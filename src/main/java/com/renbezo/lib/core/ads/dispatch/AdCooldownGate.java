package com.renbezo.lib.core.ads.dispatch;

import com.renbezo.lib.core.ads.state.AdLoadingState;
import com.sdkUnity.UnityApiAbsorb;

/** Holds interstitials back for the config's "cooldown" seconds after the last one was shown. */
public class AdCooldownGate {
    private static AdCooldownGate instance = new AdCooldownGate();

    public static AdCooldownGate getInstance() {
        return instance;
    }

    public boolean isBlocking() {
        // The value is in seconds, and a missing key means 0, which never blocks. A non-numeric
        // value throws.
        long cooldown = Long.parseLong(AdLoadingState.getString("cooldown", "0"));
        // Only blocks after an interstitial has closed once, since AdNetworkCallback.onAdClosed
        // sets both fields.
        return UnityApiAbsorb.isHasShowAd
                && System.currentTimeMillis() - UnityApiAbsorb.adStartTime < cooldown * 1000;
    }
}
