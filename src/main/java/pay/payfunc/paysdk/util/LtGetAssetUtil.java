/*
 * Shared helper for the payment code. It reads the fixed config asset into one string, checks
 * whether a network is connected, and shows alerts or toasts on the UI thread. readFromAssets
 * returns null and raises an alert when the asset cannot be opened or read. The dialog and toast
 * helpers cast the given Context to Activity, so callers must pass an Activity.
 */
package pay.payfunc.paysdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LtGetAssetUtil {
	
	private static LtGetAssetUtil instance = null;
	
	private LtGetAssetUtil(){
		
	}
	public static LtGetAssetUtil getInstance(){
		if(instance == null)
			instance = new LtGetAssetUtil();
		return instance;
	}
	//读取assets文件中的文件
    public  String readFromAssets(Context context) {
    	String cfgString = null;
        // try-with-resources closes the stream even when reading throws.
        try (InputStream is = context.getAssets().open("231_06_pay_config")) {
            cfgString = readText(is);
        } catch (Exception e) {
        	showAlertDialog(context, "请检查231_06_pay_config文件是否存在");
        }
        return cfgString;
    }
    private  String readText(InputStream is) throws Exception {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuffer buffer = new StringBuffer("");
        String str;
        // readLine drops line endings, so lines are joined with no separator: "ab" then "cd"
        // becomes "abcd".
        while ((str = bufferedReader.readLine()) != null) {
            buffer.append(str);
        }
        return buffer.toString();
    }
    //判断网络是否连接
    public static boolean IsHaveInternets(Context context){
    	// Stays false when there is no active network, when that network is not connected, or when
    	// the lookup throws.
    	boolean netstate = false;
		try {
			ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info=manager.getActiveNetworkInfo();
			if(info != null && info.isConnected()){
				netstate=true;
			} 
		} catch (Exception e) {
		} 
		return netstate; 
		  } 
    /*******************自定义对话框************************/
    private AlertDialog dialog;
    //显示对话框
    public void showAlertDialog(final Context context,final String errorMsg){
    	((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is built inside run() because dialogs must be created and shown on
				// the UI thread.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("警告");  
				builder.setMessage(errorMsg);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.dismiss();
					}

				});

				// The dialog is kept in the field so the OK button's listener can reach it and
				// dismiss it.
				dialog=builder.create();
				dialog.show();
			
			}
		});
    }
    /*************************Toast******************************/
    public void showToast(final Context context,final String infoMsg){
    	((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, infoMsg, Toast.LENGTH_SHORT).show();
			}
    	});
    }
}
