/*
 * Static helpers shared across the app. They format timestamps and store strings in a private
 * SharedPreferences file. They map the level keys CLOSE, LOW, MIDDLE and HIGH to and from Chinese
 * labels. They show a download notice dialog and check whether the app's process is in the
 * foreground. The public static fields hold connection state that any caller can read and
 * overwrite.
 */
package com.example.truelike.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zxkj.rorocamtm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
	/**
	 * Starts at -99999999 until a caller stores a real id.
	 */
	public static int connectId=-99999999;
	public static String connectSSID="";//if connect one device ,ssid is not null
	public static boolean isDeviceConnect=false;
	public static int NNN=1;
	public static String  getCurrentTime(String format){
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		return sdf.format(d);
	}
	/**
	 * The pattern puts two spaces between the date and time parts, and digits follow the default
	 * locale.
	 */
	public static  String getCurrentTime(){
       return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
    }
	public static void setValueToPrefrence(Context context,String key,String data){
		SharedPreferences sp = context.getSharedPreferences("rorocamvlc", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(key, data);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
		
	}
	public static String getValueFromPrefrence (Context context,String key){
	 
		SharedPreferences sp = context.getSharedPreferences("rorocamvlc", Context.MODE_PRIVATE);
		// A missing key yields an empty string rather than null.
		String value = sp.getString(key, "");
		return value;
		
	}
	public static void main(String[] args){
	}
	
	/**
	 * Input that matches none of the four keys, including null, is returned unchanged.
	 */
	public static String getCHProperty(String pro){
		if("CLOSE".equals(pro)){
			pro="关闭";
		}else if("LOW".equals(pro)){
			pro="低";
		}else if("MIDDLE".equals(pro)){
			pro="中";
		}else if("HIGH".equals(pro)){
			pro="高";
		}
		return pro;
	}
	
	/**
	 * Differs from getCHProperty only in the label returned for CLOSE.
	 */
	public static String getTWProperty(String pro){
		if("CLOSE".equals(pro)){
			pro="關閉";
		}else if("LOW".equals(pro)){
			pro="低";
		}else if("MIDDLE".equals(pro)){
			pro="中";
		}else if("HIGH".equals(pro)){
			pro="高";
		}
		return pro;
	}
	
	public static String getENProperty(String pro){
		// Both written forms of the CLOSE label map back to CLOSE, so output of either
		// getCHProperty or getTWProperty converts back to the same key.
		if("關閉".equals(pro)||"关闭".equals(pro)){
			pro="CLOSE";
		}else if("低".equals(pro)){
			pro="LOW";
		}else if("中".equals(pro)){
			pro="MIDDLE";
		}else if("高".equals(pro)){
			pro="HIGH";
		}
		return pro;
	}
	
	public static void alertDownloadingDialog(Context context,OnClickListener listner){
		LayoutInflater inflater = LayoutInflater.from(context);
		final View text_entry = inflater.inflate(R.layout.notice_dialog, null);
		TextView t1=(TextView) text_entry.findViewById(R.id.dialog_title1);
		t1.setText(context.getResources().getString(R.string.downloadIng));
		// The listener is attached to the negative button, which shows the confirm text; the
		// positive button, labelled with R.string.cancer, only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(null).setView(text_entry)
		.setPositiveButton(context.getResources().getString(R.string.cancer), null)
		.setNegativeButton(context.getResources().getString(R.string.confirm), listner).show();
	}
	
	/**
	 * 程序不在前台时结束当前activity
	 * @param acticity
	 */
	public static void reConnectBack(Activity acticity){
		if(!isAppOnForeground(acticity)){
			acticity.finish();
		}
		
	}
	
	/**
	 * 程序是否在前台运行
	 */
	public static boolean isAppOnForeground(Context context) {
	    // Returns a list of application processes that are running on the
	    // device
	    
	    ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    String packageName = context.getApplicationContext().getPackageName();
	    
	    List<RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    // A null process list counts as not in the foreground.
	    if (appProcesses == null)
	        return false;
	    
	    // Only a process named exactly like the package counts, so extra processes of the app with
	    // suffixed names are ignored.
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        // The name of the process that this object is associated with.
	        if (appProcess.processName.equals(packageName)
	                && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
}
