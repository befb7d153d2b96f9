/*
 * Connects the Vungle SDK to the ad framework's network base class for two formats: interstitials
 * (AD) from reference placements, and rewarded videos from every configured placement. Whichever
 * of initAd or initVideo comes first reads the app id and placement ids from AdLoadingState and
 * calls Vungle.init. On success, message 1 goes to a main-looper handler that loads every
 * placement. Each play end sends message 2, which reloads the placement just played. The load and
 * play callbacks forward events to the base class, using the format recorded by the last showAd or
 * showVideo call. Before each play, reportAdInfo reads the ad's call-to-action URL by reflection
 * to pull out a package id.
 */
package com.adsdk.lib.base.ads.network.vungle;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renbezo.lib.core.AdLog;
import com.renbezo.lib.core.ads.AdManager;
import com.renbezo.lib.core.ads.network.AdNetwork;
import com.renbezo.lib.core.ads.network.AdNetworkBase;
import com.renbezo.lib.core.ads.model.AdFormats.AdFormat;
import com.renbezo.lib.core.ads.dispatch.AdDispatcher;
import com.renbezo.lib.core.ads.dispatch.PackageInfoHolder;
import com.renbezo.lib.core.ads.state.AdLoadingState;
import com.fenrotec.IwaApi;
import com.sdkUnity.UnityApiAbsorb;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.joor.Reflect;

import java.util.ArrayList;
import java.util.List;

public class VungleAdapter extends AdNetworkBase {
    /**
     * Empty until loadConfigAndInit runs. isAdReady treats an empty value as "not configured" and
     * reports nothing ready.
     */
    private String vungleAppId;

    /**
     * Interstitial placements parsed from ReferenceID. It stays null when that key is empty, and
     * then showAd plays nothing.
     */
    private  List<String> referencePlacementIds;
    /**
     * Every placement, with the RewardedReferenceID ids first and then the ReferenceID ids. For
     * example, "r1, r2" and "x" give [r1, r2, x]. It stays null when neither key has ids.
     */
    private  String[] rewardedPlacementIds;

    /**
     * Eager singleton. The constructor is private, so getInstance is the only way to reach the
     * adapter.
     */
    private static VungleAdapter instance = new VungleAdapter();

    /**
     * Placement most recently passed to playAd. Message 2 reloads it; an empty value makes
     * loadPlacement do nothing.
     */
    private static String lastPlacementId = "";

    private boolean initStarted = false;

    /**
     * Only one value is held for the whole adapter. A play callback reports under whichever format
     * was shown last, not the one that started that play.
     */
    private AdFormat currentAdType;

    private VungleAdapter()
    {
        vungleAppId = "";
        referencePlacementIds = null;
        rewardedPlacementIds = null;
    }

    public static VungleAdapter getInstance()
    {
        return instance;
    }

    /**
     * If dispatch disables the interstitial format, the SDK is not set up. Instead, a thread
     * started from the UI thread sleeps 20 seconds and then reports an AD load for vungle.
     */
    @Override
    public void initAd() {
        super.initAd();
        if(AdDispatcher.getInstance().isEnabled(AdNetwork.vungle, AdFormat.AD)) {
            // initStarted makes loadConfigAndInit run once whichever of initAd or initVideo comes
            // first, and again only after a not-initialized error.
            if(!initStarted){
                initStarted = true;
                loadConfigAndInit();
            }
        } else {
            AdLog.warn("VungleAD根据配置，无需初始化");
            AdManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(1000 * 20);
                                onAdLoaded(AdFormat.AD, "vungle");
                            } catch (Exception e) {
                                AdLog.error(e);
                            }
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Parses the config, fills the placement fields, and checks the app id and placement count
     * before calling Vungle.init. A comma-separated value is split and each id trimmed. A single
     * id is stored as it is, untrimmed.
     */
    private void loadConfigAndInit(){
        vungleAppId = AdLoadingState.getString("vungleId", "");
        List<String> placements = new ArrayList<String>();
        String referenceId = AdLoadingState.getString("ReferenceID", "");
        String rfId = AdLoadingState.getString("RewardedReferenceID", "");
        try {
            if (!"".equals(rfId)) {
                String[] rfIds = null;
                //placementID有多个的情况
                if (rfId.contains(",")) {
                    rfIds = rfId.split(",");
                    for (String rf : rfIds) {
                        placements.add(rf.trim());
                    }
                } else {
                    placements.add(rfId);
                }
            }
        } catch (Exception e) {
            AdLog.error(e);
            AdLog.debug("Vungle ReferenceID 配置错误");
        }
        try {
            if (!"".equals(referenceId)) {
                referencePlacementIds = new ArrayList<String>();
                String[] referenceIds = null;
                //placementID有多个的情况
                if (referenceId.contains(",")) {
                    referenceIds = referenceId.split(",");
                    for (String ref : referenceIds) {
                        placements.add(ref.trim());
                        referencePlacementIds.add(ref.trim());
                    }
                } else {
                    placements.add(referenceId);
                    referencePlacementIds.add(referenceId);
                }
            }
        } catch (Exception e) {
            AdLog.error(e);
            AdLog.debug("Vungle ReferenceID 配置错误");
        }
        // placements is never null here. Copying it into the array keeps rewarded ids ahead of
        // reference ids.
        if (placements != null && placements.size() > 0) {
            rewardedPlacementIds = new String[placements.size()];
            for (int i = 0; i < placements.size(); i++) {
                rewardedPlacementIds[i] = placements.get(i);
            }
        }
        AdLog.debug("Vungle-vungleId : " + vungleAppId);
        //没有配置
        if ("".equals(vungleAppId)) {
            AdLog.warn("[InitVideo]Vungle没有配置cha.chg");
            finishLoad(AdFormat.Video, false);
            return;
        } else if (placements.size() == 0) {
            AdLog.warn("[InitVideo]Vungle ReferenceID没有配置");
            finishLoad(AdFormat.Video, false);
            return;
        }
        Vungle.init(vungleAppId, AdManager.getActivity().getApplicationContext(), new InitCallback() {

            @Override
            public void onSuccess() {
                // Initialization has succeeded and SDK is ready to load an ad or play one if there is one loaded already
                AdLog.info("vungleinit success:");
                // Placement loading is handed to the main-looper handler as message 1 rather than
                // started inside the SDK callback.
                getMainHandler().sendEmptyMessage(1);
            }

            @Override
            public void onError(Throwable throwable) {
                // Initialization error
                AdLog.info("vungle error:"+throwable.toString());
                // Init errors are reported under the Video format, with -1234 as the code,
                // whichever init call started them.
                reportError(AdFormat.Video, String.valueOf(throwable));
                reportError(AdFormat.Video, "vungle", -1234);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
               // Callback indicating that there is an ad placement ready to be played with no wait time
               AdLog.info("vungle CacheAd:"+placementId);
            }
        });
    }

    /**
     * Shares the initStarted guard with initAd. The load and play error callbacks also call it
     * after clearing that flag. When Video is disabled, it finishes Video as failed at once.
     */
    @Override
    public void initVideo() {
        super.initVideo();
        if(AdDispatcher.getInstance().isEnabled(AdNetwork.vungle, AdFormat.Video)) {
            if(!initStarted){
                initStarted = true;
                loadConfigAndInit();
            }
        } else {
            AdLog.warn("VungleVideo根据配置，无需初始化");
            finishLoad(AdFormat.Video, false);
        }
    }

    @Override
    public AdNetwork getVendor() {
        return AdNetwork.vungle;
    }

    @Override
    public void showAd(int scene) {
        super.showAd(scene);
        currentAdType = AdFormat.AD;
        // If no reference placement is ready, nothing plays and no failure is reported.
        if (referencePlacementIds != null && referencePlacementIds.size() > 0) {
            // Plays the first reference placement that is ready; lastPlacementId names it.
            for (final String placementid : referencePlacementIds) {
                if (Vungle.canPlayAd(placementid) && Vungle.isInitialized()) {
                    //插屏
                    //上报 vungle的 ReferenceId、packageId
                    reportAdInfo(placementid, "full");
                    lastPlacementId = placementid;
                    Vungle.playAd(placementid, null, playCallback);
                    break;
                }
            }
        }
    }

    @Override
    public void showVideo(int scene) {
        super.showVideo(scene);
        currentAdType = AdFormat.Video;
        try {
            if (rewardedPlacementIds != null && rewardedPlacementIds.length > 0) {
                String placementId = "";
                if (Vungle.isInitialized()) {
                    // nextPlacementId rotates through the ready placements, so repeated shows
                    // spread plays across them.
                    placementId = nextPlacementId();
                    if (!"".equals(placementId)) {
                        AdLog.info("Vungle PLACEMENT_ID="+placementId);
                        //上报 vungle的 ReferenceId、packageId
                        reportAdInfo(placementId, "video");
                        lastPlacementId = placementId;
                        Vungle.playAd(placementId, null, playCallback);
                    }
                    // Called whenever the SDK is initialized, even when nextPlacementId found no
                    // ready placement.
                    AdManager.onAdLoaded(AdNetwork.vungle, AdFormat.Video);
                }
            }
        } catch (Exception e) {
            AdLog.error(e);
        }
    }

    /**
     * Ids already played in the current rotation round. Created lazily and reset when a round
     * ends.
     */
    private ArrayList<String> playedPlacementIds = null;
    private int playCursor = 0;
    /**
     * Example with [a, b, c]: when all are ready, calls return a, b, c, then the list is full and
     * the next call returns a again. If b never loads, calls return a and c; the next call finds
     * nothing unplayed and ready, so the fallback clears the list and returns a.
     */
    private String nextPlacementId(){
        // A round ends when every id has been played, or in the fallback below when no unplayed id
        // can play (a placement that never loads, an id the config repeats).
        if(playedPlacementIds == null || playedPlacementIds.size() == rewardedPlacementIds.length) {
            playedPlacementIds = new ArrayList<String>();
        }
        for(String placementId:rewardedPlacementIds){
            if(!playedPlacementIds.contains(placementId)
                    && Vungle.canPlayAd(placementId)
                    && Vungle.isInitialized()){
                playedPlacementIds.add(placementId);
                return placementId;
            }
        }
        // Fallback when every playable placement was already used in this round: a new round
        // starts with the first playable one, so a video is still shown rather than nothing.
        playedPlacementIds.clear();
        for(String placementId:rewardedPlacementIds){
            if(Vungle.canPlayAd(placementId) && Vungle.isInitialized()){
                if(!playedPlacementIds.contains(placementId)) {
                    playedPlacementIds.add(placementId);
                }
                return placementId;
            }
        }
        // An empty string means no placement can play, and showVideo then skips playAd.
        return "";
    }

    @Override
    public boolean supportsAdType(AdFormat adType) {
        switch (adType) {
            case Video:
            case AD:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isAdReady(AdFormat adFormat) {
        switch (adFormat) {
            case Video:
                if (!"".equals(vungleAppId) && !isBusy(adFormat)) {
                    if (rewardedPlacementIds != null && rewardedPlacementIds.length > 0) {
                        for (String placementId : rewardedPlacementIds) {
                            if (Vungle.canPlayAd(placementId) && Vungle.isInitialized()) {
                                return true;

                            }
                        }
                    }
                }
                break;
            case AD:
                if (!"".equals(vungleAppId) && !isBusy(adFormat)) {
                    if (referencePlacementIds != null && referencePlacementIds.size() > 0) {
                        for (String placementId : referencePlacementIds) {
                            AdLog.info("vungle PLACEMENT_ID:"+placementId);
                            if (Vungle.canPlayAd(placementId) && Vungle.isInitialized()) {
                                return true;
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Built on first use by getMainHandler and bound to the main looper.
     */
    private Handler mainHandler = null;

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            {
                                if (AdDispatcher.getInstance().isEnabled(AdNetwork.vungle, AdFormat.Video)
                                        || AdDispatcher.getInstance().isEnabled(AdNetwork.vungle, AdFormat.AD)) {
                                    VungleAdapter.this.loadAllPlacements();
                                }
                            }
                            break;
                        case 2: {
                            if (AdDispatcher.getInstance().isEnabled(AdNetwork.vungle, AdFormat.Video)
                                    || AdDispatcher.getInstance().isEnabled(AdNetwork.vungle, AdFormat.AD)) {
                                VungleAdapter.this.loadPlacement(lastPlacementId);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    super.dispatchMessage(msg);
                }
            };
        }
        return mainHandler;
    }

    private void loadAllPlacements(){
        AdConfig config = new AdConfig();
        if (config != null) {
            config.setMuted(true);
        }
        // Loads every placement, including reference ones, and each result arrives in
        // loadCallback.
        for (String placement : rewardedPlacementIds) {
            Vungle.loadAd(placement, loadCallback);
        }
    }

    private void loadPlacement(String placementId){
        // Skips the empty lastPlacementId that is present before any play.
        if (!"".equals(placementId)) {
            Vungle.loadAd(placementId, loadCallback);
        }
    }

    private final LoadAdCallback loadCallback = new LoadAdCallback() {

        @Override
        public void onAdLoad(String s) {
            AdLog.info("vungle id"+s);
            // A load is reported for the format of the placement that loaded: a reference
            // placement serves interstitials, any other one rewarded videos.
            if(referencePlacementIds == null || !referencePlacementIds.contains(s)) {
                onAdLoaded(AdFormat.Video, "vungle");
            } else {
                onAdLoaded(AdFormat.AD, "vungle");
            }
        }

        @Override
        public void onError(String s, Throwable throwable) {
            AdLog.info("vungle error:"+throwable.toString());
            // Load failures are reported under Video for every placement, including interstitial
            // ones.
            reportError(AdFormat.Video, String.valueOf(throwable));
            reportError(AdFormat.Video, "vungle", -1234);
            try{
                // Throwables that are not VungleException fail the cast and are only logged.
                // Initialization is then not restarted.
                VungleException exception = (VungleException) throwable;
                int code = exception.getExceptionCode();
                // SDK not initialized: start the video initialization again
                if(code == 9){
                    initStarted = false;
                    initVideo();
                }
            } catch (ClassCastException ex){
                AdLog.info(ex.getMessage());
            }
        }
    };

    private final PlayAdCallback playCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String id) {
            AdLog.info("vungle changeIcon");
            // Picks the format from currentAdType, not from the played id.
            if(currentAdType == AdFormat.Video) {
                changeIcon(AdFormat.Video);
                onAdStarted(AdFormat.Video, "vungle");
            } else {
                changeIcon(AdFormat.AD);
                onAdStarted(AdFormat.AD, "vungle");
            }
        }

        @Override
        public void onAdEnd(String id, boolean completed, boolean rewarded) {
            // For interstitials, completed and not completed take the same path: the ad is marked
            // completed and finished, and UnityApiAbsorb.adStartTime is stamped. Only an
            // unfinished video goes to onAdNotCompleted.
            if(completed){
                if(currentAdType == AdFormat.Video) {
                    onAdCompleted(AdFormat.Video, "vungle");
                    onAdFinished(AdFormat.Video);
                } else {
                    onAdCompleted(AdFormat.AD, "vungle");
                    onAdFinished(AdFormat.AD);
                    AdLog.info("Vungle插屏视频播放成功，设置广告时间");
                    UnityApiAbsorb.adStartTime = System.currentTimeMillis();
                }
            } else {
                if(currentAdType == AdFormat.Video) {
                    onAdNotCompleted(AdFormat.Video);
                } else {
                    onAdCompleted(AdFormat.AD, "vungle");
                    onAdFinished(AdFormat.AD);
                    AdLog.info("Vungle插屏视频播放成功，设置广告时间");
                    UnityApiAbsorb.adStartTime = System.currentTimeMillis();
                }
            }
            // The SDK's rewarded flag alone decides the reward, and the reward is always reported
            // as Video.
            if(rewarded){
                onAdRewarded(AdFormat.Video, "vungle");
            }
            // Runs after every end, so the next show can proceed. Message 2 then reloads
            // lastPlacementId on the main looper.
            resetState(AdFormat.Video);
            getMainHandler().sendEmptyMessage(2);
        }

        @Override
        public void onError(String id, Throwable throwable) {
            AdLog.info("vungle error:"+throwable.toString());
            reportError(AdFormat.Video, String.valueOf(throwable));
            reportError(AdFormat.Video, "vungle", -1234);
            try{
                VungleException exception = (VungleException) throwable;
                int code = exception.getExceptionCode();
                // SDK not initialized: start the video initialization again
                if(code == 9){
                    initStarted = false;
                    initVideo();
                }
            } catch (ClassCastException ex){
                AdLog.info(ex.getMessage());
            }
        }
    };

    /**
     * Reached before playAd in both show methods, so PackageInfoHolder describes the ad about to
     * play. Reflection walks from Vungle's _instance field to its storage, then
     * findValidAdvertisementForPlacement(id), then getCTAURL(false). Any exception is printed and
     * swallowed, so a missing field or a null advertisement never stops the play.
     */
    public void reportAdInfo(String reportAdId, String type){
        try
        {
            //反射出成员变量_instance
            Object instance = Reflect.on("com.vungle.warren.Vungle").field("_instance").get();
            //反射入成员变量storage
            Object storage = Reflect.on(instance).field("storage").get();
            //反射入方法findValidAdvertisementForPlacement
            Object advertisement = Reflect.on(storage).call("findValidAdvertisementForPlacement", reportAdId).get();
            //反射入方法getCTAURL
            String adinfo = Reflect.on(advertisement).call("getCTAURL", false).get();

            if (null != adinfo && !"".equals(adinfo)) {
                AdLog.info("vungle ad info <----->" + adinfo);

                Uri uri = Uri.parse(adinfo);
                // A package is extracted only when the URL contains "details" and carries an id
                // query parameter; a URL like that with id=pkg gives pkg. In every other case, the
                // holder and the loadPackageInfo call receive an empty name.
                if(adinfo.contains("details") && uri.getQueryParameterNames().contains("id")){
                    String queryParameter = uri.getQueryParameter("id");
                    if (null != queryParameter && !"".equals(queryParameter)) {
                        AdLog.info("vungle ad pkgName <----->" + queryParameter);
                        IwaApi.loadPackageInfo("vungle", type, queryParameter);
                        PackageInfoHolder.getInstance().packageName = queryParameter;
                    }else{
                        PackageInfoHolder.getInstance().packageName = "";
                        IwaApi.loadPackageInfo("vungle", type, "");
                        // The raw URL is reported on a separate thread, so the caller is not
                        // blocked before playAd.
                        new Thread(){
                            public void run(){
                                com.fenrotec.ad.AdManager.getInstance().reportEvent(2, "vungle", type, adinfo);
                            }
                        }.start();
                    }
                }else{
                    PackageInfoHolder.getInstance().packageName = "";
                    IwaApi.loadPackageInfo("vungle", type, "");
                    new Thread(){
                        public void run(){
                            com.fenrotec.ad.AdManager.getInstance().reportEvent(2, "vungle", type, adinfo);
                        }
                    }.start();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
