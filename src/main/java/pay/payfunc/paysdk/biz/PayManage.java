/*
 * Singleton whose static isOnFlurry turns the Flurry switch on only when LtPayBiz.ad_type equals
 * "03"; for any other value, including the default "06", it does nothing.
 */
package pay.payfunc.paysdk.biz;

import com.absorb.absorbflurry.FlurryApiAbsorb;

public class PayManage {

	private static PayManage instance = null;

	public static PayManage getInstance() {
		if (instance == null) {
			instance = new PayManage();
		}
		return instance;
	}

	private PayManage() {
	}

	/** 是否启用flurry服务 */
	public static void isOnFlurry() {
		if ("03".equals(LtPayBiz.ad_type)) {
			FlurryApiAbsorb.flurrySwitch(true);
		}
	}

}
