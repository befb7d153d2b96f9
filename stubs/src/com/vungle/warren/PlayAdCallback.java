/*
 * Stand-in for the Vungle SDK's play callback (see Vungle.java).
 */
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean rewarded);

    void onError(String placementId, Throwable throwable);
}
