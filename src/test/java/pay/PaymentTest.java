/*
 * Robolectric tests of payment as the Unity game calls it through UnityPayAbsorb. Each result
 * reaches the game twice, to the handle name and to JavaInterface, in the form got() builds; the
 * tests also read the pay_log_file prefs, the billing intent a charge starts, and shown dialogs
 * and toasts. IabHelper.markPaid sets a product as bought beforehand, and bill() opens the billing
 * screen by hand, since it decides paid or not. From the intents and logs: point 0 is coins_100 at
 * 0.99, point 1 coins_600 at 4.99, point 2 vip_month at 2.99. Two tests cover LtPropUtil's
 * property files and the encrypted pay config the onCreate reads.
 */
package pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.absorb.absorbflurry.FlurryApiAbsorb;
import com.firebase.analytics.AnalyticsSdk;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.joor.Reflect;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pay.payfunc.paysdk.biz.LtPayBiz;
import pay.payfunc.paysdk.util.LtPropUtil;
import pay.unity.GpPayAbsorbOnline;
import pay.unity.UnityPayAbsorb;
import pay.unity.util.IabHelper;
import support.Sdk;

/**
 * Payment as the Unity game calls it. Run in name order: consumesAtOnCreateWhatWasPaidWithItsPayKey
 * must come before any charge starts PayGp's 20-second inventory thread, which lives on and
 * queries through that test's PayGp.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    /**
     * Asset name of the pay config read at onCreate; the first missing-file alert names it.
     */
    static final String CONFIG = "231_06_pay_config";

    /** An activity whose assets, once set, are the given ones. */
    public static class Assets extends Activity {
        /**
         * Static, since Robolectric builds the activity; reset() sets it back to null so no test's
         * assets reach the next test.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    @Before
    public void reset() {
        Sdk.reset();
        Assets.assets = null;
    }

    @Test
    public void consumesAtOnCreateWhatWasPaidWithItsPayKey() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // An order key stored under coins_600 comes back as the third field of its result;
        // coins_100 has none, so its field is empty.
        act.getSharedPreferences("pay_file", 0).edit().putString("coins_600", "order-9").commit();
        IabHelper.markPaid("coins_600", "inapp");
        // Each consumed purchase reports result 1 with its point, so two give "1,1,order-9" and
        // "1,0,".
        IabHelper.markPaid("coins_100", "inapp"); // two at once: consumed one after the other
        UnityPayAbsorb.setHandleName("GameManager");
        UnityPayAbsorb.onCreate(act);
        // Four messages: two results, each sent to both receivers.
        Sdk.waitFor(() -> UnityPlayer.messages.size() == 4);
        assertEquals(got("1,1,order-9", "1,0,"), UnityPlayer.messages);
        // Entries are joined by "#"; ones written at a charge's start begin with 1 and end with 0,
        // result entries begin with 2 and end with 1 when paid.
        assertEquals("2_1_4.99_1#2_0_0.99_1", payLog(act));
        // the purchases-updated receiver: a purchase made meanwhile is consumed too
        IabHelper.markPaid("vip_month", "subs");
        // The broadcast reaches the receiver set up at onCreate, which consumes vip_month and
        // reports "1,2,".
        act.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Sdk.waitFor(() -> UnityPlayer.messages.size() == 6);
        assertEquals(got("1,1,order-9", "1,0,", "1,2,"), UnityPlayer.messages);
    }

    @Test
    public void handleNameMustBeGiven() {
        UnityPayAbsorb.setHandleName("Shop", "Shop title");
        // Both null and the empty name throw NullPointerException, in both forms.
        for (String bad : new String[] {null, ""}) {
            try {
                UnityPayAbsorb.setHandleName(bad);
                fail();
            } catch (NullPointerException e) {
            }
            try {
                UnityPayAbsorb.setHandleName(bad, "title");
                fail();
            } catch (NullPointerException e) {
            }
        }
        // The failed calls left the name set by the valid call.
        assertEquals("Shop", LtPayBiz.HANDLE_NAME);
    }

    @Test
    public void unpaidChargeOpensBillingAndTheGameGets2() {
        // Both switches on, so the charge events are recorded.
        FlurryApiAbsorb.flurrySwitch(true);
        AnalyticsSdk.googleSwitch(true);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPayAbsorb.onCreate(act, "Game");
        // The handle name set after onCreate is the one the result goes to.
        UnityPayAbsorb.setHandleName("Shop", "Shop title");
        UnityPayAbsorb.doCharge(1, "order-1");
        // The product is not marked paid, so billing reports result 2; its order key was still
        // stored under coins_600.
        bill(act);
        assertEquals(Arrays.asList("Shop.handleResult(2,1,order-1)", "JavaInterface.handleResult(2,1,order-1)"),
                UnityPlayer.messages);
        assertEquals("1_1_4.99_0#2_1_4.99_0", payLog(act));
        assertEquals("order-1", act.getSharedPreferences("pay_file", 0).getString("coins_600", ""));
        assertTrue(FlurryAgent.events.contains("do_charge {charge_point=1, charge_price=4.99, position=0}"));
        assertTrue(FirebaseAnalytics.events.contains(
                "charge_log {charge_point=1, charge_price=4.99, position=0, type=do_charge}"));
    }

    @Test
    public void propertiesFromAssetsAndFiles() throws Exception {
        Activity ctx = Robolectric.buildActivity(Assets.class).setup().get();
        // Whitespace around keys and values is trimmed, so "channel = 06 " reads as "06".
        Assets.assets = assets("game.properties", "channel = 06 \n");
        assertEquals("06", LtPropUtil.getPropertyFromAssets(ctx, "channel", "x", "game.properties"));
        assertEquals("x", LtPropUtil.getPropertyFromAssets(ctx, "level", "x", "game.properties"));
        assertEquals("x", LtPropUtil.getPropertyFromAssets(ctx, "channel", "x", "none.properties"));
        // The file is gone, yet the value read before still comes back from the cache.
        Assets.assets = Resources.getSystem().getAssets(); // the file is gone; what was read is cached
        assertEquals("06", LtPropUtil.getPropertyFromAssets(ctx, "channel", "x", "game.properties"));

        // The file does not exist yet, so it counts as empty and reads give the default.
        String path = new File(ctx.getFilesDir(), "pay.properties").getPath();
        assertTrue(LtPropUtil.isEmptyProperty(path));
        assertEquals("d", LtPropUtil.getProperty("a", "d", path));
        assertTrue(LtPropUtil.saveProperty("a", "1", path));
        HashMap<Object, Object> more = new HashMap<Object, Object>();
        more.put("b", "2");
        more.put("c", "3");
        assertTrue(LtPropUtil.saveProperty(more, path));
        assertTrue(LtPropUtil.removeProperty("b", path));
        // b was removed and a and c remain: "1 d 3".
        assertEquals("1 d 3", LtPropUtil.getProperty("a", "d", path) + " " + LtPropUtil.getProperty("b", "d", path)
                + " " + LtPropUtil.getProperty("c", "d", path));
        assertTrue(!LtPropUtil.isEmptyProperty(path));
        assertTrue(LtPropUtil.clearProperty(path));
        assertTrue(LtPropUtil.isEmptyProperty(path));
    }

    @Test
    public void configMissingOrMalformedShowsItsAlertAndChargesFail() throws Exception {
        Activity act = Robolectric.buildActivity(Assets.class).setup().get();
        // Three configs in order: none, plain text that does not decrypt, and a decryptable one
        // that has no gpKey.
        AssetManager[] configs = {Resources.getSystem().getAssets(), assets(CONFIG, "not a config"),
                assets(CONFIG, des("{'Channel':'GP','gpGoodsData':[{'point_id':'0','productId':'p','price':'1',"
                        + "'price_currency_code':'USD','title':'t','description':'d'}]}"))};
        // The first config shows three alerts in a row, the second two and the third one; each
        // still fails the charge.
        String[][] alerts = {{"请检查231_06_pay_config文件是否存在", "配置文件错误，格式不对，请检查", "请确认配置文件Channel值"},
                {"配置文件错误，格式不对，请检查", "请确认配置文件Channel值"}, {"请检查配置文件的gpKey值"}};
        for (int i = 0; i < configs.length; i++) {
            // Each pass resets, as several onCreate calls share one test.
            Sdk.reset();
            ShadowDialog.reset();
            Assets.assets = configs[i];
            UnityPayAbsorb.setHandleName("GameManager");
            UnityPayAbsorb.onCreate(act);
            UnityPayAbsorb.doCharge(0, "k");
            List<String> shown = new ArrayList<String>();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                shown.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            }
            assertEquals(Arrays.asList(alerts[i]), shown);
            assertEquals(got("2,0,k"), UnityPlayer.messages);
            // No billing screen was started for any config.
            assertNull(shadowOf(act).getNextStartedActivity());
        }
    }

    @Test
    public void duplicateChargeWithinTwoSecondsFails() throws Exception {
        Activity act = start();
        UnityPayAbsorb.doCharge(0, "a");
        UnityPayAbsorb.doCharge(1, "b");
        // The first charge opens billing for coins_100; the second, within two seconds, fails with
        // 2,1,b and opens nothing.
        assertEquals("coins_100", shadowOf(act).getNextStartedActivity().getStringExtra("productId"));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(got("2,1,b"), UnityPlayer.messages);
        // Only the first charge's start is logged.
        assertEquals("1_0_0.99_0", payLog(act));
        Object payGp = Reflect.on(LtPayBiz.getInstance()).get("ltPayImp");
        // Waits until PayGp's isPay flag clears; the same charge then opens billing for coins_600.
        Sdk.waitFor(() -> !Reflect.on(payGp).<Boolean>get("isPay"));
        UnityPayAbsorb.doCharge(1, "b");
        assertEquals("coins_600", shadowOf(act).getNextStartedActivity().getStringExtra("productId"));
    }

    @Test
    public void eachChargeCallOpensBillingForItsProductInappOrSubs() {
        // Eight call forms, each given its own billing check in opens.
        Runnable[] calls = {() -> UnityPayAbsorb.doCharge(0), () -> UnityPayAbsorb.doCharge(1, "k1"),
                () -> UnityPayAbsorb.doCharge(2, "k2", "5"), () -> UnityPayAbsorb.doCharge(1, "pow", 9),
                () -> UnityPayAbsorb.offerCharge(0, "k3"), () -> UnityPayAbsorb.offerCharge(1, "k4", 499),
                () -> UnityPayAbsorb.doChargeForString(" vip_month "), () -> UnityPayAbsorb.newDoCharge("coins_600", 3, 7)};
        // Each entry is point, productId, ItemType and payStr; offerCharge asks for subs, and the
        // forms without a key leave payStr "", since a missing extra would print "null".
        String[] opens = {"0 coins_100 inapp ", "1 coins_600 inapp k1", "2 vip_month inapp k2", "1 coins_600 inapp ",
                "0 coins_100 subs k3", "1 coins_600 subs k4", "2 vip_month inapp ", "1 coins_600 inapp "};
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < calls.length; i++) {
            // Resets and calls onCreate before each call, so the two-second duplicate guard does
            // not hold it back.
            Sdk.reset();
            UnityPayAbsorb.onCreate(act);
            calls[i].run();
            Intent bill = shadowOf(act).getNextStartedActivity();
            assertEquals(opens[i], bill.getIntExtra("point", -1) + " " + bill.getStringExtra("productId") + " "
                    + bill.getStringExtra("ItemType") + " " + bill.getStringExtra("payStr"));
        }
    }

    @Test
    public void harmlessMistakesChargeBeforeOnCreateOrUnknownProduct() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPayAbsorb.setHandleName("GameManager");
        UnityPayAbsorb.doCharge(0, "early");
        UnityPayAbsorb.onCreate(act);
        // An unknown product does nothing, just like the charge made before onCreate.
        UnityPayAbsorb.doChargeForString("coins_999");
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals("", payLog(act));
        UnityPayAbsorb.doCharge(0);
        // A normal charge still opens billing, so neither mistake left anything behind.
        assertNotNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void noNetworkToastsAndFailsAtOnce() {
        Activity act = start();
        // No active network for the four calls below.
        shadowOf(act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        UnityPayAbsorb.doCharge(0, "a");
        UnityPayAbsorb.doCharge(1, "pow", 3);
        UnityPayAbsorb.offerCharge(2, "b");
        UnityPayAbsorb.offerCharge(2, "c", 299);
        // Each of the four calls toasted and failed at once, without starting billing or logging.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("请检查网络后重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(got("2,0,a", "2,1,a", "2,2,b", "2,2,c"), UnityPlayer.messages);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("", payLog(act));
    }

    @Test
    public void paidChargeIsConsumedAndReportedAsSuccess() {
        FlurryApiAbsorb.flurrySwitch(true);
        AnalyticsSdk.googleSwitch(true);
        Activity act = start();
        // vip_month is paid as a subscription, so billing reports result 1 and the log's result
        // entry ends with 1.
        IabHelper.markPaid("vip_month", "subs");
        UnityPayAbsorb.offerCharge(2, "vip");
        bill(act);
        assertEquals(got("1,2,vip"), UnityPlayer.messages);
        assertEquals("1_2_2.99_0#2_2_2.99_1", payLog(act));
        assertTrue(FlurryAgent.events.contains("charge_success {charge_point=2, charge_price=2.99, position=0}"));
        assertTrue(FirebaseAnalytics.events.contains(
                "charge_log {charge_point=2, charge_price=2.99, position=0, type=charge_success}"));
        // a charge with a level reports product, position and level to Flurry instead
        Sdk.reset();
        FlurryApiAbsorb.flurrySwitch(true);
        act = start();
        IabHelper.markPaid("coins_600", "inapp");
        // The level form reports charge_rep and charge_suc with its product, position 3 and level
        // 7, and a result with an empty key.
        UnityPayAbsorb.newDoCharge("coins_600", 3, 7);
        bill(act);
        assertEquals(got("1,1,"), UnityPlayer.messages);
        assertTrue(FlurryAgent.events.contains("charge_rep {charge_point=coins_600, level=7, position=3}"));
        assertTrue(FlurryAgent.events.contains("charge_suc {charge_point=coins_600, level=7, position=3}"));
    }

    private static Activity start() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPayAbsorb.setHandleName("GameManager");
        UnityPayAbsorb.onCreate(act);
        return act;
    }

    /** Opens the billing screen the charge started (Robolectric does not launch it). */
    private static void bill(Activity act) {
        // Builds GpPayAbsorbOnline from the intent the charge started; its setup decides the
        // result.
        Robolectric.buildActivity(GpPayAbsorbOnline.class, shadowOf(act).getNextStartedActivity()).setup();
    }

    private static List<String> got(String... results) {
        List<String> out = new ArrayList<String>();
        for (String r : results) {
            // Each result goes to GameManager first, then to JavaInterface.
            out.add("GameManager.handleResult(" + r + ")");
            out.add("JavaInterface.handleResult(" + r + ")");
        }
        return out;
    }

    private static String payLog(Activity act) {
        // Empty when nothing has been logged.
        return act.getSharedPreferences("pay_log_file", 0).getString("pay_log_list", "");
    }

    /** Assets holding one file. */
    private static AssetManager assets(String name, String text) throws Exception {
        // A zip with an assets/ entry, which AssetManager takes as an asset path; it is deleted
        // when the JVM exits.
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes("UTF-8"));
        }
        // Both the constructor and addAssetPath are not public, hence reflection.
        AssetManager assets = Reflect.onClass(AssetManager.class).create().get();
        Reflect.on(assets).call("addAssetPath", apk.getPath());
        return assets;
    }

    /** The pay config's format: DES of the JSON with the key LtCD uses, as hex. */
    private static String des(String json) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("asdfwef5".getBytes())));
        StringBuilder hex = new StringBuilder();
        for (byte b : c.doFinal(json.getBytes("UTF-8"))) {
            // Two lowercase hex digits per byte; Formatter treats a negative byte as unsigned, so
            // -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
