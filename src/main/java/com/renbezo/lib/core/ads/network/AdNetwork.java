/*
 * Networks with adapters; Null means none, and the show loops skip it.
 */
package com.renbezo.lib.core.ads.network;

public enum AdNetwork {
    Null, vungle
}
