/*
 * Thin wrappers over WifiManager and ConnectivityManager. They read and toggle the Wi-Fi radio,
 * report the current SSID, start a scan, drop or enable a network, and check whether the active
 * network is Wi-Fi. enadbleNetWork also clears SocketService.isConnected before switching
 * networks.
 */
package com.example.truelike.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.example.truelike.service.SocketService;

public class WiFiUtil {

	public static  boolean isOpenWifi(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	/**
	 * Calls setWifiEnabled only when Wi-Fi is off; closeWifi mirrors this for turning it off.
	 */
	public static void OpenWifi(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		boolean flag = wifiManager.isWifiEnabled();
		if (flag == false){
			wifiManager.setWifiEnabled(true);
		}
	}
	public static void closeWifi(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		boolean flag = wifiManager.isWifiEnabled();
		if (flag == true){
			wifiManager.setWifiEnabled(false);
		}
	}
	/**
	 * Returns null only if getConnectionInfo gives null; WifiManager usually reports the SSID
	 * wrapped in double quotes.
	 */
	public static String  getConnectedSSID(Context context){
		String ssid = null;
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wm.getWifiState();
		WifiInfo wi=wm.getConnectionInfo();
	    if (wi != null) {
	    	ssid=wi.getSSID();
	    }
		return ssid;
	}

	public static String SCAN(Context context){
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// The scan runs asynchronously and its results are not read here; the returned string is
		// always empty.
		wm.startScan();
		return "";
	}
	/**
	 * 断开当前WIFI连接
	 */
	public static void disconnect(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.getWifiState();
		WifiInfo wi=wm.getConnectionInfo();
		if (wi != null) {
		   int id = wi.getNetworkId();
		   // Disabling the network first keeps the system from reconnecting to it right after
		   // disconnect.
		   wm.disableNetwork(id);
		   wm.disconnect();
		}

	}
	public static void enadbleNetWork(Context context,int netid){
		SocketService.isConnected=false;
		WifiManager wm=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Passing true asks the system to connect to this network and disable the others.
		wm.enableNetwork(netid, true);
	}



	/**
	 * 判断是否是 WIFI 连接
	 */
	public static boolean isWifiConnect(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }
}
