package com.example.truelike.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.example.truelike.util.HttpUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;

import x1.Studio.Xml.ParseXml;

/**
 * Keeps a TCP connection to the camera's notice port and broadcasts every notice (an XML
 * document ending in </Function>) as SOCKER_RCV. A lost connection is broadcast as "HeartBeat",
 * then the service connects again every 2 s until it is destroyed.
 */
public class SocketService extends Service {
	public static final String TAG = "SocketService";
	public static final String SOCKER_RCV = "com.jia.Socket.ReceiveStr";
	private static final String END = "</Function>";

	/** True while the notice socket is connected. */
	public static boolean isConnected = false;
	/** Set by the screens when the phone's screen goes off. */
	public static boolean isHidden = false;

	private Thread receiveThread;
	private volatile boolean running = false;
	private volatile Socket socket;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (receiveThread == null) {
			running = true;
			receiveThread = new Thread(new ReceiveThread());
			receiveThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		closeSocket();
		if (receiveThread != null) {
			receiveThread.interrupt();
			receiveThread = null;
		}
		isConnected = false;
		super.onDestroy();
	}

	private void closeSocket() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void send(String action, String content, int recordValue) {
		Intent intent = new Intent(SOCKER_RCV);
		intent.setPackage(getPackageName());
		intent.putExtra("action", action);
		if (content != null) {
			intent.putExtra("content", content);
		}
		if (recordValue != -1) {
			intent.putExtra("recordValue", recordValue);
		}
		sendBroadcast(intent);
	}

	/** One notice: always "RcvStr"; the camera's own record-state change (Cmd 2001) also "StatusChange". */
	private void notice(String xml) {
		Log.i(TAG, "notice:" + xml);
		send("RcvStr", xml, -1);
		if (xml.replaceAll("\\s", "").contains("<Cmd>2001</Cmd>")) {
			long value = new ParseXml().readStringXmlOutLong(xml);
			if (value != -1) {
				send("StatusChange", null, (int) value);
			}
		}
	}

	class ReceiveThread implements Runnable {
		public void run() {
			while (running) {
				boolean connected = false;
				try {
					Socket s = new Socket();
					socket = s;
					s.connect(new InetSocketAddress(HttpUtils.HOST, HttpUtils.NOTICE_PORT), 5000);
					isConnected = true;
					connected = true;
					Reader in = new InputStreamReader(s.getInputStream(), "UTF-8");
					StringBuilder buf = new StringBuilder();
					char[] b = new char[1024];
					int n;
					while (running && (n = in.read(b)) != -1) {
						buf.append(b, 0, n);
						int end;
						while ((end = buf.indexOf(END)) != -1) {
							String xml = buf.substring(0, end + END.length()).trim();
							buf.delete(0, end + END.length());
							notice(xml);
						}
					}
				} catch (IOException e) {
					Log.i(TAG, "notice socket: " + e);
				}
				closeSocket();
				isConnected = false;
				if (connected && running) {
					send("HeartBeat", null, -1);
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
