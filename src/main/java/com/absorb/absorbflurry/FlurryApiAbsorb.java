/*
 * Turns charge steps and the SIM's country into named Flurry events. Each public method builds a
 * map of string parameters and passes it to logEvent, which writes it to logcat and to FlurryAgent
 * only while the static switch is on. Events sent while the switch is off are dropped, not kept
 * for later.
 */
package com.absorb.absorbflurry;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/** Charge events and the SIM's country for Flurry, sent only while the switch is on. */
public class FlurryApiAbsorb {
	/**
	 * Off until flurrySwitch(true) is called.
	 */
	private static boolean isFlurry = false;

	public static void flurrySwitch(boolean on) {
		isFlurry = on;
	}

	/** Sends the mobile country code of the SIM (the first three digits of its operator). */
	public static void judgeMcc(Context context) {
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		// Null or shorter than three characters gives an empty mcc; "12345" gives "123".
		String mcc = operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcc", mcc);
		logEvent("mcc", params);
	}

	public static void doCharge(int point, String price, String position) {
		logEvent("do_charge", charge(String.valueOf(point), price, position));
	}

	public static void chargeSuccess(int point, String price, String position) {
		logEvent("charge_success", charge(String.valueOf(point), price, position));
	}

	public static void chargeRep(String productId, int position, int level) {
		// The product id goes in as charge_point and no charge_price is sent.
		Map<String, String> params = charge(productId, null, String.valueOf(position));
		params.put("level", String.valueOf(level));
		logEvent("charge_rep", params);
	}

	public static void chargeSuc(String productId, int position, int level) {
		Map<String, String> params = charge(productId, null, String.valueOf(position));
		params.put("level", String.valueOf(level));
		logEvent("charge_suc", params);
	}

	/**
	 * With a null price the charge_price key is left out instead of holding null.
	 */
	private static Map<String, String> charge(String point, String price, String position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("charge_point", point);
		if (price != null) {
			params.put("charge_price", price);
		}
		params.put("position", position);
		return params;
	}

	private static void logEvent(String name, Map<String, String> params) {
		if (isFlurry) {
			Log.i("Logger", "flurry " + name + " " + params);
			FlurryAgent.logEvent(name, params);
		}
	}
}
