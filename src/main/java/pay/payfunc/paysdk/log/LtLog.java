/*
 * Appends each pay record to one '#'-joined string kept in private preferences, logging it first;
 * every getInstance call builds a new instance bound to the application context.
 */
package pay.payfunc.paysdk.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The pay log: each record "type_point_price_status" (type 1 order, 2 result; status 1 paid) is
 * kept in order, joined by "#".
 */
public class LtLog {
    private final Context context;

    private LtLog(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LtLog getInstance(Context context) {
        return new LtLog(context);
    }

    public void sendLog(int type, int point, String price, int status) {
        String record = type + "_" + point + "_" + price + "_" + status;
        Log.i("PaymentGpPay", "pay log " + record);
        // Locking the class keeps the read, append and commit together across instances, so no
        // record is lost.
        synchronized (LtLog.class) {
            SharedPreferences sp = context.getSharedPreferences("pay_log_file", Context.MODE_PRIVATE);
            String logList = sp.getString("pay_log_list", "");
            // The first record goes in alone, with no leading '#'.
            logList = "".equals(logList) ? record : logList + "#" + record;
            sp.edit().putString("pay_log_list", logList).commit();
        }
    }
}
