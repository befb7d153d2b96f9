/*
 * start fetches the config on a new thread, posting device info and decoding the reply with Codec.
 * loadConfig files each plan under its number and every other setting in AdLoadingState, and only
 * on success are the adapters started, on the main thread. show picks a ready adapter and records
 * the request in currentRequest, which AdNetworkCallback reads when the adapter reports back and
 * uses to count shows per plan. The maps and currentRequest are guarded by this object's lock.
 */
package com.renbezo.lib.core.ads.dispatch;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.lib.core.common.util.Codec;
import com.fenrotec.util.DeviceInfo;
import com.fenrotec.util.HttpHelper;
import com.renbezo.lib.core.AdLog;
import com.renbezo.lib.core.ads.AdManager;
import com.renbezo.lib.core.ads.model.AdConfig2;
import com.renbezo.lib.core.ads.model.AdFormats.AdFormat;
import com.renbezo.lib.core.ads.model.AdRequest;
import com.renbezo.lib.core.ads.network.AdNetwork;
import com.renbezo.lib.core.ads.network.AdNetworkBase;
import com.renbezo.lib.core.ads.network.AdNetworkRegistry;
import com.renbezo.lib.core.ads.state.AdLoadingState;
import com.urlabsorb.ConfigAbsorb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the server's ad config (a plan for each ad position, and the networks' settings), starts
 * the adapters it enables, and shows each request on a network that has an ad ready.
 */
public class AdDispatcher {
    private static AdDispatcher instance = new AdDispatcher();

    /**
     * Keyed by plan number; a later plan with the same number replaces the earlier one.
     */
    private final Map<Integer, AdConfig2> configs = new HashMap<Integer, AdConfig2>();
    private final Map<Integer, Integer> showCounts = new HashMap<Integer, Integer>();
    private volatile boolean configLoaded = false;
    /**
     * Left in place after the ad closes and replaced only by the next request that finds a ready
     * adapter, so late events still reach its listener.
     */
    private AdRequest currentRequest = null;

    public static AdDispatcher getInstance() {
        return instance;
    }

    /** Loads the ad config off the main thread, then starts the adapters on it. */
    public void start(final Activity activity) {
        new Thread() {
            public void run() {
                // A failed post gives null, which Codec.decode passes on as null; loadConfig then
                // fails and returns false, so no adapter is started and nothing retries.
                String reply = Codec.decode(HttpHelper.post(ConfigAbsorb.getInstance().getURL_AD_CONFIG(),
                        DeviceInfo.getDeviceInfo(activity)));
                AdLog.log("ad config: " + reply);
                if (!loadConfig(reply)) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        for (AdNetwork network : AdNetwork.values()) {
                            if (network != AdNetwork.Null) {
                                AdNetworkRegistry.get(network).initAd();
                                AdNetworkRegistry.get(network).initVideo();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Needs "status" 1. Every key of data except plans is stored as a string, so "cooldown": 30
     * becomes "30" for AdCooldownGate. A plan {"plan":2,"format":"Video"} is filed under 2 with
     * network Null, maxShows 0, slot 0 and probability 1000. Any error returns false, keeping the
     * settings and plans read so far, with configLoaded still false.
     */
    private synchronized boolean loadConfig(String reply) {
        try {
            JSONObject obj = new JSONObject(reply);
            if (obj.optInt("status") != 1) {
                return false;
            }
            JSONObject data = obj.getJSONObject("data");
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"plans".equals(key)) {
                    AdLoadingState.put(key, data.getString(key));
                }
            }
            JSONArray plans = data.getJSONArray("plans");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                AdConfig2 config = new AdConfig2();
                // valueOf matches the enum name exactly, such as "AD" or "Video"; any other text
                // throws and ends the load.
                config.format = AdFormat.valueOf(plan.getString("format"));
                config.network = AdNetwork.valueOf(plan.optString("network", "Null"));
                config.maxShows = plan.optInt("maxShows", 0);
                config.slot = plan.optInt("slot", 0);
                config.probability = plan.optInt("probability", 1000);
                configs.put(plan.getInt("plan"), config);
            }
            configLoaded = true;
            return true;
        } catch (Exception e) {
            AdLog.error(e);
            return false;
        }
    }

    /** With AdFormat.Null: whether any config has loaded; else whether a plan has that format. */
    public synchronized boolean isConfigLoaded(AdFormat adFormat) {
        if (adFormat == AdFormat.Null) {
            return configLoaded;
        }
        for (AdConfig2 config : configs.values()) {
            if (config.format == adFormat) {
                return true;
            }
        }
        return false;
    }

    /** Whether some plan shows this format on this network. */
    public synchronized boolean isEnabled(AdNetwork network, AdFormat adFormat) {
        for (AdConfig2 config : configs.values()) {
            if (config.network == network && config.format == adFormat) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no plan has that number.
     */
    public synchronized AdConfig2 getConfig(int planIndex) {
        return configs.get(planIndex);
    }

    public synchronized int getShowCount(int planIndex) {
        Integer n = showCounts.get(planIndex);
        return n == null ? 0 : n;
    }

    public synchronized void countShow(int planIndex) {
        showCounts.put(planIndex, getShowCount(planIndex) + 1);
    }

    public synchronized AdRequest getCurrentRequest() {
        return currentRequest;
    }

    /**
     * All three take the same path; the adapter method is chosen by request.format, not by which
     * of these was called.
     */
    public void showInterstitial(AdRequest request) {
        show(request);
    }

    public void showVideo(AdRequest request) {
        show(request);
    }

    public void showBanner(AdRequest request) {
        show(request);
    }

    /** Shows on the request's network when it has an ad ready, else on the first network that has. */
    private void show(AdRequest request) {
        AdNetworkBase adapter = null;
        if (request.network != AdNetwork.Null
                && AdNetworkRegistry.get(request.network).isAdReady(request.format)) {
            adapter = AdNetworkRegistry.get(request.network);
        }
        // Fallback: the first network in enum order, Null skipped, that supports the format and
        // has it ready; the request's own network is checked above without supportsAdType.
        for (AdNetwork network : AdNetwork.values()) {
            if (adapter == null && network != AdNetwork.Null
                    && AdNetworkRegistry.get(network).supportsAdType(request.format)
                    && AdNetworkRegistry.get(network).isAdReady(request.format)) {
                adapter = AdNetworkRegistry.get(network);
            }
        }
        // For a Video request the listener hears onAdNotShown(2); currentRequest keeps the
        // previous request.
        if (adapter == null) {
            AdLog.info("no network has a " + request.format + " ad ready");
            if (request.listener != null) {
                request.listener.onAdNotShown(request.format.value);
            }
            return;
        }
        // Set before the adapter is called, so callbacks it fires during show already find this
        // request.
        synchronized (this) {
            currentRequest = request;
        }
        // Banner and Null both go to showBanner.
        if (request.format == AdFormat.AD) {
            adapter.showAd(request.planIndex);
        } else if (request.format == AdFormat.Video) {
            adapter.showVideo(request.planIndex);
        } else {
            adapter.showBanner(request.planIndex);
        }
    }

    /** Sends an ad event (1: the server withheld the plan, 2: refused by a wait) to the ad server. */
    public void reportEvent(final int event, final int planIndex, final AdNetwork network) {
        // Runs on its own thread; the reply is ignored and any failure is only logged. A null
        // network is sent as "null", others by their enum name.
        new Thread() {
            public void run() {
                try {
                    JSONObject json = new JSONObject(DeviceInfo.getDeviceInfo(AdManager.getActivity()));
                    json.put("event", event);
                    json.put("plan", planIndex);
                    json.put("network", String.valueOf(network));
                    HttpHelper.post(ConfigAbsorb.getInstance().getURL_AD_EVENT(), json.toString());
                } catch (Exception e) {
                    AdLog.error(e);
                }
            }
        }.start();
    }
}
