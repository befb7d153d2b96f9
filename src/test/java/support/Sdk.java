package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.joor.Reflect;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/** Puts the SDK's static state back as a fresh process has it, and waits for background work. */
public class Sdk {

    public static void reset() {
        // Each row is class name, static field name and the value to store. For a primitive field,
        // Field.set must be able to unbox and widen the value to the field's type, so 0L suits a
        // long but would throw for an int. The fresh calls run while this array is built, before
        // any field below is set.
        Object[][] fields = {
            {"com.fenrotec.ad.AdManager", "instance", null},
            {"com.fenrotec.ui.MainUi", "currentReward", null},
            {"com.fenrotec.ui.MainUi", "isShowing", false},
            {"com.fenrotec.util.BitmapCache", "instance", null},
            {"com.fenrotec.util.DrawableCache", "instance", null},
            {"com.renbezo.lib.core.ads.AdManager", "initialized", false},
            {"com.renbezo.lib.core.ads.AdManager", "activity", null},
            {"com.renbezo.lib.core.ads.AdManager", "handler", null},
            {"com.renbezo.lib.core.ads.AdManager", "interstitialBusy", false},
            {"com.renbezo.lib.core.ads.AdManager", "videoBusy", false},
            {"com.renbezo.lib.core.ads.AdManager", "channelCode", "06"},
            {"com.renbezo.lib.core.ads.dispatch.AdDispatcher", "instance", fresh("com.renbezo.lib.core.ads.dispatch.AdDispatcher")},
            {"com.renbezo.lib.core.ads.network.AdNetworkBase", "instance", null},
            {"com.adsdk.lib.base.ads.network.vungle.VungleAdapter", "instance", fresh("com.adsdk.lib.base.ads.network.vungle.VungleAdapter")},
            {"com.adsdk.lib.base.ads.network.vungle.VungleAdapter", "lastPlacementId", ""},
            {"com.vungle.warren.Vungle", "_instance", fresh("com.vungle.warren.Vungle")},
            {"com.vungle.warren.Vungle", "watchToEnd", true},
            {"com.renbezo.lib.core.ads.state.AdLoadingState", "loading", false},
            {"com.sdkUnity.UnityApiAbsorb", "isVip", false},
            {"com.sdkUnity.UnityApiAbsorb", "first_start_time", 0},
            {"com.sdkUnity.UnityApiAbsorb", "next_show_time", 0},
            {"com.sdkUnity.UnityApiAbsorb", "video_next_show_time", 0},
            {"com.sdkUnity.UnityApiAbsorb", "evaluate_Delays", 0},
            {"com.sdkUnity.UnityApiAbsorb", "adStartTime", 0L},
            {"com.sdkUnity.UnityApiAbsorb", "videoStartTime", 0L},
            {"com.sdkUnity.UnityApiAbsorb", "isHasShowAd", false},
            {"com.sdkUnity.UnityApiAbsorb", "check_install_adpos", -1},
            {"com.firebase.analytics.AnalyticsSdk", "isSendGoogle", false},
            {"com.firebase.analytics.AnalyticsSdk", "mContext", null},
            {"com.firebase.analytics.AnalyticsSdk", "mFirebaseAnalytics", null},
            {"com.firebase.analytics.AnalyticsSdk", "uId", ""},
            {"pay.payfunc.paysdk.biz.LtPayBiz", "ad_type", "06"},
            {"com.absorb.absorbflurry.FlurryApiAbsorb", "isFlurry", false},
            {"com.urlabsorb.ConfigAbsorb", "instance", null},
            {"pay.payfunc.paysdk.models.LtCD", "instance", null},
            {"pay.payfunc.paysdk.biz.LtPayBiz", "instance", null},
            {"pay.payfunc.paysdk.biz.LtPayBiz", "HANDLE_NAME", null},
            {"pay.unity.UnityPayAbsorb", "mGameActivity", null},
            {"pay.unity.UnityPayAbsorb", "mResultCb", null},
            {"pay.unity.UnityPayAbsorb", "PayStr", ""},
            {"pay.unity.UnityPayAbsorb", "payLevel", -1},
            {"pay.unity.UnityPayAbsorb", "payPosition", "0"},
            {"pay.unity.UnityPayAbsorb", "payProductId", "0"},
            {"pay.unity.UnityPayAbsorb", "Payposition", 0},
            {"pay.unity.GpPayAbsorbOnline", "paymentCb", null},
            {"pay.unity.GpPayAbsorbOnline", "mHelper", null},
            {"pay.payfunc.paysdk.util.LtPropUtil", "mPropertyMap", null},
            {"com.renbezo.lib.core.ads.AdManager", "bannerBusy", false},
        };
        for (Object[] f : fields) {
            try {
                // A class or field that is not found fails the whole reset with an AssertionError
                // instead of being skipped.
                Field field = Class.forName((String) f[0]).getDeclaredField((String) f[1]);
                field.setAccessible(true);
                field.set(null, f[2]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // These fields hold a Map or Collection that is cleared in place, so any code that already
        // holds the same object sees it emptied.
        String[][] collections = {
            {"com.renbezo.lib.core.ads.state.AdLoadingState", "values"},
            {"com.vungle.warren.Vungle", "ads"},
            {"com.vungle.warren.Vungle", "rewardedPlacements"},
            {"com.unity3d.player.UnityPlayer", "messages"},
            {"com.google.firebase.analytics.FirebaseAnalytics", "events"},
            {"com.flurry.android.FlurryAgent", "events"},
            {"pay.unity.util.IabHelper", "paid"},
            {"com.vungle.warren.Vungle", "errors"},
        };
        for (String[] c : collections) {
            Object o = Reflect.onClass(c[0]).get(c[1]);
            // A field holding neither type fails the cast below with a ClassCastException, which
            // is not wrapped like the errors above.
            if (o instanceof Map) {
                ((Map<?, ?>) o).clear();
            } else {
                ((Collection<?>) o).clear();
            }
        }
    }

    private static Object fresh(String className) {
        // jOOR's create calls the class's no-argument constructor, even a private one, and returns
        // the new instance.
        return Reflect.onClass(className).create().get();
    }

    /** Runs the main looper and waits, up to ten seconds, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time, not in the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the main looper's clock by 20 ms and runs tasks that fall due in that
            // window, so a callback posted to the main looper can run before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after each idle, so a condition that is true after the first pass returns
            // without any sleep.
            if (condition.call()) {
                return;
            }
            // Tested after the condition, so a condition that becomes true on the last pass still
            // returns instead of timing out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // A real sleep gives work on other threads time to progress, since idling the looper
            // only runs main-looper tasks.
            Thread.sleep(20);
        }
    }
}
