/*
 * Returns the adapter for a network: the Vungle adapter's shared instance for vungle, and null for
 * every other network.
 */
package com.renbezo.lib.core.ads.network;

import com.adsdk.lib.base.ads.network.vungle.VungleAdapter;

/** Maps each network to its adapter. */
public class AdNetworkRegistry {

    public static AdNetworkBase get(AdNetwork network) {
        switch (network) {
            case vungle:
                return VungleAdapter.getInstance();
            default:
                return null;
        }
    }
}
