/*
 * Pulls the store_id query value out of ad payloads and reports it through IwaApi.loadPackageInfo,
 * tagged with the ad source and an ad type of full for interstitials or video for rewarded video.
 * Each public method handles one payload shape: a JSON object, an HTML markup string, or an SDK
 * object read by reflection. Each makes one report call on its normal paths, passing an empty
 * string when nothing is found. The class keeps no state, so the methods can be called in any
 * order.
 */
package com.facebook.ads;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenrotec.IwaApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FacebookHelper {

    private static final String TAG = FacebookHelper.class.getSimpleName();
    private static final String AD_NAME = "facebook";
    private static final String INTERSTITIAL_AD= "full";
    private static final String REWARDEDVIDEO_AD= "video";

    /**
     * 插屏原生
     */
    public static void getpnInInterstitialNative(JSONObject data){
        if (data==null){
            IwaApi.loadPackageInfo(AD_NAME, INTERSTITIAL_AD, "");
            return;
        }

        Log.i(TAG,"data: "+data);

        JSONObject cta = data.optJSONObject("cta");
        if (cta!=null){
            // optString returns an empty string for a missing key, so a cta without url falls
            // through to the empty report below.
            String url=cta.optString("url");
            if (!TextUtils.isEmpty(url)){
                Uri uri = Uri.parse(url);
                // getQueryParameter decodes the value and returns null when the key is absent, and
                // that null is reported as is.
                String packageName = uri.getQueryParameter("store_id");
                Log.i(TAG,"adName: "+AD_NAME+", adType: "+INTERSTITIAL_AD+", packageName: "+packageName);
                // packageName为空也上报
                IwaApi.loadPackageInfo(AD_NAME, INTERSTITIAL_AD, packageName);
                return;
            }
        }

        IwaApi.loadPackageInfo(AD_NAME, INTERSTITIAL_AD, "");

    }

    /**
     * 插屏html
     */
    public static void getpnInInterstitialHtml(String markup){
        if (markup==null){
            IwaApi.loadPackageInfo(AD_NAME, INTERSTITIAL_AD, "");
            return;
        }
        // The null case has already returned, so this only skips the empty string, which goes on
        // to the empty report.
        if (!TextUtils.isEmpty(markup)) {
            Log.i(TAG,"markup: "+markup);

            // The lazy group stops at the first escaped ampersand. For example,
            // "?store_id=com.example.app&amp;x=1" yields "com.example.app", while a store_id with
            // no later "&amp;" does not match.
            Pattern r = Pattern.compile("store_id=(.*?)&amp;");
            Matcher m = r.matcher(markup);
            if (m.find()){
                String packageName = m.group(1);
                Log.i(TAG,"adName: "+AD_NAME+", adType: "+INTERSTITIAL_AD+", packageName: "+packageName);
                // packageName为空也上报
                IwaApi.loadPackageInfo(AD_NAME, INTERSTITIAL_AD, packageName);
                return;
            }
        }

        IwaApi.loadPackageInfo(AD_NAME, INTERSTITIAL_AD, "");

    }

    /**
     * 激励视频原生
     */
    public static void getpnInRewardNative(Object extra) {
        if (extra==null){
            IwaApi.loadPackageInfo(AD_NAME, REWARDEDVIDEO_AD, "");
            return;
        }
        try {
            // The ad SDK class is obfuscated, so its command accessor is looked up by name
            Class<?> baseClass = Class.forName("com.facebook.ads.internal.adapters.a.e");
            Method method = baseClass.getDeclaredMethod("a");
            // String.valueOf turns a null return into the text "null", which passes the emptiness
            // check and then gives a null store_id.
            String data = String.valueOf(method.invoke(extra));

            Log.i(TAG,"data: "+data);
            if (!TextUtils.isEmpty(data)){
                Uri uri = Uri.parse(data);
                String packageName = uri.getQueryParameter("store_id");
                Log.i(TAG,"adName: "+AD_NAME+", adType: "+REWARDEDVIDEO_AD+", packageName: "+packageName);

                IwaApi.loadPackageInfo(AD_NAME, REWARDEDVIDEO_AD, packageName);
                return;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        IwaApi.loadPackageInfo(AD_NAME, REWARDEDVIDEO_AD, "");

    }
}
