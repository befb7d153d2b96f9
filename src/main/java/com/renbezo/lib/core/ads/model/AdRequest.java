/*
 * One show request: AdDispatcher shows it, preferring network when that adapter is ready, and its
 * listener hears the outcome.
 */
package com.renbezo.lib.core.ads.model;

import com.renbezo.lib.core.ads.listener.AdListener2;
import com.renbezo.lib.core.ads.network.AdNetwork;

public class AdRequest {
    public AdListener2 listener;
    public int planIndex;
    public boolean noSlot;
    public AdNetwork network = AdNetwork.Null;
    public AdFormats.AdFormat format = AdFormats.AdFormat.Null;
}
