/*
 * Holds one ad entry parsed from a JSON object whose snake_case keys map onto the public fields;
 * absent keys keep the empty-string defaults, and the parser never fills rewardInfo.
 */
package com.fenrotec.model;

import org.json.JSONObject;

public class AdInfo {
	public String icon = "";
	public String appName = "";
	public String category = "";
	public String packageName = "";
	public String plat = "";
	public String adType = "";
	public String score = "";
	
	public RewardInfo rewardInfo = null;
	
	public AdInfo(){}
	
	/**
	 * Each key is read only if present; an exception stops parsing at that key, so the fields
	 * after it stay "".
	 */
	public AdInfo(JSONObject jsonObj) {
		try {
			if (jsonObj.has("icon")) {
				this.icon = jsonObj.getString("icon");
			}
			if (jsonObj.has("app_name")) {
				this.appName = jsonObj.getString("app_name");
			}
			if (jsonObj.has("category")) {
				this.category = jsonObj.getString("category");
			}
			if (jsonObj.has("package_name")) {
				this.packageName = jsonObj.getString("package_name");
			}
			if (jsonObj.has("plat")) {
				this.plat = jsonObj.getString("plat");
			}
			if (jsonObj.has("score")) {
				this.score = jsonObj.getString("score");
			}
			if (jsonObj.has("ad_type")) {
				this.adType = jsonObj.getString("ad_type");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
