/*
 * An Activity showing a reward offer list: a header with a back control, a ListView of AdManager's
 * adList entries rendered by ItemAdapter, an optional row of reward-video tiles and an ad banner
 * pinned to the bottom. onCreate registers the activity with AdManager and calls setup, which
 * builds the layout, reports event 5 on a background thread, then creates and loads the banner,
 * whose view the handler places into bannerContainer on the UI thread. Tapping an uninstalled app
 * opens its store page and closes the screen; tapping an installed one launches it and sends its
 * reward, at once or after a dialog. The static isShowing and currentReward fields keep state
 * beyond any one instance.
 */
package com.fenrotec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.fenrotec.ad.AdManager;
import com.fenrotec.model.AdInfo;
import com.fenrotec.model.RewardInfo;
import com.fenrotec.util.BitmapCache;
import com.fenrotec.util.DrawableCache;
import com.renbezo.lib.core.AdLog;
import com.renbezo.lib.core.ads.state.AdLoadingState;
import com.sdk.ads.core.base.display.DisplayInfo;
import com.sdkUnity.UnityApiAbsorb;

import java.util.ArrayList;
import java.util.LinkedList;

public class MainUi extends Activity implements View.OnClickListener {
	/**
	 * Set by onClick to the tapped reward-video entry just before the video ad is shown; being
	 * static, it is reachable without this instance.
	 */
	public static RewardInfo currentReward = null;
	/**
	 * True from buildLayout until onDestroy.
	 */
	public static boolean isShowing = false;
	/**
	 * The same list object as AdManager's adList, so removing a claimed entry here removes it
	 * there too.
	 */
	private LinkedList<AdInfo> items = null;
	private ListView listView = null;
	private ItemAdapter adapter = null;
	private LinearLayout rewardContainer = null;
	private RelativeLayout rootLayout = null;
	private RelativeLayout headerLayout = null;
	private LinearLayout listContainer = null;
	private RelativeLayout bannerContainer = null;
	/**
	 * Replaced in addRewardViews by the platformAds "rewardVideo" list; tile ids are indexes into
	 * it, read back by onClick.
	 */
	public ArrayList<RewardInfo> rewardVideos = new ArrayList<>();
	/**Admob广告位ID*/
	private String bannerAdUnitId = "";
	public PublisherAdView bannerAd = null;
	
	// Admob初始化
	public void initBanner(){
		// The banner is created on the activity the core AdManager returns and takes its unit id
		// from the admobBanner setting; buildLayout must have run first, because the queued
		// message adds the view to bannerContainer.
		bannerAd = new PublisherAdView(com.renbezo.lib.core.ads.AdManager.getActivity());
		bannerAd.setAdSizes(AdSize.BANNER);
		bannerAdUnitId = AdLoadingState.getString("admobBanner","");
		bannerAd.setAdUnitId(bannerAdUnitId);
		// Only the load outcome is logged; the other callbacks add nothing to the defaults.
		bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				AdLog.log("banner初始化失败");
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdLoaded() {
				AdLog.log("banner初始化成功");
			}
		});
		// Message 1 is queued on the main looper, so when called from onCreate the banner is
		// placed only after the current call returns.
		handler.sendEmptyMessage(1);
	}
	
	private void loadBanner(){
		// Uses a default request and does nothing if initBanner has not created the banner.
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		if (bannerAd != null){
			bannerAd.loadAd(adRequest);
		}
	}

	/**
	 * Main-looper handler whose only message, 1, places the banner: any earlier copy is removed,
	 * the size is taken from the bannerWidth setting, and the view is added centred in
	 * bannerContainer. The work is done in dispatchMessage, and super still passes the message on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				com.renbezo.lib.core.ads.AdManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bannerContainer != null) {
							bannerContainer.removeView(bannerAd);
						}

						AdLog.log("线程已进入banner");
						float mScale = com.renbezo.lib.core.ads.AdManager.getActivity().getResources().getDisplayMetrics().density;
						// A missing or empty bannerWidth gives the standard 320 dp banner; a
						// non-numeric one makes parseInt throw here.
						String bannerWidth = AdLoadingState.getString("bannerWidth","");
						int width = "".equals(bannerWidth) ? 320 : Integer.parseInt(bannerWidth);
						// The height keeps the 320:50 banner ratio and both sides are turned from
						// dp into px by the density; e.g. width 360 gives height 56, a 1080x168 px
						// box at density 3.
						int height = width * 50 / 320;
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								(int) (width * mScale),
								(int) (mScale * height));
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						// The banner may then serve either the standard size or the custom one.
						bannerAd.setAdSizes(AdSize.BANNER, new AdSize(width, height));
						bannerContainer.addView(bannerAd, lp);
					}
				});
				break;
			default:
				break;
			}
			super.dispatchMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before building so AdManager can reach this screen; onDestroy clears it
		// again.
		AdManager.getInstance().mainUi = this;
		items = AdManager.getInstance().adList;
		setup();
	}

	public void setup() {
			// If building the layout throws, the trace is printed and onDestroy closes the
			// activity; the steps after the catch still run.
			try {
				buildLayout();
			} catch (Exception e) {
				e.printStackTrace();
				this.onDestroy();
			}
			new Thread() {
				public void run() {
					AdManager.getInstance().reportEvent(5, "", "", "");
				}
			}.start();

			// initBanner must run before loadBanner, which skips loading while bannerAd is null.
			this.initBanner();
			this.loadBanner();
	}

	private void buildLayout() {
		int width = DisplayInfo.getInstance().getScreenSize().x; // Get width

		isShowing = true;
		rootLayout = new RelativeLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(lp1);
		headerLayout = new RelativeLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
		headerLayout.setId(10000001);
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		headerLayout.setLayoutParams(lp1);
		ImageView backIcon = new ImageView(com.renbezo.lib.core.ads.AdManager.getActivity());
		// The fixed id lets backText anchor RIGHT_OF the back icon.
		backIcon.setId(10000);
		lp1 = new RelativeLayout.LayoutParams(60, 60);
		lp1.setMargins(20, 20, 0, 20);
		// Back closes the screen through onDestroy, which calls finish.
		backIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onDestroy();
			}
		});
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		backIcon.setBackgroundDrawable(DrawableCache.getInstance(com.renbezo.lib.core.ads.AdManager.getActivity())
				.getDrawable("assets/icon/back.png"));
		backIcon.setLayoutParams(lp1);
		TextView backText = new TextView(com.renbezo.lib.core.ads.AdManager.getActivity());
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.RIGHT_OF, 10000);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		lp1.setMargins(80, 0, 0, 0);
		backText.setLayoutParams(lp1);
		backText.setTextSize(20.0F);
		backText.setTextColor(Color.BLACK);
		backText.getPaint().setFakeBoldText(true);
		backText.setText("Back");
		TextView headerCenter = new TextView(com.renbezo.lib.core.ads.AdManager.getActivity());
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.setMargins(80, 0, 0, 0);
		headerCenter.setLayoutParams(lp1);
		headerCenter.setTextSize(18.0F);
		headerCenter.setText("Install and open to get rewards");
		headerCenter.setTextColor(Color.BLACK);
		headerCenter.getPaint().setFakeBoldText(true);
		RelativeLayout headerBar = new RelativeLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
		// A one-pixel grey divider across the header.
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp1.setMargins(0, 1, 0, 0);
		headerBar.setLayoutParams(lp1);
		headerBar.setBackgroundColor(Color.GRAY);

		// banner
		bannerContainer = new RelativeLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
		bannerContainer.setId(10000002);
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerContainer.setLayoutParams(lp1);
		// banner

		listContainer = new LinearLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
		lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The header and banner ids place the list container between them, below the header and
		// above the bottom banner.
		lp1.addRule(RelativeLayout.BELOW, 10000001);
		lp1.addRule(RelativeLayout.ABOVE, 10000002);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setLayoutParams(lp1);
		// reward视频容器
		rewardContainer = new LinearLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
		rewardContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rewardContainer.setLayoutParams(llp);

		listView = new ListView(com.renbezo.lib.core.ads.AdManager.getActivity());
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(llp1);
		adapter = new ItemAdapter(com.renbezo.lib.core.ads.AdManager.getActivity(), items);
		listView.setAdapter(adapter);
		listView.setBackgroundColor(0xFFEFEBE9);
		// An installed app is launched for its reward, behind a confirmation dialog when openApp
		// is 1 and otherwise claimed at once. An uninstalled app reports event 6 in the
		// background, opens the store page for its package, records the click and the ad through
		// AdManager and closes this screen.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					final int position, long id) {
				final AdInfo ad = items.get(position);
				if (BitmapCache.isInstalled(ad.packageName)) {
					if (AdManager.getInstance().openApp == 1) {
						showRewardDialog(ad, position,
								"Open the app to get rewards");
					} else {
						claimReward(ad, position);
					}
				} else {
					new Thread() {
						public void run() {
							AdManager.getInstance().reportEvent(6, ad.plat,
									ad.adType, ad.packageName);
						}
					}.start();
					Uri uri = Uri.parse("market://details?id="
							+ ad.packageName);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							uri);
					// Pinning the package makes only the Play Store app handle the intent;
					// startActivity throws if no activity can take it.
					intent.setPackage("com.android.vending");
					com.renbezo.lib.core.ads.AdManager.getActivity().startActivity(intent);
					AdManager.getInstance().saveClick(ad.packageName);
					AdManager.getInstance().saveGame(ad);
					onDestroy();
				}
			}
		});
		addRewardViews();
		headerLayout.addView(backIcon);
		headerLayout.addView(backText);
		headerLayout.addView(headerCenter);
		headerLayout.addView(headerBar);
		rootLayout.addView(headerLayout);
		// The reward tiles sit under the list in the same vertical container.
		listContainer.addView(listView);
		listContainer.addView(rewardContainer);
		rootLayout.addView(listContainer);
		rootLayout.addView(bannerContainer);
		setContentView(rootLayout);
	}

	/**
	 * Adds one tile per reward-video entry from platformAds; nothing is added when that map has no
	 * rewardVideo list. Each tile's image name is its rewardNumber and rewardCount joined by an
	 * underscore.
	 */
	public void addRewardViews() {
		// 动态获取屏幕宽度
		int listPictureLength = DisplayInfo.getInstance().getScreenSize().x;
		// 当应用不足六款时添加Reward视频广告，并展示
		if (AdManager.getInstance().adList == null
				|| AdManager.getInstance().adList.size() < 6) {
				rewardVideos = AdManager.getInstance().platformAds
						.get("rewardVideo");
				if (rewardVideos != null) {
					for (int i = 0; i < rewardVideos.size(); i++) {
						LinearLayout rewardItem = new LinearLayout(com.renbezo.lib.core.ads.AdManager.getActivity());
						// Two tiles fit across the screen with 10 px side margins, using a 538:113
						// image ratio. For example, a 1080 px screen gives tiles 525 px wide and
						// 110 px high.
						LinearLayout.LayoutParams itemPara = new LinearLayout.LayoutParams(
								(listPictureLength - 30) / 2, (listPictureLength - 30) / 2
										* 113 / 538);
						itemPara.setMargins(10, 0, 10, 0);
						rewardItem.setGravity(Gravity.CENTER_HORIZONTAL);
						rewardItem.setLayoutParams(itemPara);
						// Tile ids start at 0 and equal the entry's index in rewardVideos, and
						// this activity listens for their clicks, so onClick maps a tap back to
						// the entry.
						rewardItem.setId(i);
						rewardItem.setOnClickListener(this);
						rewardItem
								.setBackground(DrawableCache
										.getInstance(com.renbezo.lib.core.ads.AdManager.getActivity())
										.getDrawable(
												"assets/icon/"
														+ rewardVideos.get(i).rewardNumber
														+ "_"
														+ rewardVideos.get(i).rewardCount
														+ ".png"));
						rewardContainer.addView(rewardItem);
					}
				}
		}
	}

	/**
	 * Asks before launching. OK launches the app, sends the reward, marks the reward number's
	 * limit as used (null when there is no reward), reports event 3 in the background and removes
	 * the row; Cancel does nothing. The dialog is built on the caller's thread and shown on the UI
	 * thread.
	 */
	public void showRewardDialog(final AdInfo ad, final int position,
			final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A failed launch is printed and the reward is still sent.
						try {
							BitmapCache
									.launchApp(ad.packageName, MainUi.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Type "1" grants rewardCount units. Any other type grants exactly 1, and an
						// ad without a reward (its platform gives none) grants nothing.
						if (ad.rewardInfo != null && "1".equals(ad.rewardInfo.rewardType)) {
							UnityApiAbsorb.sendReward(ad.rewardInfo.rewardNumber
									+ "_" + ad.rewardInfo.rewardCount);
						} else if (ad.rewardInfo != null) {
							UnityApiAbsorb.sendReward(ad.rewardInfo.rewardNumber
									+ "_1");
						}

						try {
							AdManager.getInstance().markLimitUsed(
									ad.rewardInfo == null ? null : ad.rewardInfo.rewardNumber);
							new Thread() {
								public void run() {
									AdManager.getInstance().reportEventWithFlag(3,
											ad.plat, ad.adType, ad.packageName,
											true);
								}
							}.start();
							// position is the one from the click that opened the dialog; removing
							// it from the shared list and notifying redraws the rows.
							items.remove(position);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		builder.setNegativeButton("cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});
	}

	/**
	 * Unlike the dialog path, it also removes the saved game, and calls sendGame and reports event
	 * 3 only when AdManager.isSent is true for the package; a failed launch is not caught here.
	 */
	public void claimReward(final AdInfo ad, int position) {
		BitmapCache.launchApp(ad.packageName,
				com.renbezo.lib.core.ads.AdManager.getActivity());
		// As in showRewardDialog, an ad without a reward grants nothing.
		if (ad.rewardInfo != null && "1".equals(ad.rewardInfo.rewardType)) {
			UnityApiAbsorb.sendReward(ad.rewardInfo.rewardNumber + "_"
					+ ad.rewardInfo.rewardCount);
		} else if (ad.rewardInfo != null) {
			UnityApiAbsorb.sendReward(ad.rewardInfo.rewardNumber + "_1");
		}
		AdManager.getInstance().removeSavedGame(ad);
		AdManager.getInstance()
				.markLimitUsed(ad.rewardInfo == null ? null : ad.rewardInfo.rewardNumber);
		if (AdManager.isSent(ad.packageName)) {
			AdManager.sendGame(ad);
			new Thread() {
				public void run() {
					AdManager.getInstance().reportEventWithFlag(3, ad.plat,
							ad.adType, ad.packageName, true);
				}
			}.start();
		}
		items.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Also serves as the close action for the back control, store clicks and a failed setup: it
	 * finishes the activity, unregisters it from AdManager, hides the layout, destroys the banner
	 * and clears isShowing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		AdManager.getInstance().mainUi = null;
		if (rootLayout != null) {
			rootLayout.setVisibility(View.GONE);
		}
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		isShowing = false;
	}

	@Override
	public void onClick(View v) {
		// Only reward-video tiles register this listener, so the view id is an index into
		// rewardVideos; the entry is stored before showAd is called.
		currentReward = rewardVideos.get(v.getId());
		UnityApiAbsorb.showAd(26);
	}

}
