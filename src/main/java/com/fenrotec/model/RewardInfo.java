/*
 * Carries an ad's reward fields, read from JSON keys and written back out by toJson with a package
 * name added.
 */
package com.fenrotec.model;

import org.json.JSONObject;

public class RewardInfo {
	/**
	 * Unlike AdInfo's fields, these stay null when their key is absent.
	 */
	public String rewardCount;
	public String rewardType;
	public String rewardNumber;
	
	public RewardInfo(JSONObject jsonObj){
		try {
			if (jsonObj.has("reward_type")) {
				this.rewardType = jsonObj.getString("reward_type");
			}
			if (jsonObj.has("reward_number")) {
				this.rewardNumber = jsonObj.getString("reward_number");
			}
			if (jsonObj.has("reward_count")) {
				this.rewardCount = jsonObj.getString("reward_count");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" if building the object fails; null fields are dropped from the output rather than
	 * written as JSON null.
	 */
	public String toJson(String packageName){
		String jsonStr = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("reward_type", this.rewardType);
			jsonObj.put("reward_number", this.rewardNumber);
			jsonObj.put("reward_count", this.rewardCount);
			jsonObj.put("package_name", packageName);
			jsonStr = jsonObj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
}
