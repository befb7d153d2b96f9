/*
 * Static entry point that keeps one application Context and forwards calls to the AdManager
 * singleton. init stores the context and loads the config on a new thread, and the other methods
 * log their arguments and pass them on. init has to run first, because AdManager reads the context
 * through getContext.
 */
package com.fenrotec;

import android.content.Context;

import com.renbezo.lib.core.AdLog;
import com.fenrotec.ad.AdManager;

public class IwaApi {

	private static Context mContext = null;
	
	public static void init(Context context) {
		mContext = context;
		new Thread(){
			@Override
			public void run() {
				//加载配置
				AdManager.getInstance().loadConfig();
			}
		}.start();
	}
	
	public static Context getContext() {
		return mContext;
	}
	
	public static void showIwa() {
		AdLog.log("showIwa");
		AdManager.getInstance().showAd();
	}
	
	public static void loadPackageInfo(String ad_name, String ad_type, String packageName) {
		AdLog.log("loadPackageInfo <---> ad_name = " + ad_name + "ad_type = " + ad_type + "packageName = " + packageName);
		AdManager.getInstance().setPackageAd(ad_name, ad_type, packageName);
	}	
	
	public static void setPackageName(String ad_name, String ad_type, String packageName) {
		AdLog.log("setPackageName <---> ad_name = " + ad_name + "ad_type = " + ad_type + "packageName = " + packageName);
		// Maps the two long type names to the short keys that AdManager stores. Any other type
		// passes through unchanged, and a null ad_type throws here.
		if (ad_type.equals("interstitialAd")) {
			ad_type = "full";
		}else if(ad_type.equals("rewardedVideoAd")){
			ad_type = "video";
		}
		AdManager.getInstance().putPackage(ad_name,ad_type, packageName);
	}

	public static void checkCar(String userCar) {
		AdLog.log("checkCa <---> " + userCar);
		AdManager.getInstance().parseLimits(userCar);
	}

	public static void reportClickAd(String plat, String type) {
		AdManager.getInstance().reportClick(plat, type);
	}
}
