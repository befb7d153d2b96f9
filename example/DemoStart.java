/*
 * Drives the app under Robolectric and prints what happened: each test loads the Vungle class's
 * ads, starts an AdServer and builds an activity into screen. It then alternates one action with
 * settle(), so threads, looper tasks and started activities finish before the next step. press and
 * report both reach the offer wall through AdManager's mainUi, and report ends the test by
 * stopping the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import adserver.AdServer;

import com.fenrotec.IwaApi;
import com.fenrotec.MainActivity;
import com.fenrotec.ui.MainUi;
import com.sdkUnity.UnityApiAbsorb;
import com.unity3d.player.UnityPlayer;
import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pay.unity.UnityPayAbsorb;

/**
 * The start: "app" runs the demo app, pressing what -Dpress names in turn (a button's text, "row N"
 * or "tile N" of the offer wall); "game" does a Unity game's part. Each prints what the screen
 * shows, what the ad server received and what the game received.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {
    /**
     * Set by each test before its first settle; press falls back to its window, settle drains the
     * intents it started, and report prints it.
     */
    private Activity screen;

    /**
     * Entries of the "press" property are split on commas and trimmed, so -Dpress="row 0, ok"
     * clicks wall row 0 and then, if an alert is showing, its positive button.
     */
    @Test
    public void app() throws Exception {
        AdServer server = vungleAndServer();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        for (String press : System.getProperty("press", "积分墙").split(",")) {
            System.out.println("== press " + press);
            press(press.trim());
            settle();
        }
        report(server);
    }

    /**
     * The ad and pay modules are set up, and the pay handler named, before any showAd or doCharge,
     * with a settle after every call.
     */
    @Test
    public void game() throws Exception {
        AdServer server = vungleAndServer();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        UnityApiAbsorb.onCreate(screen);
        IwaApi.init(screen);
        UnityPayAbsorb.onCreate(screen);
        UnityPayAbsorb.setHandleName("GameManager");
        settle();
        System.out.println("== interstitial at position 1");
        UnityApiAbsorb.showAd(1);
        settle();
        System.out.println("== rewarded video at position 2");
        UnityApiAbsorb.showAd(2);
        settle();
        System.out.println("== charge pay point 0");
        UnityPayAbsorb.doCharge(0, "order-1");
        settle();
        report(server);
    }

    /** The Vungle stand-in's ads, and the ad server. */
    private static AdServer vungleAndServer() throws Exception {
        // Three placements keyed by name, each with the URL its ad leads to; INTER-1 is the only
        // one left out of rewardedPlacements.
        Vungle.ads.put("INTER-1", "https://play.google.com/store/apps/details?id=com.example.farmstory");
        Vungle.ads.put("REWARD-1", "https://play.google.com/store/apps/details?id=com.example.tilequest");
        Vungle.ads.put("REWARD-2", "https://ads.example/landing?campaign=7");
        Vungle.rewardedPlacements.add("REWARD-1");
        Vungle.rewardedPlacements.add("REWARD-2");
        return new AdServer();
    }

    /**
     * Checked in order: "row N" and "tile N" act on the offer wall, which must already be open;
     * otherwise a showing AlertDialog gets its positive button for "ok" and its negative one for
     * any other text; only then is the text looked for in the screen.
     */
    private void press(String what) {
        MainUi wall = com.fenrotec.ad.AdManager.getInstance().mainUi;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (what.startsWith("row ")) {
            ListView list = find(wall.getWindow().getDecorView(), ListView.class);
            int i = Integer.parseInt(what.substring(4));
            // "row 3" gives i = 3, used as both position and id; the clicked view is a fresh one
            // from the adapter, not the row on screen.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        } else if (what.startsWith("tile ")) {
            wall.onClick(wall.findViewById(Integer.parseInt(what.substring(5))));
        } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton("ok".equals(what) ? AlertDialog.BUTTON_POSITIVE
                    : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            click(screen.getWindow().getDecorView(), what);
        }
    }

    /**
     * Depth-first search for a TextView whose whole text matches; a match without a click listener
     * makes performClick return false, so the search goes on to later views.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets background work finish and opens the screens the app started. */
    private void settle() throws Exception {
        // Forty rounds of a real 50 ms sleep, which lets background threads run, and 50 ms of
        // main-looper time, which runs what they posted; about 2 s of each in all.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Intent next;
        // Only the screen's started intents are read; those naming a component get their activity
        // set up and another settle, and the rest are just printed.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            System.out.println("started: " + next);
            if (next.getComponent() != null) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
                settle();
            }
        }
    }

    /**
     * The server is stopped at the end, so this must be the last call of a test.
     */
    private void report(AdServer server) {
        MainUi wall = com.fenrotec.ad.AdManager.getInstance().mainUi;
        System.out.println("== screen");
        print(screen.getWindow().getDecorView(), "");
        if (wall != null) {
            System.out.println("== offer wall");
            print(wall.getWindow().getDecorView(), "");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        System.out.println("== ad server received");
        for (String r : server.received) {
            System.out.println(r);
        }
        System.out.println("== game received");
        for (String m : UnityPlayer.messages) {
            System.out.println(m);
        }
        server.stop();
    }

    /**
     * An invisible view hides its whole subtree, and a ListView prints one line per adapter item
     * instead of its children. Since && binds before ||, a view is printed as an image when it is
     * a non-group with a background or when its id is 0 to 9, so an ImageView with id 4 prints
     * "[ImageView tile 4] image".
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder(indent + "row " + i + ":");
                printRow(list.getAdapter().getView(i, null, list), row);
                System.out.println(row);
            }
        } else if (v instanceof TextView) {
            System.out.println(indent + "[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        } else if (v.getBackground() != null && !(v instanceof ViewGroup) || v.getId() >= 0 && v.getId() < 10) {
            System.out.println(indent + "[" + v.getClass().getSimpleName() + (v.getId() >= 0 && v.getId() < 10
                    ? " tile " + v.getId() : "") + "] image");
        }
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i), indent + " ");
        }
    }

    /**
     * Texts A and B under row 0 give "row 0: A | B |".
     */
    private static void printRow(View v, StringBuilder row) {
        if (v instanceof TextView) {
            row.append(" ").append(((TextView) v).getText()).append(" |");
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            printRow(((ViewGroup) v).getChildAt(i), row);
        }
    }
}
