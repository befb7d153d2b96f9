/*
 * Static entry point that starts the ad networks and turns a request for an ad plan into a guarded
 * call on AdDispatcher. init stores the activity once and posts initRunnable to the main thread,
 * which initialises the networks and starts dispatch through handler message 4 when no config is
 * loaded yet. show checks the plan's config against a show limit, a per-mille probability, network
 * checks, the cooldown timers in UnityApiAbsorb and the VIP flag. It then hands off to
 * requestInterstitial, requestVideo or showBanner, which post to the dispatcher through the
 * main-looper handler that also drives the loading dialog and toasts.
 */
package com.renbezo.lib.core.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.firebase.analytics.AnalyticsSdk;
import com.renbezo.lib.core.AdLog;
import com.renbezo.lib.core.ads.network.AdNetwork;
import com.renbezo.lib.core.ads.network.AdNetworkBase;
import com.renbezo.lib.core.ads.network.AdNetworkRegistry;
import com.renbezo.lib.core.ads.listener.AdListener2;
import com.renbezo.lib.core.ads.listener.callback.AdNetworkCallback;
import com.renbezo.lib.core.ads.model.AdConfig2;
import com.renbezo.lib.core.ads.model.AdFormats;
import com.renbezo.lib.core.ads.model.AdRequest;
import com.renbezo.lib.core.ads.dispatch.AdCooldownGate;
import com.renbezo.lib.core.ads.dispatch.AdDispatcher;
import com.renbezo.lib.core.ads.state.AdLoadingState;
import com.sdkUnity.UnityApiAbsorb;

import java.util.Random;

public class AdManager {
    public static String versionCode = "231";
    /**
     * AdChannelConfig reads this to pick hosts and channel features, so change it before calling
     * those methods.
     */
    public static String channelCode = "06";
    public static boolean debugEnabled = false;
    public static boolean adsEnabled = true;
    private static Activity activity = null;
    private static String loadingMessage = "";
    private static String closeButtonText = "";

    /**
     * Every network except the Null placeholder is initialised with one shared AdNetworkCallback;
     * dispatch is started through message 4 only if the Null-format config is not yet loaded.
     */
    private static Runnable initRunnable = new Runnable() {
        public void run() {
            AdNetworkCallback adNetworkCallback = new AdNetworkCallback();
            AdNetwork[] ads = AdNetwork.values();
            for (int i = 0; i < ads.length; i++) {
                if (ads[i] != AdNetwork.Null) {
                    AdNetworkRegistry.get(ads[i]).init(adNetworkCallback);
                }
            }
            if (!AdDispatcher.getInstance().isConfigLoaded(AdFormats.AdFormat.Null)) {
                AdManager.getHandler().sendEmptyMessage(4);
            }
        }
    };
    private static ProgressDialog progressDialog = null;
    private static Handler handler = null;
    private static boolean initialized = false;
    /**
     * Per-format throttles: each is set when a request is accepted and cleared by a background
     * thread one second later. Requests that arrive meanwhile are dropped with no listener
     * callback.
     */
    private static boolean interstitialBusy = false;
    private static boolean videoBusy = false;
    private static boolean bannerBusy = false;
    /**
     * Message 5 uses these two to choose what to cancel; currentFormat starts as Video.
     */
    private static AdNetwork fallbackNetwork = null;
    private static AdFormats.AdFormat currentFormat = AdFormats.AdFormat.Video;

    public static Activity getActivity() {
        if (activity != null) {
            return activity;
        }
        return null;
    }

    public static void init(Activity _activity) {
        // Only the first call takes effect, so later calls keep the first activity even when a
        // different one is passed.
        if (!initialized) {
            initialized = true;
            AdLog.info("initAd");
            activity = _activity;
            loadingMessage = "Loading...";
            closeButtonText = "close";
            // Posting defers network setup to the main looper until after init returns, even when
            // init is called from another thread.
            getHandler().postDelayed(initRunnable, 1L);
        }
    }

    public static void startDispatch() {
        // Drops a queued message 4 so the dispatcher is not started a second time.
        getHandler().removeMessages(4);
        AdDispatcher.getInstance().start(getActivity());
    }

    private static void requestInterstitial(final AdRequest request) {
        if (!interstitialBusy) {
            interstitialBusy = true;
            // Clears the busy flag after one second so repeated requests are throttled
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000L);
                        AdManager.interstitialBusy = false;
                    } catch (Exception e) {
                        AdLog.error(e);
                    }
                }
            }.start();
            // The format is forced to AD whatever the caller set, and the dispatcher call is
            // posted so it runs on the main thread.
            request.format = AdFormats.AdFormat.AD;
            getHandler().postDelayed(new Runnable() {
                public void run() {
                    AdDispatcher.getInstance().showInterstitial(request);
                }
            }, 1L);
        }
    }

    private static void requestVideo(final AdRequest request) {
        // Uses its own busy flag, so an interstitial and a video can both be accepted in the same
        // second.
        if (!videoBusy) {
            videoBusy = true;
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000L);
                        AdManager.videoBusy = false;
                    } catch (Exception e) {
                        AdLog.error(e);
                    }
                }
            }.start();
            request.format = AdFormats.AdFormat.Video;
            getHandler().postDelayed(new Runnable() {
                public void run() {
                    AdDispatcher.getInstance().showVideo(request);
                }
            }, 1L);
        }
    }

    /**
     * Outcomes reach the caller only through the listener or a reportEvent code; a VIP user, a
     * blocked interstitial gate or a throttled request gets no callback at all.
     */
    public static void show(int iPlanIndex, AdListener2 adListener) {
        AdConfig2 adConfig = AdDispatcher.getInstance().getConfig(iPlanIndex);
        AdLog.info("show()");
        AdRequest request = new AdRequest();
        request.listener = adListener;
        request.planIndex = iPlanIndex;
        request.noSlot = false;
        request.network = AdNetwork.Null;
        // A missing config with a non-negative index reports event 1 and calls onAdNotShown with
        // the AD format value. A negative index with no config falls through to a video request
        // with network Null.
        if (adConfig == null) {
            if (iPlanIndex >= 0) {
                AdLog.warn(String.format("位置%d的广告不能显示(服务器控制)", iPlanIndex));
                AdDispatcher.getInstance().reportEvent(1, request.planIndex, null);
                if (adListener != null) {
                    adListener.onAdNotShown(AdFormats.AdFormat.AD.value);
                    return;
                }
                return;
            }
            requestVideo(request);
        } else if (adConfig.maxShows <= 0 || AdDispatcher.getInstance().getShowCount(iPlanIndex) < adConfig.maxShows) {
            if (adConfig.format == AdFormats.AdFormat.AD && adConfig.slot < 0) {
                request.noSlot = true;
            }
            // Probability is per mille and applies only to AD: nextInt(1000) yields 0..999, so a
            // probability of 250 passes on draws 0..249, about one time in four. Other formats
            // always pass.
            if (adConfig.format != AdFormats.AdFormat.AD || new Random().nextInt(1000) < adConfig.probability) {
                request.network = adConfig.network;
                // The configured network is replaced by Null if it lacks this format or has too
                // many failures with it.
                if (request.network != AdNetwork.Null) {
                    if (!AdNetworkRegistry.get(request.network).supportsAdType(adConfig.format)) {
                        AdLog.debug(request.network + " 没有 " + adConfig.format + " 广告");
                        request.network = AdNetwork.Null;
                    } else if (AdNetworkRegistry.get(request.network).hasTooManyFailures(adConfig.format)) {
                        AdLog.debug(request.network + " 的 " + adConfig.format + " 广告播放失败次数太多，切换为默认广告");
                        request.network = AdNetwork.Null;
                    }
                }
                if (adConfig.format == AdFormats.AdFormat.AD) {
                    // The gate passes while still within evaluate_Delays seconds of game start, or
                    // later whenever AdCooldownGate is not blocking. E.g. with evaluate_Delays 60,
                    // a request 30 s after start passes even if the gate blocks; failing both
                    // returns silently.
                    if (System.currentTimeMillis() - UnityApiAbsorb.game_startTimeStamp < UnityApiAbsorb.evaluate_Delays * 1000L
                            || !AdCooldownGate.getInstance().isBlocking()) {
                        // Before the first interstitial, more than first_start_time seconds must
                        // have passed since adStartTime; after it, more than next_show_time
                        // seconds. Each refusal reports event 2.
                        if (!UnityApiAbsorb.isHasShowAd) {
                            if (System.currentTimeMillis() - UnityApiAbsorb.adStartTime <= UnityApiAbsorb.first_start_time * 1000) {
                                AdLog.info("新玩家游戏时间未超过" + UnityApiAbsorb.first_start_time + "秒，不弹广告");
                                AdDispatcher.getInstance().reportEvent(2, request.planIndex, null);
                                return;
                            }
                        } else {

                            if (System.currentTimeMillis() - UnityApiAbsorb.adStartTime <= UnityApiAbsorb.next_show_time * 1000) {
                                AdLog.info("插屏广告冷却中,冷却时间" + UnityApiAbsorb.next_show_time);
                                AdDispatcher.getInstance().reportEvent(2, request.planIndex, null);
                                return;
                            }
                        }
                        if (!UnityApiAbsorb.isVip) {
                            requestInterstitial(request);
                            return;
                        }
                        return;
                    }
                    return;
                } else if (adConfig.format == AdFormats.AdFormat.Video) {
                    // The click is logged before the cooldown check, so it is recorded even when
                    // the video is refused.
                    AnalyticsSdk.clickVideoButton(String.valueOf(iPlanIndex));
                    // E.g. with video_next_show_time 30 and videoStartTime 10 s ago, the request
                    // is refused with event 2 and a toast.
                    if (System.currentTimeMillis() - UnityApiAbsorb.videoStartTime <= UnityApiAbsorb.video_next_show_time * 1000L) {
                        AdLog.info("视频广告冷却中,冷却时间" + UnityApiAbsorb.video_next_show_time);
                        AdDispatcher.getInstance().reportEvent(2, request.planIndex, null);
                        UnityApiAbsorb.toast("please try later!");
                        return;
                    }
                    requestVideo(request);
                    return;
                } else if (!UnityApiAbsorb.isVip) {
                    showBanner(iPlanIndex, adListener);
                    return;
                } else {
                    return;
                }
            }
            // Reached only when the probability draw fails, because every branch above returns.
            if (adListener != null) {
                AdLog.debug("概率控制不显示");
                adListener.onAdNotShown(adConfig.format.value);
            }
        } else if (adListener != null) {
            adListener.onLimitReached(adConfig.format.value);
        }
    }

    /**
     * Builds its own Banner request with network Null and uses the same one-second throttle; it
     * does not read the plan's config.
     */
    public static void showBanner(int iPlanIndex, AdListener2 adListener) {
        if (!bannerBusy) {
            bannerBusy = true;
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000L);
                        AdManager.bannerBusy = false;
                    } catch (Exception e) {
                        AdLog.error(e);
                    }
                }
            }.start();
            AdRequest request = new AdRequest();
            request.listener = adListener;
            request.planIndex = iPlanIndex;
            request.noSlot = false;
            request.network = AdNetwork.Null;
            request.format = AdFormats.AdFormat.Banner;
            getHandler().postDelayed(new Runnable() {
                public void run() {
                    AdDispatcher.getInstance().showBanner(request);
                }
            }, 1L);
        }
    }

    public static void release() {
        // Releases only the network held in AdNetworkBase.instance, and does nothing if none is
        // set.
        if (AdNetworkBase.instance != null) {
            AdNetworkBase.instance.release();
        }
    }

    public static void onAdLoaded(AdNetwork network, AdFormats.AdFormat adFormat) {
    }

    public static void onAdFailed(AdNetwork network, AdFormats.AdFormat adFormat) {
    }

    public static void showToast(String msg) {
        // Goes through the main-looper handler so callers on any thread can show a toast.
        Message message = new Message();
        message.what = 6;
        message.obj = msg;
        getHandler().sendMessage(message);
    }

    // Message codes: 1 show loading, 2 hide loading, 3 loading timeout, 4 start dispatch, 5 cancel load, 6 toast
    private static Handler getHandler() {
        if (handler == null) {
            // Created lazily on the main looper, so every case below, the dialog work included,
            // runs on the UI thread.
            handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // Shows a dialog the user cannot dismiss and arms the timeout: message
                            // 3 fires after 20 s unless message 2 removes it first.
                            AdLoadingState.loading = true;
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(loadingMessage);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            getHandler().sendEmptyMessageDelayed(3, 20000L);
                            break;
                        case 2:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            AdLoadingState.loading = false;
                            getHandler().removeMessages(3);
                            getHandler().removeMessages(2);
                            break;
                        case 3:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // After the 20 s timeout the dialog is replaced by one with a close
                            // button. Pressing it, or the further 10 s delay, sends message 5 to
                            // cancel the load.
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setMessage(loadingMessage);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, closeButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.dismiss();
                                    getHandler().sendEmptyMessage(5);
                                    progressDialog = null;
                                }
                            });
                            // Any dismissal, by button or by message 2, clears the loading flag.
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    getHandler().removeMessages(2);
                                    AdLoadingState.loading = false;
                                }
                            });
                            progressDialog.show();
                            getHandler().sendEmptyMessageDelayed(5, 10000L);
                            break;
                        case 4:
                            startDispatch();
                            break;
                        case 5:
                            // Cancels the load for fallbackNetwork and currentFormat, then hides
                            // the dialog through message 2.
                            AdNetworkRegistry.get(fallbackNetwork).cancelLoad(currentFormat);
                            getHandler().sendEmptyMessage(2);
                            break;
                        case 6:
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }
        return handler;
    }
}
