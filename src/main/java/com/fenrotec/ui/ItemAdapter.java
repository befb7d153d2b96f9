/*
 * Builds each list row for a list of AdInfo entries in code, without layout XML, and fills it with
 * the app's name, category, score, icon and a reward badge. getView either creates a row and its
 * ViewHolder, stored as the row's tag, or reuses a recycled row's holder, and then rebinds the
 * data. Icons come from BitmapCache. On a miss, a background thread loads the bitmap and sends
 * message 1 to a main-looper Handler, which looks up the current ImageView for that icon key in
 * iconViews and sets it. Most sizes go through scaleDimen and the screen fields inherited from
 * ScreenAdapter.
 */
package com.fenrotec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.fenrotec.model.AdInfo;
import com.fenrotec.util.BitmapCache;

import java.util.HashMap;
import java.util.LinkedList;

public class ItemAdapter extends ScreenAdapter {

	/**
	 * Backing list that getView and getItemAt index directly, so a position past its end throws.
	 */
	private LinkedList<AdInfo> items = new LinkedList<AdInfo>();
	/**
	 * Maps an icon key to the ImageView of the row that shows it now. A recycled row is moved from
	 * its old key to its new one.
	 */
	private HashMap<String, ImageView> iconViews = new HashMap<>();
	private final int wrapWidth = LayoutParams.WRAP_CONTENT;
	private final int matchWidth = LayoutParams.MATCH_PARENT;
	private final int wrapHeight = LayoutParams.WRAP_CONTENT;
	private final int matchHeight = LayoutParams.MATCH_PARENT;

	/**
	 * Views of one row, kept so a recycled row can be rebound without searching its view tree; one
	 * instance is stored as each row's tag.
	 */
	public class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView subtitle;
		public TextView rating;
		public RelativeLayout badgeContainer;
		public ImageView badgeIcon;
	}

	/**
	 * Holder of the row bound by the current getView call; it is reassigned on every call, so it
	 * only means something inside getView.
	 */
	private ViewHolder holder = null;

	public ItemAdapter(final Context context, LinkedList<AdInfo> items) {
		super(context);
		// Keeps the caller's list object itself, so entries removed through the caller's reference
		// disappear here after notifyDataSetChanged.
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is not asked for any position.
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	public AdInfo getItemAt(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids shift when an earlier entry is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ad is captured by the loader thread below, so it must stay effectively final.
		AdInfo ad = this.items.get(position);
		// A fresh holder is made even for recycled rows; the else branch then replaces it with the
		// row's tagged holder.
		this.holder = new ViewHolder();
		if (convertView == null) {
			RelativeLayout root = new RelativeLayout(this.context);
			root.setPadding(this.scaleDimen(10), this.scaleDimen(10),
					this.scaleDimen(10), this.scaleDimen(10));

			// icon
			RelativeLayout icon = new RelativeLayout(this.context);
			LayoutParams lp = null;
			// Landscape, where height is smaller than width, gets the larger 200 box and portrait
			// gets 180, both scaled; e.g. on a 1080x1920 portrait screen scaleDimen(180) is 180
			// px.
			if (this.screenHeight < this.screenWidth) {
				lp = new LayoutParams(this.scaleDimen(200),
						this.scaleDimen(200));
			} else {
				lp = new LayoutParams(this.scaleDimen(180),
						this.scaleDimen(180));
			}
			lp.setMargins(this.scaleDimen(20), this.scaleDimen(20), 0,
					this.scaleDimen(20));
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			this.holder.icon = new ImageView(this.context);
			// The fixed id 10000 lets the text column anchor RIGHT_OF this icon; every row reuses
			// it because RelativeLayout rules resolve ids among the children of one layout.
			this.holder.icon.setId(10000);
			this.holder.icon.setLayoutParams(lp);
			// text
			LinearLayout text = new LinearLayout(this.context);
			text.setOrientation(LinearLayout.VERTICAL);
			lp = new LayoutParams(this.wrapWidth, this.wrapHeight);
			lp.addRule(RelativeLayout.RIGHT_OF, 10000);
			lp.setMargins(this.scaleDimen(20), this.scaleDimen(20), 0,
					this.scaleDimen(20));
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			text.setLayoutParams(lp);
			// title
			this.holder.title = new TextView(this.context);
			LinearLayout.LayoutParams hlp = null;
			// Title and subtitle are one line wide a third of the screen and ellipsize at the end;
			// e.g. a 1080 px wide screen gives 360 px.
			hlp = new LinearLayout.LayoutParams(this.screenWidth / 3,
					LayoutParams.WRAP_CONTENT);
			hlp.setMargins(0, 0, 0, this.scaleDimen(20));
			this.holder.title.setTextSize(16.0F);
			this.holder.title.getPaint().setFakeBoldText(true);

			this.holder.title.setTextColor(Color.BLACK);

			this.holder.title.setLayoutParams(hlp);
			this.holder.title.setSingleLine();
			this.holder.title.setEllipsize(TruncateAt.END);
			// subtitle
			this.holder.subtitle = new TextView(this.context);
			hlp = new LinearLayout.LayoutParams(this.screenWidth / 3,
					LayoutParams.WRAP_CONTENT);

			hlp.setMargins(0, 0, 0, this.scaleDimen(20));
			this.holder.subtitle.setTextSize(14.0F);
			this.holder.subtitle.setTextColor(Color.BLACK);
			this.holder.subtitle.setSingleLine();
			this.holder.subtitle.setEllipsize(TruncateAt.END);

			this.holder.subtitle.setLayoutParams(hlp);
			// rating
			this.holder.rating = new TextView(this.context);
			// The rating gets half the screen width, e.g. 540 px on a 1080 px screen.
			hlp = new LinearLayout.LayoutParams(this.screenWidth / 2,
					LayoutParams.WRAP_CONTENT);

			this.holder.rating.setTextSize(12.0F);

			this.holder.rating.setSingleLine();
			this.holder.rating.setEllipsize(TruncateAt.END);
			this.holder.rating.setLayoutParams(hlp);
			// rating
			// rewardIcon
			this.holder.badgeContainer = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams llp = null;
			// The badge box keeps a 269:113 width-to-height ratio, multiplying before dividing so
			// integer division loses little; e.g. portrait at 1080 px wide gives 180 px high and
			// 180*269/113 = 428 px wide.
			if (this.screenWidth < this.screenHeight) {
				llp = new RelativeLayout.LayoutParams(this.scaleDimen(180)
						* 269 / 113, this.scaleDimen(180));
				llp.setMargins(0, 0, this.scaleDimen(10), this.scaleDimen(10));
			} else {
				llp = new RelativeLayout.LayoutParams(this.scaleDimen(200)
						* 269 / 113, this.scaleDimen(200));
				llp.setMargins(0, 0, this.scaleDimen(20), this.scaleDimen(10));
			}

			// Applied after the branch, so every orientation ends with a scaled right margin of 20
			// and bottom margin of 10.
			llp.setMargins(0, 0, this.scaleDimen(20), this.scaleDimen(10));
			llp.addRule(RelativeLayout.CENTER_VERTICAL);
			llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			this.holder.badgeContainer.setLayoutParams(llp);
			this.holder.badgeIcon = new ImageView(this.context);
			// The corner marker is a fixed 60x60 px, not scaled, pinned to the top right of the
			// inner layout.
			llp = new RelativeLayout.LayoutParams(60, 60);
			llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			this.holder.badgeIcon.setLayoutParams(llp);
			this.holder.badgeIcon.setBackgroundDrawable(this.imageLoader
					.getDrawable("assets/icon/yuan.png"));
			// rewardIcon
			icon.addView(this.holder.icon);
			text.addView(this.holder.title);
			text.addView(this.holder.subtitle);
			text.addView(this.holder.rating);

			icon.addView(text);
			icon.addView(this.holder.badgeContainer);
			icon.addView(this.holder.badgeIcon);

			root.addView(icon);
			convertView = root;
			// Stored as the tag so the else branch can recover the holder when the list hands this
			// row back as convertView.
			convertView.setTag(this.holder);

		} else {
			this.holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row's ImageView may still be registered under its previous ad's key, so it is
		// removed by value before being put under the new key; if two ads share a key, the row
		// bound later takes the entry.
		iconViews.values().remove(this.holder.icon);
		iconViews.put(ad.icon, this.holder.icon);

		// On a cache hit the icon is set at once. On a miss the row's old icon is cleared, and a
		// thread loads it and posts message 1 with the icon key.
		if (BitmapCache.getInstance().get(ad.icon) != null) {
			this.holder.icon.setBackgroundDrawable(new BitmapDrawable(
					BitmapCache.getInstance().get(ad.icon)));
		} else {
			this.holder.icon.setBackgroundDrawable(null);
			new Thread() {
				public void run() {
					// Only a non-null result sends the message, so a failed load leaves the row
					// blank; the message carries just the key, and the target view is looked up
					// when it arrives.
					if (BitmapCache.getInstance().loadBitmap(ad) != null) {
						Message msg = new Message();
						msg.obj = ad.icon;
						msg.what = 1;
						getHandler().sendMessage(msg);
					}
				}
			}.start();
		}

		if (ad.rewardInfo != null) {
			// The badge image name joins rewardType with rewardCount for type "1" and with
			// rewardNumber otherwise, and an installed package adds the _Get suffix and hides the
			// corner marker; e.g. type 1 with count 5, not installed, loads assets/icon/1_5.png.
			if ("1".equals(ad.rewardInfo.rewardType)) {
				if (!BitmapCache.isInstalled(ad.packageName)) {

					this.holder.badgeContainer
							.setBackgroundDrawable(this.imageLoader
									.getDrawable("assets/icon/"
											+ ad.rewardInfo.rewardType
											+ "_"
											+ ad.rewardInfo.rewardCount + ".png"));
					this.holder.badgeIcon.setVisibility(View.VISIBLE);
				} else {
					this.holder.badgeContainer
							.setBackgroundDrawable(this.imageLoader
									.getDrawable("assets/icon/"
											+ ad.rewardInfo.rewardType
											+ "_"
											+ ad.rewardInfo.rewardCount + "_Get.png"));
					this.holder.badgeIcon.setVisibility(View.GONE);
				}

			} else {
				if (!BitmapCache.isInstalled(ad.packageName)) {

					this.holder.badgeContainer
							.setBackgroundDrawable(this.imageLoader
									.getDrawable("assets/icon/"
											+ ad.rewardInfo.rewardType
											+ "_"
											+ ad.rewardInfo.rewardNumber
											+ ".png"));
					this.holder.badgeIcon.setVisibility(View.VISIBLE);
				} else {
					this.holder.badgeContainer
							.setBackgroundDrawable(this.imageLoader
									.getDrawable("assets/icon/"
											+ ad.rewardInfo.rewardType
											+ "_"
											+ ad.rewardInfo.rewardNumber
											+ "_Get.png"));
					this.holder.badgeIcon.setVisibility(View.GONE);
				}

			}

		}
		this.holder.title.setText(ad.appName);
		this.holder.subtitle.setText(ad.category);
		// The score is followed by a space and a star, e.g. 4.5 becomes "4.5 ★".
		this.holder.rating.setText(ad.score + " ★");
		return convertView;
	}

	private Handler handler = null;

	/**
	 * Created on first use and bound to the main looper, so handleMessage runs on the UI thread
	 * even though loader threads send the messages.
	 */
	private Handler getHandler() {
		if (this.handler == null) {
			this.handler = new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						String iconKey = (String) msg.obj;
						// The view is looked up at delivery time, so a row recycled for another ad
						// since the load began is no longer under this key and is left alone; a
						// missing view or bitmap skips the update.
						ImageView view = iconViews.get(iconKey);
						Bitmap bm = BitmapCache.getInstance().get(iconKey);
						if (bm != null && view != null) {
							view.setBackgroundDrawable(new BitmapDrawable(bm));
						}
						break;
					}
				}
			};
		}
		return this.handler;
	}
}
