package pay.payfunc.paysdk.adapter;

import android.app.Activity;

/**
 * 支付接口抽象类，具体的支付渠道，必须完成抽象类中的所有方法
 */
public abstract class LtPayImp {

    /**
     * 支付初始化方法，比如可以在此函数中完成初始化操作
     *
     * @param act
     *            实现类中可以调用act来操作UI界面，注意handler机制
     * @return 返回True则代表执行成功
     */
    public abstract boolean initPay(Activity act);

    /**
     * 支付的主要执行函数，在这里完成核心的支付功能
     *
     * @param act
     *            实现类中可以调用act来操作UI界面，注意handler机制
     * @param objArray
     *            实现类中可以传入多个参数，由具体实现类来约定
     */
    public abstract void Pay(Activity act, Object... objArray);

}
