/*
 * Robolectric tests of ad mediation as the Unity game drives it through UnityApiAbsorb.showAd and
 * IwaApi. One AdServer serves the whole class: it answers the ad config, named by adConfig, and
 * records the posts it receives, while Vungle's static maps set which placements hold which ad and
 * which fail. Each test must call start() before asking for ads, so the config is loaded and the
 * adapters and offer wall are ready. Outcomes are read from UnityPlayer.messages as shortened by
 * game(), from the server's recorded posts, from AdLog lines in ShadowLog and from
 * PackageInfoHolder. throttle() and idle() let asynchronous work settle between requests.
 */
package com.renbezo.lib.core.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServer;

import com.adsdk.lib.base.ads.network.vungle.VungleAdapter;
import com.fenrotec.IwaApi;
import com.fenrotec.ui.MainUi;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renbezo.lib.core.ads.dispatch.PackageInfoHolder;
import com.renbezo.lib.core.ads.model.AdFormats.AdFormat;
import com.sdkUnity.UnityApiAbsorb;
import com.unity3d.player.UnityPlayer;
import com.urlabsorb.ConfigAbsorb;
import com.vungle.warren.Vungle;

import org.joor.Reflect;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import support.Sdk;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    /**
     * Ad targets for the placements: the two store links give a package name (see the tilequest
     * and farmstory checks), and LANDING gives an empty one.
     */
    static final String FARM = "https://play.google.com/store/apps/details?id=com.example.farmstory";
    static final String TILE = "https://play.google.com/store/apps/details?id=com.example.tilequest";
    static final String LANDING = "https://ads.example/landing?campaign=7";
    /**
     * Started once before the class and stopped after it; reset() only clears what it received.
     */
    static AdServer server;
    Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void reset() throws Exception {
        Sdk.reset();
        // Clears the recorded posts under the server's monitor before each test, so events() and
        // report2() see only this test's posts.
        synchronized (server) {
            server.received.clear();
        }
        // The default config; some tests set another before calling start().
        server.adConfig = "ad_config.json";
        // INTER-1 is the interstitial placement and the REWARD ones are rewarded; tests remove
        // entries or reassign targets before start().
        Vungle.ads.put("INTER-1", FARM);
        Vungle.ads.put("REWARD-1", TILE);
        Vungle.ads.put("REWARD-2", LANDING);
        Vungle.rewardedPlacements.add("REWARD-1");
        Vungle.rewardedPlacements.add("REWARD-2");
    }

    /** The game's start; returns once the adapters have been started on the ad config and the offer wall has loaded. */
    private void start() throws Exception {
        // Counts existing init logs first, so the wait below needs a new one and not one left by
        // an earlier start() in the same test, as in the config loop.
        final int inits = logs("vungle initVideo");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityApiAbsorb.onCreate(activity);
        IwaApi.init(activity);
        // Both conditions are needed: the Vungle adapter has started and the offer wall's
        // AdManager reports loaded.
        Sdk.waitFor(() -> logs("vungle initVideo") > inits
                && Reflect.on(com.fenrotec.ad.AdManager.getInstance()).<Boolean>get("loaded"));
    }

    /**
     * Counts AdLog lines whose message contains msg, each line at most once.
     */
    private static int logs(String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdLog")) {
            n += item.msg.contains(msg) ? 1 : 0;
        }
        return n;
    }

    /** Waits out the one-second throttle of interstitials and videos. */
    private static void throttle() throws Exception {
        // Reads the static busy flags by reflection; both must be clear before the next showAd is
        // treated as a new request.
        Sdk.waitFor(() -> !Reflect.onClass(AdManager.class).<Boolean>get("interstitialBusy")
                && !Reflect.onClass(AdManager.class).<Boolean>get("videoBusy"));
    }

    private static void idle() throws Exception {
        // A condition that holds at once; callers assert right after on results of posted work, so
        // they rely on Sdk.waitFor letting that work run before it checks.
        Sdk.waitFor(() -> true);
    }

    /** What the game received, adResult(...) shortened to (...). */
    private static String game() {
        synchronized (UnityPlayer.class) {
            // Joins the messages with spaces, so "JavaInterface.adResult(1,shown)" becomes
            // "(1,shown)"; other messages such as sendReward stay whole.
            return String.join(" ", UnityPlayer.messages).replace("JavaInterface.adResult", "");
        }
    }

    /** The ad events the ad server received, as event@plan. */
    private static String events() throws Exception {
        StringBuilder s = new StringBuilder();
        for (JSONObject e : server.posts("/ad/event")) {
            // Event 2 for plan 1 becomes "2@1", with entries separated by single spaces.
            s.append(s.length() > 0 ? " " : "").append(e.getInt("event")).append('@').append(e.getInt("plan"));
        }
        return s.toString();
    }

    /** The ad_info of the offer wall's report 2 for this ad type, null before it came. */
    private static String report2(String adType) throws Exception {
        for (JSONObject r : server.posts("/iwa/report")) {
            if ("2".equals(r.getString("report_type")) && adType.equals(r.getString("ad_type"))) {
                // Every matching report must name vungle; the first match is returned.
                assertEquals("vungle", r.getString("ad_name"));
                return r.getString("ad_info");
            }
        }
        return null;
    }

    @Test
    public void sdkStartLoadsTheAdConfigAndTheVunglePlacements() throws Exception {
        start();
        // The config request carries channel 06, the default channel in the channel test.
        assertEquals("06", server.posts("/ad/config").get(0).getString("channel_id"));
        assertTrue(Vungle.isInitialized());
        for (String placement : new String[] {"INTER-1", "REWARD-1", "REWARD-2"}) {
            assertTrue(placement, Vungle.canPlayAd(placement));
        }
        // Both formats count as ready once their placements have loaded.
        assertTrue(VungleAdapter.getInstance().isAdReady(AdFormat.AD));
        assertTrue(VungleAdapter.getInstance().isAdReady(AdFormat.Video));
    }

    @Test
    public void channelsSetTheirHostsAndOnly03SwitchesFlurryOn() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each entry is a channel code and a host label; 05 and 06 share a host, yet only 06 is
        // the default channel.
        for (String channel : new String[] {"01 alpha", "02 bravo", "03 charlie", "04 delta", "06 echo", "05 echo"}) {
            AdManager.channelCode = channel.substring(0, 2);
            AdChannelConfig.configureHosts();
            AdChannelConfig.enableFlurry(activity);
            String host = channel.substring(3) + ".example";
            assertEquals("http://ad." + host + "/ad/config", ConfigAbsorb.getInstance().getURL_AD_CONFIG());
            assertEquals("http://ad." + host + "/ad/event", ConfigAbsorb.getInstance().getURL_AD_EVENT());
            assertEquals("http://game." + host + "/iwa/game_list", ConfigAbsorb.getInstance().getURL_REQ_IWA_GAME_LIST());
            assertEquals("http://add." + host + "/add/pkg_name", ConfigAbsorb.getInstance().getURL_SEND_PKG_NAME());
            assertEquals(channel.startsWith("06"), AdChannelConfig.getInstance().isDefaultChannel());
        }
        // Of the six enableFlurry calls only one logged the mcc event.
        assertEquals(1, FlurryAgent.events.size());
        assertTrue(FlurryAgent.events.get(0).startsWith("mcc "));
    }

    @Test
    public void interstitialPlaysTheFirstReadyReferencePlacementAndHoldsTheNextOne() throws Exception {
        // A config with two interstitial placements: INTER-1 points at the landing page and
        // INTER-2 at a store link.
        server.adConfig = "ad_config_two.json";
        Vungle.ads.put("INTER-1", LANDING);
        Vungle.ads.put("INTER-2", FARM);
        start();
        UnityApiAbsorb.showAd(1);
        // Sent straight after the first, during the throttle, so the game gets only one
        // shown/completed/closed triple.
        UnityApiAbsorb.showAd(1);
        Sdk.waitFor(() -> report2("full") != null);
        assertEquals("(1,shown) (1,completed) (1,closed)", game());
        assertEquals(LANDING, report2("full"));
        // The played ad was the landing page, which yields an empty package name.
        assertEquals("", PackageInfoHolder.getInstance().packageName);
        assertTrue(UnityApiAbsorb.isHasShowAd);
        assertTrue(UnityApiAbsorb.adStartTime > UnityApiAbsorb.game_startTimeStamp);
        // The second placement was not used and stays loaded.
        assertTrue(Vungle.canPlayAd("INTER-2"));
        throttle();
        UnityApiAbsorb.showAd(1);
        idle();
        // Still three messages: the request after the throttle gives the game nothing.
        assertEquals(3, UnityPlayer.messages.size());
    }

    @Test
    public void interstitialOnlyConfigLoadsAndReloadsItsPlacement() throws Exception {
        server.adConfig = "ad_config_inter.json";
        start();
        Sdk.waitFor(() -> VungleAdapter.getInstance().isAdReady(AdFormat.AD));
        UnityApiAbsorb.showAd(1);
        // After the interstitial closes, INTER-1 loads again.
        Sdk.waitFor(() -> game().endsWith("(1,closed)") && Vungle.canPlayAd("INTER-1"));
    }

    @Test
    public void interstitialGatesEachRefuseInTheirOwnWay() throws Exception {
        start();
        UnityApiAbsorb.showAd(4); // probability 0
        assertEquals("(4,not_shown)", game());
        // A first-start time of 3600 and the VIP flag each hold a request without any message to
        // the game, as the unchanged result at the idle shows.
        UnityApiAbsorb.first_start_time = 3600;
        UnityApiAbsorb.showAd(1);
        UnityApiAbsorb.first_start_time = 0;
        UnityApiAbsorb.isVip = true;
        UnityApiAbsorb.showAd(1);
        UnityApiAbsorb.isVip = false;
        idle();
        assertEquals("(4,not_shown)", game());
        UnityApiAbsorb.showAd(1);
        Sdk.waitFor(() -> game().endsWith("(1,closed)"));
        throttle();
        // A request right after a play is held by the cooldown with no message; so is the one with
        // both delays raised to 3600.
        UnityApiAbsorb.showAd(1); // the cooldown gate holds it, silently
        UnityApiAbsorb.evaluate_Delays = 3600;
        UnityApiAbsorb.next_show_time = 3600;
        UnityApiAbsorb.showAd(1);
        idle();
        assertEquals("(4,not_shown) (1,shown) (1,completed) (1,closed)", game());
        // With next_show_time back to 0 the request plays, and the server has received event 2 for
        // plan 1 twice.
        UnityApiAbsorb.next_show_time = 0;
        UnityApiAbsorb.showAd(1);
        Sdk.waitFor(() -> "2@1 2@1".equals(events()) && game().endsWith("(1,closed) (1,shown) (1,completed) (1,closed)"));
    }

    @Test
    public void rewardedVideoRotatesThroughThePlacementsAndReachesTheGame() throws Exception {
        start();
        UnityApiAbsorb.showAd(2);
        idle();
        // A full watch ends with rewarded after closed.
        assertEquals("(2,shown) (2,completed) (2,closed) (2,rewarded)", game());
        assertTrue(FirebaseAnalytics.events.contains("click_log {position=2, type=click_video_button}"));
        // The first video played REWARD-1's ad.
        assertEquals("com.example.tilequest", PackageInfoHolder.getInstance().packageName);
        throttle();
        // Unfinished views give not_completed and no reward; this second video is REWARD-2's
        // landing page.
        Vungle.watchToEnd = false;
        UnityApiAbsorb.showAd(2);
        Sdk.waitFor(() -> report2("video") != null);
        assertEquals(LANDING, report2("video"));
        throttle();
        UnityApiAbsorb.showAd(2);
        idle();
        // The third request played INTER-1's ad, so the rotation also takes the interstitial
        // placement.
        assertEquals("com.example.farmstory", PackageInfoHolder.getInstance().packageName);
        assertEquals("(2,shown) (2,completed) (2,closed) (2,rewarded) (2,shown) (2,not_completed) (2,shown) (2,not_completed)", game());
        // Asked for during its cooldown: a toast and event 2, the click still logged.
        UnityApiAbsorb.video_next_show_time = 3600;
        throttle();
        UnityApiAbsorb.showAd(2);
        // During the cooldown the game gets no message, but the server gets event 2 for plan 2 and
        // a toast is shown.
        Sdk.waitFor(() -> "2@2".equals(events()));
        assertEquals("please try later!", ShadowToast.getTextOfLatestToast());
        // Four click_log events, one for each of the four showAd(2) calls, the held one included;
        // the messages stay at eight.
        assertEquals(4, FirebaseAnalytics.events.stream().filter(e -> e.startsWith("click_log")).count());
        assertEquals(8, UnityPlayer.messages.size());
    }

    @Test
    public void rewardTileOfTheOfferWallGrantsThatTilesReward() throws Exception {
        start();
        IwaApi.showIwa();
        // showIwa starts the wall activity without launching it, so the test builds MainUi from
        // that intent.
        MainUi wall = Robolectric.buildActivity(MainUi.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Clicking the view with id 1 plays ad type 26, then the reward tied to that tile reaches
        // the game.
        wall.onClick(wall.findViewById(1));
        Sdk.waitFor(() -> game().endsWith("sendReward(102_5)"));
        assertEquals("(26,shown) (26,completed) (26,closed) JavaInterface.sendReward(102_5)", game());
    }

    @Test
    public void requestsTheMediationCannotServe() throws Exception {
        // With INTER-1 removed, no interstitial can load.
        Vungle.ads.remove("INTER-1");
        start();
        UnityApiAbsorb.showAd(9); // no plan: withheld
        UnityApiAbsorb.showAd(1); // no interstitial loaded
        UnityApiAbsorb.showAd(5); // a banner, which no network has
        // Plan 6 allows one show: the first plays fully, and the second after the throttle gets
        // limit_reached.
        UnityApiAbsorb.showAd(6); // maxShows 1
        Sdk.waitFor(() -> game().endsWith("(6,rewarded)"));
        throttle();
        UnityApiAbsorb.showAd(6);
        // Of these requests, only plan 9 made the server receive an event: event 1.
        Sdk.waitFor(() -> "1@9".equals(events()));
        assertEquals("(9,not_shown) (1,not_shown) (5,not_shown) (6,shown) (6,completed) (6,closed) (6,rewarded)"
                + " (6,limit_reached)", game());
    }

    @Test
    public void vungleErrorsCountTowardTooManyFailuresAndNotInitializedInitsAgain() throws Exception {
        // REWARD-2 fails twice while loading; two failures are not yet too many.
        Vungle.errors.put("REWARD-2", 2);
        Vungle.ads.remove("INTER-1");
        start();
        assertFalse(VungleAdapter.getInstance().hasTooManyFailures(AdFormat.Video));
        // A play error on REWARD-1 makes 2 + 1 = 3 failures, and hasTooManyFailures turns true.
        Vungle.errors.put("REWARD-1", 2); // a play error: the third failure
        UnityApiAbsorb.showAd(2);
        idle();
        assertTrue(VungleAdapter.getInstance().hasTooManyFailures(AdFormat.Video));
        Vungle.errors.clear();
        throttle();
        // With the errors cleared the next request plays fully.
        UnityApiAbsorb.showAd(2); // goes out with no network set; the dispatcher picks Vungle
        while (!game().endsWith("(2,rewarded)")) {
            // Runs main-looper tasks one at a time so the init flag can be cleared right after
            // rewarded and before the reload task runs.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the SDK lost its init before the played placement's reload: code 9 initializes it again
        Reflect.onClass(Vungle.class).field("_instance").set("initialized", false);
        idle();
        assertEquals("(2,shown) (2,completed) (2,closed) (2,rewarded)", game());
        // The failure-limit line was logged once, and the lost init led to a second initVideo.
        assertEquals(1, logs("失败次数太多"));
        assertEquals(2, logs("vungle initVideo"));
        assertTrue(Vungle.isInitialized() && Vungle.canPlayAd("REWARD-2"));
    }

    @Test
    public void releaseFreesAnAdThatNeverEnded() throws Exception {
        start();
        UnityApiAbsorb.showAd(2);
        idle();
        // Marks a video as started that never ends, so the next request gets not_shown.
        Reflect.on(VungleAdapter.getInstance()).call("onAdStarted", AdFormat.Video, "vungle");
        throttle();
        UnityApiAbsorb.showAd(2);
        idle();
        assertTrue(game().endsWith("(2,shown) (2,not_shown)"));
        // release() frees it, and the third request plays fully again.
        AdManager.release();
        throttle();
        UnityApiAbsorb.showAd(2);
        idle();
        assertTrue(game().endsWith("(2,not_shown) (2,shown) (2,completed) (2,closed) (2,rewarded)"));
    }

    @Test
    public void vungleConfigWithoutIdOrPlacementsLoadsNothing() throws Exception {
        // Each config lacks the Vungle id or its placements; reset() is called by hand because one
        // test method runs both.
        for (String config : new String[] {"ad_config_noid.json", "ad_config_noplace.json"}) {
            reset();
            server.adConfig = config;
            start();
            UnityApiAbsorb.showAd(2);
            idle();
            assertEquals(config, "(2,not_shown)", game());
            assertFalse(config, Vungle.isInitialized());
            // Nothing is initialized and no Vungle error is logged.
            assertEquals(config, 0, logs("vungle error"));
        }
    }

    @Test
    public void gameGetsItsRewardAndToast() throws Exception {
        start();
        // Both reach the game straight away: the reward as a message, the text as a toast.
        UnityApiAbsorb.sendReward("101_20");
        UnityApiAbsorb.toast("hello");
        idle();
        assertEquals("JavaInterface.sendReward(101_20)", game());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
