/*
 * Drives the offer wall end to end under Robolectric against one local AdServer shared by the
 * whole class. The demo MainActivity is built and its buttons pressed, the MainUi screen is built
 * from the intent that starts it, and its rows, tiles and dialog buttons are clicked; the outcome
 * is read from the server's received posts, Unity messages and started intents. Each test starts
 * settled: reset waits until no com.fenrotec thread runs, resets the SDK and clears the server's
 * log, and start waits for both the wall's config and the ads' config. The last tests call the
 * sorting, saving, reporting and device-info code directly.
 */
package com.fenrotec;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adsdk.lib.core.common.util.Codec;
import com.facebook.ads.FacebookHelper;
import com.facebook.ads.internal.adapters.a.e;
import com.fenrotec.ad.AdManager;
import com.fenrotec.model.AdInfo;
import com.fenrotec.model.RewardInfo;
import com.fenrotec.report.Reporter;
import com.fenrotec.ui.ItemAdapter;
import com.fenrotec.ui.MainUi;
import com.fenrotec.util.BitmapCache;
import com.fenrotec.util.DeviceInfo;
import com.renbezo.lib.core.ads.state.AdLoadingState;
import com.sdkUnity.UnityApiAbsorb;
import com.unity3d.player.UnityPlayer;
import com.urlabsorb.ConfigAbsorb;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joor.Reflect;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import support.Sdk;

/** The offer wall as the demo app and the game's ad networks use it, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    /**
     * Started once for the class; reset clears what it received while holding its lock.
     */
    static AdServer server;
    /**
     * Both are set by start.
     */
    MainActivity app;
    AdManager wall;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void reset() throws Exception {
        // Waiting first lets reports still being posted by an earlier test finish before the
        // server's log is cleared, so they cannot leak into this test's counts.
        settled("com.fenrotec.");
        Sdk.reset();
        synchronized (server) {
            server.received.clear();
        }
    }

    /** Starts the demo app on this game list and waits until the wall's and the ads' configs are read. */
    private void start(String gameList) throws Exception {
        // Names the file the server answers the game list with.
        server.gameList = gameList;
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        wall = AdManager.getInstance();
        configRead();
        // The ads' config is taken as read once bannerWidth is nonempty.
        Sdk.waitFor(() -> !"".equals(AdLoadingState.getString("bannerWidth", "")));
    }

    /** Waits until IwaApi's config load has ended. */
    private static void configRead() throws Exception {
        // Because the match is by name prefix, inner thread classes of IwaApi count too.
        settled("com.fenrotec.IwaApi");
    }

    /** Waits until no thread of these classes runs (an earlier test's reports, a config load). */
    private static void settled(String classes) throws Exception {
        // Only threads whose own class name has this prefix count; a plain Thread running a
        // Runnable does not, so this waits only for thread subclasses declared in those classes.
        Sdk.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(classes)));
    }

    private void press(String button) {
        // The demo's buttons sit in the first child of the content view; every button whose label
        // matches is clicked.
        ViewGroup row = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((Button) row.getChildAt(i)).getText().toString().equals(button)) {
                row.getChildAt(i).performClick();
            }
        }
    }

    /** Presses 积分墙 and opens the screen it starts. */
    private MainUi open() {
        press("积分墙");
        // The started intent is taken from the shadow and must name MainUi before that screen is
        // built from it.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainUi.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MainUi.class, i).setup().get();
    }

    private static ListView list(MainUi ui) {
        // listView is private in MainUi and is read by reflection.
        return Reflect.on(ui).get("listView");
    }

    private static void tap(MainUi ui, int row) {
        ListView l = list(ui);
        // Builds the row's view and clicks it, passing the row index as both position and id.
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    /** Presses a button of the dialog shown; its listener runs on the main looper. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs what the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<AdInfo> ads) {
        List<String> res = new ArrayList<>();
        for (AdInfo ad : ads) {
            res.add(ad.appName);
        }
        return res;
    }

    private static List<JSONObject> reports(String type) throws Exception {
        List<JSONObject> res = new ArrayList<>();
        // Keeps the posts of one report_type in the order the server got them, for example the
        // type '6' post sent by a tap that opens the store.
        for (JSONObject o : server.posts("/iwa/report")) {
            if (type.equals(o.getString("report_type"))) {
                res.add(o);
            }
        }
        return res;
    }

    /** Installs a package with a launcher activity. */
    private void install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pm.installPackage(pi);
        // A Main activity with a MAIN/LAUNCHER filter lets the package manager resolve a launch
        // intent; installedAppWithoutLauncherIsNotLaunchedButRewards installs without one.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    @Test
    public void startPostsTheDeviceAndReadsTheConfigAndInitLoadsAgain() throws Exception {
        // A fixed ANDROID_ID lets the posted device record be compared.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        start("game_list.json");
        JSONObject device = server.posts("/iwa/game_list").get(0);
        // Channel, game id, version code, version name and android id are joined with '/' so a
        // single assertion checks all five.
        assertEquals("06/9529/231/2.3.1/a1b2c3", device.getString("channel_id") + "/" + device.getString("gameId")
                + "/" + device.getInt("version_code") + "/" + device.getString("version_name")
                + "/" + device.getString("android_id"));
        // The key field wraps Codec's key between 'call' and 'back'.
        assertEquals("call" + Codec.getKey() + "back", device.getString("unknowkey"));
        assertTrue(Reflect.on(wall).<Boolean>get("loaded"));
        assertEquals(1, wall.showType);
        assertEquals(1, wall.openApp);
        // The private orderMap keys the platforms by rank 0 to 2.
        assertEquals("{0=facebook, 1=admob, 2=vungle}", Reflect.on(wall).get("orderMap").toString());
        assertEquals("102", wall.platformAds.get("admob").get(0).rewardNumber);
        assertEquals(2, wall.platformAds.get("rewardVideo").size());
        assertEquals(4, wall.adList.size());
        // The wall's config sets the position at which UnityApiAbsorb.showAd reports installs of
        // clicked games.
        assertEquals(3, UnityApiAbsorb.check_install_adpos);
        // The show probability is kept in its own preferences file.
        assertEquals(50, app.getSharedPreferences("show_probability_file", 0).getInt("show_probability_key", 0));
        // 初始化 loads again; an installed app stays only if it was clicked before
        install("com.example.roadracer");
        install("com.example.wordhunt");
        wall.saveClick("com.example.roadracer");
        press("初始化");
        configRead();
        // A second game-list post shows that 初始化 requests the config again.
        assertEquals(2, server.posts("/iwa/game_list").size());
        // Road Racer, clicked before it was installed, stays in the list and now comes second.
        assertEquals(asList("Tile Quest", "Road Racer", "Farm Story"), titles(wall.adList));
    }

    @Test
    public void offerWallShowsRowsTilesHeaderAndBannerAndBackCloses() throws Exception {
        start("game_list.json");
        MainUi ui = open();
        // After opening, adList holds the three shown rows in this order.
        assertEquals(asList("Tile Quest", "Farm Story", "Road Racer"), titles(wall.adList));
        ListView l = list(ui);
        assertEquals(3, l.getCount());
        View v0 = l.getAdapter().getView(0, null, l);
        // The row's views are reached through the holder kept in its tag.
        ItemAdapter.ViewHolder row = (ItemAdapter.ViewHolder) v0.getTag();
        assertEquals("Tile Quest|Puzzle|4.6 ★", row.title.getText() + "|" + row.subtitle.getText() + "|"
                + row.rating.getText());
        assertNotNull(row.badgeContainer.getBackground());
        // The icon arrives after getView returns, so the test polls for it.
        Sdk.waitFor(() -> row.icon.getBackground() != null);
        // the row recycled for an app whose icon is not cached shows that app's icon once it loads
        BitmapCache.memoryCache.evictAll();
        // Recycling v0 for row 1 with the cache emptied must end with row 1's icon bitmap in the
        // holder, not row 0's.
        l.getAdapter().getView(1, v0, l);
        Sdk.waitFor(() -> row.icon.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) row.icon
                .getBackground()).getBitmap() == BitmapCache.getInstance().get(wall.adList.get(1).icon));
        // rewardContainer is private; two tiles are expected, the second with a background.
        LinearLayout tiles = Reflect.on(ui).get("rewardContainer");
        assertEquals(2, tiles.getChildCount());
        assertNotNull(tiles.getChildAt(1).getBackground());
        // The banner is attached later, so its parent is polled for before its sizes are read.
        Sdk.waitFor(() -> ui.bannerAd.getParent() != null);
        float density = app.getResources().getDisplayMetrics().density;
        // Sizes are dp times density, truncated; at density 1.5, 320 dp gives 480 px and 50 dp
        // gives 75 px.
        assertEquals((int) (320 * density), ui.bannerAd.getLayoutParams().width);
        assertEquals((int) (50 * density), ui.bannerAd.getLayoutParams().height);
        // Showing the wall posts one type '5' report.
        Sdk.waitFor(() -> reports("5").size() == 1);
        // The back control has view id 10000, and its label is the second child of its parent.
        View back = ui.findViewById(10000);
        assertNotNull(back.getBackground());
        assertEquals("Back", ((TextView) ((ViewGroup) back.getParent()).getChildAt(1)).getText().toString());
        back.performClick();
        // Back finishes the screen and clears both the wall's reference and the static isShowing
        // flag.
        assertTrue(ui.isFinishing());
        assertNull(wall.mainUi);
        assertFalse(MainUi.isShowing);
        // an empty bannerWidth: the standard 320 dp banner
        AdLoadingState.put("bannerWidth", "");
        MainUi again = open();
        // The new screen's banner is awaited in the same way before its width is compared.
        Sdk.waitFor(() -> again.bannerAd.getParent() != null);
        assertEquals((int) (320 * density), again.bannerAd.getLayoutParams().width);
    }

    @Test
    public void tapOnAnAppNotInstalledOpensTheStoreAndKeepsItsReward() throws Exception {
        start("game_list.json");
        MainUi ui = open();
        tap(ui, 0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.tilequest", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The tap also closes the wall.
        assertTrue(ui.isFinishing());
        // The click is saved by package, and a type '6' report carries that pkg_name.
        assertTrue(wall.isClicked("com.example.tilequest"));
        Sdk.waitFor(() -> reports("6").size() == 1);
        assertEquals("com.example.tilequest", reports("6").get(0).getString("pkg_name"));
        // a limit now would give Tile Quest the guaranteed reward, but its saved one is used
        IwaApi.checkCar("201_2");
        // Reopening sorts again: Tile Quest, already clicked, keeps reward 101, and Farm Story
        // gets 201 instead.
        open();
        assertEquals("Tile Quest 101, Farm Story 201", wall.adList.get(0).appName + " "
                + wall.adList.get(0).rewardInfo.rewardNumber + ", " + wall.adList.get(1).appName + " "
                + wall.adList.get(1).rewardInfo.rewardNumber);
    }

    @Test
    public void installedAppRewardsTheGameAfterTheDialog() throws Exception {
        start("game_list.json");
        // The 201 limit is set before the first tap, so the reward kept for Tile Quest is 201 with
        // count 1.
        IwaApi.checkCar("201_2");
        tap(open(), 0);
        // Drains the store intent so that the later check sees only the launch.
        shadowOf(app).getNextStartedActivity();
        install("com.example.tilequest");
        MainUi ui = open();
        tap(ui, 0);
        // Declining the dialog sends no reward and leaves all three rows.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(UnityPlayer.messages.toString().contains("sendReward"));
        assertEquals(3, list(ui).getCount());
        tap(ui, 0);
        // Accepting launches the app, sends 201_1 to Unity, records '1' for 201 in ratioMap, and
        // removes Tile Quest from both adList and the list.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.example.tilequest", shadowOf(ui).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(UnityPlayer.messages.contains("JavaInterface.sendReward(201_1)"));
        assertEquals("1", wall.ratioMap.get("201"));
        assertEquals(asList("Farm Story", "Road Racer"), titles(wall.adList));
        assertEquals(2, list(ui).getCount());
        // The install report arrives later with is_get_reard '1' for the claimed reward.
        Sdk.waitFor(() -> reports("3").size() == 1);
        assertEquals("com.example.tilequest/1", reports("3").get(0).getString("pkg_name") + "/"
                + reports("3").get(0).getString("is_get_reard"));
    }

    @Test
    public void clickedGameInstalledSinceIsReportedOnceAndClaimedAtOnce() throws Exception {
        start("game_list_open.json");
        tap(open(), 0);
        shadowOf(app).getNextStartedActivity();
        install("com.example.tilequest");
        // Position 3 is check_install_adpos, so showAd first sends the clicked games that are now
        // installed: one type '3' report with is_get_reard '0'.
        UnityApiAbsorb.showAd(3);
        Sdk.waitFor(() -> reports("3").size() == 1);
        assertEquals("0", reports("3").get(0).getString("is_get_reard"));
        // This second call adds no report; the flags checked below show two in all.
        UnityApiAbsorb.showAd(3);
        // open_app 0: the tap launches and rewards at once
        MainUi ui = open();
        // No dialog appears: the tap launches the app, sends 101_50 and removes the only row.
        tap(ui, 0);
        assertEquals("com.example.tilequest", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(UnityPlayer.messages.contains("JavaInterface.sendReward(101_50)"));
        assertEquals(0, list(ui).getCount());
        Sdk.waitFor(() -> reports("3").size() >= 2);
        String flags = "";
        for (JSONObject r : reports("3")) {
            flags += r.getString("is_get_reard");
        }
        // In arrival order the flags show the unclaimed report, then the claimed one.
        assertEquals("01", flags);
    }

    @Test
    public void installedAppWithoutLauncherIsNotLaunchedButRewards() throws Exception {
        start("game_list_open.json");
        wall.saveClick("com.example.tilequest");
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.tilequest";
        // The package is installed without the launcher activity that install() adds.
        shadowOf(app.getPackageManager()).installPackage(pi);
        // 初始化 loads again so that the clicked, now installed app is listed.
        press("初始化");
        configRead();
        tap(open(), 0);
        // With no launch intent to resolve, nothing starts, yet the reward is still sent.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(UnityPlayer.messages.contains("JavaInterface.sendReward(101_50)"));
    }

    @Test
    public void platformWithoutGuaranteedRewardOrAnyRewardStillOpensTheWall() throws Exception {
        start("game_list.json");
        // Dropping Facebook's second entry and all of admob leaves rows with reward 101, 101 and
        // none.
        wall.platformAds.get("facebook").remove(1);
        wall.platformAds.remove("admob");
        MainUi ui = open();
        assertEquals("101 101 null", wall.adList.get(0).rewardInfo.rewardNumber + " "
                + wall.adList.get(1).rewardInfo.rewardNumber + " " + wall.adList.get(2).rewardInfo);
        // A row with no reward still opens the store when tapped.
        tap(ui, 2);
        assertEquals("market://details?id=com.example.roadracer", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void rewardTileAsksTheMediationForPosition26() throws Exception {
        start("game_list.json");
        MainUi ui = open();
        // Pressing the tile with view id 1 sets currentReward to rewardVideo entry 1 and asks for
        // position 26, whose outcome reaches Unity as adResult.
        ui.findViewById(1).performClick();
        assertSame(wall.platformAds.get("rewardVideo").get(1), MainUi.currentReward);
        Sdk.waitFor(() -> UnityPlayer.messages.toString().contains("JavaInterface.adResult(26,"));
    }

    @Test
    public void adNetworksPackagesPutTheirClickedAppsFirstWithGuaranteedRewards() throws Exception {
        start("game_list.json");
        // admob gets packages for two ad types and facebook gets one, before both platforms'
        // clicks are reported.
        IwaApi.setPackageName("admob", "interstitialAd", "com.example.roadracer");
        IwaApi.loadPackageInfo("admob", "full", "com.example.wordhunt");
        IwaApi.setPackageName("facebook", "rewardedVideoAd", "com.example.farmstory");
        IwaApi.reportClickAd("admob", "full");
        IwaApi.reportClickAd("facebook", "video");
        // With 201 and 102 both set, Farm Story and Road Racer lead, and each carries type 2 with
        // reward 201.
        IwaApi.checkCar("201_2,102_3");
        open();
        assertEquals(asList("Farm Story", "Road Racer", "Tile Quest"), titles(wall.adList));
        assertEquals("2_201 2_201", wall.adList.get(0).rewardInfo.rewardType + "_"
                + wall.adList.get(0).rewardInfo.rewardNumber + " " + wall.adList.get(1).rewardInfo.rewardType
                + "_" + wall.adList.get(1).rewardInfo.rewardNumber);
    }

    @Test
    public void wallSwitchedOffOpensNothingAndFacebookPackagesReachTheServer() throws Exception {
        start("game_list_off.json");
        // With the wall switched off by game_list_off.json, pressing 積分墙 starts no activity.
        press("积分墙");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Package names are read from store_id in a native CTA url, an HTML link with & escaped as
        // &amp; and a rewarded native; the null rewarded ad posts nothing, so three posts arrive.
        FacebookHelper.getpnInInterstitialNative(new JSONObject().put("cta",
                new JSONObject().put("url", "fbad://click?store_id=com.example.tilequest&x=1")));
        FacebookHelper.getpnInInterstitialHtml("<a href=\"fbad://click?store_id=com.example.farmstory&amp;x=1\">");
        FacebookHelper.getpnInRewardNative(new e("fbad://click?store_id=com.example.roadracer"));
        FacebookHelper.getpnInRewardNative(null);
        Sdk.waitFor(() -> server.posts("/add/pkg_name").size() == 3);
        // The posts may arrive in any order, so they are compared as a set.
        Set<String> got = new HashSet<>();
        for (JSONObject o : server.posts("/add/pkg_name")) {
            got.add(o.getString("report_type") + " " + o.getString("ad_name") + " " + o.getString("ad_type")
                    + " " + o.getString("pkg_name"));
        }
        assertEquals(new HashSet<>(asList("1 facebook full com.example.tilequest",
                "1 facebook full com.example.farmstory", "1 facebook video com.example.roadracer")), got);
    }

    @Test
    public void emptyListOpensTheWallWithTilesOnly() throws Exception {
        start("game_list_empty.json");
        MainUi ui = open();
        assertEquals(0, list(ui).getCount());
        // With no apps, the screen has no rows and a single tile.
        assertEquals(1, ((LinearLayout) Reflect.on(ui).get("rewardContainer")).getChildCount());
        // a clicked game installed since: with no list there is nothing to send
        wall.saveClick("com.example.tilequest");
        install("com.example.tilequest");
        UnityApiAbsorb.showAd(3);
        assertTrue(reports("3").isEmpty());
    }

    @Test
    public void sortAdsRanksClickedThenSavedInOrderAndPicksEachGuaranteedRewardOnce() throws Exception {
        start("game_list.json");
        LinkedList<AdInfo> ads = wall.adList;
        AdInfo farm = ads.get(2);
        // Sorting a copy without clicks, saved games or a limit keeps the stored order, and Farm
        // Story's reward stays type 1.
        assertEquals(asList("Tile Quest", "Farm Story", "Road Racer"), titles(wall.sortAds(new LinkedList<>(ads))));
        assertEquals("1", farm.rewardInfo.rewardType);
        // After the 201 limit the first and last rows get 201, and the middle row keeps 101.
        IwaApi.checkCar("201_2");
        List<AdInfo> sorted = wall.sortAds(new LinkedList<>(ads));
        assertEquals("201 101 201", sorted.get(0).rewardInfo.rewardNumber + " "
                + sorted.get(1).rewardInfo.rewardNumber + " " + sorted.get(2).rewardInfo.rewardNumber);
        RewardInfo assured = sorted.get(0).rewardInfo;
        // Once 201 is marked used, the first row falls back to 101.
        wall.markLimitUsed("201");
        assertEquals("101", wall.sortAds(new LinkedList<>(ads)).get(0).rewardInfo.rewardNumber);
        // a saved guaranteed reward moves its app up and blocks its platform's next one
        IwaApi.checkCar("201_2");
        // Farm Story is saved with the 201 reward from the earlier sort, and Road Racer gets a
        // click record.
        farm.rewardInfo = assured;
        wall.saveGame(farm);
        AdManager.saveClickRecord("com.example.roadracer");
        sorted = wall.sortAds(new LinkedList<>(ads));
        // Road Racer with its click ranks first and saved Farm Story second; both show 201, while
        // Tile Quest keeps 101.
        assertEquals(asList("Road Racer", "Farm Story", "Tile Quest"), titles(sorted));
        assertEquals("201 201 101", sorted.get(0).rewardInfo.rewardNumber + " "
                + sorted.get(1).rewardInfo.rewardNumber + " " + sorted.get(2).rewardInfo.rewardNumber);
    }

    @Test
    public void savedGamesAndClicksAreKeptPerPackage() throws Exception {
        start("game_list.json");
        AdInfo tile = wall.adList.get(0);
        AdInfo farm = wall.adList.get(2);
        wall.sortAds(new LinkedList<>(wall.adList));
        wall.saveGame(tile);
        // Saving Tile Quest twice still leaves one entry per package, two in all.
        wall.saveGame(tile);
        wall.saveGame(farm);
        wall.loadSavedGames();
        assertEquals(2, wall.savedGames.size());
        RewardInfo saved = wall.savedGames.get("com.example.tilequest");
        // The saved reward keeps the type, number and count that the sort set.
        assertEquals("1 101 50", saved.rewardType + " " + saved.rewardNumber + " " + saved.rewardCount);
        // Removing it and reloading leaves only Farm Story.
        wall.removeSavedGame(tile);
        wall.loadSavedGames();
        assertEquals("[com.example.farmstory]", wall.savedGames.keySet().toString());
        wall.saveClick("com.example.farmstory");
        assertTrue(wall.isClicked("com.example.farmstory"));
        // isClicked matches whole package names, not prefixes.
        assertFalse(wall.isClicked("com.example.farm"));
    }

    @Test
    public void reporterPostsUntilTheServerAnswersStatusOne() throws Exception {
        start("game_list.json");
        // The count is read at once, so report returns only after its post is answered.
        Reporter.getInstance().report(4, "vungle", "full", "");
        assertEquals(1, reports("4").size());
        // the reports path answered by a status-0 file: five tries
        server.gameList = "game_list_off.json";
        ConfigAbsorb.getInstance().setURL_HOST_2("game.echo.example/iwa/game_list?");
        ConfigAbsorb.getInstance().urlHostManager();
        Reporter.getInstance().report(4, "vungle", "full", "");
        // The one config post from start plus five report tries makes six game-list posts.
        assertEquals(1 + 5, server.posts("/iwa/game_list").size());
    }

    @Test
    public void deviceInfoIsCompactJsonWithTheSigningHashes() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        // Spaces are dropped in the JSON, so 'ab cd 12' becomes 'abcd12'.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "ab cd 12");
        // A three-byte certificate keeps the expected digests easy to compute here.
        byte[] cert = {0x0a, (byte) 0x80, (byte) 0xff};
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        JSONObject d = new JSONObject(DeviceInfo.getDeviceInfo(a));
        assertEquals("abcd12", d.getString("android_id"));
        // md5 and sha1 are uppercase hex pairs joined by ':', and fbhash is the standard Base64 of
        // the SHA-1.
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(cert)), d.getString("md5"));
        byte[] sha1 = MessageDigest.getInstance("SHA1").digest(cert);
        assertEquals(hex(sha1), d.getString("sha1"));
        assertEquals(Base64.getEncoder().encodeToString(sha1), d.getString("fbhash"));
    }

    /**
     * Formats each byte as ':%02X' and drops the first colon, so {0x0a, 0x80} gives '0A:80'.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(":%02X", b));
        }
        return sb.substring(1);
    }
}
