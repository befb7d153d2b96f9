package com.renbezo.lib.core.ads.dispatch;

/** The package of the ad that is about to play, as an adapter found it. */
public class PackageInfoHolder {
    private static PackageInfoHolder instance = new PackageInfoHolder();
    /**
     * Empty until an adapter sets it; nothing here resets it.
     */
    public String packageName = "";

    public static PackageInfoHolder getInstance() {
        return instance;
    }
}
