/*
 * Sends ad event reports and game-list requests to URLs supplied by ConfigAbsorb. Each request
 * body starts from the device-info JSON, and each response is decoded with Codec. report repeats
 * its POST until the server answers status 1 or the attempts run out.
 */
package com.fenrotec.report;

import com.fenrotec.IwaApi;
import com.fenrotec.util.DeviceInfo;
import com.fenrotec.util.HttpHelper;
import com.renbezo.lib.core.AdLog;
import com.adsdk.lib.core.common.util.Codec;
import com.urlabsorb.ConfigAbsorb;

import org.json.JSONObject;

public class Reporter {
	private static Reporter instance = null;
	
	private Reporter(){}
	
	public static Reporter getInstance(){
		if(instance == null){
			instance = new Reporter();
		}
		return instance;
	}
	
	/**
	 * Shorthand for report types that need no ref, no click info and no reward flag.
	 */
	public void report(int reportType, String adName, String adType, String adInfo){
		report(reportType, adName, adType, adInfo, "", "", false);
	}
	
	public void report(int reportType, String adName, String adType, String adInfo, String ref, String clickInfo, boolean isGetReward){
		try{
			// 最多尝试5次，直到服务器返回 status == 1
			for(int i=0; i < 5; i++){ 
				// The body is rebuilt on each attempt, so "time" holds that attempt's own
				// timestamp; there is no pause between attempts.
				String url = ConfigAbsorb.getInstance().getURL_REPORT_IWA();
				String deviceInfo = DeviceInfo.getDeviceInfo(IwaApi.getContext());
				// If getDeviceInfo returned "", this parse throws, and the outer catch ends all
				// attempts without sending anything.
				JSONObject json = new JSONObject(deviceInfo);
				json.put("ad_name", adName);
				json.put("ad_type", adType);
				json.put("report_type", String.valueOf(reportType));
				json.put("time", String.valueOf(System.currentTimeMillis()));
				
				// adInfo goes under a key that depends on the type: 2 sends it as ad_info, 3 and 6
				// send it as pkg_name, and 4 sends it, ref and click_info only when each is
				// non-empty. Any other type sends just the base fields.
				if(reportType == 2){
					json.put("ad_info", adInfo);
				} else if(reportType == 3){
					json.put("pkg_name", adInfo);
					if(isGetReward){
						json.put("is_get_reard", "1");// 1:可以领取 其他：不能领取
					} else {
						json.put("is_get_reard", "0");// 1:可以领取 其他：不能领取
					}					
				} else if(reportType == 4){
					if(adInfo != null && !"".equals(adInfo)){
						json.put("pkg_name", adInfo);
					}
					
					if(ref != null && !"".equals(ref)){
						json.put("ref", ref);
					}
					
					if(clickInfo != null && !"".equals(clickInfo)){
						json.put("click_info", clickInfo);
					}
				} else if(reportType == 6){
					json.put("pkg_name", adInfo);					
				}
				
				AdLog.log("上报信息" + json.toString());
				// A failed request or an unparsable reply is logged here, and the loop goes on to
				// the next attempt.
				try{
					// 发送上报请求
					String result = Codec.decode(HttpHelper.post(url, json.toString()));
					AdLog.log("result:" + result);
					JSONObject resultJSONObj = new JSONObject(result);
					if(resultJSONObj.has("status")){
						int status = resultJSONObj.getInt("status");
						if(status == 1){
							return;
						}
					}
				}
				catch(Exception e1){
					e1.printStackTrace();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 获取游戏列表
	 */
	public String getGameList(){
		// Posts the bare device-info JSON and returns the decoded reply; unlike report, it does
		// not catch failures or retry.
		String url = ConfigAbsorb.getInstance().getURL_REQ_IWA_GAME_LIST();
		String deviceInfo = DeviceInfo.getDeviceInfo(IwaApi.getContext());
		String result = Codec.decode(HttpHelper.post(url, deviceInfo));
		return result;
	}
}
