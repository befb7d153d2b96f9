/*
 * Keeps ad icon bitmaps in a process-wide LRU memory cache keyed by icon URL. A pending ad list is
 * preloaded on a background thread that a main-looper handler starts. Icons are loaded only for
 * ads whose package is not installed.
 */
package com.fenrotec.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;

import com.fenrotec.IwaApi;
import com.fenrotec.model.AdInfo;

import java.util.LinkedList;

public class BitmapCache {

	public static LruCache<String, Bitmap> memoryCache = null;  
	private static BitmapCache instance = null;
	
	private LinkedList<AdInfo> pendingAds = null;
	private Handler handler = null;
	
    private BitmapCache() {
        // The budget is counted in kilobytes to match sizeOf: a 256 MB heap gives 262144 KB, and
        // one eighth of that is a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);  
        
        final int allCacheSize = (maxMemory / 8); // only use 1/8 memory 
        
        memoryCache = new LruCache<String,Bitmap>(allCacheSize){
        	@Override
        	protected int sizeOf(String key, Bitmap bitmap){
        		return sizeOfBitmap(key, bitmap);
        	}
        	
        	int sizeOfBitmap(String fileName, Bitmap bitmap) {  
                // Each entry's cost in KB, rounded down: a 100x100 ARGB_8888 bitmap has 400 row
                // bytes, and 400 * 100 / 1024 = 39.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;  
            }  
        };
    }
    
	public static BitmapCache getInstance(){
		if(instance == null){
			instance = new BitmapCache();
		}
		return instance;
	}
	
	/**
	 * The first bitmap stored for a URL is kept, and later puts for that URL are ignored.
	 */
	public void put(String iconUrl, Bitmap bitmap){
		if(get(iconUrl) == null){
			memoryCache.put(iconUrl, bitmap);
		}
	}
	
	public Bitmap get(String iconUrl) {
		return memoryCache.get(iconUrl);
	}
	
	/**
	 * Only the first list ever passed in is stored, yet each call posts message 1, so each call
	 * starts another preload pass over that first list.
	 */
	public synchronized void setPendingAds(LinkedList<AdInfo> ads){
		if(pendingAds == null){
			pendingAds = ads;
		}
		getHandler().sendEmptyMessage(1);
	}
	
	private void preloadAds(){
		for(AdInfo aInfo : pendingAds){
			if(!isInstalled(aInfo.packageName)){
				Bitmap bitmap = BitmapLoader.load(aInfo.icon);
				if(bitmap != null){
					put(aInfo.icon, bitmap);
				}
			}
		}
	}
	
	/**
	 * Does not consult the cache. It loads afresh on each call and returns null without loading
	 * when the package is installed.
	 */
	public Bitmap loadBitmap(AdInfo aInfo){ 
		Bitmap bitmap = null;
		if(!isInstalled(aInfo.packageName)){
			bitmap = BitmapLoader.load(aInfo.icon);
			if(bitmap != null){
				put(aInfo.icon, bitmap);
			}
		}
		return bitmap;
	}
    
	public static boolean isInstalled(String pkg){ 
		boolean flag = false;
		try{
			// getPackageInfo throws for a package that is not installed, and the catch turns that
			// into false.
			PackageInfo pInfo = IwaApi.getContext().getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			
			if (pInfo != null) {
			
			flag = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return flag;
	}
	
	public static void launchApp(String pkg, Context context){
		// This is null for packages without a launcher activity, which are not launched.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
	
	private Handler getHandler(){
		if(handler == null){
			handler = new Handler(Looper.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						// 在后台线程预加载图标
						Thread preloadThread = new Thread() {
							public void run() {
								preloadAds();
							}
						};
						preloadThread.start();
						break;

					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
		return handler;
	}
}
