/*
 * Singleton holding the offer-wall state parsed from the server config, plus per-device records
 * kept in SharedPreferences. loadConfig fills showType, orderMap, platformAds, adList and
 * probability and sets loaded, which gates showAd and the reporting methods. showAd then reorders
 * adList through sortAds and starts MainUi. Clicked, sent and saved games are stored as delimited
 * strings in separate preference files, joined with ",", "#" and "@". sortAds combines those
 * records with reward choices from pickAd and the limits in ratioMap.
 */
package com.fenrotec.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renbezo.lib.core.AdLog;
import com.fenrotec.IwaApi;
import com.fenrotec.model.AdInfo;
import com.fenrotec.model.RewardInfo;
import com.fenrotec.report.Reporter;
import com.fenrotec.ui.MainUi;
import com.fenrotec.util.BitmapCache;
import com.fenrotec.util.DeviceInfo;
import com.sdkUnity.UnityApiAbsorb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AdManager instance=null;
	
	/**
	 * Keys are "name_type", such as "admob_full"; values are a package name or ad code, and an
	 * empty string marks a key with no value.
	 */
	private HashMap<String,String> adCodes = new HashMap<String,String>();
	public  LinkedList<AdInfo> adList = null;	

	public  HashMap<String, ArrayList<RewardInfo>> platformAds = new HashMap<String, ArrayList<RewardInfo>>();
	/**
	 * Platform names from the config's "order" array, keyed by their index starting at 0;
	 * groupByOrder walks these indexes to lay out ads.
	 */
	HashMap<Integer, String> orderMap = new HashMap<Integer, String>();
	public  int showType = -1;
	public  int openApp = 1;
	public int probability = 0;
	private String[] platforms = {"facebook", "admob", "unity", "vungle", "rewardVideo"};
	/**
	 * Becomes true only after a status-1 config is read without an exception; while it is false,
	 * showAd and the report methods do nothing.
	 */
	boolean loaded = false;

	public ArrayList<RewardInfo> rewardVideoAds = new ArrayList<>();
	public MainUi mainUi = null;
	public LinkedList<AdInfo> pendingAds = new LinkedList<>();

	private String tempValue = "";
	private String extraString = "";
	
	public static AdManager getInstance() {
		if(null == instance){
			instance = new AdManager();
		}
		return instance;
	}
	
	private AdManager() {
	
	}

	
	/**
	 * IwaApi.init calls this on a background thread. Every section inside "data" is optional and
	 * only the keys present are updated. An empty response, a missing status, status 0 or any
	 * exception leave loaded false; other status values leave it unchanged.
	 */
	public void loadConfig() {
		try {
			String data = Reporter.getInstance().getGameList();
			AdLog.log(data);
			if (data != null && !"".equals(data.toString())) {
				JSONObject obj = new JSONObject(data);
				if (obj.has("status")) {
					int status = obj.getInt("status");
					if (status == 1) {
						if (obj.has("data")) {
							JSONObject data2 = obj.getJSONObject("data");
							if (data2.has("show_type")) {
								showType = data2.getInt("show_type");
							}
							if (data2.has("open_app")) {
								openApp = data2.getInt("open_app");
							}
							if (data2.has("order")) {
								JSONArray jsonArray = data2.getJSONArray("order");
								if(null != jsonArray && jsonArray.length() > 0){
									for(int i = 0; i < jsonArray.length(); i++){
										// Entries are put by index without clearing, so a later,
										// shorter order keeps earlier entries at the higher
										// indexes.
										orderMap.put(i, jsonArray.getString(i));
									}
								}
							}
							
							if (data2.has("plat")) {
								JSONArray jsonArray = data2.getJSONArray("plat");
								if (jsonArray != null && jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++){
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										// Only the names in platforms are read. A non-empty array
										// replaces that platform's list, so a later plat object
										// with the same key overwrites an earlier one.
										for (String platform : platforms) {
											if(jsonObject.has(platform)){
												JSONArray temp = jsonObject.getJSONArray(platform);
												if(null != temp && temp.length() > 0){
													ArrayList<RewardInfo> adList = new ArrayList<>();
													for(int j = 0; j < temp.length(); j++){
														JSONObject rewardObject = temp.getJSONObject(j);
														adList.add(new RewardInfo(rewardObject));
													}
													platformAds.put(platform, adList);
												}
										    }
                                       }

								    }

							    }

							 }
							if (data2.has("list")) {
								JSONArray jsonArray = data2.getJSONArray("list");
								if (null != jsonArray && jsonArray.length() > 0) {
									// Apps that are not installed are kept; installed ones stay
									// only if saveClick recorded them. Example: A not installed is
									// kept, B installed and clicked is kept, C installed and not
									// clicked is dropped.
									adList = new LinkedList<AdInfo>();
									for (int i = 0; i < jsonArray.length(); i++) {
										AdInfo adInfo = new AdInfo(jsonArray.getJSONObject(i));
										if (!BitmapCache.isInstalled(adInfo.packageName)) {
											adList.add(adInfo);
										} else {
											if (AdManager.getInstance().isClicked(adInfo.packageName)) {
												adList.add(adInfo);
											}
										}
									}
									BitmapCache.getInstance().setPendingAds(pendingAds);
								}
							}
							if (data2.has("position")) {//位置
								UnityApiAbsorb.check_install_adpos = data2.getInt("position");
							}
							if (data2.has("probability")) {
								probability = data2.getInt("probability");
								// Stored in preferences as well, so the value outlasts the
								// process.
								saveProbability(probability);
							}
						}
						loaded = true;
					} else if (status == 0) {
						loaded = false;
					}
				} else {
					loaded = false;
				}
				

			} else {
				loaded = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loaded = false;
		}
	}
	
	public void showAd() {
		try {
			// Can become null when the config had no "rewardVideo" platform.
			rewardVideoAds = AdManager.getInstance().platformAds.get("rewardVideo");
			if (loaded) {
				// Both branches copy adList, sort it and start MainUi only while mainUi is null.
				// This branch also needs adList to be non-null before it starts the activity.
				if(DeviceInfo.getCgId(IwaApi.getContext()).contains("9539")) {
					if(mainUi == null && adList != null) {
						//启动ui
						if (adList != null) {
							// An unsorted copy is kept in pendingAds, because sortAds reorders
							// and removes entries from the list it is given.
							pendingAds = new LinkedList<>(adList);
							adList = AdManager.getInstance().sortAds(adList);
						}
						IwaApi.getContext().startActivity(new Intent(IwaApi.getContext(), MainUi.class));
					}
				}else{
					if(mainUi == null) {
						//启动ui
						if (adList != null) {
							pendingAds = new LinkedList<>(adList);
							adList = AdManager.getInstance().sortAds(adList);
						}
						IwaApi.getContext().startActivity(new Intent(IwaApi.getContext(), MainUi.class));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否发送过
	 * @param packageName
	 * @return
	 */
	public static boolean isSent(String packageName) {
		// The stored list begins with a comma, so its first split entry is empty and only an empty
		// packageName matches that entry.
		boolean res = false;
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("send_game_file", Context.MODE_PRIVATE);
		String sendList = sp.getString("send_game_list", "");
		for (String str : sendList.split(",")) {
			if (str.equals(packageName)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * For each clicked package that is now installed and is not in the sent list, every adList
	 * entry with that package goes to sendGame. Example: clicks ",a,b", both installed, sent ",a":
	 * only b's ads are sent.
	 */
	public  void sendClickedGames() {
		List<String> temp = new ArrayList<>();
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("click_game_file", Context.MODE_PRIVATE);
		String clickedList = sp.getString("click_game_list", "");
		if (!"".equals(clickedList)) {
			for (String str : clickedList.split(",")) {
				if (BitmapCache.isInstalled(str)) {
					temp.add(str);
				}
			}
			SharedPreferences sharedPreferences = IwaApi.getContext().getSharedPreferences("send_game_file", Context.MODE_PRIVATE);
			String sendList = sharedPreferences.getString("send_game_list", "");
			for (String str1 : temp) {
				boolean res = false;
				for (String str2 : sendList.split(",")) {
					if (str1.equals(str2)) {
						res = true;
						break;
					}
				}
				// With no usable "list" in the config there is no ad to send.
				if (!res && adList != null) {
					for (AdInfo ad : adList) {
						if (str1.equals(ad.packageName)) {
							sendGame(ad);
						}
					}
				}
			}

		}
	}

	public static void sendGame(AdInfo ad) {
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("send_game_file", Context.MODE_PRIVATE);
		String sendList = sp.getString("send_game_list", "");
		// isSent matches whole names, so a name that is part of a stored one is still reported.
		if (!isSent(ad.packageName)) {
			// Starting from "", the first stored value becomes ",pkg".
			sendList += ("," + ad.packageName);
			sp.edit().putString("send_game_list", sendList).commit();
			// The report is sent only if loaded is still true when this thread runs.
			new Thread(){
				@Override
				public void run() {
					AdManager.getInstance().reportEventWithFlag(3, ad.plat, ad.adType, ad.packageName,false);
				}
			}.start();
		}
	}
	
	/**
	 * 保存点击过的游戏
	 * @param packageName
	 */
	public void saveClick(String packageName) {
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("click_game_file", Context.MODE_PRIVATE);
		String clickList = sp.getString("click_game_list", "");
		// isClicked matches whole names, as sendGame's test does.
		if (!isClicked(packageName)) {
			clickList += ("," + packageName);
			sp.edit().putString("click_game_list", clickList).commit();
		}
	}
	
	/**
	 * 补偿未安装游戏
	 * @param ad
	 */
	public HashMap<String, RewardInfo> savedGames = null;
	/**
	 * Reloads savedGames from preferences first, so the map check reflects what is stored. The
	 * raw-string test below is a second guard against the same package.
	 */
	public void saveGame(AdInfo ad) {
		loadSavedGames();
		// An ad without a reward has none to keep.
		if (savedGames.containsKey(ad.packageName) || ad.rewardInfo == null) {
			return;
		}
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("save_game_file", Context.MODE_PRIVATE);
		String saveList = sp.getString("save_game_list", "");
		if (!saveList.contains("\"package_name\":\"" + ad.packageName + "\"")) {
			String rewardJson = ad.rewardInfo.toJson(ad.packageName);
			if (!"".equals(saveList)) {
				// Entries are JSON objects joined with "#". The first entry is stored without a
				// separator, so loadSavedGames and removeSavedGame can split the string directly.
				saveList += ("#" + rewardJson);
			} else {
				saveList = rewardJson;
			}
			sp.edit().putString("save_game_list", saveList).commit();
		}
	}
	
	/**
	 * 删除已处理奖励的未安装游戏
	 * @param ad
	 */
	public void removeSavedGame(AdInfo ad) {
		// Rebuilds the "#" list without the entries whose package_name equals the ad's. If any
		// entry fails to parse, nothing is written and the stored list stays as it was.
		try {
			SharedPreferences sp = IwaApi.getContext().getSharedPreferences("save_game_file", Context.MODE_PRIVATE);
			String saveList = sp.getString("save_game_list", "");
			if (!"".equals(saveList)) {
				String tempStr = "";
				String[] list = saveList.split("#");
				for (String item : list) {
					String packageName = new JSONObject(item).getString("package_name");
					if (!ad.packageName.equals(packageName)) {
						if ("".equals(tempStr)) {
							tempStr = item;
						}else{
							tempStr += ("#" + item);
						}
					}
				}
				sp.edit().putString("save_game_list", tempStr).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new map on every call, mapping package name to reward. A later duplicate overwrites
	 * an earlier one, and an entry that fails to parse stops the loop, keeping only the entries
	 * read before it.
	 */
	public void loadSavedGames() {
		savedGames = new HashMap<>();
		try {
			SharedPreferences sp = IwaApi.getContext().getSharedPreferences("save_game_file", Context.MODE_PRIVATE);
			String saveList = sp.getString("save_game_list", "");
			if (!"".equals(saveList)) {
				String[] list = saveList.split("#");
				for (String item : list) {
					JSONObject object = new JSONObject(item);
					RewardInfo reward = new RewardInfo(object);
					String package_name = object.getString("package_name");
					savedGames.put(package_name, reward);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isClicked(String packageName) {
		boolean res = false;
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("click_game_file", Context.MODE_PRIVATE);
		String clickList = sp.getString("click_game_list", "");

		for (String str : clickList.split(",")) {
			if (str.equals(packageName)) {
				res = true;
				break;
			}
		}
		return res;
	}

	public static void saveClickRecord(String code) {
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("save_click_file", Context.MODE_PRIVATE);
		String saveList = sp.getString("save_click_list", "");
		// Codes are joined with "@" and deduplicated by whole code.
		if (!Arrays.asList(saveList.split("@")).contains(code)) {
			if (!"".equals(saveList)) {
				saveList += ("@" + code);
			} else {
				saveList = code;
			}
			// The first code is stored without a separator, and later ones are joined with "@".
			sp.edit().putString("save_click_list", saveList).commit();
		}
	}

	public List<String> clickedList = null;
	/**
	 * Replaces clickedList with a new list on every call; sortAds reads it right after.
	 */
	public void loadClickRecords() {
		clickedList = new ArrayList<String>();
		try {
			SharedPreferences sp = IwaApi.getContext().getSharedPreferences("save_click_file", Context.MODE_PRIVATE);
			String saveList = sp.getString("save_click_list", "");
			if (!"".equals(saveList)) {
				String[] list = saveList.split("@");
				for (String item : list) {
					clickedList.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportClick(String ad_name, String ad_type) {
		if (loaded){
			// Records only codes that setPackageAd or putPackage stored earlier under the same
			// key.
			String code = adCodes.get(ad_name + "_" + ad_type);
			if (code != null && !"".equals(code)) {
				saveClickRecord(code);
			}
		}
	}
	
	public void reportAdClick(String ad_name, String ad_type, String packageName, String errorCode, String errorMsg) {
		if (loaded){
			if (packageName == null || "".equals(packageName)) {
				// With no package given, falls back to the code stored for this name and type.
				packageName = adCodes.get(ad_name + "_" + ad_type);
			}
			if (packageName != null && !"".equals(packageName)) {
				saveClickRecord(packageName);
			}
		}
	}
	
	/**
	 * 上报服务器事件
	 * @param reportType
	 * @param ad_name
	 * @param ad_type
	 * @param pkg_name
	 */
	public void reportEvent(int reportType, String ad_name, String ad_type, String pkg_name) {
		if (loaded){
			// Events are dropped silently while loaded is false.
			Reporter.getInstance().report(reportType, ad_name, ad_type, pkg_name);
		}
	}
	
	/**
	 * 上报事件
	 * @param reportType
	 * @param ad_name
	 * @param ad_type
	 * @param pkg_name
	 * @param skipFlag
	 */
	public void reportEventWithFlag(int reportType, String ad_name, String ad_type, String pkg_name, boolean skipFlag) {
		if (loaded){
			Reporter.getInstance().report(reportType, ad_name, ad_type, pkg_name, "", "", skipFlag);
		}
	}
	
	/**
	 * 设置广告
	 * @param ad_name
	 * @param ad_type
	 * @param packageName
	 */
	public void setPackageAd(final String ad_name, final String ad_type, final String packageName) {
		// For admob the value is the code already stored under the key and packageName is ignored;
		// for other names it is packageName. Example: with "admob_full" unset, tempValue is null
		// and "" is stored.
		if (ad_name.equals("admob")) {
			tempValue = adCodes.get(ad_name + "_" + ad_type);
		}else{
			tempValue = packageName;
		}
		if (tempValue == null || "".equals(tempValue)){
			adCodes.put(ad_name + "_" + ad_type,"");
		}else{
			adCodes.put(ad_name + "_" + ad_type, tempValue);
			// The first-time report is sent only before loaded becomes true, which loadConfig sets
			// once a status-1 config has been read.
			if (!loaded) {
				if (tempValue != null && !"".equals(tempValue)) {
					new Thread(){
						@Override
						public void run() {
							// The thread posts the caller's packageName, not tempValue.
							AdReporter.getInstance().reportToServer(1, ad_name, ad_type, packageName);
						}
					}.start();
				}
			}
		}
	}
	
	public void putPackage(String ad_name, String ad_type, String packageName) {
		if (loaded) {
			// Ignored until a config has loaded.
			adCodes.put(ad_name + "_" + ad_type, packageName);
		}
	}

	/**
	 * Ads with a saved reward are moved to the front, clicked ads are taken out and grouped
	 * separately, and the clicked group comes first. Example: ads [A fb, B admob, C fb], C saved,
	 * B clicked, order [admob, facebook]: the list becomes [C,A], and the result is [B,C,A].
	 */
	public LinkedList<AdInfo> sortAds(LinkedList<AdInfo> ads) {
		loadSavedGames();
		loadClickRecords();
		
		LinkedList<AdInfo> paidNoInstallList = new LinkedList<>();
		LinkedList<AdInfo> clickedList = new LinkedList<>();

		for (AdInfo adInfo : ads) {
			if (savedGames.containsKey(adInfo.packageName)) {
				paidNoInstallList.add(adInfo);
			}
			for (int index = 0; index < this.clickedList.size(); index++) {
				if (adInfo.packageName.equals(this.clickedList.get(index))) {
					clickedList.add(adInfo);
				}
			}
		}
		if (paidNoInstallList.size() > 0) {
			for (AdInfo item : paidNoInstallList) {
				// Each saved ad goes to the front in turn, so several saved ads end up in reverse
				// order; groupByOrder keeps that order within a platform.
				ads.remove(item);
				ads.addFirst(item);
			}
		}
		if (clickedList.size() > 0) {
			for (AdInfo item : clickedList) {
				ads.remove(item);
			}
		}


		LinkedList<AdInfo> resList = new LinkedList<AdInfo>();
		if (clickedList != null && clickedList.size() > 0) {
			// Grouping the clicked ads first also sets their rewardInfo. The blockedIds it builds
			// are reset by the second call below.
			clickedList = groupByOrder(clickedList);
		}
		AdLog.log("点击列表："+ clickedList.toString());
		// Returns null when every ad was moved to the clicked group.
		LinkedList<AdInfo> sortedList = groupByOrder(ads);
		if (clickedList != null && clickedList.size() > 0) {
			resList.addAll(clickedList);
		}
		if (sortedList != null) {
			resList.addAll(sortedList);
		}
		return resList;
	}
	
	HashMap<String, Boolean> blockedIds = null;
	/**
	 * Groups ads by plat and sets each ad's rewardInfo: the saved reward when there is one,
	 * otherwise pickAd. It then joins the groups in orderMap index order, so ads whose plat is not
	 * in orderMap are left out.
	 */
	private LinkedList<AdInfo> groupByOrder(LinkedList<AdInfo> ads) {
		LinkedList<AdInfo> res =  null;
		if (ads != null && ads.size() > 0) {
			res = new LinkedList<AdInfo>();
			HashMap<String, LinkedList<AdInfo>> adsMap = new HashMap<String, LinkedList<AdInfo>>();
			
			blockedIds = new HashMap<String, Boolean>();
			for (AdInfo ad : ads) {
				if (adsMap.containsKey(ad.plat)) {
					adsMap.get(ad.plat).add(ad);
				}else{
					LinkedList<AdInfo> temp = new LinkedList<AdInfo>();
					temp.add(ad);
					adsMap.put(ad.plat, temp);
				}
				// A saved type "2" reward blocks pickAd from handing out the platform's type "2"
				// reward to the ads after it in this call.
				if (savedGames.containsKey(ad.packageName)) {
					if ("2".equals(savedGames.get(ad.packageName).rewardType)) {
						blockedIds.put(ad.plat, true);
					}
					ad.rewardInfo = savedGames.get(ad.packageName);
				}else{
					ad.rewardInfo = pickAd(ad.plat);
				}
			}

			for (int i = 0; i <= orderMap.size(); i++) {
				if (adsMap.containsKey(orderMap.get(i))) {
					res.addAll(adsMap.get(orderMap.get(i)));
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Needs blockedIds set, as groupByOrder does before calling it. Example: rewards R1 type "1"
	 * and R2 type "2" with ratioMap[R2.rewardNumber]="3". The first call returns R2 and blocks the
	 * plat, and later calls return R1; a mapping of "1" or none gives R1.
	 */
	public RewardInfo pickAd(String plat) {
		ArrayList<RewardInfo> adList = platformAds.get(plat);
		RewardInfo loopAd = null;
		RewardInfo assureAd = null;
		// A plat with no entry in platformAds has no reward; the last matching item of each type
		// wins.
		if (adList == null) {
			return null;
		}
		for (RewardInfo item : adList) {
			if ("2".equals(item.rewardType)) {
				assureAd = item;
			} else if ("1".equals(item.rewardType)) {
				loopAd = item;
			}
		}
		// A platform with no type "2" reward gives its type "1" reward.
		if (assureAd != null && ratioMap.containsKey(assureAd.rewardNumber) && !"1".equals(ratioMap.get(assureAd.rewardNumber))) {
			if (!blockedIds.containsKey(plat)) {
				// 切换为保量奖励，放弃轮播
				blockedIds.put(plat, true);
				return assureAd;
			}
			return loopAd;
		}
		return loopAd;
	}
	
	public HashMap<String, String> ratioMap = new HashMap<String, String>();
	
	/**
	 * Example: "a_3,b_1" maps a to "3" and b to "1". Items without "_" are skipped, only the text
	 * between the first and second "_" is kept, and an item ending in "_" throws.
	 */
	public void parseLimits(String limits) {
		// 格式: name_value,name_value
		if (limits.contains(",")) {
			for (String item : limits.split(",")) {
				if (item.contains("_")) {
					ratioMap.put(item.split("_")[0], item.split("_")[1]);
				}
			}
		}else{
			if (limits.contains("_")) {
				// 格式: name_value
				ratioMap.put(limits.split("_")[0], limits.split("_")[1]);
			}
		}
	}

	/**
	 * Setting "1" stops pickAd from returning the type "2" reward tied to this name.
	 */
	public void markLimitUsed(String name){
		if(ratioMap.containsKey(name)){
			ratioMap.put(name, "1");
		}
	}

	
	/**
	 * 保存展示概率
	 * 
	 * @param probability
	 */
	private void saveProbability(int probability) {
		SharedPreferences sp = IwaApi.getContext().getSharedPreferences("show_probability_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("show_probability_key", probability);
		editor.commit();
	}
}
