/*
 * Runs one in-app purchase as its own Activity. onCreate reads the product details from the
 * launching Intent, records a charge request through FlurryApiAbsorb and AnalyticsSdk, and starts
 * the IabHelper purchase flow. The purchase listener reports a failure to the static LtPayCb and
 * finishes; on success it consumes the purchase, and the consume listener logs the charge, reports
 * success and finishes. setCallBack must run before the Activity starts, because the helper and
 * callback are static and shared by every instance. onActivityResult passes results to the helper
 * so it can deliver the purchase outcome.
 */
package pay.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.absorb.absorbflurry.FlurryApiAbsorb;
import com.firebase.analytics.AnalyticsSdk;
import com.facebook.CallbackManager;

import pay.payfunc.paysdk.LtPayCb;
import pay.payfunc.paysdk.common.LtPayResult;
import pay.payfunc.paysdk.log.LtLog;
import pay.unity.util.IabHelper;
import pay.unity.util.IabResult;
import pay.unity.util.Purchase;

public class GpPayAbsorbOnline extends Activity {

    public static final String TAG = "PaymentGpPay";
    private static CallbackManager callbackManager;
    private static LtPayCb paymentCb =null;
    private static IabHelper mHelper = null;
    private static final int RC_REQUEST = 10001; // 支付请求码
    /**
     * Purchase details copied from the Intent in onCreate and sent back to the callback and the
     * logs.
     */
    private int point = 0;
    private String productId = "";
    private String payStr = "";
    private String price = "";
    private String itemType = "";
    private String payPosition = "";
    
    /**
     * Stores the helper and callback in static fields read by every later purchase Activity;
     * calling it again replaces both.
     */
    public static void setCallBack(IabHelper _mHelper, LtPayCb cb) {
    	mHelper = _mHelper;
        paymentCb = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        Intent intent = getIntent();
        if(intent !=null)
        {
        	// A missing point extra becomes -1; the string extras are null when absent.
        	point = intent.getIntExtra("point",-1);
            productId = intent.getStringExtra("productId");
            payStr = intent.getStringExtra("payStr");
            price = intent.getStringExtra("price");
            itemType = intent.getStringExtra("ItemType");
            payPosition = intent.getStringExtra("payPosition");
            Log.i(TAG, "payment ---->" + point + "<>" + productId + "<>" + payStr + "<>" + price + "<>"
                    + itemType + "<>" + payPosition+ "<>" + UnityPayAbsorb.payLevel);
        }
        
        // A payLevel of -1 selects the doCharge calls with point and price; any other value sends
        // chargeRep with the product id, position and level instead.
        if(UnityPayAbsorb.payLevel==-1){
        	FlurryApiAbsorb.doCharge(point, price, UnityPayAbsorb.payPosition);
        	AnalyticsSdk.doCharge(point, price, UnityPayAbsorb.payPosition);
        }else{
        	FlurryApiAbsorb.chargeRep(UnityPayAbsorb.payProductId, UnityPayAbsorb.Payposition, UnityPayAbsorb.payLevel);
        	Log.i(TAG, "Flurry支付请求" + UnityPayAbsorb.payProductId + "<>" + UnityPayAbsorb.Payposition + "<>" + UnityPayAbsorb.payLevel);
        }
        
        try {
            // Subscription items use the subscription flow and all others the one-time flow; both
            // pass RC_REQUEST so the result comes back through onActivityResult.
            if(itemType.equals("subs")){
                mHelper.launchSubscriptionPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener, "");
            }else{
                mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the flow cannot start, the callback gets the failure code with the point and
            // payStr, and the Activity closes.
            if (paymentCb != null) {
               
                paymentCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[]{String.valueOf(point),payStr});
            }
            finish();
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(TAG, "result=" + result.getResponse() + "|" + result.getMessage());
            // With no helper, the Activity closes without calling back.
            if (mHelper == null){
                finish();
                return;
            }
            
            // Is it a failure?
            if (result.isFailure()) {
                Log.i(TAG," onCreate pay fail ");
                LtLog.getInstance(GpPayAbsorbOnline.this).sendLog(LtPayResult.PAYMENT_FAILED, point, price, 0);
                if(paymentCb != null) {
                    // A null or empty payStr is sent as "", so the callback array always holds two
                    // non-null strings.
                    if (payStr != null && !"".equals(payStr)) {
                        paymentCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[]{String.valueOf(point),payStr});
                    } else {
                        paymentCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[]{String.valueOf(point),""});
                    }
                }
                finish();
                return;
            } else if (result.isSuccess()) {
                // Success is reported only after consumption succeeds, in
                // mConsumeFinishedListener.
                try {
                    // 消耗购买商品：
                    consumeAsync(purchase);
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        }
    };

    /**
     * 在主线程中消耗已购买的商品
     */
    private void consumeAsync(final Purchase purchase) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    finish();
                }
                Log.d(TAG, "Purchase:" + purchase.toString());
            }
        });
    }

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // A failed consume sends nothing to the callback; the Activity still closes below.
            if (result.isSuccess()) {
                try {
                    Log.i(TAG," onCreate pay success ");
                    LtLog.getInstance(GpPayAbsorbOnline.this).sendLog(2, point, price, 1);
                    
                    if(UnityPayAbsorb.payLevel==-1){
                    	Log.i(TAG," Flurry支付成功 ");
                    	FlurryApiAbsorb.chargeSuccess(point, price, UnityPayAbsorb.payPosition);
                    }else{
                    	FlurryApiAbsorb.chargeSuc(UnityPayAbsorb.payProductId, UnityPayAbsorb.Payposition,UnityPayAbsorb.payLevel);
                    }
                    
                    AnalyticsSdk.chargeSuccess(point, price, "0");
                    
                    if (paymentCb != null) {
                        if (payStr != null && !"".equals(payStr)) {
                            paymentCb.LtPayResult(LtPayResult.PAYMENT_SUCCESS, new String[]{String.valueOf(point),payStr});
                        } else {
                            paymentCb.LtPayResult(LtPayResult.PAYMENT_SUCCESS, new String[]{String.valueOf(point),""});
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
            // Closes the Activity whatever the outcome of consumption.
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, " onActivityResult");
        // Results go to the helper first, and only those it does not handle reach the superclass;
        // with no helper the result is dropped.
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i(TAG, " onActivityResult helper!=null");
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.i(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }
}
