/*
 * Turns icon URLs into BitmapDrawables and sets each drawable's target density from the screen
 * density. Loaded bitmaps are remembered only through weak references, so the garbage collector
 * can reclaim them. The Context passed to the first getInstance call is kept for all later loads.
 */
package com.fenrotec.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DrawableCache {  
    
	private Context context = null;
    private final HashMap<String, WeakReference<Bitmap>> bitmapRefs = new HashMap<String, WeakReference<Bitmap>>(); 
    private final HashMap<String, WeakReference<Drawable>> drawableRefs = new HashMap<String, WeakReference<Drawable>>();
	
	private static DrawableCache instance = null;
	
	private DrawableCache(Context context){
		this.context = context;
	}
	
	public static DrawableCache getInstance(Context context){
		if(instance == null){
			instance = new DrawableCache(context);
		}
		
		return instance;
	}
	
	public Drawable getDrawable(String iconUrl){
		WeakReference<Bitmap> bitmapWeakRef = null;
		Bitmap bitmap = null;
		Drawable drawable = null;
		// Loads when there is no entry or its bitmap was collected. The second get in the
		// condition assigns the bitmap to a local, so a cached bitmap stays strongly held until it
		// is used. A failed load stores a reference to null, so the next call tries again.
		if(bitmapRefs.get(iconUrl) == null || (bitmap = bitmapRefs.get(iconUrl).get()) == null){  
			bitmap = BitmapLoader.load(context, iconUrl);
            bitmapWeakRef = new WeakReference<Bitmap>(bitmap);
            bitmapRefs.put(iconUrl, bitmapWeakRef);
        } 
		
		// A cached bitmap is held strongly from the check above; a fresh one is read back through
		// its new reference.
		if(bitmapWeakRef != null){
			bitmap = bitmapWeakRef.get();
		}
		
		// The result is null when the load produced no bitmap.
		if(bitmap == null){
			drawable = null;
		}else{
			drawable = new BitmapDrawable(bitmap);
		}
		
		
		if (drawable != null) {
			//计算targetDensity
            ((BitmapDrawable) drawable).setTargetDensity(getTargetDensity(context));
        }
		return drawable;
	}
	
	//计算targetDensity
    private static int getTargetDensity(final Context context) {
        
    	// A 160 dpi (medium) screen is given 120 (low); any other density passes through
    	// unchanged.
    	final int displayDensity = getDisplayDensity(context);
        int targetDensity = displayDensity;
        
        switch (displayDensity) {
            case DisplayMetrics.DENSITY_MEDIUM:
                targetDensity = DisplayMetrics.DENSITY_LOW;
                break;
        }
        
        return targetDensity;
    }
    
    //获取屏幕显示密度
    private static int getDisplayDensity(final Context context) {
        final Context appContext = context.getApplicationContext();
        final Resources resources = appContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.densityDpi;
    }
}
