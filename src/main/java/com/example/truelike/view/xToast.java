/*
 * Short-duration Toast factories from a string resource id or a plain string; the caller still has
 * to call show().
 */
package com.example.truelike.view;

import android.content.Context;
import android.widget.Toast;

public class xToast{
	
	public static Toast makeText(Context context, int resId){
		return Toast.makeText(context,context.getResources().getString(resId), Toast.LENGTH_SHORT);
		
	}
	
	public static Toast makeText(Context context, String Msg){
		return Toast.makeText(context, Msg, Toast.LENGTH_SHORT);
	}
}
