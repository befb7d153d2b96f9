/*
 * Integer result codes for payment callbacks: 1 success, 2 failure.
 */
package pay.payfunc.paysdk.common;

public class LtPayResult {
    /**
     * 支付失败
     */
    public static final int PAYMENT_FAILED = 2;
    /**
     * 支付成功
     */
    public static final int PAYMENT_SUCCESS = 1;

}
