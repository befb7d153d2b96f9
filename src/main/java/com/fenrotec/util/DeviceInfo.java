/*
 * Builds the JSON that every report body starts from. It holds channel and game ids from the cgId
 * manifest meta-data, version, SIM operator, Android ID, signing-certificate fingerprints and a
 * Codec key. A failure inside getDeviceInfo's own try returns "" rather than partial JSON, while
 * each helper falls back to "", 0 or null on its own.
 */
package com.fenrotec.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.adsdk.lib.core.common.util.Codec;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceInfo {
	public static String getDeviceInfo(Context context){
		JSONObject jsonObject = new JSONObject();
		try{
			String cgId = getCgId(context);
			// cgId must contain an underscore: "12_34" gives channel "12" and game "34", and
			// "a_b_c" drops "c". "12_" splits to one element, so index 1 throws and the catch
			// returns "".
			if(cgId==null || cgId.equals("") || !cgId.contains("_")){
				return "";
			}
			String channelId = cgId.split("_")[0];
			String gameId = cgId.split("_")[1];
			// getSimOperator gives the SIM's MCC+MNC string; a null result becomes "" below.
			String mnc = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
			if (mnc == null || "".equals(mnc)) {
				mnc = "";
			}
			jsonObject.put("version_code",getVersionCode(context));
			jsonObject.put("version_name",getVersionName(context));
			jsonObject.put("gameId",gameId);
			jsonObject.put("channel_id", channelId);
			jsonObject.put("packageName", context.getPackageName());
			jsonObject.put("mnc", mnc);
			String android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			
			jsonObject.put("android_id", android_id);
			String md5 = getMd5Fingerprint(context);
			String sha1 = getSha1Fingerprint(context);
			String fbhash = getSha1Base64(context);
			
			jsonObject.put("md5", md5);
			jsonObject.put("sha1", sha1);
			jsonObject.put("fbhash", fbhash);
			jsonObject.put("unknowkey", "call" + Codec.getKey() + "back");
		}catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
		String jsonMsg = jsonObject.toString();
		// Removes every whitespace character, including spaces inside values: a version name "1.0
		// beta" is sent as "1.0beta".
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(jsonMsg);
		jsonMsg = m.replaceAll("");
		return jsonMsg;
		
	}
	
	/**
	 * Returns Base64 of the SHA-1 of the first signature that encodes to non-empty text, or "".
	 * NO_WRAP adds no newline, which JSON would escape and the stripping in getDeviceInfo not remove.
	 */
	private static String getSha1Base64(Context context) {
    	try {
    		String packageName = context.getApplicationContext().getPackageName();
    		PackageManager pm = context.getPackageManager();  
    		PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    		Signature[] signs = packageInfo.signatures;  
    		for (Signature sign : signs) {
    			MessageDigest md = MessageDigest.getInstance("SHA");  
    			md.update(sign.toByteArray());  
    			String sha1_base64 = new String(Base64.encode(md.digest(), Base64.NO_WRAP));
    			if(sha1_base64 != null && !"".equals(sha1_base64)){
    				return sha1_base64;
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return "";
    }

    /**
     * Colon-separated hex MD5 of the first signing certificate only; its 16 bytes give 47
     * characters, 32 hex digits plus 15 colons.
     */
    public static String getMd5Fingerprint(Context appContext){
    	String builtSignature = "";
    	try{
    		String packageName = appContext.getPackageName();
        	PackageManager pm = appContext.getPackageManager();
        	PackageInfo packageInfo = pm.getPackageInfo(packageName,  PackageManager.GET_SIGNATURES);
        	
        	Signature signatures[] = packageInfo.signatures;
        	// Only index 0 is hashed; an empty array throws, and the catch returns "".
        	Signature signature = signatures[0]; // default signatures[index]
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	md.update(signature.toByteArray());
    		builtSignature = toHex(md.digest());
    		if(builtSignature == null || "".equals(builtSignature)){
    			return "";
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		return "";
    	}
    	return builtSignature;
    }
    
    /**
     * Follows the same steps as the MD5 variant but uses SHA-1. The 20-byte digest gives 59
     * characters: 40 hex digits and 19 colons.
     */
    public static String getSha1Fingerprint(Context appContext){
    	
    	String builtSignature ="";
    	try {
    		String packageName = appContext.getPackageName();
    	    PackageManager pm = appContext.getPackageManager();

    		PackageInfo packageInfo = pm.getPackageInfo(packageName,  PackageManager.GET_SIGNATURES);
    		
    		Signature signatures[] = packageInfo.signatures;
    		Signature signature = signatures[0]; // default signatures[index]
    		
    		// This inner catch sees only digest errors, while lookup errors reach the outer catch;
    		// both return "".
    		try {
    			MessageDigest md = MessageDigest.getInstance("SHA1");
    			md.update(signature.toByteArray());
    			builtSignature = toHex(md.digest());
    		    if(builtSignature == null || "".equals(builtSignature)){
        			return "";
        		}
    		}catch(Exception e){
    			e.printStackTrace();
    			return "";
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		return "";
    	}
    	return builtSignature;
    }
    
    /**
     * Writes two uppercase hex digits per byte, joined by colons with none trailing: {0x0F, (byte)
     * 0xA0} gives "0F:A0", and an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			appendHexByte(bytes[i], buffer);
			if (i < length - 1) {
				buffer.append(":");
			}
		}
		
		return buffer.toString();
	}
	public static void appendHexByte(byte b, StringBuffer buffer) {
		char[] chars = {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		};
		// Masking before the shift stops a negative byte from sign-extending: (byte) 0xA0 is -96,
		// -96 & 0xF0 is 160, and 160 >> 4 is 10, which maps to 'A'.
		buffer.append(chars[(b & 0xF0) >> 4]);
		buffer.append(chars[b & 0x0F]);
	}

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context){
    	PackageManager pm = context.getPackageManager();
    	int versionCode = 0;
    	try {
    		versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
    	}catch(PackageManager.NameNotFoundException e){
    		e.printStackTrace();
    	}
    	return versionCode;
    }
    
    /**
     * Returns null if the package lookup fails.
     */
    public static String getVersionName(Context context){
    	PackageManager pm = context.getPackageManager();
    	String versionName = null;
    	try {
    		versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
    	}catch(PackageManager.NameNotFoundException e){
    		e.printStackTrace();
    	}
    	return versionName;	
    }
    
    /**
     * Returns "" if the lookup fails or the app has no meta-data at all, since a null metaData
     * makes the read throw. Returns null when meta-data exists without a cgId. getDeviceInfo
     * treats both results as missing.
     */
    public static String getCgId(Context context){
    	String cgId = "";
    	try {
    		PackageManager pm = context.getPackageManager();
    		ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			cgId = appInfo.metaData.getString("cgId");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return cgId;	
    }
}
