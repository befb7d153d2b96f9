/*
 * A base list adapter that reads the screen size once in its constructor and gives subclasses
 * sizes derived from it: a scaled dimension helper, an icon size and a scale factor, plus the
 * shared DrawableCache for asset images.
 */
package com.fenrotec.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import com.fenrotec.util.DrawableCache;

public abstract class ScreenAdapter extends BaseAdapter {
	protected Context context = null;
	protected DrawableCache imageLoader = null;
	/**
	 * -1 until the constructor reads the display metrics, which are in pixels.
	 */
	protected int screenWidth = -1;
	protected int screenHeight = -1;
	protected int iconSize = 72;
	protected float scale;

	public ScreenAdapter(Context context) {
		this.context = context;
		this.imageLoader = DrawableCache.getInstance(this.context);
		WindowManager wm = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
		this.iconSize = this.computeIconSize();
		scale = computeScale();
	}

	/**
	 * Scales by the shorter screen side: 1000 px or more keeps the value, 720 to 999 px gives six
	 * tenths and smaller screens four tenths, with integer division; e.g. 200 on a 720x1280
	 * portrait screen gives 120.
	 */
	protected int scaleDimen(final int dimension) {
		if (this.screenWidth < this.screenHeight) {
			if (this.screenWidth >= 1000)
				return dimension;
			if (this.screenWidth >= 720 && this.screenWidth < 1000)
				return (dimension * 6 / 10);
			return (dimension * 4 / 10);
		} else {
			if (this.screenHeight >= 1000)
				return dimension;
			if (this.screenHeight >= 720 && this.screenHeight < 1000)
				return (dimension * 6 / 10);
			return (dimension * 4 / 10);
		}
	}

	/**
	 * Steps by width alone: up to 320 px gives 60, up to 480 px gives 84, and anything wider gives
	 * 108.
	 */
	protected int computeIconSize() {
		if (this.screenWidth <= 320)
			return 60;
		if (this.screenWidth <= 480)
			return 84;
		return 108;
	}

	/**
	 * Uses the same bands as scaleDimen, but landscape gets smaller factors (0.8, 0.5, 0.3) than
	 * portrait (1.0, 0.6, 0.4); it writes the scale field as well as returning it.
	 */
	protected float computeScale() {
		if (this.screenWidth < this.screenHeight) {
			if (this.screenWidth >= 1000)
				scale = 1.0f;
			else if (this.screenWidth >= 720 && this.screenWidth < 1000)
				scale = 0.6f;
			else
				scale = 0.4f;
		} else {
			if (this.screenHeight >= 1000)
				scale = 0.8f;
			else if (this.screenHeight >= 720 && this.screenHeight < 1000)
				scale = 0.5f;
			else
				scale = 0.3f;
		}

		return scale;
	}

}
