/*
 * Google Play billing implementation of LtPayImp. initPay sets up IabHelper on the UI thread; on
 * success it listens for purchase-update broadcasts and queries the inventory. Inventory queries
 * come from setup, from those broadcasts and from a 20-second timer that the first launched
 * purchase starts. After each successful query, the owned purchases are consumed one at a time
 * under consumeTurn, and each result goes to UnityPayAbsorb's payment callback. That result
 * carries the point found by SKU and the key Pay stored in the "pay_file" preferences. Pay maps
 * the point to a product, records the key, sends analytics and starts GpPayAbsorbOnline.
 */
package pay.payfunc.paysdk.check.paymanage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.absorb.absorbflurry.FlurryApiAbsorb;
import com.firebase.analytics.AnalyticsSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import pay.payfunc.paysdk.adapter.LtPayImp;
import pay.payfunc.paysdk.biz.LtPayBiz;
import pay.payfunc.paysdk.common.LtPayResult;
import pay.payfunc.paysdk.log.LtLog;
import pay.payfunc.paysdk.models.LtCD;
import pay.payfunc.paysdk.util.LtGetAssetUtil;
import pay.unity.GpPayAbsorbOnline;
import pay.unity.UnityPayAbsorb;
import pay.unity.util.IabBroadcastReceiver;
import pay.unity.util.IabHelper;
import pay.unity.util.IabResult;
import pay.unity.util.Inventory;
import pay.unity.util.Purchase;

/**
 * GP bill payment mode
 *
 * 初始化成功后查询未消耗的订单并逐个消耗，补发未发货订单。
 */
public class PayGp extends LtPayImp implements IabBroadcastReceiver.IabBroadcastListener {

	/**
	 * LtPayBiz also logs under this tag.
	 */
	public static final String TAG = "PaymentGpPay";
	private IabHelper mHelper;
	private String base64EncodedPublicKey;
	private Activity mAct = null;
	/**
	 * 0 means setup has not finished, 1 means it failed and 2 means it succeeded. Pay launches a
	 * purchase only at 2.
	 */
	private int initStatus = 0;
	/**
	 * Configured items. Pay searches them by point_id and the consume listener by productId; both
	 * parse point_id as an int.
	 */
	private ArrayList<LtCD.ChargeMsg> itemList = null;

	/**
	 * Static, so the polling thread in query starts at most once per process, even across PayGp
	 * instances.
	 */
	public static boolean isQuery  = false;
	private static final int REFRESH_PAY = 1;
	/** The helper runs one consume at a time: a consume takes this turn and its end gives it back. */
	private final Semaphore consumeTurn = new Semaphore(1);

	/**
	 * After the initialization of Google Play Init success, monitor
	 * notifications too.
	 */
	@Override
	public boolean initPay(final Activity act) {
		// Returns true at once. The real setup outcome arrives later, through initStatus.
		Log.i(TAG, "initPay");
		mAct = act;
		base64EncodedPublicKey = LtCD.getInstance(act).getPayKey();
		itemList = LtCD.getInstance(act).getMsgList();

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a key no helper is built, so initStatus stays 0 and Pay reports failure.
				if (base64EncodedPublicKey != null && !"".equals(base64EncodedPublicKey)) {
					mHelper = new IabHelper(act, base64EncodedPublicKey);
					mHelper.enableDebugLogging(true, TAG);
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								Log.i(TAG, "initPay failed");
								initStatus = 1;
							} else {
								if (mHelper != null) {
									Log.i(TAG, "initPay success");
									initStatus = 2;
									IabBroadcastReceiver mBroadcastReceiver = new IabBroadcastReceiver(PayGp.this);
									IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
									// Held by the application for the whole process, not by the activity; the
									// Play Store sends it, so it is exported.
									act.getApplicationContext().registerReceiver(mBroadcastReceiver, broadcastFilter,
											Context.RECEIVER_EXPORTED);

									// 查询未消耗的订单
									try {
										// Runs right after setup, so purchases left unconsumed
										// from earlier sessions are consumed and reported.
										mHelper.queryInventoryAsync(mGotInventoryListener);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
				} else {
					LtGetAssetUtil.getInstance().showAlertDialog(act, "请检查配置文件的gpKey值");
				}

			}
		});

		return true;
	}

	/**
	 * 查询商品所有订单，补发未发货订单
	 * * query store purchase inventory, and reissue not yet delivered orders
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper != null) {
				if (result.isFailure()) {
					Log.i(TAG, "Failed to query inventory: " + result);
					return;
				} else {
					Log.i(TAG, "Query inventory was successful.");

					// Every purchase returned is consumed, whether it was bought in this session
					// or not.
					final List<Purchase> purchases = inventory.getAllPurchases();
					Log.d(TAG, "mpurchases: " + purchases.toString());

					if (purchases != null && !purchases.isEmpty()) {
						// 开启异步线程进行逐个消耗
						new Thread(new Runnable() {
							public void run() {
								try {
									for (Purchase purchase : purchases) {
										// Blocks this background thread, not the UI thread, until
										// the previous consume has released its turn. This keeps
										// only one consume in flight on the helper.
										consumeTurn.acquire();
										consumeAsync(purchase);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		}
	};

	/**
	 * Posts the consume to the UI thread. If the helper throws before starting, the turn is
	 * released here, because no finish callback will come to release it.
	 */
	private void consumeAsync(final Purchase purchase) {
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (Exception e) {
					e.printStackTrace();
					consumeTurn.release();
				}
			}

		});
	}

	/* 消耗品消耗完成的回调 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// The turn is released first, so the next queued consume can start even if the
			// reporting below throws.
			consumeTurn.release();

			if (mHelper != null) {
				try {
					String pId = purchase.getSku();
					SharedPreferences spf = mAct.getSharedPreferences("pay_file", Context.MODE_PRIVATE);
					String product_spf = spf.getString(pId, "");
					// When the SKU is not in itemList, point stays 0 and price stays "". Either
					// way, the second result argument is the key Pay stored for this SKU, or "" if
					// none was stored.
					int point = 0;
					String price = "";
					for (int i = 0; i < itemList.size(); i++) {
						if (pId.equals(itemList.get(i).productId)) {
							point = Integer.parseInt(itemList.get(i).point_id);
							price = itemList.get(i).price;
							break;
						}
					}

					if (result.isSuccess()) {
						try {
							// Analytics errors are caught here so they cannot stop the callback
							// below.
							LtLog.getInstance(mAct).sendLog(2, point, price, 1);
							AnalyticsSdk.chargeSuccess(point, price, "0");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (UnityPayAbsorb.getPaymentCb() != null) {
							if (!"".equals(product_spf)) {
								UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_SUCCESS,
										new String[] { String.valueOf(point), product_spf });
							} else {
								UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_SUCCESS,
										new String[] { String.valueOf(point), "" });
							}
						}

					} else {
						if (UnityPayAbsorb.getPaymentCb() != null) {
							if (!"".equals(product_spf)) {
								UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_FAILED,
										new String[] { String.valueOf(point), product_spf });
							} else {
								UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_FAILED,
										new String[] { String.valueOf(point), "" });
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/** 是否正在拉起支付 */
	private boolean isPay = false;

	/**
	 * @param act
	 *            objArray[0]为价值，对应cp请求支付时传入的value objArray[1]为对应cp请求支付时传入的Key
	 *            最后一个参数为true,则表明是订阅类型，false，表明是消耗品类型；
	 *            ad_type为"03"时，倒数第二个参数为订阅标志，最后一个参数为支付位置
	 */
	@Override
	public void Pay(Activity act, Object... objArray) {
		// Example with ad_type "06" and {5, "key", false}: point 5, payStr "key", consumable. With
		// ad_type "03" and {5, "key", true, "shop"}: subscription, pos "shop".
		String productId = "";
		String payStr = "";
		String price = "";
		String pos = "";
		if (objArray != null) {
			// This parse sits outside the try, so a first argument that is not an integer throws
			// out of Pay without any callback.
			int point = Integer.parseInt(String.valueOf(objArray[0]));
			try {
				// productId and price stay "" when no item has this point.
				for (int i = 0; i < itemList.size(); i++) {
					if (point == Integer.parseInt(itemList.get(i).point_id)) {
						productId = itemList.get(i).productId;
						price = itemList.get(i).price;
						break;
					}
				}

				payStr = String.valueOf(objArray[1]);
				boolean isSub = false;
				if ("03".equals(LtPayBiz.ad_type)) {
					isSub = (Boolean) objArray[objArray.length - 2];
					pos = String.valueOf(objArray[objArray.length - 1]);
				} else {
					isSub = (Boolean) objArray[objArray.length - 1];
				}

				// isPay stays true for 2 seconds after a launch attempt, cleared by the sleeper
				// thread below. A call inside that window reports failure without logging or
				// launching.
				if (isPay) { // 防止短时间内重复拉起支付
					if (UnityPayAbsorb.getPaymentCb() != null) {
						UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_FAILED, new String[] { String.valueOf(point), payStr });
					}
					return;
				}

				isPay = true;
				new Thread() {
					public void run() {
						try {
							Thread.sleep(2000);
							isPay = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();

				// 上报下单
				LtLog.getInstance(act).sendLog(1, point, price, 0);

				// When payLevel is -1, Flurry gets the point, price and payPosition. Otherwise it
				// gets UnityPayAbsorb's product id, position and level.
				if (UnityPayAbsorb.payLevel == -1) {
					FlurryApiAbsorb.doCharge(point, price, UnityPayAbsorb.payPosition);
				} else {
					Log.i(TAG, "Flurry支付请求");
					FlurryApiAbsorb.chargeRep(UnityPayAbsorb.payProductId, UnityPayAbsorb.Payposition,
							UnityPayAbsorb.payLevel);
				}

				AnalyticsSdk.doCharge(point, price, "0");
				Log.d(TAG, "初始化" + productId + " " + payStr + " " + isSub);
				// 记录商品对应的支付Key
				SharedPreferences spf = act.getSharedPreferences("pay_file", Context.MODE_PRIVATE);
				String product_spf = spf.getString(productId, "");
				// Stores a non-empty payStr under productId when none is stored or it differs. The
				// consume listener reads it back by SKU, so results reported by a later inventory
				// query still carry the key. commit writes it synchronously.
				if (("".equals(product_spf) || !payStr.equals(product_spf)) && !"".equals(payStr)) {
					SharedPreferences.Editor edit = spf.edit();
					edit.putString(productId, payStr);
					edit.commit();
				}

				// Reached after the order log, analytics and key storage have already run. Until
				// setup succeeds, the request then ends as a failure.
				if (mHelper == null || initStatus != 2) {

					if (UnityPayAbsorb.getPaymentCb() != null) {
						UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_FAILED, new String[] { String.valueOf(point), payStr });
					}
					return;
				}
				// 设置回调函数
				GpPayAbsorbOnline.setCallBack(mHelper, UnityPayAbsorb.getPaymentCb());
				// 拉起支付
				query();
				// By this point setCallBack has handed the helper and callback to
				// GpPayAbsorbOnline, and query has started polling. The activity receives the item
				// type "subs" or "inapp", plus point, productId, payStr, price and position as
				// extras.
				Intent telIntent = new Intent(act, GpPayAbsorbOnline.class);
				if (isSub) {
					telIntent.putExtra("ItemType", "subs");
				} else {
					telIntent.putExtra("ItemType", "inapp");
				}
				telIntent.putExtra("point", point);
				telIntent.putExtra("productId", productId);
				telIntent.putExtra("payStr", payStr);
				telIntent.putExtra("price", price);
				telIntent.putExtra("payPosition", pos);
				act.startActivity(telIntent);

			} catch (Exception e) {
				// Any exception after the point is parsed reports failure. payStr may still be ""
				// if the failure came before it was read.
				e.printStackTrace();
				if (UnityPayAbsorb.getPaymentCb() != null) {
					UnityPayAbsorb.getPaymentCb().LtPayResult(LtPayResult.PAYMENT_FAILED, new String[] { String.valueOf(point), payStr });
				}
			}
		}
	}

	/** 每20秒查询一次未消耗的订单 */
	private synchronized void query() {
		// synchronized together with isQuery ensures only the first call starts the thread. That
		// thread loops without end, posting REFRESH_PAY to mHandler every 20 seconds.
		if (!isQuery) {
			isQuery = true;
			new Thread() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(20000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(REFRESH_PAY);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Built without a Looper argument, so it is bound to the Looper of the thread that constructs
	 * PayGp, and that thread must have one. Each REFRESH_PAY reruns the inventory query, which
	 * consumes and reports any owned purchases.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case REFRESH_PAY:
				try {
					if (mHelper != null) {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		};
	};

	@Override
	public void receivedBroadcast() {
		try {
			if (mHelper != null) {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}
}
