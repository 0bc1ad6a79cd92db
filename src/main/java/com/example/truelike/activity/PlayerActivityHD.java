/*
 * Full-screen live view for a camera device. It plays an RTSP stream through liveRtsp, drawing
 * each delivered frame into TQPlayView, and drives the device's recording, snapshot, TV output,
 * sound indicator and video resolution over HTTP through HttpUtils. Network calls run on
 * short-lived worker threads that post numbered Messages to UiHandler, which updates the views on
 * the main thread; socket broadcasts reach SocketReceiver and become the same messages. Shared
 * flags coordinate these threads: isRecordVideo keeps the record-timer and blink loops alive,
 * isLock blocks a second record request while one is pending, and isSyncTime keeps the clock loop
 * running. The stream starts in onResume and is stopped in onPause, on back navigation and before
 * the settings or file screens open.
 */
package com.example.truelike.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.truelike.adapter.LeftBarListAdapter;
import com.example.truelike.service.SocketService;
import com.example.truelike.util.CheckOneKeyFile;
import com.example.truelike.util.Commend;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.DownloadManager2;
import com.example.truelike.util.DownloadManager3;
import com.example.truelike.util.DownloadManager4;
import com.example.truelike.util.GestureUtils;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.Utils;
import com.example.truelike.util.WiFiUtil;
import com.example.truelike.view.TQPlayView;
import com.example.truelike.view.xToast;
import com.example.truelike.vo.GraphicItem;
import com.example.truelike.vo.LeftBarItemInfo;
import com.brasario.ctl.TQFrameInfo;
import com.brasario.ctl.liveRtsp;
import com.zxkj.rorocamtm.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import x1.Studio.Xml.ParseXml;

/**
 * Implements LiveCallBack so that liveRtsp can hand frames and play results back; onCreate
 * registers this instance as the callback.
 */
@SuppressLint({ "NewApi", "HandlerLeak", "SimpleDateFormat", "UseValueOf", "UseSparseArrays", "SdCardPath" }) 
public class PlayerActivityHD extends Activity implements liveRtsp.LiveCallBack{
	public static final String TAG = "DEBUG/PlayerActivity";
	// Screen size in pixels, read from the display metrics in setupView.
	private int Height,Width ;

	boolean IsLandScape = false;

	private boolean isAutoStopRecord = false;

	private TQPlayView mSurface;
	private FrameLayout mSurfaceFrame;

	
	private RelativeLayout record_flag_2;
	private TextView record_flag_time2;
	private RelativeLayout menuLayout;

	/** 新UI控件定义  **/
	private ImageView player_back, player_icon ,player_battery, menu_luyin_image, 
		main_record_flag2, player_luxiang;
	private TextView  menu_luyin_text, menu_TV_text, player_luxiang_time, player_time; 
	private LinearLayout menu_TV, menu_fenbian, menu_setting, menu_luyin;
	
	private GestureUtils.Screen screen;
	
	// Device recording state as last reported. It is volatile because the RecodtimeUpdate and
	// recordImgThread loops poll it from their own threads and stop once it turns false.
	private volatile boolean isRecordVideo = false;
	private boolean isRecordAudio = false;
	private boolean isShowBrightnessSeekBar = false;
	private boolean isShowVoiceSeekBar = false;
	private boolean isConnect = false;

	private List<LeftBarItemInfo> list_4 = new ArrayList<LeftBarItemInfo>();

	private List<LeftBarItemInfo> list_5 = new ArrayList<LeftBarItemInfo>();

	// Shared with localtimeUpdate, which takes the HHmm characters out of this 14-digit stamp.
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	private ProgressDialog loadingDialog;

	// True while the overlay menu is shown; a touch on the frame toggles it and message 4 hides it
	// after 10 s.
	private boolean showMenu = false;
	// A new one-shot timer is created each time the menu opens and is cancelled when the menu
	// closes, by touch or by message 4.
	private Timer timer;

	// Cleared by the on-screen back button, KEYCODE_BACK, backToMain and onDestroy.
	private boolean isSyncTime = true;

	private LeftBarListAdapter resolutionAdapter;
	// Replaced in onCreate by Commend.recordResolutiondatalist, so the adapter and every selection
	// loop work on that same list; marking items changes what the ListView shows after
	// notifyDataSetChanged.
	private List<GraphicItem> recordResolutiondatalist = new ArrayList<GraphicItem>();

	private ListView fenbianlv_list;
	private boolean isShowFenbianlist = false;
	private LinearLayout fenbianlv_list_layout;
	public int touchCount = 1;

	private AudioManager audiomanage;
	// 最大音量
	private int maxVolume;
	// 当前音量
	private int currentVolume;

	// When nonzero, RecodtimeUpdate wraps the elapsed-second counter back to 1 after it reaches
	// this value; 0 means no wrap. Only RecordTimeDevideThread sets it.
	private int RecodTimeDevide = 0;
	private ProgressBar loadingPb;

	// Set before a record RecordThread starts and cleared at the end of its run, so record() and
	// socket code 1 ignore new requests while one is pending.
	private boolean isLock = false;
	private Object object = new Object();
	
	// Elapsed recording seconds: seeded by isRecord and isRecordDeal9, then incremented once a
	// second by RecodtimeUpdate on its own thread.
	private volatile int time = 0;
	private boolean isRecordIng = false;
	// True between onResume and onPause. Back and backToMain stop the stream only while it is set,
	// and KEYCODE_BACK finishes the activity only then.
	private boolean isFontActivity = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode: a child screen returning 11 or 22 also closes
		// this player, whichever screen it was; any other code keeps it open.
		switch (resultCode) {
		case 11:
			Log.d(TAG, "finish ---   onActivityResult 11");
			finish();
			break;
		case 22:
			Log.d(TAG, "finish ---   onActivityResult 22");
			finish();
			break;
		}
	}
	
	private Context context;
	// Guards socket code -9, so only one stream stop and status re-query run until message 5
	// clears it.
	private boolean isDeal9 = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		context = this;
		// requestWindowFeature must run before setContentView, which is why the title is dropped
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_surface);

		// setupView must run before the adapter is attached, because it is the step that looks up
		// fenbianlv_list.
		setupView();
		Commend.init();
		recordResolutiondatalist= Commend.recordResolutiondatalist;
		resolutionAdapter = new LeftBarListAdapter(this, recordResolutiondatalist);
		fenbianlv_list.setAdapter(resolutionAdapter);
		
		// Starts the clock loop, which posts message 1024 once a minute.
		new Thread(new localtimeUpdate()).start();
		// Only queries the recording state; the stream itself starts in onResume.
		playInitVideo();
		screen = GestureUtils.getScreenPix(this);

		// Restores the brightness the swipe gestures last saved, stored as a float string; a
		// missing or empty value keeps the system brightness.
		String playerScreenBrightness = Utils.getValueFromPrefrence(context, "playerScreenBrightness");
		if(playerScreenBrightness != null && !"".equals(playerScreenBrightness)){
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = Float.valueOf(playerScreenBrightness);
			getWindow().setAttributes(lp);
		}
		
		mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        // Each touch on the frame toggles the menu. Opening it schedules a daemon timer that posts
        // message 4 after 10 s to hide it again; closing it cancels that timer and also hides the
        // resolution list. Returning false leaves the event unconsumed.
        mSurfaceFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if(!showMenu){
            		Log.i("info", "VISIBLE");
        			menuLayout.setVisibility(View.VISIBLE);
        			// While recording, the bottom recording badge and the menu are shown
        			// alternately, never both at once.
        			if(isRecordVideo){
            			record_flag_2.setVisibility(View.GONE);
        			}
        			showMenu = true;
        			timer = new Timer(true);
        			TimerTask task = new TimerTask() {
        				@Override
        				public void run() {
        					Message message = new Message();
        					message.what = 4;
        					UiHandler.sendMessage(message);
        				}
        			};
        			timer.schedule(task, 10000);
            	} else {
            		Log.i("info", "GONE");
        			menuLayout.setVisibility(View.GONE );
        			 if(isRecordVideo){
             			record_flag_2.setVisibility(View.VISIBLE);
        			 }
         			showMenu = false;
         			timer.cancel();
         			if (isShowFenbianlist) {
    					fenbianlv_list_layout.setVisibility(View.GONE );
    					isShowFenbianlist = false;
    				}
            	}
                return false;
            }
        });
        
		mSurface = (TQPlayView) findViewById(R.id.player_surface);
		
		// liveRtsp is a singleton; once this activity is set as its callback, frames arrive in
		// RespVideoDate.
		liveAPI = liveRtsp.getInstance();
		liveAPI.setCallBack(this);
		
	}
	
	// Plays HttpUtils.RTSP_URL on a new thread so that the liveRtsp call runs off the main thread.
	public void startVideo() {
		Log.d(TAG, "---------startVideo---------" + HttpUtils.RTSP_URL);
        Log.d("LogTracker", "开启视频流传输");
        new Thread(new startThread(HttpUtils.RTSP_URL)).start();
	}
	
	// Each call starts its own thread, so repeated calls each invoke StopVideo.
	public void stopVideo() {
		Log.d(TAG, "---------stopVideo---------");
		Log.d("LogTracker", "关闭视频流传输");
	       new Thread(new stopThread()).start();
	}
	
	// Reads the screen size and the music-stream volume, keeps the screen on, looks up the views
	// and wires the back, settings, resolution-menu and list click handlers.
	@SuppressLint("NewApi") private void setupView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 获得系统音量
		audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 获得系统最大音量
		maxVolume = audiomanage
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 获得当前音量
		currentVolume = audiomanage
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		
		/** 底下的图片Layout */
		record_flag_2 = (RelativeLayout) findViewById(R.id.record_flag_2);
		record_flag_time2 = (TextView) findViewById(R.id.record_flag_time2);
		
		player_icon = (ImageView) findViewById(R.id.player_icon);
		menuLayout = (RelativeLayout) findViewById(R.id.player_menu_layout);
		menu_luyin_image = (ImageView) findViewById(R.id.menu_luyin_image);
		player_luxiang = (ImageView) findViewById(R.id.player_luxiang);
		player_luxiang_time = (TextView) findViewById(R.id.player_luxiang_time);
		
		player_time = (TextView) findViewById(R.id.player_time);
		player_battery = (ImageView) findViewById(R.id.player_battery);
		player_back = (ImageView) findViewById(R.id.player_back);
		
		player_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing isSyncTime ends the clock loop, then the stream is stopped before the
				// activity finishes.
				isSyncTime = false;
				stopVideo();
				Log.d(TAG, "finish ---   backBtn Onclick");
				finish();
			}
		});

		menu_TV = (LinearLayout) findViewById(R.id.menu_TV);
		menu_fenbian = (LinearLayout) findViewById(R.id.menu_fenbian);
		menu_setting = (LinearLayout) findViewById(R.id.menu_setting);
		menu_luyin = (LinearLayout) findViewById(R.id.menu_luyin);
		menu_luyin_text = (TextView) findViewById(R.id.menu_luyin_text);
		menu_TV_text = (TextView) findViewById(R.id.menu_TV_text);
		
		menu_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refused while recording. Otherwise the stream is stopped and the settings screen
				// opens with request code 2; the SSID loses its first and last characters, so a
				// value written "\"Cam\"" is passed as Cam.
				setFenbianmenu();
				if(!isRecordVideo){
					stopVideo();
					Intent intent = new Intent(context, DeviceSettingActivity.class);
					Bundle bundle = new Bundle();  
					String currWifi = WiFiUtil.getConnectedSSID(context);
					bundle.putString("divicename", currWifi.substring(1,currWifi.length()-1));
					intent.putExtras(bundle);
					startActivityForResult(intent, 2);
				} else {
					xToast.makeText(PlayerActivityHD.this ,getResources().getString(R.string.tip_setting_needstop)).show();
				}
				
			}
		});

		fenbianlv_list_layout = (LinearLayout) findViewById(R.id.fenbianlv_list_layout);
		fenbianlv_list = (ListView) findViewById(R.id.fenbianlv_list);
		// Toggles the resolution list; isShowFenbianlist tracks its visibility for setFenbianmenu
		// and the menu-hide paths.
		menu_fenbian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isShowFenbianlist) {
					fenbianlv_list_layout.setVisibility(View.VISIBLE);
					isShowFenbianlist = true;
				} else {
					fenbianlv_list_layout.setVisibility(View.GONE );
					isShowFenbianlist = false;
				}
			}
		});

		// Clears every selection, marks the tapped item and redraws at once, then sends the new
		// resolution by name on a worker thread. The device reply is ignored, so the list keeps
		// the new choice whatever the device answers.
		fenbianlv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				for (int i=0;i<recordResolutiondatalist.size();i++){
					GraphicItem item = recordResolutiondatalist.get(i);
					item.setSelect(false);
				}
				GraphicItem selectItem = recordResolutiondatalist.get(position);
				selectItem.setSelect(true);
				resolutionAdapter.notifyDataSetChanged();
				new Thread(new updateResoStatus(selectItem.getName())).start();
			}
			
		});
		
		// Handles touches that reach the activity itself through onTouchEvent.
		gestureDetector = new GestureDetector(this, onGestureListener);
		
		main_record_flag2 = (ImageView) findViewById(R.id.main_record_flag2);
	}
	
	private GestureDetector gestureDetector;
	
	// Only touches that no child view consumed arrive here; they go to the gesture detector for
	// the brightness swipes.
	public boolean onTouchEvent(MotionEvent event){
		return gestureDetector.onTouchEvent(event);
	}
	
	GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener () {
		
		// Only near-vertical scrolls change brightness: the horizontal movement of the event must
		// be under 1 px. Each event with more than 1 px of vertical movement steps brightness by
		// 0.02; without an override yet (BRIGHTNESS_OVERRIDE_NONE), the first step sets 0.5. The
		// bounds apply after the step: 0.97 upward gives 0.99 and the next step pulls it back to
		// 0.98; 0.03 downward gives 0.01 and the next step sets 0.02.
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (distanceX > -1 && distanceX < 1) {
					if (distanceY > 1){//上滑
						WindowManager.LayoutParams lp =	getWindow().getAttributes();
						if(lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE){
							lp.screenBrightness = 0.5f;
						} else {
							if(lp.screenBrightness > 0.98){
								lp.screenBrightness = 0.98f;
							} else {
								lp.screenBrightness = (float) (lp.screenBrightness + 0.02);
							}
						}
						getWindow().setAttributes(lp); 
						// Each step is saved so that onCreate can restore it next time.
						Utils.setValueToPrefrence(context, "playerScreenBrightness", String.valueOf(lp.screenBrightness));
					}
					if (distanceY < -1){//下滑
						WindowManager.LayoutParams lp =	getWindow().getAttributes();
						if(lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE){
							lp.screenBrightness = 0.5f;
						} else {
							if(lp.screenBrightness < 0.02){
								lp.screenBrightness = 0.02f;
							} else {
								lp.screenBrightness = (float) (lp.screenBrightness - 0.02);
							}
						}
						getWindow().setAttributes(lp); 
						Utils.setValueToPrefrence(context, "playerScreenBrightness", String.valueOf(lp.screenBrightness));
					}
			}
			
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY); 
		}
	};

	// Hides the resolution list if it is open; every menu action calls this first so the list does
	// not stay over a dialog or another screen.
	public void setFenbianmenu() {
		if(isShowFenbianlist) {
			fenbianlv_list_layout.setVisibility(View.GONE );
			isShowFenbianlist = false;
		}
	}

	
	// Created and registered anew in each onResume and unregistered in onPause.
	SocketReceiver socketReceiver;
	@Override
	public void onResume() {
		isFontActivity = true;
		new Thread(new getResolutionListThread()).start();
		socketReceiver = new SocketReceiver ();  
        IntentFilter socketIntentFilter = new IntentFilter();
        socketIntentFilter.addAction(SOCKER_RCV);
        // From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	registerReceiver(socketReceiver, socketIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	registerReceiver(socketReceiver, socketIntentFilter);
        }
        startVideo();
		super.onResume();
	}
	
	// The catch covers only starting the query thread; failures inside that thread surface on that
	// thread.
	@SuppressLint("NewApi") private void playInitVideo() {
		try {
			Log.d(TAG, "playInitVideo.........mLibVLC before:");
			getRecordStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns the system brightness setting, or 0 when it cannot be read.
	public int getScreenBrightness() {
		int nowBrightnessValue = 0;
		ContentResolver resolver = getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
	
	   // Counts 300 ms ticks until rebreak is set. The check comes before the increment, so it
	   // posts 313 (leave the player) once, at about 10.2 s, when the count reaches 34.
	   class reOpenThread extends Thread
	   {
		   public void run() {
			   Log.d(TAG,"--------------------reOpenThread run -----------------------");
			   while(!rebreak){
				   if(disconnectTime == 34){
					   UiHandler.sendEmptyMessage(313);
				   }
				   try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				   disconnectTime++;
				   
			   }
		   }
	   }
	   
	   // Tick counter for reOpenThread, one per 300 ms.
	   private int disconnectTime= 0;
	   // Set in onPause to end the reOpenThread loop.
	   private boolean rebreak = false;
	 
	 
	// Clearing isSyncTime lets the clock thread exit at its next check, up to a minute later.
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		isSyncTime = false;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		rebreak = true;
		isFontActivity = false;
		Log.d(TAG, "onPause");
		stopVideo();
		if(isConnect){
        	stopVideo();
        }
		// The empty catch covers unregistering a receiver that is not registered, which throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(socketReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	// With the screen off, sets SocketService.isHidden and closes the player; with the screen on,
	// closes it only when the app is no longer in the foreground. Utils.reConnectBack runs in
	// every case.
	protected void onStop() {
		super.onStop();
		// 判断当前是否在屏幕中
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);   
		boolean isScreenOn = pm.isScreenOn();
		Log.d(TAG, "onStop---"+isScreenOn);
		if(!isScreenOn){ 
			SocketService.isHidden = true;
			finish();
		} else {
			if (!Utils.isAppOnForeground(this)) {
				finish();
			}
		}
		
		Utils.reConnectBack(this);
	}
	
	// Formats a signed millisecond span as m:ss, or as h:mm:ss from one hour on. After the
	// divisions millis holds whole hours, which picks the form. Example: 3,725,000 ms gives 3725
	// s, sec 5, min 2, hours 1, so 1:02:05; 65,000 gives 1:05 and -65,000 gives -1:05.
	public static String millisToString(long millis) {
	     boolean negative = millis < 0;
	     millis = Math.abs(millis);
	     
	     millis /= 1000;	 
	     int sec = (int) (millis % 60);
	     millis /= 60;	 
	     int min = (int) (millis % 60);
	     millis /= 60;	 
	     int hours = (int) millis;

	     DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
	     format.applyPattern("00");	 
	     String time = "";
	     if (millis > 0) {
	           time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":"	+ format.format(sec);
	     } else {
	           time = (negative ? "-" : "") + min + ":" + format.format(sec);
	     }
	    return time;
	}

	// Every key event is reported as handled. Back clears isSyncTime but finishes only while the
	// activity is resumed; when not recording it also starts CheckOneKeyFile.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d(TAG, "isFontActivity:" + isFontActivity);
			isSyncTime = false;
			if(isFontActivity){
				stopVideo();
				if(!isRecordVideo){
					new Thread(new CheckOneKeyFile(context)).start();
				}
	            Log.d(TAG, "finish ---   KEYCODE_BACK");
				finish();
			}
			break;
		}
		return true;
	}

	/**
	 * 查询录像状态：arg1=0 录像中，-1 未录像
	 */
	private void getRecordStatus() {
		// The HTTP query runs on a background thread and the result goes to message 0, where arg1
		// 0 shows recording with the counter restarted from 0.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = -1;
				String reply = HttpUtils.submitGetData(HttpUtils.isOnRecord);
				JSONObject jsonObject = JSONObject.parseObject(reply);
				int value = jsonObject == null ? -1 : jsonObject.getIntValue("value");
				// Only a value of exactly 0 reports recording (arg1 0). Negative and positive
				// values, and an empty reply, all leave arg1 at -1.
				if (value >= 0) {
					if (value == 0) {// 录像
						 msg.arg1 = 0;
					} 
				}
				UiHandler.sendMessage(msg);
			};
		}.start();
	}

	// Same query as getRecordStatus, but it waits 800 ms first and posts message 5, which also
	// restarts the stream and clears isDeal9; socket code -9 starts it after stopping the stream.
	private void getRecordStatus2() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 5;
				msg.arg1 = -1;
				String reply = HttpUtils.submitGetData(HttpUtils.isOnRecord);
				JSONObject jsonObject = JSONObject.parseObject(reply);
				int value = jsonObject == null ? -1 : jsonObject.getIntValue("value");
				// A negative value starts another query on a new thread after 800 ms, which posts
				// in this one's place; an empty reply posts -1 at once.
				if(value < 0 && jsonObject != null){
					Log.i("getRecordStatus", "getRecordStatus:" + value);
					getRecordStatus2();
					return;
				} else if (value == 0) {
					msg.arg1 = 0;
				} 
				UiHandler.sendMessage(msg);
			}

		}.start();
	}

	// Posts message 1 only when the parsed map holds both keys 2007 and 2002; their values become
	// the audio flag and the selected resolution index.
	private void getAudioStatus() {
		new Thread() {
			public void run() {
				String xml = "";
				Log.i("AudioStatus", xml);
				Map<Integer, Integer> map = ParseXml.parse(xml);
				Log.i("AudioStatus", map + "---");
				Integer v = map.get(2007);
				Integer v2 = map.get(2002);
				if (v != null && v2 != null) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = v;
					msg.arg2 = v2;
					UiHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	// Created on the main thread while the activity is built, so it is bound to the main looper
	// and every case runs there. Codes: 0 and 5 recording status, 1 audio status, 2 action result
	// toast, 3 socket events, 4 menu auto-hide, 1023 to 1025 record timer, clock and battery, 311
	// to 314 follow-ups.
	Handler UiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// -1=无录像，其他=录像
				// -1 means not recording; any value of 0 or more is passed to isRecord as the
				// starting second count: 0 from the status query, 1 from a StatusChange broadcast.
				if (msg.arg1 == -1) {
					noRecord();
				} else if (msg.arg1 > -1) {
					isRecord(msg.arg1);
				}
			break;
			case 1:// 录音
				if (msg.arg1 == 0) {
					 noAudio();
				}else if (msg.arg1 > 0) {
					 isAudio();
				}
				// arg2 is used as an index into the resolution list, so it must lie within the
				// list's range.
				int curr = msg.arg2;
				
				for (int i=0;i<recordResolutiondatalist.size();i++){
					GraphicItem item = recordResolutiondatalist.get(i);
					item.setSelect(false);
				}
				GraphicItem selectItem = recordResolutiondatalist.get(curr);
				selectItem.setSelect(true);
				resolutionAdapter.notifyDataSetChanged();
			break;
			case 2:// 拍照 
				// Dismisses the wait dialog the action opened, then picks a toast from the status:
				// 0 success, specific negative codes for card problems, 10 for the
				// capture-while-recording refusal, anything else the generic failure.
				loadingDialog.dismiss();
				if (msg.arg1 == 0) {
					xToast.makeText(PlayerActivityHD.this,getResources().getString(R.string.tip_setting_success)).show();
				} else if (msg.arg1 == -26) {
					xToast.makeText(PlayerActivityHD.this,getResources().getString(R.string.no_sd_card)).show();
				} else if (msg.arg1 == -11) {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.card_full)).show();
				} else if (msg.arg1 == -36) {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.card_error)).show();
				} else if (msg.arg1 == -37) {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.card_error_format)).show();
				} else if (msg.arg1 == 10) {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.tip_setting_needstop)).show();
				} else if (msg.arg1==-3) {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.SDCard_Error)).show();
				} else {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.tip_setting_fail)).show();
				}
			break;
			case 3:
				int result = msg.arg1;
				Log.d(TAG,"result:" + result);
				// Code 1 sends a start request unless one is already pending; the RecordThread
				// releases isLock when it ends.
				if (result == 1) {// start
					if (!isLock) {
						isLock = true;
						new RecordThread(true,false,true,false).start();
					}

				} else if (result == 2) {// stop
					// Code 2 sends a stop request without checking isLock.
					new RecordThread(false,false,true,false).start();
				} else if (result == 3) { // erroe
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.disconnect)).show();
					backToMain();
				}else if (result == 6) {
					xToast.makeText(PlayerActivityHD.this, getResources().getString(R.string.disconnect)).show();
					backToMain();
				} else if (result == -25) {
					new Thread(new batteryLevelThread()).start(); 
				}else if (result == -11) {
					// Only while recording: !isRecordVideo is then false, so this thread sends a
					// stop request.
					if(isRecordVideo){
						new RecordThread(!isRecordVideo,false,true,false).start();
					}
					xToast.makeText(PlayerActivityHD.this,getResources().getString(R.string.sdcardfull)).show();
				}else if (result == -30) {
					// The dialog cannot be dismissed by the user; it stays until a later -32, -33
					// or message 312 cancels it.
					isRecordIng = isRecordVideo;
					oneKey_dialog = new Dialog(context, R.style.LodingDialog);
				    oneKey_dialog.setContentView(R.layout.dialog_empty);
				    oneKey_dialog.setCanceledOnTouchOutside(false);
				    oneKey_dialog.setCancelable(false);
				    oneKey_dialog.show();
				    noRecord();
					stopVideo();
				}	else if (result == -31) {
					// Restarts the stream, then after 500 ms posts 311, which shows recording from
					// 1 s and re-queries the real state 3 s later.
					startVideo();
					new Thread(){
						public void run() {
							try {
								Thread.sleep(500);
								UiHandler.sendEmptyMessage(311);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}	else if (result == -32 || result == -33) {
					// Resets the recording display, restarts the stream and cancels the dialog.
					noRecord();
					if(result == -33){
						// This is the main thread, so noRecord ran its Runnable at once and
						// isRecordVideo is already false: this always sends a start request.
						new RecordThread(!isRecordVideo,false,true,false).start();
					}
					stopVideo();
					startVideo();
					// oneKey_dialog exists only after an earlier -30 or -34.
					if (oneKey_dialog != null) {
						oneKey_dialog.cancel();
					}
					}	else if (result == -34) {
					// Only while recording: shows the same dialog and, with !isRecordVideo false,
					// sends a stop request.
					if(isRecordVideo){
						oneKey_dialog = new Dialog(context, R.style.LodingDialog);
						oneKey_dialog.setContentView(R.layout.dialog_empty);
						oneKey_dialog.setCanceledOnTouchOutside(false);
						oneKey_dialog.setCancelable(false);
						oneKey_dialog.show();
						new RecordThread(!isRecordVideo,false,true,true).start();
					}
					}	else if (result == -9) {
					// Stops the stream and re-queries the state through getRecordStatus2; the
					// isDeal9 guard drops repeats until message 5 arrives.
					if(!isDeal9){
						isDeal9 = true;
						Log.d(TAG, "tag:机器卡，会录像");
						stopVideo();
							getRecordStatus2();
					}
					}
				break;
			case 4:
				// Auto-hide from the menu timer: does the same as closing by touch and brings back
				// the recording badge.
				menuLayout.setVisibility(View.GONE);
				if(isRecordVideo){
	    			 record_flag_2.setVisibility(View.VISIBLE);
	    		}
				showMenu = false;
				timer.cancel();
				if(isShowFenbianlist){
    				 fenbianlv_list_layout.setVisibility(View.GONE);
    				 isShowFenbianlist = false;
    			}
				
				break;
			// Whatever the result, restarts the stream that -9 stopped and frees the -9 guard.
			case 5:
				if (msg.arg1 == -1) {
					noRecord();
				} else if (msg.arg1 > -1) {
					isRecordDeal9(msg.arg1);
				} 
				startVideo();
				isDeal9 = false;
			break;
			case 1022:
				menuLayout.setVisibility(View.GONE);
				showMenu = false;
				
				break;
			case 1023:
				// arg1 is elapsed seconds, shown as hh:mm:ss in both time fields; the top icon
				// turns red on every tick.
				int time = msg.arg1;
				String nowTime = gettimeStr(time);
				player_luxiang_time.setText(nowTime);
				record_flag_time2.setText(nowTime);
				player_icon.setImageResource(R.drawable.top_icon_red);
				break;
			case 1024:
				// arg1 is HHmm as an int, so leading zeros are lost and are padded back to 4
				// digits. Example: 07:05 arrives as 705 and becomes "0705", shown 07:05; 00:09
				// arrives as 9 and becomes "0009", shown 00:09.
				int datetime = msg.arg1;
				String temp = String.valueOf(datetime);
				int length = 4-temp.length();
				for (int i = 0; i < length; i++) {
					temp ="0"+temp;
				}
				player_time.setText(temp.substring(0, 2)+":"+temp.substring(2));		
				break;
			case 1025:
				// The drawable number runs opposite to the level: 0 shows battery_4 and 5 shows
				// battery_empty; any other value leaves the icon as it was.
				int level = msg.arg1;
				if (level == 0) {
					player_battery.setImageResource(R.drawable.battery_4);
				} else if (level == 1) {
					player_battery.setImageResource(R.drawable.battery_3);
				} else if (level == 2) {
					player_battery.setImageResource(R.drawable.battery_2);
				} else if (level == 3) {
					player_battery.setImageResource(R.drawable.battery_1);
				} else if (level == 4) {
					player_battery.setImageResource(R.drawable.battery_0);
				} else if (level == 5) {
					player_battery.setImageResource(R.drawable.battery_empty);
				}
				break;
			// Shows recording from 1 s. After 2 s it clears isRecordVideo, which ends the timer
			// and blink loops, and 1 s later asks the device for the real state.
			case 311:
				isRecord(1);
				new Thread(){
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							isRecordVideo = false;
							Thread.sleep(1000);
							getRecordStatus();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}.start();
				break;
			case 312:
				oneKey_dialog.cancel();
			break;
			case 313:
				backToMain();
				break;
			case 314:
				// Marks the first item whose name equals the resolution reported in vv; selections
				// already set are left as they are.
				String curRe = msg.getData().getString("vv");
				for (int i=0;i<recordResolutiondatalist.size();i++){
					GraphicItem item = recordResolutiondatalist.get(i);
					if(curRe.equals(item.getName())){
						recordResolutiondatalist.get(i).setSelect(true);
						break;
					}
				}
				resolutionAdapter.notifyDataSetChanged();
				String tv = msg.getData().getString("tv");
				// The flags follow the device value "ON"; any other value, null included, counts
				// as off. Blue text means on, near-white means off.
				if("ON".equals(tv)){
					TVON = true;
					menu_TV_text.setTextColor(Color.parseColor("#58ACF3"));
				} else {
					TVON = false;
					menu_TV_text.setTextColor(Color.parseColor("#FDFEFF"));
				}
				String sound = msg.getData().getString("sound");
				if("ON".equals(sound)){
					soundON = true;
					menu_luyin_text.setTextColor(Color.parseColor("#58ACF3"));
				} else {
					soundON = false;
					menu_luyin_text.setTextColor(Color.parseColor("#FDFEFF"));
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	public void recordExcute(boolean isRecord, boolean isShowResult, boolean isPlay) {

	}

	public synchronized void executeBroadcastReceiver(int e) {

	}

	// Created by socket codes -30 and -34 and cancelled by -32, -33 and message 312.
	private Dialog oneKey_dialog;

	// Ends the clock loop, stops the stream while the activity is still resumed, then closes the
	// player.
	private void backToMain() {
		isSyncTime = false;
		if(isFontActivity){
			stopVideo();
		}
		finish();
	}

	// Called both from UiHandler on the main thread and from RecordThread on a worker, so the view
	// changes go through runOnUiThread. time resets the counter: RecordThread passes 0.
	private void isRecord(final int time) {
		this.time = time;
		// The loops start only if none runs, with isRecordVideo already true when they check it:
		// a status change while recording only restarts the count.
		if(!isRecordVideo){
			isRecordVideo = true;
			new Thread(new RecodtimeUpdate ()).start();
			new Thread(new recordImgThread()).start();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player_luxiang.setImageResource(R.drawable.luxiang_press);
				PlayerActivityHD.this.isRecordVideo = true;
				if(!showMenu){
	    			 record_flag_2.setVisibility(View.VISIBLE);
	    			 
	    		}
			}
		});
	}
	
	// Same as isRecord but without the blinking-icon thread.
	private void isRecordDeal9(final int state) {
		this.time = state;
		if(!isRecordVideo){
			isRecordVideo = true;
			new Thread(new RecodtimeUpdate ()).start();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player_luxiang.setImageResource(R.drawable.luxiang_press);
				PlayerActivityHD.this.isRecordVideo = true;
				if(!showMenu){
	    			 record_flag_2.setVisibility(View.VISIBLE);
	    		}
			}
		});
	}
	
	
	
	// Resets every recording indicator; clearing isRecordVideo also ends the counter and blink
	// loops at their next check, within about a second.
	private void noRecord() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player_luxiang.setImageResource(R.drawable.luxiang_none);
				PlayerActivityHD.this.isRecordVideo = false;
				player_luxiang_time.setText("00:00:00");
				record_flag_time2.setText("00:00:00");
				player_icon.setImageResource(R.drawable.top_icon);
				record_flag_2.setVisibility(View.GONE);
			}
		});
	}

	private void isAudio() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
								PlayerActivityHD.this.isRecordAudio = true;
				menu_luyin_image.setImageResource(R.drawable.menu_luyin_red);
			}
			
		});
	}

	private void noAudio() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlayerActivityHD.this.isRecordAudio = false;
				menu_luyin_image.setImageResource(R.drawable.menu_luyin);
			}
		});
	}

	// Keeps the URL given at creation; liveRtsp receives its bytes in the platform default
	// charset.
	class startThread implements Runnable {
		String rstpUrl = "";
		
		public startThread(String RTSPURL){
			this.rstpUrl = RTSPURL;
		}
		
		public void run() {
		       liveAPI.StartVideo(rstpUrl.getBytes());
		}
		
	}
	
	liveRtsp liveAPI;
	
	class stopThread implements Runnable {
		public void run() {
				 liveAPI.StopVideo();
		}
	}

	// Opens the file screen with request code 1, only when not recording, after stopping the
	// stream; the SSID is passed untrimmed, unlike the settings path.
	public void liveplayback(View v) {
		setFenbianmenu();
		if(!isRecordVideo){
			stopVideo();
			Intent intent = new Intent(context, DownLoadFileActivity.class);
			intent.putExtra("currSSIDddd", WiFiUtil.getConnectedSSID(context));
			startActivityForResult(intent, 1);
		} else {
			xToast.makeText(PlayerActivityHD.this ,getResources().getString(R.string.tip_setting_needstop)).show();
		}
	}

	// Ignored while isLock is set. A start while any of the four download managers is busy first
	// asks through a dialog; confirming sets shutDownAll on each busy manager. Each path locks,
	// shows the wait dialog and starts a RecordThread that flips the current state and reports
	// through message 2.
	public void record(View v) {
		if(!isLock){
			if (!isRecordVideo) {// 录像开启
				if(DownloadManager1.isDownloading||DownloadManager2.isDownloading||DownloadManager3.isDownloading||DownloadManager4.isDownloading) {
					Utils.alertDownloadingDialog(PlayerActivityHD.this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(DownloadManager1.isDownloading){
								DownloadManager1.shutDownAll = true;
							}
							if(DownloadManager2.isDownloading){
								DownloadManager2.shutDownAll = true;
							}
							if(DownloadManager3.isDownloading){
								DownloadManager3.shutDownAll = true;
							}
							if(DownloadManager4.isDownloading){
								DownloadManager4.shutDownAll = true;
							}
							isLock = true;
							setFenbianmenu();
							initDialog();
							loadingDialog.show();
							new RecordThread(!isRecordVideo,true,true,false).start();
						}
					});
				} else {
					isLock = true;
					setFenbianmenu();
					initDialog();
					loadingDialog.show();
					new RecordThread(!isRecordVideo,true,true,false).start();
				}
			} else { //录像stop 
				isLock = true;
				setFenbianmenu();
				initDialog();
				loadingDialog.show();
				new RecordThread(!isRecordVideo,true,true,false).start();
			}
		} 
	}

	// Last known device state, refreshed by message 314 and flipped by tvThread or AudioThread
	// after a reply with status 0.
	private boolean TVON = false;
	private boolean soundON = false;
	// Shows the wait dialog and toggles TV output on a worker; message 2 later dismisses the
	// dialog.
	public void tvclick(View v) {
		setFenbianmenu();
			initDialog();
			loadingDialog.show();
			new tvThread().start();
	}
	
	// Sends the opposite of soundON for sound_indicator by filling the **Params** and **Value**
	// placeholders of the Setsetting URL. Only status 0 flips the flag and the text colour. Any
	// other status, or a reply that is not JSON, leaves resultCode at 4, so message 2 shows the
	// generic failure toast.
	class AudioThread extends Thread {
		
		public void run() {
			int resultCode = 4;

			if(soundON){
				String result = HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**", "sound_indicator").replace("**Value**", "OFF"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj!=null) {
					int statusCode = robj.getIntValue("status");
					if (statusCode == 0) {
						resultCode = 0;
						soundON = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								 menu_luyin_text.setTextColor(Color.parseColor("#FDFEFF"));
							}
						});
					};
				}
				
			} else {
				String result = HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**", "sound_indicator").replace("**Value**", "ON"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj != null) {
				int statusCode = robj.getIntValue("status");
				if(statusCode==0){
					resultCode = 0;
					soundON = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							 menu_luyin_text.setTextColor(Color.parseColor("#58ACF3"));
						}
					});
				};
				}
			}
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = resultCode;
			UiHandler.sendMessage(msg);
		}
	}
	
	// Same toggle as AudioThread, applied to the tv setting and TVON.
	class tvThread extends Thread {
		
		public void run() {
			int resultCode = 4;

			if(TVON){
				String result = HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**", "tv").replace("**Value**", "OFF"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj!=null) {
					int statusCode = robj.getIntValue("status");
					if (statusCode == 0) {
						resultCode = 0;
						TVON = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								 menu_TV_text.setTextColor(Color.parseColor("#FDFEFF"));
							}
						});
					};
				}
				
			} else {
				String result = HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**", "tv").replace("**Value**", "ON"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj != null) {
				int statusCode = robj.getIntValue("status");
				if(statusCode==0){
					resultCode = 0;
					TVON = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							 menu_TV_text.setTextColor(Color.parseColor("#58ACF3"));
						}
					});
				};
				}
			}
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = resultCode;
			UiHandler.sendMessage(msg);
		}
	}
	
	// Shows the wait dialog and toggles the sound indicator on a worker.
	public void audio(View v) {
			setFenbianmenu();
			initDialog();
			loadingDialog.show();
			new AudioThread().start();
	}
	
	// While recording no request is sent: handleMessage is called directly on the main thread with
	// code 10, which dismisses the dialog just shown and shows the needstop toast.
	public void capture(View v) {
		Log.d(TAG, "拍照");
		setFenbianmenu();
		initDialog();
		loadingDialog.show();
		if (isRecordVideo) {
			Log.d(TAG, "拍照isRecordVideo");
			Message msg=new Message();
			msg.what = 2;
			msg.arg1 = 10;
			UiHandler.handleMessage(msg);
		} else {
			Log.d(TAG, "拍照CaptrueThread");
			new CaptrueThread().start();
		}
	}

	// Builds a new non-cancellable spinner on each call; the field keeps only the latest one,
	// which is the one message 2 dismisses.
	public void initDialog() {
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(context.getResources().getString(R.string.operation_wait));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false); 
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	// Asks the device to take a picture and passes its status to message 2.
	class CaptrueThread extends Thread {
		public void run() {
			String result = HttpUtils.submitGetData(HttpUtils.Captrue);
			Log.d(TAG, "拍照 checkvalue:" + result);
			JSONObject jsonObject = JSONObject.parseObject( result );
			// An empty reply gives 4, which matches no branch in case 2: the failure toast.
			int status = jsonObject == null ? 4 : jsonObject.getIntValue("status");
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = status;
			UiHandler.sendMessage(msg);
		}
	}

	// Stops recording if it is on, waits 3 s, then sends the phone's local time as
	// yyyy-MM-dd$HH:mm:ss appended to setDeviceDateTime.
	class SetTimeThread extends Thread {
		public void run() {
			if(isRecordVideo){
				isRecordVideo = false;
				HttpUtils.submitGetData(HttpUtils.RecordStop);
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
			String time = sdf.format(new Date());
			HttpUtils.submitGetData(HttpUtils.setDeviceDateTime + time.split(" ")[0] + "$" + time.split(" ")[1]);
			
		}
	}
	
	// Stops the stream and sends a record-stop request, only while recording.
	class StopRecordThread extends Thread {
		public void run() {
			if(isRecordVideo){
				stopVideo();
				HttpUtils.submitGetData(HttpUtils.RecordStop);
			}
		}
	}
	
	class ModeThread extends Thread {
		private int mode;
		public ModeThread(int mode){
			this.mode = mode;
		}
		public void run() {
			stopVideo();
			if(mode == 1) {
				
			}
		}
	}
	
	public void leftSubOnclick (View v){
		xToast.makeText(PlayerActivityHD.this ,v.getId()+" Onclick").show();
	}
	
	// isRecord chooses a start or a stop request, isShowResult posts the status to message 2 and
	// isPlay adds a 500 ms pause after the request. The request itself follows a 500 ms wait; a
	// status of 0 updates the local state through isRecord(0) or noRecord.
	class RecordThread extends Thread {
		boolean isShowResult = true;
		boolean isRecord = true;
		boolean isPlay = true;
		boolean isDownloadFile = false;
		
		public RecordThread(boolean isRecord,boolean isShowResult,boolean isPlay,boolean downloadFile) {
			this.isShowResult = isShowResult;
			this.isRecord = isRecord;
			this.isPlay = isPlay;
			this.isDownloadFile = downloadFile;
		}

		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int status = 0;
			String result;
			if(isRecord){
				result = HttpUtils.submitGetData(HttpUtils.RecordStart);
				Log.i("DDDDD", "run RecordThread......Start:"+result);
				JSONObject jsonObject = JSONObject.parseObject( result );
				// An empty reply gives 4, which matches no branch in case 2: the failure toast.
				status = jsonObject == null ? 4 : jsonObject.getIntValue("status");
				if (status == 0) {
					isRecord(0);
				}
			} else {
				Log.i("", "run RecordThread......Stop");
				result = HttpUtils.submitGetData(HttpUtils.RecordStop);
				JSONObject jsonObject = JSONObject.parseObject( result );
				status = jsonObject == null ? 4 : jsonObject.getIntValue("status");
				if (status == 0) {
					isRecordVideo = false;
					noRecord();
				}
			}
			
			if (isPlay) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			   }
			   if (isShowResult) {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = status;
				UiHandler.sendMessage(msg);
			}
			if (isDownloadFile) {
			}
			// Released last, so record() stays blocked through both pauses and the request, about
			// a second or more.
			isLock = false;
		}
	}
	
	// Fetches three settings in turn and bundles their value fields under vv, tv and sound for
	// message 314.
	class getResolutionListThread extends Thread {
		public void run() {
			String jsonStr = HttpUtils.submitGetData(HttpUtils.GetSetting+"video_resolution");
			String tvStr = HttpUtils.submitGetData(HttpUtils.GetSetting+"tv");
			String soundStr = HttpUtils.submitGetData(HttpUtils.GetSetting+"sound_indicator");
			// Nothing is posted when any of the three replies is empty.
			if(!"".equals(jsonStr) && !"".equals(tvStr) && !"".equals(soundStr)){
				JSONObject json = JSONObject.parseObject(jsonStr);
				String value = json.getString("value");
				Message meg = new Message();
				Bundle db = new Bundle();
				db.putString("vv", value);
				JSONObject json2 = JSONObject.parseObject(tvStr);
				db.putString("tv", json2.getString("value"));
				JSONObject json3 = JSONObject.parseObject(soundStr);
				db.putString("sound", json3.getString("value"));
				meg.setData(db);
				meg.what = 314;
				UiHandler.sendMessage(meg);
			}
		}
	}

	// Sends the chosen resolution name as the video_resolution setting; the reply is ignored.
	class updateResoStatus extends Thread {
		String s = "";
		public updateResoStatus(String str){
			this.s = str;
		}
		
		public void run() {
			HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**", "video_resolution").replace("**Value**", s));
		}
	}
	
	// Each second adds one to time and posts it as message 1023, until isRecordVideo turns false.
	// With RecodTimeDevide at 300 the display runs 299, 300, then 1, since reaching 301 resets it.
	class RecodtimeUpdate extends Thread {
		public void run() {
			while(isRecordVideo) {
				time++;
				if(RecodTimeDevide != 0){
					if(time == RecodTimeDevide+1){
						time = 1;
					}
				}
				Message msg = new Message();
				msg.what = 1023;
				msg.arg1 = time;
				UiHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class localtimeUpdate extends Thread {
		@Override
		public void run() {
			// The loop runs until isSyncTime is cleared by back or by leaving the player. It posts
			// once a minute.
			while(isSyncTime) {
				String locatime = sdf.format(new Date());
				// Characters 8 to 11 of yyyyMMddHHmmss are HHmm; at 14:05 this gives the int 1405.
				int hour = Integer.valueOf(locatime.substring(8, 12));
				Message msg = new Message();
				msg.what = 1024;
				msg.arg1 = hour;
				UiHandler.sendMessage(msg);
				try {
					Thread.sleep(60*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Posts the level readStringXmlOut returns as message 1025; values outside 0 to 5 leave the
	// battery icon unchanged.
	class batteryLevelThread extends Thread {
		public void run() {
			String result = "";
					ParseXml parseXml = new ParseXml();
					int level = parseXml.readStringXmlOut(result); // int 0-5 表示电池的等级
					Message msg = new Message();
					msg.what = 1025;
					msg.arg1 = level;
					UiHandler.sendMessage(msg);
				}
	}
	
	// Stores the parsed value as the point at which RecodtimeUpdate wraps its counter.
	class RecordTimeDevideThread extends Thread {
		public void run() {
			String result = "";
				ParseXml parseXml = new ParseXml();
				int divide = parseXml.readStringXmlOut(result);
				RecodTimeDevide = divide;
		}
	}
	
	// Splits seconds into hours, minutes and seconds, each padded to two digits, and hours above
	// 99 print in full. Example: 3725 gives min 62, then hour 1 and min 2 with sec 5, so 01:02:05;
	// 59 gives 00:00:59.
	public String gettimeStr (int time) { 
		int hour = 0;
		int min = 0;
		int sec;
		if(time>59){
			min = time/60;
			sec = time%60;
			if(min>59){
				hour = min/60;
				min = min%60;
			}
		} else {
			sec = time;
		}
		String hh = hour<10 ? "0"+hour : ""+hour;
		String mm = min<10 ? "0"+min : ""+min;
		String ss = sec<10 ? "0"+sec : ""+sec;
		return hh+":"+mm+":"+ss;
	}
	
	// Alternates main_record_flag2 between visible and gone each second while recording, for a
	// blink. Its own time field hides the activity's counter and only alternates between 0 and 1.
	class recordImgThread extends Thread {
		int time = 0;
		public void run() {
			while (isRecordVideo) {
				if (time==0){
					time=1;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							main_record_flag2.setVisibility(View.VISIBLE);
						}
					});
				}else{
					time=0;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							main_record_flag2.setVisibility(View.GONE);
						}
					});
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Turns SOCKER_RCV broadcasts into UiHandler messages by their action extra. RcvStr parses the
	// content into a code for message 3; HeartBeat sends code 6, which case 3 handles as a
	// disconnect; StatusChange sends message 0 with 1 when recordValue is 0, and -1 otherwise,
	// including when the extra is absent.
	@SuppressLint("NewApi") class SocketReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(SOCKER_RCV)) {
				String url = intent.getExtras().getString("action");
				if (url.equals("RcvStr")) {
					String strContent = intent.getExtras().getString("content");
					ParseXml p = new ParseXml();
					int value = p.readStringXmlOut(strContent);
					Message me = new Message();
					Log.i(TAG, "----------------:"+strContent);
					me.what = 3;
					me.arg1 = value;
					UiHandler.sendMessage(me);
				} else if (url.equals("HeartBeat")) {
					Message me = new Message();
					me.what = 3;
					me.arg1 = 6;
					UiHandler.sendMessage(me);
				} else if (url.equals("StatusChange")) {
					int statuValue = intent.getIntExtra("recordValue", 1);
					Message me = new Message();
					me.what = 0;
					if(statuValue == 0){
						me.arg1 = 1;
					} else {
						me.arg1 = -1;
					}
					UiHandler.sendMessage(me);
				}
			}
        }
    }

	
	// Action filtered in onResume; on API 33 and above the receiver is not exported, so only
	// broadcasts from this app arrive.
	public static final String SOCKER_RCV = "com.jia.Socket.ReceiveStr";


	// Each frame liveRtsp delivers goes straight to TQPlayView's frame cache.
	@Override
	public void RespVideoDate(TQFrameInfo tqFrameInfo) {
		mSurface.OnFrameCache(tqFrameInfo);
	}

	// Playback results are only logged; no retry or view change follows.
	@Override
	public void RespPlayFail(int result) {
		Log.i(TAG, "---------RespPlayFail-------");
	}

	@Override
	public void RespPlaySuccess(int result) {
		Log.i(TAG, "---------RespPlaySuccess-------");
	}
}
