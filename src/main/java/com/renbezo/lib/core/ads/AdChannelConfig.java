/*
 * Applies per-channel setup keyed on the shared AdManager.channelCode string. It picks one of five
 * ConfigAbsorb host sets, turns on Flurry for one channel and reports whether the default channel
 * is active. A separate check turns on the analytics switch from the device's cg id. channelCode
 * must be set before these methods run.
 */
package com.renbezo.lib.core.ads;

import android.app.Activity;
import android.content.Context;

import com.absorb.absorbflurry.FlurryApiAbsorb;
import com.renbezo.lib.core.AdLog;
import com.fenrotec.util.DeviceInfo;
import com.firebase.analytics.AnalyticsSdk;
import com.urlabsorb.ConfigAbsorb;

public class AdChannelConfig {
    /**
     * Eagerly created singleton; only isDefaultChannel and enableFirebase are instance methods,
     * the rest are static.
     */
    private static AdChannelConfig instance = new AdChannelConfig();

    private AdChannelConfig() {
    }

    public static AdChannelConfig getInstance() {
        return instance;
    }

    public boolean isDefaultChannel() {
        return "06".equals(AdManager.channelCode);
    }

    public static void enableFlurry(Context context) {
        if ("03".equals(AdManager.channelCode)) {
            FlurryApiAbsorb.flurrySwitch(true);
            // judgeMcc runs only after the switch is on, and only for channel "03"; other channels
            // leave Flurry untouched.
            FlurryApiAbsorb.judgeMcc(context);
            AdLog.debug("flurrySwitch  true");
        }
    }

    public static void configureHosts() {
        // A String switch throws NullPointerException if channelCode is null; a code with no case
        // leaves the current hosts in place.
        switch (AdManager.channelCode) {
            case "01":
                ConfigAbsorb.getInstance().setURL_HOST_1("ad.alpha.example");
                ConfigAbsorb.getInstance().setURL_HOST_2("game.alpha.example");
                ConfigAbsorb.getInstance().setURL_HOST_3("add.alpha.example");
                break;
            case "02":
                ConfigAbsorb.getInstance().setURL_HOST_1("ad.bravo.example");
                ConfigAbsorb.getInstance().setURL_HOST_2("game.bravo.example");
                ConfigAbsorb.getInstance().setURL_HOST_3("add.bravo.example");
                break;
            case "03":
                ConfigAbsorb.getInstance().setURL_HOST_1("ad.charlie.example");
                ConfigAbsorb.getInstance().setURL_HOST_2("game.charlie.example");
                ConfigAbsorb.getInstance().setURL_HOST_3("add.charlie.example");
                break;
            case "04":
                ConfigAbsorb.getInstance().setURL_HOST_1("ad.delta.example");
                ConfigAbsorb.getInstance().setURL_HOST_2("game.delta.example");
                ConfigAbsorb.getInstance().setURL_HOST_3("add.delta.example");
                break;
            case "06":
                ConfigAbsorb.getInstance().setURL_HOST_1("ad.echo.example");
                ConfigAbsorb.getInstance().setURL_HOST_2("game.echo.example");
                ConfigAbsorb.getInstance().setURL_HOST_3("add.echo.example");
                break;
        }
        // Runs for every channel, unmatched ones included, so the host manager works from whatever
        // hosts are set at that moment.
        ConfigAbsorb.getInstance().urlHostManager();
    }

    public void enableFirebase(Activity activity) {
        // The id must contain at least one underscore; e.g. "x_9529_y" splits to ["x","9529","y"],
        // so its second segment matches and the switch turns on.
        String[] req = DeviceInfo.getCgId(AdManager.getActivity()).split("_");
        String projectCode = req[1];
        if (projectCode.equals("9529")) {
            AdLog.info("firebase开关打开");
            AnalyticsSdk.googleSwitch(true);
        }

    }
}
