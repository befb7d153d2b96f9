/*
 * A single eagerly created instance reports the pixel size of the default display of AdManager's
 * current activity.
 */
package com.sdk.ads.core.base.display;

import android.graphics.Point;

import com.renbezo.lib.core.ads.AdManager;

public class DisplayInfo {
    private static DisplayInfo instance = new DisplayInfo();

    private DisplayInfo() {
    }

    public static DisplayInfo getInstance() {
        return instance;
    }

    /** The screen size of the SDK's current activity, in pixels. */
    public Point getScreenSize() {
        Point size = new Point();
        // AdManager must already hold an activity here.
        AdManager.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
