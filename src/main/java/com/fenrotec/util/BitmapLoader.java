package com.fenrotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

	/** Fetches an icon over HTTP; null when it cannot be had. */
	public static Bitmap load(String url) {
		byte[] data = HttpHelper.request(url, null);
		// Data that is not an image also gives null.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** Reads an image shipped in the assets, named as "assets/icon/x.png"; null when absent. */
	public static Bitmap load(Context context, String path) {
		try {
			// For example, "assets/icon/x.png" opens "icon/x.png", because asset paths are
			// relative to the assets folder.
			byte[] data = HttpHelper.read(context.getAssets().open(path.replaceFirst("^assets/", "")));
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}
}
