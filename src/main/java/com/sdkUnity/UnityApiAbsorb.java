package com.sdkUnity;

import android.app.Activity;

import com.fenrotec.ui.MainUi;
import com.firebase.analytics.AnalyticsSdk;
import com.renbezo.lib.core.ads.AdChannelConfig;
import com.renbezo.lib.core.ads.AdManager;
import com.renbezo.lib.core.ads.listener.AdListener2;
import com.unity3d.player.UnityPlayer;

/**
 * What the Unity game calls: the SDK start, its ad requests and the rewards it is sent. The game
 * sets and reads the public fields; times are in seconds, time stamps in milliseconds.
 */
public class UnityApiAbsorb {
	public static boolean isVip = false;
	/** Seconds of play before the first interstitial. */
	public static int first_start_time = 0;
	/** Seconds between interstitials. */
	public static int next_show_time = 0;
	/** Seconds between rewarded videos. */
	public static int video_next_show_time = 0;
	/** Seconds after the start in which interstitials pass the cooldown gate. */
	public static int evaluate_Delays = 0;
	public static long game_startTimeStamp = 0;
	public static long adStartTime = 0;
	public static long videoStartTime = 0;
	public static boolean isHasShowAd = false;
	/** The ad position at which games installed from the offer wall are reported; set by its config. */
	public static int check_install_adpos = -1;

	public static void onCreate(Activity activity) {
		// adStartTime starts at the game start, so any interval measured from it counts from
		// launch.
		game_startTimeStamp = System.currentTimeMillis();
		adStartTime = game_startTimeStamp;
		AdManager.init(activity);
		// Sets the three hosts that ConfigAbsorb builds the server URLs from.
		AdChannelConfig.configureHosts();
		AdChannelConfig.enableFlurry(activity);
		AdChannelConfig.getInstance().enableFirebase(activity);
		AnalyticsSdk.googleInit(activity);
	}

	/**
	 * Asks the mediation for the ad of this position and sends each outcome to the game as
	 * "position,outcome". A rewarded video asked for from the offer wall grants that tile's reward.
	 */
	public static void showAd(final int position) {
		// Until the config sets check_install_adpos it is -1. Reaching that position first reports
		// clicked offer-wall games installed since; the ad is still requested after.
		if (position == check_install_adpos) {
			com.fenrotec.ad.AdManager.getInstance().sendClickedGames();
		}
		AdManager.show(position, new AdListener2() {
			public void onAdShown(int format) {
				result(position, "shown");
			}

			public void onAdCompleted(int format) {
				result(position, "completed");
			}

			public void onAdNotCompleted(int format) {
				result(position, "not_completed");
			}

			public void onAdRewarded(int format) {
				// While the offer wall shows a tile's reward, the game gets that reward as
				// "number_count" instead of the "rewarded" outcome. For example, reward 201 with
				// count 1 sends "201_1".
				if (MainUi.isShowing && MainUi.currentReward != null) {
					sendReward(MainUi.currentReward.rewardNumber + "_" + MainUi.currentReward.rewardCount);
				} else {
					result(position, "rewarded");
				}
			}

			public void onAdClosed(int format) {
				result(position, "closed");
			}

			public void onAdNotShown(int format) {
				result(position, "not_shown");
			}

			public void onLimitReached(int format) {
				result(position, "limit_reached");
			}
		});
	}

	private static void result(int position, String outcome) {
		// The game's JavaInterface object gets it through adResult, for example "26,shown".
		UnityPlayer.UnitySendMessage("JavaInterface", "adResult", position + "," + outcome);
	}

	/** Grants a reward, given as "number_count". */
	public static void sendReward(String reward) {
		UnityPlayer.UnitySendMessage("JavaInterface", "sendReward", reward);
	}

	public static void toast(String msg) {
		AdManager.showToast(msg);
	}
}
