/*
 * Picks a payment implementation from the configured pipe type and forwards charge requests to it.
 * The static unityCb turns results into strings for Unity. initCharge must run before doCharge.
 * While no implementation is set, or when Pay throws, doCharge reports failure to the caller's
 * callback itself. That failure carries the point and UnityPayAbsorb.PayStr.
 */
package pay.payfunc.paysdk.biz;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import pay.payfunc.paysdk.LtPayCb;
import pay.payfunc.paysdk.adapter.LtPayImp;
import pay.payfunc.paysdk.check.paymanage.PayGp;
import pay.payfunc.paysdk.common.LtPayResult;
import pay.payfunc.paysdk.models.LtCD;
import pay.payfunc.paysdk.util.LtGetAssetUtil;
import pay.unity.UnityPayAbsorb;

/**
 * 支付基础核心业务类
 */
public class LtPayBiz {

    public static String ad_type = "06";
    public static String HANDLE_NAME;
    public static String HANDLE_NAMES;
    private static LtPayBiz instance = null;
    private LtPayImp ltPayImp = null;
    private LtPayImp ltPayImps = null;

    /**
     * Joins isSuc and every arg with commas. For example, isSuc 1 with args {"5","key"} gives
     * "1,5,key". The string goes to handleResult on the GameObject named by HANDLE_NAME and also
     * on "JavaInterface".
     */
    public static LtPayCb unityCb = new LtPayCb() {
        @Override
        public void LtPayResult(int isSuc, String[] args) {
            Log.e(PayGp.TAG, " unity payresult");
            String result = "" + isSuc;
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    result += "," + args[i];
                }
            }
            Log.i(PayGp.TAG, "result is " + result);
            // When HANDLE_NAME is null or empty, neither object receives the message.
            if (HANDLE_NAME != null && !HANDLE_NAME.equals("")) {
                UnityPlayer.UnitySendMessage(HANDLE_NAME, "handleResult", result);
                UnityPlayer.UnitySendMessage("JavaInterface", "handleResult", result);
            }
        }
    };

    public static LtPayCb unityCbs = new LtPayCb() {
        @Override
        public void LtPayResult(int isSuc, String[] args) {
            Log.e(PayGp.TAG, " unity payresult");
            String result = "" + isSuc;
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    result += "," + args[i];
                }
            }
            Log.i(PayGp.TAG, "result is " + result);
            if (HANDLE_NAME != null && !HANDLE_NAME.equals("")) {
            }
        }
    };

    private LtPayBiz() {
    }

    private LtPayBiz(String privateKey) {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object, so
     * ltPayImp is shared between them.
     */
    public static LtPayBiz getInstance() {
        if (instance == null) {
            instance = new LtPayBiz();
        }
        return instance;
    }

    public void initCharge(Activity act, int type) {
        InitCharge(act);
    }

    public void initCharge(Activity act) {
        InitCharge(act);
    }


    /**
     * Only the pipe type "GP" creates PayGp. Any other non-empty value leaves ltPayImp unchanged,
     * which is null on the first call, so later charges report failure. A null or empty value
     * shows a dialog instead. Exceptions are printed and swallowed.
     */
    private void InitCharge(Activity act) {
        Log.d(PayGp.TAG, "游戏界面初始化计费");

        try {
            String currentChannel = LtCD.getInstance(act).getPipetype();
            if (currentChannel != null && !"".equals(currentChannel)) {
                if (currentChannel.equals("GP")) {
                    ltPayImp = new PayGp();
                }

                if (ltPayImp != null) {
                    ltPayImp.initPay(act);
                }
            } else {
                LtGetAssetUtil.getInstance().showAlertDialog(act, "请确认配置文件Channel值");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The trailing boolean is not used; the call forwards to the four-argument overload.
     */
    public void doCharge(Activity act, LtPayCb mResultCb, int point, boolean isSub, boolean data) {
        doCharge(act, mResultCb, point, isSub);
    }

    /**
     * The varargs go out as {point, PayStr, isSub}, and PayGp reads them in that order. The return
     * skips the failure callback, so that callback fires only when ltPayImp is null or Pay throws.
     */
    public void doCharge(Activity act, LtPayCb mResultCb, int point, boolean isSub) {
        try {
            if (ltPayImp != null) {
                ltPayImp.Pay(act, point, UnityPayAbsorb.PayStr, isSub);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mResultCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[]{String.valueOf(point), UnityPayAbsorb.PayStr});
    }


    /** 带支付位置参数时调用的方法 */
    public void doCharge(Activity act, LtPayCb mResultCb, int point, boolean isSub, String data) {
        // Appends data after isSub. PayGp reads it as the payment position when ad_type is "03",
        // where isSub becomes the second-last argument.
        try {
            if (ltPayImp != null) {
                ltPayImp.Pay(act, point, UnityPayAbsorb.PayStr, isSub, data);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mResultCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[]{String.valueOf(point), UnityPayAbsorb.PayStr});
    }
}
