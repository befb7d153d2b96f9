/*
 * Static bridge that lets a game start payment flows through LtPayBiz. onCreate stores the game
 * activity and, on the UI thread, takes LtPayBiz's callback and calls initCharge. The charge
 * methods depend on that stored activity, so onCreate must run first. Each charge moves to the UI
 * thread and checks the network. With no network it reports PAYMENT_FAILED through the stored
 * callback, passing the pay id and PayStr; otherwise it forwards to LtPayBiz. Product-id variants
 * turn an id into its list index before charging.
 */
package pay.unity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import pay.payfunc.paysdk.LtPayCb;
import pay.payfunc.paysdk.biz.LtPayBiz;
import pay.payfunc.paysdk.biz.PayManage;
import pay.payfunc.paysdk.common.LtPayResult;
import pay.payfunc.paysdk.models.LtCD;
import pay.payfunc.paysdk.util.LtGetAssetUtil;

public class UnityPayAbsorb {
	public static String cur_pay_version = "2.0.6";
	
	/**
	 * Set only inside onCreate's UI-thread runnable, so it stays null until that runnable has run.
	 */
	private static Activity mGameActivity = null;
	
	/**
	 * Taken from LtPayBiz.unityCb; once it is non-null, later onCreate calls skip initCharge.
	 */
	private static LtPayCb mResultCb;
	
	/**
	 * Shared across calls: it is the second element of the failure payload and keeps its last
	 * value until an overload sets it again.
	 */
	public static String PayStr = "";
	public static String Paystr= null;
	public static Activity act=null;
	/**
	 * Forwarded to LtPayBiz only when ad_type is "03".
	 */
	public static String payPosition = "0";
	/**
	 * Written by newDoCharge together with payProductId and Payposition.
	 */
	public static int payLevel=-1;
	public static String payProductId = "0";
	public static int Payposition =0;
	
	private UnityPayAbsorb() {

	}

	/**
	 * Calls isOnFlurry first, then schedules the activity store and the one-time init on the UI
	 * thread.
	 */
	public static void onCreate(final Activity act) {

		/**
		 * is show flurry?
		 */
		PayManage.getInstance().isOnFlurry();

		Log.d("PaymentGpPay", "初始化init");
		act.runOnUiThread(new Runnable() {
			public void run() {
				mGameActivity = act;
				// A repeated onCreate still replaces the stored activity but does not initialize
				// the charge again.
				if (mResultCb == null) {
					mResultCb = LtPayBiz.getInstance().unityCb;
					LtPayBiz.getInstance().initCharge(act);
				}
			}
		});
	}

	public static void doCharge(int payId) {
		Log.d("PaymentGpPay", "费用" + payId);
		// While no activity is stored, the request is dropped without calling the callback.
		if (mGameActivity != null) {
			
			mGameActivity.runOnUiThread( new Runnable() {
				public void run() {
					if (!LtGetAssetUtil.IsHaveInternets(mGameActivity)) {
						Toast.makeText(mGameActivity, "请检查网络后重试！",
								Toast.LENGTH_SHORT).show();
						Log.e("PaymentGpPay",
								"doCharge:"
										+ LtGetAssetUtil
												.IsHaveInternets(mGameActivity));
						// The failure payload is {payId as text, PayStr}, e.g. {"3", "gold"} after
						// doCharge(3, "gold").
						mResultCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[] {
								String.valueOf(payId), PayStr });
					} else if ("03".equals(LtPayBiz.ad_type)) {
						LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb,
								payId, false ,payPosition);
					} else {
						LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb,
								payId, false );
					}
					
				}
			});
			
		}
	}
	/**
	 * Stores payStr and position in shared statics before delegating, so later plain doCharge
	 * calls reuse them.
	 */
	public static void doCharge(int payId, String payStr, String position) {
		Log.d("PaymentGpPay", "费用" + payId + payStr + position);
		PayStr = payStr;
		payPosition = position;
		doCharge(payId);
	}

	public static void doCharge(int payId, String payStr) {
		Log.d("PaymentGpPay", "费用" + payId + payStr);
		PayStr = payStr;
		doCharge(payId);
	}

    public static void doChargeForString(String productId) {
		
		Log.d("PaymentGpPay", "费用" + productId);
		// A linear scan where the payId is the index of the first matching entry. For example,
		// with product ids ["a", "b"], the input " b " trims to "b", matches index 1, and calls
		// doCharge(1). With no match, nothing happens.
		for (int i = 0; i < LtCD.getInstance(mGameActivity).getMsgList().size(); i++) {
			
			String pid = LtCD.getInstance(mGameActivity).getMsgList().get(i).productId;
			if (productId.trim().equals(pid)) {
				doCharge(i);
				break;
			}
		}
	}

    public static void newDoCharge(String productId,int position,int level){
    	
    	Log.d("PaymentGpPay", "费用" + productId);
    	payProductId = productId;
    	Payposition = position;
    	payLevel = level;
    	Log.d("PaymentGpPay", "level"+ payLevel+"");
    	for (int i = 0; i < LtCD.getInstance(mGameActivity).getMsgList().size(); i++) {
			
			String pid = LtCD.getInstance(mGameActivity).getMsgList().get(i).productId;
			// Unlike doChargeForString, the id is compared without trimming.
			if (productId.equals(pid)) {
				doCharge(i);
				break;
			}
		}
    }
	/**
	 * Same flow as doCharge but passes true to LtPayBiz; it reads mGameActivity with no null
	 * check, so onCreate must have completed.
	 */
	public static void offerCharge(final int payId, String payStr) {
		PayStr = payStr;

		mGameActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (!LtGetAssetUtil.IsHaveInternets(mGameActivity)) {
					Toast.makeText(mGameActivity, "请检查网络后重试！",
							Toast.LENGTH_SHORT).show();
					Log.e("PaymentGpPay",
							"doCharge:"
									+ LtGetAssetUtil
											.IsHaveInternets(mGameActivity));
					mResultCb.LtPayResult(LtPayResult.PAYMENT_FAILED,
							new String[] { String.valueOf(payId), PayStr });
				} else if ("03".equals(LtPayBiz.ad_type)) {
					LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb,
							 payId, true  , payPosition);
				} else {
					LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb,
							 payId, true );
				}
			}
		});
	}

	public static LtPayCb getPaymentCb() {
		return mResultCb;
	}

	/**
	 * 设置cp的handle类名
	 * 
	 * @param handleName
	 *            cp的handle类名
	 */
	public static void setHandleName(String handleName) {
		// Both null and empty names are rejected with NullPointerException.
		if (handleName == null || handleName.equals("")) {
			throw new NullPointerException("handle name is null");
		}
		LtPayBiz.HANDLE_NAME = handleName;
	}

	private UnityPayAbsorb(Context context) {
	}

	/**
	 * Does the same init as the one-argument onCreate, ignoring name, but skips the isOnFlurry
	 * call.
	 */
	public static void onCreate(final Activity act,
			String name) {

		Log.d("PaymentGpPay", "初始化init");
		act.runOnUiThread(new Runnable() {
			public void run() {
				mGameActivity = act;
				if (mResultCb == null) {
					mResultCb = LtPayBiz.getInstance().unityCb;
					LtPayBiz.getInstance().initCharge(act);
				}
			}
		});
	}

	/**
	 * Always takes the non-"03" path, whatever ad_type is.
	 */
	public static void doCharge(final int payId, String pow,
			final int result) {
		Log.d("PaymentGpPay", "费用" + payId);
		if (mGameActivity != null) {
			mGameActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (!LtGetAssetUtil.IsHaveInternets(mGameActivity)) {
						Toast.makeText(mGameActivity, "请检查网络后重试！",
								Toast.LENGTH_SHORT).show();
						Log.e("PaymentGpPay",
								"doCharge:"
										+ LtGetAssetUtil
												.IsHaveInternets(mGameActivity));
						mResultCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[] {
								payId + "", PayStr });
					} else {
						LtPayBiz.getInstance().doCharge(mGameActivity,
								mResultCb, payId, false);
					}
				}
			});
		}
	}

	/**
	 * Like the two-argument offerCharge but never takes the "03" path.
	 */
	public static void offerCharge(final int payId, String payStr,
			final int price) {
		PayStr = payStr;
		mGameActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (!LtGetAssetUtil.IsHaveInternets(mGameActivity)) {
					Toast.makeText(mGameActivity, "请检查网络后重试！",
							Toast.LENGTH_SHORT).show();
					Log.e("PaymentGpPay",
							"doCharge:"
									+ LtGetAssetUtil
											.IsHaveInternets(mGameActivity));
					mResultCb.LtPayResult(LtPayResult.PAYMENT_FAILED, new String[] {
							payId + "", PayStr });
				} else {
					LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb,
							payId, true);
				}
			}
		});
	}

	/**
	 * Applies the same null-or-empty check as the one-argument version; only name is stored.
	 */
	public static void setHandleName(String name, String title) {
		if ((name == null) || (name.equals(""))) {
			throw new NullPointerException("handle name is null");
		}
		LtPayBiz.HANDLE_NAME = name;
	}
}
