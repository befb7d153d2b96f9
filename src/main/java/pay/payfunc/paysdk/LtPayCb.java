package pay.payfunc.paysdk;

/**
 * 支付回调接口文件
 */
public interface LtPayCb {
    /**
     * @param isSuc
     *            isSuc值为1，表示成功；值为２，表示失败
     * @param args
     *            返回参数信息 args[1]为对应cp请求支付时传入的Key
     */
    public abstract void LtPayResult(int isSuc, String[] args);
}
