/*
 * Loads the payment configuration once per process. It reads the asset text through
 * LtGetAssetUtil, converts it to bytes with CryDes.parse2Byte, passes them through
 * CryDes.DesDecrypt with a fixed key, and parses the result as JSON. The Channel string, the gpKey
 * string with whitespace removed, and each gpGoodsData entry as a ChargeMsg are held on the
 * singleton and read through getters. Errors show an alert on the stored context instead of
 * throwing, so any field can stay null.
 */
package pay.payfunc.paysdk.models;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pay.payfunc.paysdk.util.CryDes;
import pay.payfunc.paysdk.util.LtGetAssetUtil;

public class LtCD {

    /**
     * One product entry from gpGoodsData; each field holds the trimmed string of the JSON key with
     * the same name.
     */
    public class ChargeMsg{
        public String point_id;
        public String productId;
        public String price;
        public String price_currency_code;
        public String title;
        public String description;

        public ChargeMsg(JSONObject itemobj) {
            try {
                this.point_id = itemobj.getString("point_id").trim();
                this.productId = itemobj.getString("productId").trim();
                this.price = itemobj.getString("price").trim();
                this.price_currency_code = itemobj.getString("price_currency_code").trim();
                this.title = itemobj.getString("title").trim();
                this.description = itemobj.getString("description").trim();
            } catch (Exception e) {
                e.printStackTrace();
                LtGetAssetUtil.getInstance().showAlertDialog(context, "配置文件错误，缺少数据，请检查");
            }
        }

    }

    private Context context;
    private String pipetype;
    private String payKey;
    private ArrayList<ChargeMsg> msgList = null;
    private static LtCD instance = null;
    /**
     * Creates the instance lazily on the first call; later calls ignore their context and return
     * the same object, so the asset is read and decoded only once.
     */
    public static LtCD getInstance(Context context){
        if(instance == null)instance = new LtCD(context);
        return instance;
    }
    public String getPipetype() {
        return pipetype;
    }

    public String getPayKey() {
        return payKey;
    }

    public ArrayList<ChargeMsg> getMsgList(){
        return msgList;
    }
    private LtCD(Context context){
    	this.context = context;
        String txt = LtGetAssetUtil.getInstance().readFromAssets(context);
        // Stays empty if decoding throws, so the JSON parse below fails and the format alert is
        // shown.
        String keytxt = "";
        try {
        	byte[] bytes = CryDes.parse2Byte(txt);
        	byte[] bytesKey = CryDes.DesDecrypt(bytes, "asdfwef5".getBytes());
        	keytxt = new String(bytesKey);
        	Log.i("Logger", keytxt);
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        try {
            JSONObject obj = new JSONObject(keytxt);

            if (obj.has("Channel")) {
                pipetype = obj.getString("Channel").trim();
            }
            if (obj.has("gpKey")) {
                payKey = obj.getString("gpKey");
                // Removes every whitespace character from the key, so a key stored as "ab cd" with
                // a line break comes back as "abcd".
                Pattern pat = Pattern.compile("\\s*|\t|\r|\n");
                payKey = pat.matcher(payKey).replaceAll("");
            }
            if (obj.has("gpGoodsData")) {
                JSONArray goods = obj.getJSONArray("gpGoodsData");
                // With no entries, msgList stays null rather than empty, so callers of getMsgList
                // must check for null.
                if (goods != null && goods.length() > 0) {
                    msgList = new ArrayList<ChargeMsg>();
                    for (int i = 0; i < goods.length(); i++) {
                        JSONObject temp = goods.getJSONObject(i);
                        msgList.add(new ChargeMsg(temp));
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
            LtGetAssetUtil.getInstance().showAlertDialog(context, "配置文件错误，格式不对，请检查");
        }

    }

}
