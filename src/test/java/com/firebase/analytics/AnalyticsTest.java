/*
 * Robolectric tests of the analytics layer, checked through the ordered event strings that
 * FirebaseAnalytics.events and FlurryAgent.events collect. Each test starts from Sdk.reset() and a
 * fresh activity. The day-counter tests seed SharedPreferences with timestamps relative to now
 * through prefs and daysAgo, then call the SDK directly or through UnityApiAbsorb.onCreate. The
 * send tests toggle the Firebase and Flurry switches between batches and expect only the batches
 * sent while a switch was on. The last two tests pin differentDays and encode to exact values.
 */
package com.firebase.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.absorb.absorbflurry.FlurryApiAbsorb;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renbezo.lib.core.ads.AdManager;
import com.sdkUnity.UnityApiAbsorb;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.joor.Reflect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pay.payfunc.paysdk.biz.LtPayBiz;
import pay.unity.UnityPayAbsorb;
import support.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * ID is written as the device's android_id; UID is the u_id parameter expected on the show-ad
     * events, trailing newline included, and its part after "u_id=" is what encode(ID) must
     * return.
     */
    static final String ID = "a1b2c3d4e5f60718", UID = "u_id=VZjML/soRoHGV3U052bpW0ZsqeuTKUdt\n";
    Activity activity;

    @Before
    public void reset() {
        Sdk.reset();
        // A fresh activity for each test, which onCreate calls and the secure-settings write use.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Opens the application's named prefs file in private mode and returns an editor; callers must
     * commit() before the SDK reads the values.
     */
    static SharedPreferences.Editor prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
    }

    /**
     * Returns the current time moved back n calendar days at the same clock time; Calendar.add
     * rolls month and year, so n = 3 on the second of a month lands on the previous month.
     */
    static long daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -n);
        return c.getTimeInMillis();
    }

    @Test
    public void startSendsTheDayCountersToFirebase() throws Exception {
        // A first-seen time three days back is reported as day4, so the current day counts too.
        prefs("facebook_file").putLong("facebook_login_time", daysAgo(3)).commit();
        prefs("user_login_files").putLong("user_first_login_time", daysAgo(3))
                .putLong("user_last_login_time", daysAgo(1)).putInt("login_day_key", 1).commit();
        prefs("user_logincontinue_files").putLong("user_last_logincontinue_time", daysAgo(1))
                .putInt("logincontinue_day_key", 1).commit();
        // onCreate sends all three counters; the expected values are day4, login_2day and
        // logincontinue_3day.
        UnityApiAbsorb.onCreate(activity);
        // The events come asynchronously, so the test waits for three before comparing them in
        // order.
        Sdk.waitFor(() -> FirebaseAnalytics.events.size() >= 3);
        assertEquals(Arrays.asList("active_user {type=day4}", "login_log {type=login_2day}",
                "logincontinue_log {type=logincontinue_3day}"), FirebaseAnalytics.events);
    }

    @Test
    public void dayCountersSendEachDayOnceAndAGapStartsAgain() {
        // Sets the static context by reflection so the counter methods can be called without
        // onCreate.
        Reflect.onClass(AnalyticsSdk.class).set("mContext", RuntimeEnvironment.getApplication());
        AnalyticsSdk.googleSwitch(true);
        prefs("facebook_file").putLong("facebook_login_time", daysAgo(6)).commit();
        // Two calls on the same day with a first-seen time six days back yield a single day7
        // event.
        AnalyticsSdk.activeUser();
        AnalyticsSdk.activeUser();
        // Thirty days back is past the numbered days, so the next two calls yield a single day7+
        // event.
        prefs("facebook_file").putLong("facebook_login_time", daysAgo(30)).commit();
        AnalyticsSdk.activeUser();
        AnalyticsSdk.activeUser();
        // a first login seven days ago is past the login_Nday days
        prefs("user_login_files").putLong("user_first_login_time", daysAgo(7))
                .putLong("user_last_login_time", daysAgo(1)).commit();
        // Adds no event, as the assertion at the loop's head shows only the two active_user
        // events.
        AnalyticsSdk.loginTimes();
        // two days in a row, a gap, then it takes three days in a row again
        prefs("user_logincontinue_files").putLong("user_last_logincontinue_time", daysAgo(2))
                .putInt("logincontinue_day_key", 1).commit();
        // A last consecutive-login time two days back is a gap, so this call sends nothing.
        AnalyticsSdk.isloginThreeTimes();
        assertEquals(Arrays.asList("active_user {type=day7}", "active_user {type=day7+}"), FirebaseAnalytics.events);
        // Each pass moves the last consecutive-login time to yesterday, one more day in a row;
        // only the pass for day 3 sends logincontinue_3day.
        for (int day = 2; day <= 3; day++) {
            prefs("user_logincontinue_files").putLong("user_last_logincontinue_time", daysAgo(1)).commit();
            AnalyticsSdk.isloginThreeTimes();
            assertEquals(day == 3, FirebaseAnalytics.events.contains("logincontinue_log {type=logincontinue_3day}"));
        }
    }

    /**
     * Nine calls, each giving one Firebase event while the switch is on, in the order the expected
     * list holds them.
     */
    static void nineEvents() {
        AnalyticsSdk.clickVideoButton("2");
        AnalyticsSdk.gpUser();
        AnalyticsSdk.clickVideoAd("3", "video", "vungle");
        AnalyticsSdk.clickFullAd("1", "full", "vungle");
        AnalyticsSdk.doCharge(0, "0.99", "4");
        AnalyticsSdk.chargeSuccess(0, "0.99", "4");
        AnalyticsSdk.showFull("vungle", 1);
        AnalyticsSdk.showVideo("vungle", 2);
        AnalyticsSdk.showBanner("admob", 5);
    }

    @Test
    public void eventsReachFirebaseOnlyWhileSwitchedOn() throws Exception {
        // The show_*_ad events carry the encoded android_id as u_id.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", ID);
        nineEvents(); // before the switch is on: nothing, and no crash
        assertTrue(FirebaseAnalytics.events.isEmpty());
        UnityApiAbsorb.onCreate(activity); // project 9529 switches Firebase on
        nineEvents();
        // Adds one more charge_log event carrying a u_id value.
        AnalyticsSdk.connNum("US");
        // With Firebase switched off the third batch adds nothing, so the list ends with the event
        // from connNum.
        AnalyticsSdk.googleSwitch(false);
        nineEvents();
        assertEquals(Arrays.asList("click_log {position=2, type=click_video_button}", "gp_user {}",
                "click_log {ad_name=vungle, ad_type=video, position=3, type=click_video_ad}",
                "click_log {ad_name=vungle, ad_type=full, position=1, type=click_full_ad}",
                "charge_log {charge_point=0, charge_price=0.99, position=4, type=do_charge}",
                "charge_log {charge_point=0, charge_price=0.99, position=4, type=charge_success}",
                "show_full_ad {ad_name=vungle, position=1, " + UID + "}",
                "show_video_ad {ad_name=vungle, position=2, " + UID + "}",
                "show_banner_ad {ad_name=admob, position=5, " + UID + "}",
                "charge_log {u_id=doZ0Ik5DpYo=\n}"), FirebaseAnalytics.events);
    }

    static void flurryCharges() {
        FlurryApiAbsorb.doCharge(1, "0.99", "5");
        FlurryApiAbsorb.chargeSuccess(1, "0.99", "5");
        FlurryApiAbsorb.chargeRep("gold", 2, 3);
        FlurryApiAbsorb.chargeSuc("gold", 2, 3);
    }

    @Test
    public void flurryEventsWhileSwitchedOnByChannelOrPayType03() {
        // The mcc event carries the first three digits of the SIM operator, the mobile country
        // code, hence mcc=310.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        UnityApiAbsorb.onCreate(activity); // channel 06 leaves Flurry off
        flurryCharges();
        assertTrue(FlurryAgent.events.isEmpty());
        // With channel 03, onCreate switches Flurry on and logs the mcc event first.
        AdManager.channelCode = "03";
        UnityApiAbsorb.onCreate(activity);
        // Switched off again, so the second batch is not recorded.
        FlurryApiAbsorb.flurrySwitch(false);
        flurryCharges();
        // A pay ad_type of 03 makes the pay onCreate switch Flurry on, so the third batch is
        // recorded; mcc still appears only once.
        LtPayBiz.ad_type = "03";
        UnityPayAbsorb.onCreate(activity);
        flurryCharges();
        assertEquals(Arrays.asList("mcc {mcc=310}",
                "do_charge {charge_point=1, charge_price=0.99, position=5}",
                "charge_success {charge_point=1, charge_price=0.99, position=5}",
                "charge_rep {charge_point=gold, level=3, position=2}",
                "charge_suc {charge_point=gold, level=3, position=2}"), FlurryAgent.events);
    }

    /**
     * Parses both "yyyy-MM-dd HH:mm" strings in the default time zone and returns the calendar-day
     * count between them.
     */
    static int days(String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return AnalyticsSdk.differentDays(f.parse(from), f.parse(to));
    }

    @Test
    public void differentDaysCountsCalendarDaysOverYearEndsAndLeapYears() throws Exception {
        // Same calendar day: 0 even 23 hours apart.
        assertEquals(0, days("2024-05-01 00:01", "2024-05-01 23:59"));
        // Two minutes apart across a year end still count as 1 day.
        assertEquals(1, days("2023-12-31 23:59", "2024-01-01 00:01"));
        // The span includes a leap day, so 2 days.
        assertEquals(2, days("2024-02-28 12:00", "2024-03-01 12:00"));
        assertEquals(366, days("2024-01-01 12:00", "2025-01-01 12:00"));
        // One day to the year end plus a whole year divisible by 400, which is leap: 1 + 366 =
        // 367.
        assertEquals(367, days("1999-12-31 12:00", "2001-01-01 12:00"));
        // A century year not divisible by 400 is not leap: 1 + 365 = 366.
        assertEquals(366, days("2099-12-31 12:00", "2101-01-01 12:00"));
    }

    @Test
    public void encodeIsDesCbcInBase64() throws Exception {
        // substring(5) drops "u_id=", keeping the trailing newline, which encode's output must
        // also end with.
        assertEquals(UID.substring(5), AnalyticsSdk.encode(ID));
    }
}
