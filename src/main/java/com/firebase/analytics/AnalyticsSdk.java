/*
 * Sends analytics events and tracks retention across app launches. googleInit stores the activity
 * as the shared context, waits five seconds on a background thread, then posts message 10001 to a
 * main-looper handler that fetches the FirebaseAnalytics instance and runs activeUser, loginTimes
 * and isloginThreeTimes in that order. Every event and retention method does nothing unless
 * isSendGoogle was set true through googleSwitch, and each hands a Bundle to GoogleBiz.sendEvent.
 * Retention state lives in SharedPreferences and day gaps come from differentDays, while the
 * ad-show events attach the Android ID after DES encryption and Base64 through encode.
 */
package com.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.firebase.analytics.biz.GoogleBiz;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AnalyticsSdk {
	public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

	/**
	 * Null until googleInit runs; the event methods read it without a check, so googleInit must
	 * come before any event is sent with the switch on.
	 */
	private static Context mContext = null;
	private static FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Starts false, so nothing is sent, and no retention counter moves, until googleSwitch(true)
	 * is called.
	 */
	private static Boolean isSendGoogle = false;
	/**
	 * Shared by the three ad-show methods; if encoding fails, the value from the previous call, or
	 * the empty start value, is sent instead.
	 */
	private static String uId = "";
	private static boolean isSendDay = false;
	/**
	 * Bound to the main looper, so the init work in case 10001 runs on the UI thread even though
	 * the delay runs on a worker thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10001:
					Log.i("Logger", "firebase统计初始化");
					mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
					// The three checks read isSendGoogle only when this message is handled, so the
					// switch has to be on by the end of the five-second delay for them to count
					// this launch.
					activeUser();
					loginTimes();
					isloginThreeTimes();
					break;
				default:
					break;
			}

		}
	};
	public static void googleInit(Activity activity) {
		mContext = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The sleep runs on a separate thread so the UI thread is not blocked; if the
				// sleep is interrupted, the exception is printed and the message is still posted
				// at once.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						handler.sendEmptyMessage(10001);
					}
				}.start();
			}
		});
		// Logged right away, before the delayed initialization has run.
		Log.i("Logger", "firebase_init");
	}

	public static void googleSwitch(boolean isSendGoogle) {
		AnalyticsSdk.isSendGoogle = isSendGoogle;
	}

	public static void clickVideoButton(String position) {
		if (isSendGoogle) {
			Log.e("Logger", "click_video_button --> position=" + position);

			Bundle bundle = new Bundle();
			bundle.putString("position", position);
			bundle.putString("type", "click_video_button");

			// 发送数据事件
			GoogleBiz.getInstance().sendEvent(mContext, "click_log", bundle);
		}
	}

	public static void gpUser() {
		if (isSendGoogle) {
			Log.e("Logger", "gpUser");
			GoogleBiz.getInstance().sendEvent(mContext, "gp_user", null);
		}
	}

	public static void clickVideoAd(String position, String adType, String adName) {
		if (isSendGoogle) {
			Log.e("Logger", "click_video_ad --> position=" + position + ",adType=" + adType + ",adName=" + adName);

			Bundle bundle = new Bundle();
			bundle.putString("ad_type", adType);
			bundle.putString("ad_name", adName);
			bundle.putString("position", position);
			bundle.putString("type", "click_video_ad");

			GoogleBiz.getInstance().sendEvent(mContext, "click_log", bundle);
		}
	}

	public static void clickFullAd(String position, String adType, String adName) {
		if (isSendGoogle) {
			Log.e("Logger", "click_full_ad --> position=" + position + ",adType=" + adType + ",adName=" + adName);

			Bundle bundle = new Bundle();
			bundle.putString("ad_type", adType);
			bundle.putString("ad_name", adName);
			bundle.putString("position", position);
			bundle.putString("type", "click_full_ad");

			GoogleBiz.getInstance().sendEvent(mContext, "click_log", bundle);
		}
	}

	public static void doCharge(int chargePoint, String price, String position) {
		if (isSendGoogle) {
			Log.e("Logger", "do_charge --> doChargechargePoint=" + chargePoint + ",price=" + price + ",position=" + position);

			Bundle bundle = new Bundle();
			// The int charge point is stored as a string, matching the other string-only bundle
			// values.
			bundle.putString("charge_point", String.valueOf(chargePoint));
			bundle.putString("charge_price", price);
			bundle.putString("position", position);
			bundle.putString("type", "do_charge");

			GoogleBiz.getInstance().sendEvent(mContext, "charge_log", bundle);
		}
	}

	public static void chargeSuccess(int chargePoint, String price, String position) {
		if (isSendGoogle) {
			Log.e("Logger", "charge_success --> chargePoint=" + chargePoint + ",price=" + price + ",position=" + position);
			Bundle bundle = new Bundle();
			bundle.putString("charge_point", String.valueOf(chargePoint));
			bundle.putString("charge_price", price);
			bundle.putString("position", position);
			bundle.putString("type", "charge_success");

			GoogleBiz.getInstance().sendEvent(mContext, "charge_log", bundle);
		}
	}

	public static void showFull(String adName, int position) {
		if (isSendGoogle) {
			Log.i("Logger", "firebase展示插屏");
			Bundle bundle = new Bundle();
			bundle.putString("ad_name", adName);
			bundle.putString("position", String.valueOf(position));
			// Read again on each call; if it is null, encode throws inside the try and uId keeps
			// its earlier value.
			String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				uId = encode(androidId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			bundle.putString("u_id", uId);
			GoogleBiz.getInstance().sendEvent(mContext, "show_full_ad", bundle);
		}
	}

	public static void showVideo(String adName, int position) {
		if (isSendGoogle) {
			Log.i("Logger", "firebase展示视频");
			Bundle bundle = new Bundle();
			bundle.putString("ad_name", adName);
			bundle.putString("position", String.valueOf(position));
			String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				uId = encode(androidId);
			} catch (Exception e) {
				e.printStackTrace();
			}bundle.putString("u_id", uId);
			//发送数据事件
			GoogleBiz.getInstance().sendEvent(mContext, "show_video_ad", bundle);
		}
	}

	public static void showBanner(String adName, int position) {
		if (isSendGoogle) {
			Log.i("Logger", "firebase展示Banner");
			Bundle bundle = new Bundle();
			bundle.putString("ad_name", adName);
			bundle.putString("position", String.valueOf(position));
			String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				uId = encode(androidId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			bundle.putString("u_id", uId);
			GoogleBiz.getInstance().sendEvent(mContext, "show_banner_ad", bundle);
		}
	}


	public static void connNum(String country) {
		if (isSendGoogle) {
			Log.e("Logger", "conncet country");
			Bundle bundle = new Bundle();
			// The encoded country is this event's own, not the user id the ad events send.
			String cId = "";
			try {
				cId = encode(country);
			} catch (Exception e) {
				e.printStackTrace();
			}
			bundle.putString("u_id", cId);
			// Sent under the charge log name with only u_id and no type key, unlike the other
			// charge events.
			GoogleBiz.getInstance().sendEvent(mContext, "charge_log", bundle);
		}
	}


	public static void loginTimes() {
		if (isSendGoogle) {
			Log.e("Logger", "loginTimes");
			SharedPreferences sp = mContext.getSharedPreferences("user_login_files", Activity.MODE_PRIVATE);
			// Holds the first-login timestamp; 0 means no earlier run has stored it.
			long lastLoginTime = sp.getLong("user_first_login_time", 0);
			long current = System.currentTimeMillis();

			if (lastLoginTime == 0) {

				sp.edit().putLong("user_first_login_time", current).commit();

				sp.edit().putLong("user_last_login_time", current).commit();
			} else {
				long first_time = sp.getLong("user_first_login_time", 0);
				int n = differentDays(new Date(first_time), new Date());

				// Counting only happens on days 1 to 6 after the first launch; day 0 and anything
				// later are ignored.
				if (n > 0 && n <= 6) {

					long last_time = sp.getLong("user_last_login_time", 0);
					// Advances at most once per calendar day, so the counter measures distinct
					// days opened rather than the day offset; for example, opening on day 1 and
					// day 3 sends login_1day and then login_2day.
					if (differentDays(new Date(last_time), new Date()) > 0) {
						int day = sp.getInt("login_day_key", 0);
						sp.edit().putLong("user_last_login_time", System.currentTimeMillis()).commit();
						sp.edit().putInt("login_day_key", day + 1).commit();
						String key = "login_" + (day + 1) + "day";

						// Each login_<k>day key is sent once at most, even if the counter is later
						// reached again.
						boolean hasSend = sp.getBoolean(key, false);
						if (!hasSend) {
							Bundle bundle = new Bundle();
							bundle.putString("type", key);
							GoogleBiz.getInstance().sendEvent(mContext, "login_log", bundle);
							sp.edit().putBoolean(key, true).commit();
						}
					}
				}
			}
		}
	}

	public static void isloginThreeTimes() {
		if (isSendGoogle) {
			Log.e("Logger", "loginThreeTimes");
			SharedPreferences sp = mContext.getSharedPreferences("user_logincontinue_files", Activity.MODE_PRIVATE);
			long lastLoginTime = sp.getLong("user_last_logincontinue_time", 0);
			long current = System.currentTimeMillis();

			// The first run only records the start of a streak; the stored counter stays 0,
			// meaning one day so far.
			if (lastLoginTime == 0) {
				Log.i("Logger", "1天");
				sp.edit().putLong("user_last_logincontinue_time", current).commit();
			} else {
				long last_time = sp.getLong("user_last_logincontinue_time", 0);
				// A gap of exactly one calendar day extends the streak; a gap of 0 (the same day)
				// changes nothing.
				if (differentDays(new Date(last_time), new Date()) == 1) {
					int day = sp.getInt("logincontinue_day_key", 0);
					sp.edit().putLong("user_last_logincontinue_time", System.currentTimeMillis()).commit();
					sp.edit().putInt("logincontinue_day_key", day + 1).commit();
					// Int addition happens before string concatenation, so with day = 1 this logs
					// "3天", the day count including the first day.
					Log.i("Logger", day + 1 + 1 + "天");
					// Fires when the counter reaches 2, which is the third day in a row, so the
					// key is logincontinue_3day; for example, launches on day 0, day 1 and day 2
					// give counter values 0, 1 and 2.
					if (day + 1 == 2) {
						String key = "logincontinue_" + (day + 2) + "day";
						isSendDay = sp.getBoolean(key, false);
						if (!isSendDay) {
							Bundle bundle = new Bundle();
							bundle.putString("type", key);
							GoogleBiz.getInstance().sendEvent(mContext, "logincontinue_log", bundle);
							sp.edit().putBoolean(key, true).commit();
							// Once sendsuc is set, a broken streak no longer resets the counter or
							// the stored time.
							sp.edit().putBoolean("sendsuc", true).commit();
						}
					}
				} else if (differentDays(new Date(last_time), new Date()) != 0) {

					// A gap of more than one day, or a negative one, restarts the streak from
					// today, unless the event has already been sent.
					if (!sp.getBoolean("sendsuc", false)) {
						Log.i("Logger", "1天");
						sp.edit().putInt("logincontinue_day_key", 0).commit();
						sp.edit().putLong("user_last_logincontinue_time", System.currentTimeMillis()).commit();
					}
				}
			}
		}
	}

	public static void activeUser() {
		if (isSendGoogle) {
			Log.e("Logger", "activeUser");
			SharedPreferences sp = mContext.getSharedPreferences("facebook_file", Activity.MODE_PRIVATE);
			long lastLoginTime = sp.getLong("facebook_login_time", 0);
			if (lastLoginTime == 0) {
				sp.edit().putLong("facebook_login_time", System.currentTimeMillis()).commit();
			} else {
				Bundle bundle = new Bundle();
				long first_time = sp.getLong("facebook_login_time", 0);
				// Days since the first recorded run; n = 2 gives key day3, and any gap above 6
				// collapses into day7+.
				int n = differentDays(new Date(first_time), new Date());
				if (n > 0 && n <= 6) {
					String key = "day" + (n + 1);
					// Each key is sent once at most; n = 0 and negative gaps send nothing.
					if (!sp.getBoolean(key, false)) {
						bundle.putString("type", key);
						GoogleBiz.getInstance().sendEvent(mContext, "active_user", bundle);
						sp.edit().putBoolean(key, true).commit();
					}
				} else if (n > 6) {
					if (!sp.getBoolean("day7+", false)) {
						bundle.putString("type", "day7+");
						GoogleBiz.getInstance().sendEvent(mContext, "active_user", bundle);
						sp.edit().putBoolean("day7+", true).commit();
					}
				}
			}
		}
	}

	// Number of calendar days from date1 to date2, counting leap years
	public static int differentDays(Date date1, Date date2) {
		// Uses the default time zone and locale, so day boundaries follow the device clock.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		int day1 = cal1.get(Calendar.DAY_OF_YEAR);
		int day2 = cal2.get(Calendar.DAY_OF_YEAR);
		int year1 = cal1.get(Calendar.YEAR);
		int year2 = cal2.get(Calendar.YEAR);
		// Across years, whole years are summed and the day-of-year difference is added; for
		// example, from day 365 of a non-leap year to day 1 of the next gives 365 + (1 - 365) = 1.
		if (year1 != year2) {
			int timeDistance = 0;
			// Runs only when year1 is less than year2; in the other order the loop adds nothing
			// and only the day-of-year difference is returned.
			for (int i = year1; i < year2; i++) {
				if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
					timeDistance += 366;
				} else {
					timeDistance += 365;
				}
			}
			return timeDistance + (day2 - day1);
		} else {
			return day2 - day1;
		}
	}


	public static String encode(String data) throws Exception {
		// Uses the platform default charset; a null argument throws here, and the ad methods catch
		// that throw.
		return AnalyticsSdk.encoding("230,abcd", data.getBytes());
	}

	// DES/CBC encryption using the key bytes as IV, returned as Base64
	public static String encoding(String key, byte[] data) throws Exception {
		try {

			// DESKeySpec takes the first 8 key bytes and throws if fewer are given.
			DESKeySpec dks = new DESKeySpec(key.getBytes());

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			SecretKey realKey = keyFactory.generateSecret(dks);

			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);

			// The IV is the whole key byte array, and DES in CBC mode needs it to be exactly 8
			// bytes, or init fails.
			IvParameterSpec iv = new IvParameterSpec(key.getBytes());

			cipher.init(Cipher.ENCRYPT_MODE, realKey, iv);

			byte[] encryptData = cipher.doFinal(data);

			// Base64.DEFAULT wraps long output and appends a newline, so the returned string ends
			// with a line break.
			return new String(Base64.encode(encryptData,Base64.DEFAULT));
		} catch (Exception e) {
			// Any failure is rethrown wrapped, with the original as its cause.
			throw new Exception(e);
		}
	}
}
