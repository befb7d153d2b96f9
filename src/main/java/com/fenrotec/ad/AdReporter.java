/*
 * Singleton that posts an ad event, together with the device info JSON, to the URL from
 * ConfigAbsorb. It retries until the server answers with status 1. AdManager.setPackageAd calls it
 * on a new thread.
 */
package com.fenrotec.ad;

import com.renbezo.lib.core.AdLog;
import com.adsdk.lib.core.common.util.Codec;
import com.fenrotec.IwaApi;
import com.fenrotec.util.DeviceInfo;
import com.fenrotec.util.HttpHelper;
import com.urlabsorb.ConfigAbsorb;

import org.json.JSONObject;

public class AdReporter {

	private static AdReporter instance=null;
	
	public static AdReporter getInstance(){
		if(null == instance){
			instance = new AdReporter();
		}
		return instance;
	}
	
	private AdReporter(){
		
	}
	
	
	public void reportToServer(int reportType, String adName, String adType, String pkgName) {
		int tryTimes = 0;
		// Allows up to five attempts. A failed post, an unreadable reply or a status other than 1
		// each use one attempt, while an error building the payload ends the loop at once.
		while (tryTimes < 5) {
			try {
				String url = ConfigAbsorb.getInstance().getURL_SEND_PKG_NAME();
				String deviceInfo = DeviceInfo.getDeviceInfo(IwaApi.getContext());
				JSONObject obj = new JSONObject(deviceInfo);
				obj.put("ad_name", adName);
				obj.put("ad_type", adType);
				obj.put("report_type", String.valueOf(reportType));
				obj.put("pkg_name", pkgName);
				AdLog.log("上报信息" + obj.toString());
				try {
					// The response body goes through Codec.decode before it is parsed as JSON.
					String strReturn = Codec.decode(HttpHelper.post(url, obj.toString()));
					AdLog.log("result:" + strReturn);
					JSONObject result = new JSONObject(strReturn);
					if (result.has("status")) {
						int status = result.getInt("status");
						if (status == 1) {
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				tryTimes++;
			} catch (Exception e) {
				e.printStackTrace();
				// 构建上报数据失败时不再重试
				break;
			}
		}
	}
	
}
