package com.renbezo.lib.core.ads.model;

import com.renbezo.lib.core.ads.network.AdNetwork;

/** One plan (ad position) of the server's ad config. */
public class AdConfig2 {
    /**
     * The defaults here are the ones loadConfig also applies when a plan omits a key.
     */
    public AdFormats.AdFormat format = AdFormats.AdFormat.Null;
    public AdNetwork network = AdNetwork.Null;
    /** 0 or less: no limit. */
    public int maxShows = 0;
    public int slot = 0;
    /** Per mille, for interstitials. */
    public int probability = 1000;
}
