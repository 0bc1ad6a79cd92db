package com.example.truelike.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The camera's HTTP API. The camera is found through system properties: camera.host,
 * camera.http.port, camera.rtsp.port and camera.notice.port; without them the camera's own
 * address and standard ports are used. A constant that ends in a parameter name is a prefix the
 * caller appends the value to.
 */
public class HttpUtils {
	public static final String HOST = System.getProperty("camera.host", "192.168.1.254");
	public static final int HTTP_PORT = Integer.getInteger("camera.http.port", 80);
	public static final int RTSP_PORT = Integer.getInteger("camera.rtsp.port", 554);
	public static final int NOTICE_PORT = Integer.getInteger("camera.notice.port", 3333);

	public static final String ROOT = "http://" + HOST + ":" + HTTP_PORT;
	public static final String RTSP_URL = "rtsp://" + HOST + ":" + RTSP_PORT + "/live";

	public static final String GetAllSetting = ROOT + "/api/settings";
	public static final String GetDeviceInfo = ROOT + "/api/deviceinfo";
	public static final String GetSetting = ROOT + "/api/setting?name=";
	public static final String Setsetting = ROOT + "/api/set?name=**Params**&value=**Value**";
	public static final String RecordStart = ROOT + "/api/record?cmd=start";
	public static final String RecordStop = ROOT + "/api/record?cmd=stop";
	public static final String isOnRecord = ROOT + "/api/record?cmd=status";
	public static final String GetRecordStatus = isOnRecord;
	public static final String Captrue = ROOT + "/api/capture";
	public static final String Format = ROOT + "/api/format";
	public static final String SetReset = ROOT + "/api/reset";
	public static final String SetSSID = ROOT + "/api/ssid?value=";
	public static final String setDeviceDateTime = ROOT + "/api/datetime?value=";
	public static final String getSDFiles = ROOT + "/api/files?type=";
	public static final String deleteOneFile = ROOT + "/api/delete?file=FileNameXXX&type=FileTypeXXX";

	/**
	 * GETs url and returns the body, or "" on any failure.
	 */
	public static String submitGetData(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
