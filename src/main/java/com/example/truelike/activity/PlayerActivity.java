/*
 * Plays the camera's live RTSP stream in a single display view and overlays recording state,
 * elapsed record time, clock and battery level, while sending record, capture and setting requests
 * to the device over HTTP. onResume sets the liveRtsp callback, registers SocketReceiver and
 * starts playback; onPause stops playback and unregisters the receiver, and opening the settings
 * or file screens stops playback first. Blocking work runs on short-lived threads that report back
 * through runOnUiThread or by posting Messages to UiHandler, whose what code picks the view
 * update. isRecordVideo is shared by these threads: it keeps the per-second counter and blinker
 * loops running and decides whether a record action sends a start or a stop. isLock keeps record
 * requests from overlapping, and loadingDialog must be built by initDialog before a case 2 message
 * dismisses it.
 */
package com.example.truelike.activity;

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
import android.os.Bundle;
import android.os.Environment;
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
import com.example.truelike.view.xToast;
import com.example.truelike.vo.GraphicItem;
import com.example.truelike.vo.LeftBarItemInfo;
import com.brasario.ctl.TQFrameInfo;
import com.brasario.ctl.liveRtsp;
import com.ui.displayview.IOnDisplayManagerViewListener;
import com.ui.displayview.xDisplayManagerView;
import com.zxkj.rorocamtm.R;

import java.io.FileOutputStream;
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

@SuppressWarnings("deprecation")
public class PlayerActivity extends Activity implements liveRtsp.LiveCallBack,IOnDisplayManagerViewListener{

	public static final String TAG = "DEBUG/PlayerActivity";
	/**
	 * Broadcast action that SocketReceiver is registered for in onResume; each intent's "action"
	 * extra then chooses how it is handled.
	 */
	public static final String SOCKER_RCV="com.jia.Socket.ReceiveStr";
	private GestureDetector gestureDetector;

	private ProgressBar loadingPb;
	private RelativeLayout record_flag_2;
	private TextView record_flag_time2;
	private ImageView player_icon;
	private ImageView player_luxiang;
	private TextView player_luxiang_time;
	private ImageView main_record_flag2;
	private TextView player_time;
	private ImageView player_battery;
	
	
	private LinearLayout menu_setting;
	private LinearLayout menu_TV;
	private TextView menu_TV_text;
	private TextView menu_luyin_text;
	private LinearLayout menu_fenbian;
	private LinearLayout menu_luyin;
	private RelativeLayout menuLayout;
	private ProgressDialog loadingDialog;
	private ImageView menu_luyin_image;
	private ImageView player_back;
	private LinearLayout fenbianlv_list_layout;
	private ListView fenbianlv_list;
	
	/**
	 * Shared liveRtsp instance fetched at the end of onCreate; onResume installs this activity as
	 * its callback before starting playback.
	 */
	liveRtsp liveAPI;
	/**
	 * Built in initPlayerView; stopVideo clears its current display, so stopVideo depends on
	 * onCreate having run.
	 */
	public xDisplayManagerView _displayManager;
	FileOutputStream output;
	
	
	
	private AudioManager audiomanage;
	private int maxVolume, currentVolume;

	boolean IsLandScape=false;
	private int Width;
	private int Height;
	private boolean isAutoStopRecord=false;
	
	/**
	 * Set true by isRecord and isRecordDeal9, set false by noRecord (on the UI thread), by a
	 * successful stop in RecordThread and by the case 311 thread. RecodtimeUpdate and
	 * recordImgThread loop only while it is true, and settings and file browsing are refused while
	 * it is true.
	 */
	private boolean isRecordVideo=false;
	private boolean isRecordAudio=false;
	
	private boolean isShowBrightnessSeekBar=false;
	private boolean isShowVoiceSeekBar=false;
	private boolean isConnect=false;
	private LeftBarListAdapter resolutionAdapter;
	private List<LeftBarItemInfo> list_4=new ArrayList<LeftBarItemInfo>();
	private List<LeftBarItemInfo> list_5=new ArrayList<LeftBarItemInfo>();
	/**
	 * localtimeUpdate takes characters 8 to 12 of this pattern, the hour and minute; at 09:30 that
	 * is "0930", which becomes the integer 930.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	private boolean showMenu=false;
	/**
	 * Keeps localtimeUpdate looping; it is cleared by the back button, the back key, backToMain
	 * and onDestroy.
	 */
	private boolean isSyncTime=true;
	/**
	 * Replaced in onCreate by the list held in Commend and handed to resolutionAdapter, so
	 * selection flags set on its items show after notifyDataSetChanged.
	 */
	private List<GraphicItem> recordResolutiondatalist=new ArrayList<GraphicItem>();
	private Context context;
	private boolean isShowFenbianlist=false;
	public int touchCount=1;
	/**
	 * When non-zero, RecodtimeUpdate wraps its counter back to 1 after this many seconds; with 3
	 * the shown seconds run 1, 2, 3, 1.
	 */
	private int RecodTimeDevide=0;
	/**
	 * Blocks a second start request while one RecordThread is running; record() and case 3 result
	 * 1 set it, and every RecordThread clears it when it ends.
	 */
	private boolean isLock=false;
	private Object object=new Object();
	/**
	 * Elapsed record seconds; isRecord and isRecordDeal9 set the starting value and
	 * RecodtimeUpdate adds one per second.
	 */
	private int time=0;
	private boolean isRecordIng=false;
	/**
	 * True between onResume and onPause; the back key and backToMain stop playback only while it
	 * is true.
	 */
	private boolean isFontActivity=false;
	/**
	 * Lets only one case 3 result -9 run its stop and status poll; case 5 clears it once the poll
	 * has answered.
	 */
	private boolean isDeal9=false;
	/**
	 * reOpenThread adds one every 300 ms and posts 313 when it reaches exactly 34, about 10.2 s
	 * (34 × 300 ms) after the loop starts, so the exit is posted once.
	 */
	private int disconnectTime=0;
	/**
	 * Set in onPause to end the reOpenThread loop.
	 */
	private boolean rebreak=false;
	/**
	 * TVON and soundON mirror the device's tv and sound_indicator settings; case 314 loads them,
	 * and tvThread and AudioThread flip them only when the device answers status 0, which decides
	 * the value the next toggle sends.
	 */
	private boolean TVON=false;
	private boolean soundON=false;
	/**
	 * Non-cancelable blank dialog shown on case 3 results -30 and -34; results -32 and -33 and
	 * case 312 dismiss it.
	 */
	private Dialog oneKey_dialog;
	String tempH264File=Environment.getExternalStorageDirectory()+"/temp.h264";
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may change views; each what code below is one kind of update.
	 */
	Handler UiHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 -1 shows not recording; 0 or more shows recording with the counter starting at
			// arg1. SocketReceiver's StatusChange and getRecordStatus post this case.
			case 0:// 摄像机录像状态
				if (msg.arg1 == -1) {
					noRecord();
				} else if (msg.arg1 > -1) {
					isRecord(msg.arg1);
				}
				break;
			// arg1 is the audio state and arg2 the index of the resolution item to select; arg2
			// must be a valid index into recordResolutiondatalist or get throws.
			case 1:// 摄像机录音状态
				if(msg.arg1==0){
					noAudio();
				}else if(msg.arg1>0){
					isAudio();
				}
				
				int curr=msg.arg2;
				for(int i=0;i<recordResolutiondatalist.size();i++){
					recordResolutiondatalist.get(i).setSelect(false);
				}
				GraphicItem selectItem = recordResolutiondatalist.get(curr);
				selectItem.setSelect(true);
				resolutionAdapter.notifyDataSetChanged();
				break;
			// Result of an operation that showed loadingDialog; 0 shows success, each listed code
			// shows its own string resource, and any other code, such as the 2 or 4 the threads
			// use for no reply, shows failure.
			case 2://异步操作结果
				loadingDialog.dismiss();
				if(msg.arg1==0){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_success)).show();
				}else if(msg.arg1==-26){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.no_sd_card)).show();
				}else if(msg.arg1==-11){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.card_full)).show();
				}else if(msg.arg1==-36){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.card_error)).show();
				}else if(msg.arg1==-37){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.card_error_format)).show();
				}else if(msg.arg1==10){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_needstop)).show();
				}else if(msg.arg1==-3){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.SDCard_Error)).show();
				}else{
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_fail)).show();
				}
				break;
			case 3://远程接口监听
				// arg1 is ParseXml's value for the socket payload, or 6 when SocketReceiver got a
				// HeartBeat broadcast.
				int result=msg.arg1;
				Log.d(TAG, "result:"+result);
				if(result==1){//开始录像
					// The start request goes out only when no record request is in flight;
					// RecordThread clears isLock when it finishes.
					if(!isLock){
						isLock=true;
						new RecordThread(true,false,true,false).start();
					}
				}else if(result==2){//停止录像
					// A stop request does not check or set isLock.
					new RecordThread(false,false,true,false).start();
				}else if(result==3){//网络不通，断开连接
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.disconnect)).show();
					backToMain();
				}else if(result==6){
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.disconnect)).show();
					backToMain();
				}else if(result==-25){//电池电量变化通知
					new Thread(new batteryLevelThread()).start();
				}else if(result==-11){//SD卡满
					// Inside this branch isRecordVideo is true, so the first argument is false and
					// the thread sends a stop request without a result toast.
					if(isRecordVideo){
						new RecordThread(isRecordVideo?false:true, false, true, false).start();
					}
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.sdcardfull)).show();
				}
				else if(result==-30){
					// Records the state, shows the blocking dialog, marks not recording and stops
					// playback; results -31, -32 or -33 later restart playback.
					isRecordIng=isRecordVideo;
					oneKey_dialog = new Dialog(context,R.style.LodingDialog);
					oneKey_dialog.setContentView(R.layout.dialog_empty);
	        		oneKey_dialog.setCanceledOnTouchOutside(false);
					oneKey_dialog.setCancelable(false);
					oneKey_dialog.show();
					noRecord();
					stopVideo();
					
				}
				else if(result==-31){
					// Playback restarts now, and 500 ms later case 311 shows recording and
					// re-reads the device state.
					startVideo();
					new Thread(){
						public void run() {
							try{
								Thread.sleep(500);
								UiHandler.sendEmptyMessage(311);
							}catch(InterruptedException e) {
								e.printStackTrace();
							}
							
						};
					}.start();
					
				}
				else if(result==-32 || result==-33){
					// This handler runs on the UI thread, so noRecord's runOnUiThread body runs at
					// once and isRecordVideo is already false at the next check; for -33 the
					// RecordThread therefore sends a start request.
					noRecord();
					if(result==-33){
						new RecordThread(isRecordVideo?false:true, false, true, false).start();
					}
					stopVideo();
					startVideo();
					// oneKey_dialog exists only after an earlier -30 or -34 message.
					if(oneKey_dialog!=null){
						oneKey_dialog.cancel();
					}
				}else if(result==-34){
					// Only while recording: shows the blocking dialog and sends a stop request,
					// since the first argument works out to false.
					if(isRecordVideo){
						oneKey_dialog = new Dialog(context,R.style.LodingDialog);
						oneKey_dialog.setContentView(R.layout.dialog_empty);
		        		oneKey_dialog.setCanceledOnTouchOutside(false);
						oneKey_dialog.setCancelable(false);
						oneKey_dialog.show();
						new RecordThread(isRecordVideo?false:true, false, true, true).start();
					}
				}else if(result==-9){
					// Stops playback and polls the device with getRecordStatus2, which keeps
					// retrying and finally posts case 5; isDeal9 drops any further -9 until then.
					if(!isDeal9){
						isDeal9=true;
						Log.d(TAG, "tag:机器卡，会录像");
						stopVideo();
						getRecordStatus2();
					}
				}
				break;
			case 4: //隐藏
				// Posted by the 10 s timer that onTouchStart schedules; it hides the menu just as
				// a second tap does.
				menuLayout.setVisibility(View.GONE);
				if(isRecordVideo){
					record_flag_2.setVisibility(View.VISIBLE);
				}
				showMenu=false;
				timer.cancel();
				//改变可视区域代码块
				if(isShowFenbianlist){
					fenbianlv_list_layout.setVisibility(View.GONE);
					isShowFenbianlist=false;
				}
				break;
			case 5:
				// Same decision as case 0, but isRecordDeal9 starts no blinker; it also restarts
				// playback and allows the next -9.
				if(msg.arg1==-1){
					noRecord();
				}else if(msg.arg1>-1){
					isRecordDeal9(msg.arg1);
				}
				startVideo();
				isDeal9=false;
				break;
			case 311:
				// Shows recording with the counter at 1; the thread then waits 2 s, clears
				// isRecordVideo so the counter and blinker loops end, and 1 s later
				// getRecordStatus posts case 0, which restarts them from the device's answer.
				isRecord(1);
				new Thread(){
					public void run() {
						try {
							Thread.sleep(2000);
							isRecordVideo=false;
							Thread.sleep(1000);
							getRecordStatus();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				}.start();
				break;
			case 312:
				// Assumes oneKey_dialog has already been created by a -30 or -34 result.
				oneKey_dialog.cancel();
				break;
				
			case 313: //10秒后自动退出
				backToMain();
				break;
			case 314: //设备设置状态
				// Sent by getResolutionListThread; only the item whose name equals the device
				// value is selected, and other items keep their current flags.
				String curRe=msg.getData().getString("vv");
				for(int i=0;i<recordResolutiondatalist.size();i++){
					if(curRe.equals(recordResolutiondatalist.get(i).getName())){
						recordResolutiondatalist.get(i).setSelect(true);
						break;
					}
				}
				resolutionAdapter.notifyDataSetChanged();
				
				String tv=msg.getData().getString("tv");
				// Comparing from the constant means a missing value counts as off.
				if("ON".equals(tv)){
					TVON=true;
					menu_TV_text.setTextColor(Color.parseColor("#58ACF3"));
				}else{
					TVON=false;
					menu_TV_text.setTextColor(Color.parseColor("#FDFEFF"));
				}
				
				String sound=msg.getData().getString("sound");
				if("ON".equals(sound)){
					soundON=true;
					menu_luyin_text.setTextColor(Color.parseColor("#58ACF3"));
				}else{
					soundON=false;
					menu_luyin_text.setTextColor(Color.parseColor("#FDFEFF"));
				}
				
				
				
				break;
				
			case 1022:
				// Hides the menu without cancelling the auto-hide timer.
				menuLayout.setVisibility(View.GONE);
				showMenu=false;
				break;
			case 1023:
				// Counter seconds from RecodtimeUpdate, shown through gettimeStr in both time
				// views; the top icon turns red while ticks arrive.
				int time=msg.arg1;
				String nowTime=gettimeStr(time);
				player_luxiang_time.setText(nowTime);
				record_flag_time2.setText(nowTime);
				player_icon.setImageResource(R.drawable.top_icon_red);
				break;
			case 1024:
				int datetime=msg.arg1;
				// Pads the HHmm number to four digits and inserts a colon: 930 becomes "0930" and
				// then "09:30", and 5 becomes "00:05".
				String temp=String.valueOf(datetime);
				int length=4-temp.length();
				for(int i=0;i<length;i++){
					temp="0"+temp;
				}
				player_time.setText(temp.substring(0,2)+":"+temp.substring(2));
				break;
				
			case 1025:
				int level=msg.arg1;
				// Levels 0 to 5 select the battery drawables in reverse order; any other value
				// leaves the icon as it is.
				if(level==0){
					player_battery.setImageResource(R.drawable.battery_4);
				}else if(level==1){
					player_battery.setImageResource(R.drawable.battery_3);
				}else if(level==2){
					player_battery.setImageResource(R.drawable.battery_2);
				}else if(level==3){
					player_battery.setImageResource(R.drawable.battery_1);
				}else if(level==4){
					player_battery.setImageResource(R.drawable.battery_0);
				}else if(level==5){
					player_battery.setImageResource(R.drawable.battery_empty);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Counts disconnectTime up every 300 ms until onPause sets rebreak, posting 313 once when the
	 * count reaches 34.
	 */
	class reOpenThread extends Thread{
		@Override
		public void run() {
			Log.d(TAG, "--------------------reOpenThread run -----------------------");
			while(!rebreak){
				if(disconnectTime==34){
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
	
	/**
	 * Toggles main_record_flag2 every second while recording, giving 1 s visible and 1 s hidden;
	 * its own time field only tracks the blink phase and shadows the activity's counter.
	 */
	class recordImgThread extends Thread{
			int time=0;
			@Override
			public void run() {
				while(isRecordVideo){
						if(time==0){
							time=1;
							runOnUiThread(new Runnable() {
								public void run() {
									main_record_flag2.setVisibility(View.VISIBLE);
								}; 
							});
						}else{
							time=0;
							runOnUiThread(new Runnable() {
								public void run() {
									main_record_flag2.setVisibility(View.GONE);
								}; 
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
	
	/**
	 * Stores the integer ParseXml returns into RecodTimeDevide for RecodtimeUpdate to wrap on.
	 */
	class RecordTimeDevideThread extends Thread{
		@Override
		public void run() {
			
			String result = "";
			ParseXml p = new ParseXml();
			int v = p.readStringXmlOut(result);
			RecodTimeDevide=v;
		}
	}
	
	/**
	 * Posts the integer ParseXml returns as the case 1025 battery level.
	 */
	class batteryLevelThread extends Thread{
		@Override
		public void run() {
			
			String result = "";
			ParseXml p = new ParseXml();
			int v = p.readStringXmlOut(result);
			
			Message msg=new Message();
			msg.what=1025;
			msg.arg1=v;
			UiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the current hour and minute, then sleeps 60 s, so the shown clock can trail real time
	 * by up to a minute.
	 */
	class localtimeUpdate extends Thread{
		@Override
		public void run() {
			while(isSyncTime){
				int hour =Integer.valueOf(sdf.format(new Date()).substring(8,12));
				Message msg=new Message();
				msg.what=1024;
				msg.arg1=hour;
				UiHandler.sendMessage(msg);
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds one to the shared counter each second, wrapping per RecodTimeDevide, and posts it as
	 * case 1023; the loop ends within a second of isRecordVideo going false.
	 */
	class RecodtimeUpdate extends Thread{
		@Override
		public void run() {
			while(isRecordVideo){
				time++;
				if(RecodTimeDevide!=0 && time==RecodTimeDevide+1){
					time=1;
				}
				Message msg=new Message();
				msg.what=1023;
				msg.arg1=time;
				UiHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 11 and 22 from the settings or file screens close the player; any other
		// result returns here, where onResume restarts playback.
		switch (resultCode) {
		case 11:
			Log.d(TAG, "finish ---   onActivityResult 11");
			finish();
			break;
		case 22:
			Log.d(TAG, "finish ---   onActivityResult 22");
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before setupView looks up views and before initPlayerView adds
        // the display to its frame.
        setContentView(R.layout.main_surface);
        setupView();
        initPlayerView();
        
        
        
        // Commend.init runs before its list is read so the adapter gets the filled resolution
        // list.
        Commend.init();
        recordResolutiondatalist=Commend.recordResolutiondatalist;
        resolutionAdapter=new LeftBarListAdapter(PlayerActivity.this,recordResolutiondatalist);
        fenbianlv_list.setAdapter(resolutionAdapter);
        
        new Thread(new localtimeUpdate()).start();
        screen=GestureUtils.getScreenPix(this);
        
        // Restores the brightness the scroll gesture saved; an empty or missing value keeps the
        // window default.
        String playerScreenBrightness= Utils.getValueFromPrefrence(context, "playerScreenBrightness");
        if(playerScreenBrightness!=null && !"".equals(playerScreenBrightness)){
        	WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness =Float.valueOf(playerScreenBrightness);
                getWindow().setAttributes(lp);
        }
        liveAPI = liveRtsp.getInstance();
    }

	@Override
	public void onResume() {
		// Each resume creates and registers a new SocketReceiver, which onPause unregisters, then
		// starts playback.
		liveAPI.setCallBack(this); //传回视频回调接口
		isFontActivity=true;
        socketReceiver=new SocketReceiver();
        IntentFilter socketIntentFilter=new IntentFilter();
        socketIntentFilter.addAction(SOCKER_RCV);
        registerReceiver(socketReceiver, socketIntentFilter);
		
		startVideo();

		super.onResume();
	}
	
	private void initPlayerView(){
		// The display view sits in the surface frame, where its touches reach onTouchStart.
		_displayManager = new xDisplayManagerView(context, null);
		((FrameLayout) findViewById(R.id.player_surface_frame)).addView(_displayManager);
		_displayManager.setLayout(1);//LAYOUT.LAYOUT_1*1
		_displayManager.setDisplayNum(1);
		_displayManager.setOnDisplayManagerViewListener(PlayerActivity.this);
		_displayManager.setExclusive(true); 
	}

	/**
	 * Each call starts playback on a new thread, so a start and a stop issued close together can
	 * reach liveAPI in either order.
	 */
	public void startVideo() {
		Log.d(TAG, "---------startVideo---------");
		new Thread(new startThread("rtsp://192.168.1.254/xxxx.mov")).start();
	}
	
	/**
	 * The display is cleared on the calling thread before the stop runs on its own thread.
	 */
	public void stopVideo(){
		Log.d(TAG, "---------stopVideo---------");
		_displayManager.currentDisplay().clear();   
		new Thread(new stopThread()).start();
	}
	
	class startThread implements Runnable {
		String rstpUrl;
		
		public startThread(String rtspUrl) {
			this.rstpUrl=rtspUrl;
		}
		
		public void run() {
			// The URL is passed as bytes in the platform's default charset.
			liveAPI.StartVideo(rstpUrl.getBytes());
		}
	}
	
	
	class stopThread implements Runnable {
		public void run() {
			liveAPI.stopVideoPlay();
		}
	}
	


	@Override
	public void RespPlaySuccess(int result) {
	}
	@Override
	public void RespPlayFail(int result) {
	}

	@Override
	public void RespVideoDate(TQFrameInfo frameInfo) {
	}

    /**
     * Caches the screen size, keeps the screen on, reads the music stream volume and binds the
     * views and their click handlers.
     */
    private void setupView() {
    	
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		
		Width=dm.widthPixels;
		Height=dm.heightPixels;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
     		            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        
        audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);    
		maxVolume = audiomanage.getStreamMaxVolume( AudioManager.STREAM_MUSIC ); //获取系统最大音量 
		currentVolume = audiomanage.getStreamVolume( AudioManager.STREAM_MUSIC ); //获取当前值   

		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		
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
				// Stops the clock loop and playback before finishing.
				isSyncTime=false;
					stopVideo();
					Log.d(TAG, "finish ---   backBtn Onclick");
					finish();
			}
		});
		
		
		menu_TV=(LinearLayout) findViewById(R.id.menu_TV);
		menu_fenbian=(LinearLayout) findViewById(R.id.menu_fenbian);
		menu_setting = (LinearLayout) findViewById(R.id.menu_setting);
		menu_luyin=(LinearLayout) findViewById(R.id.menu_luyin);
		menu_luyin_text=(TextView) findViewById(R.id.menu_luyin_text);
		menu_TV_text=(TextView) findViewById(R.id.menu_TV_text);
		menu_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFenbianmenu();
				// Settings open only when not recording; playback stops first, and a result of 11
				// or 22 from that screen closes this one.
				if(!isRecordVideo){
						stopVideo();
					Intent intent=new Intent(context,DeviceSettingActivity.class);
					Bundle bundle=new Bundle();
					String currWifi=WiFiUtil.getConnectedSSID(context);
					// The SSID's first and last characters are cut off before it is passed as
					// "divicename"; an SSID shorter than two characters would throw here.
					bundle.putString("divicename", currWifi.substring(1, currWifi.length()-1));
					intent.putExtras(bundle);
					startActivityForResult(intent,2);	
				}else{
					xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_needstop)).show();
				}
			}
		});
		
		fenbianlv_list_layout=(LinearLayout) findViewById(R.id.fenbianlv_list_layout);
		fenbianlv_list=(ListView) findViewById(R.id.fenbianlv_list);
		menu_fenbian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isShowFenbianlist){
					fenbianlv_list_layout.setVisibility(View.VISIBLE);
					isShowFenbianlist=true;
				}else{
					fenbianlv_list_layout.setVisibility(View.GONE);
					isShowFenbianlist=false;
				}
			}
		});
		
		fenbianlv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen item is marked locally before the device replies, and the mark stays
				// whatever the device answers.
				for(int i=0;i<recordResolutiondatalist.size();i++){
					recordResolutiondatalist.get(i).setSelect(false);
				}
				GraphicItem selectItem = recordResolutiondatalist.get(position);
				selectItem.setSelect(true);
				resolutionAdapter.notifyDataSetChanged();
				new Thread(new updateResoStatus(selectItem.getName())).start();
			}
		});
		
		// Fed only by onTouchEvent; its scroll handling changes window brightness.
		gestureDetector=new GestureDetector(this, onGestureListener);
		screen=GestureUtils.getScreenPix(this);
		main_record_flag2 = (ImageView) findViewById(R.id.main_record_flag2);
		
		
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);  
	}

	public void setFenbianmenu(){
		if(isShowFenbianlist){
			fenbianlv_list_layout.setVisibility(View.GONE);
			isShowFenbianlist=false;
		}
	}
	
	SocketReceiver socketReceiver;
	
	
	
	GestureDetector.OnGestureListener onGestureListener=new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			
			// Only scrolls with almost no sideways movement change brightness. Each step is 0.02;
			// the first step from the system default sets 0.5. Above 0.98 snaps to 0.98, otherwise
			// 0.02 is added, so 0.97 becomes 0.99 and 0.99 becomes 0.98.
			if(distanceX>-1 && distanceX<1){
				if(distanceY>1){// up
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					if(lp.screenBrightness==WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE){
						lp.screenBrightness = (float) 0.5;
					}else{
						
						if(lp.screenBrightness>0.98){
							lp.screenBrightness = (float) 0.98;
						}else{
							lp.screenBrightness = (float) (lp.screenBrightness+0.02);
						}
					}
					getWindow().setAttributes(lp);
					Utils.setValueToPrefrence(context, "playerScreenBrightness", String.valueOf(lp.screenBrightness));
				}else if(distanceY<-1){//down
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					if(lp.screenBrightness==WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE){
						lp.screenBrightness = (float) 0.5;
					}else{
						// Going down mirrors this: below 0.02 snaps to 0.02, so 0.03 becomes 0.01
						// and 0.01 becomes 0.02. Every step is saved and read back in onCreate.
						if(lp.screenBrightness<0.02){
							lp.screenBrightness = (float) 0.02;
						}else{
							lp.screenBrightness = (float) (lp.screenBrightness-0.02);
						}
					}
					getWindow().setAttributes(lp);
					Utils.setValueToPrefrence(context, "playerScreenBrightness", String.valueOf(lp.screenBrightness));
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};
	
	
	
	private GestureUtils.Screen screen;// 屏幕分辨率
	/**
	 * Reads the system brightness setting, and returns 0 if the read throws.
	 */
	public int getScreenBrightness() {
		int nowBrightnessValue = 0;
		ContentResolver resolver = getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
  
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	// Ends the localtimeUpdate loop.
    	isSyncTime=false;
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
    	// Stops reOpenThread and playback; any exception from unregistering the receiver is
    	// ignored.
    	rebreak=true;
    	isFontActivity=false;
    	Log.d(TAG, "onPause");
    	stopVideo();
    	try {
    		unregisterReceiver(socketReceiver);
		} catch (Exception e) {
		}
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// With the screen off it sets SocketService.isHidden and finishes; with it on it finishes
    	// only when the app is not in the foreground. Utils.reConnectBack runs in both cases.
    	PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		Log.d(TAG, "onStop---"+isScreenOn);
		if(!isScreenOn){
	        SocketService.isHidden=true;
	        finish();
		}else{
			if(!Utils.isAppOnForeground(this)){
				finish();
			}
		}
		Utils.reConnectBack(this);
    }
    
	public static String millisToString(long millis) {
	    boolean negative = millis < 0;
	    millis = Math.abs(millis);

	    // Example: 3,725,000 ms gives 1:02:05, 65,000 ms gives 1:05, and a negative input gets a
	    // leading minus; millis holds whole hours by the check below.
	    millis /= 1000;
	    int sec = (int) (millis % 60);
	    millis /= 60;
	    int min = (int) (millis % 60);
	    millis /= 60;
	    int hours = (int) millis;

	    String time;
	    DecimalFormat format = (DecimalFormat)
	            NumberFormat.getInstance(Locale.US);
	    format.applyPattern("00");
	    if (millis > 0) {
	        time = (negative ? "-" : "") + hours + ":" + format.format(min)
	                + ":" + format.format(sec);
	    } else {
	        time = (negative ? "-" : "") + min + ":" + format.format(sec);
	    }
	    return time;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key without calling super. Back while in front stops playback,
		// starts CheckOneKeyFile only when not recording, and finishes; back while not in front
		// only stops the clock loop.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.d(TAG, "isFontActivity:"+isFontActivity);
				isSyncTime=false;
				if(isFontActivity){
					stopVideo();
					if(!isRecordVideo){
						new Thread(new CheckOneKeyFile(context)).start();
					}
					Log.d(TAG, "finish ---   KEYCODE_BACK");
					finish();
				}
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * Waits 3 s, then sends the phone's time to the device as date and time joined by "$", in the
	 * form yyyy-MM-dd$HH:mm:ss.
	 */
	class SetTimeThread extends Thread{
		public void run() {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
			HttpUtils.submitGetData(HttpUtils.setDeviceDateTime+time.split(" ")[0]+"$"+time.split(" ")[1]);
		};
	}
	
	class StopRecordThread extends Thread{
		@Override
		public void run() {
			// Sends the stop request only while recording, after stopping playback on this thread.
			if(isRecordVideo){
				stopVideo();
				HttpUtils.submitGetData(HttpUtils.RecordStop);
			}
		}
	}
	/**
	 * Turns SocketService broadcasts into UiHandler messages: RcvStr content is parsed into a case
	 * 3 result, HeartBeat posts case 3 with 6, and StatusChange posts case 0.
	 */
	class SocketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SOCKER_RCV))// 这里进行对应action的分析处理
			{
				String url= intent.getExtras().getString("action");
				if(url.equals("RcvStr")){
					String strContent = intent.getExtras().getString("content");
					ParseXml p = new ParseXml();
					int v = p.readStringXmlOut(strContent);
					Message me = new Message();
					Log.i(TAG, "----------------:"+strContent);
					//3表示Socket通信接收到xml 
					me.what = 3;
					me.arg1 = v;
					UiHandler.sendMessage(me);
				}else if(url.equals("HeartBeat")){
					Message me = new Message();
					me.what = 3;
					me.arg1 = 6;
					UiHandler.sendMessage(me);
				}else if(url.equals("StatusChange")){
					// Status 0 posts arg1 1 (recording, counter from 1); any other value,
					// including the default 1 when the extra is missing, posts -1 (not recording).
					int statuValue=intent.getIntExtra("status", 1);
					Log.i(TAG, "------------StatusChange----:"+statuValue);
					
					Message me = new Message();
					me.what = 0;
					if(statuValue==0){
						me.arg1=1;
					}else{
						me.arg1 = -1;
					}
					UiHandler.sendMessage(me);
				}
			}
		}

    }
	
	
	@Override
	public void onTouchStart() {
		
		Log.i("info", "onTouchStart");
		
		// Acts only on every second call. touchCount alternates between 1 and 2, and the menu
		// toggles when it is 2.
		if(touchCount==2){
			if(!showMenu){
				Log.i("info", "VISIBLE");
				menuLayout.setVisibility(View.VISIBLE);
				if(isRecordVideo){
					record_flag_2.setVisibility(View.GONE);
				}
				showMenu=true;
				// A new daemon timer is made each time the menu opens; after 10 s it posts case 4
				// to hide the menu unless the next tap cancels it first.
				timer = new Timer(true);
				timer.schedule(new TimerTask() {
				    public void run() {
				    	Message message=new Message();
				    	message.what=4;
				    	UiHandler.sendMessage(message);
				     }
				   }, 10*1000);
			}else{
				Log.i("info", "GONE");
				menuLayout.setVisibility(View.GONE);
				if(isRecordVideo){
					record_flag_2.setVisibility(View.VISIBLE);
				}
				showMenu=false;
				timer.cancel();
				//改变可视区域代码块
				if(isShowFenbianlist){
					fenbianlv_list_layout.setVisibility(View.GONE);
					isShowFenbianlist=false;
				}
			}
			touchCount=1;
		}else{
			touchCount++;
		}
		
		
		
	}
	
	private Timer timer;
	/**
	 * Reads resolution, tv and sound_indicator from the device and posts case 314. Nothing is
	 * posted when the resolution reply is empty, and a failure parsing any of the three replies
	 * drops the whole update.
	 */
	class getResolutionListThread extends Thread{
		@Override
		public void run() {
			String jsonStr=HttpUtils.submitGetData(HttpUtils.GetSetting+"video_resolution");
			String tvStr=HttpUtils.submitGetData(HttpUtils.GetSetting+"tv");
			String soundStr=HttpUtils.submitGetData(HttpUtils.GetSetting+"sound_indicator");
			if(!"".equals(jsonStr)){
				try {
					String value=JSONObject.parseObject(jsonStr).getString("value");
					Message meg=new Message();
					Bundle db=new Bundle();
					db.putString("vv", value);
					db.putString("tv", JSONObject.parseObject(tvStr).getString("value"));
					db.putString("sound", JSONObject.parseObject(soundStr).getString("value"));
					meg.setData(db);
					meg.what=314;
					UiHandler.sendMessage(meg);
				} catch (Exception e) {

				}
			}
		}
	}
	
	class updateResoStatus extends Thread{
		String setStr="";
		public updateResoStatus(String str) {
			this.setStr=str;
		}
		@Override
		public void run() {
			// Fills the parameter and value placeholders of the settings request; the reply is not
			// checked.
			HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**","video_resolution").replace("**Value**",setStr));
		}
	}
	
	/**
	 * Queries the device's record state on a new thread and posts case 0.
	 */
	private void getRecordStatus(){
		new Thread(){
			@Override
			public void run() {
				String reply = "";
				Message msg=new Message();
				msg.what=0;
				msg.arg1=-1;
				reply = HttpUtils.submitGetData(HttpUtils.isOnRecord);
				JSONObject robj = JSONObject.parseObject(reply);
				int v = robj==null ? -1 : robj.getIntValue("value");
				// A device value of 0 becomes arg1 0, which case 0 shows as recording from 0 s.
				// Any other value, or an empty reply, is reported as not recording.
				if(v>=0){
					if(v==0){
						msg.arg1=0;
					}
				}
				UiHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Waits 800 ms, then asks the device whether it is recording and posts case 5 with 0 or -1.
	 */
	private void getRecordStatus2(){
		new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				msg.what=5;
				msg.arg1=-1;
				String reply = HttpUtils.submitGetData(HttpUtils.isOnRecord);
				JSONObject robj = JSONObject.parseObject(reply);
				int v = robj==null ? -1 : robj.getIntValue("value");
				// A negative value schedules another query 800 ms later, which posts case 5 in
				// this one's place. An empty reply posts -1 at once.
				if(v<0 && robj!=null){
					Log.i("getRecordStatus", "getRecordStatus:"+v);
					getRecordStatus2();
					return;
				}else{
					if(v==0){
						msg.arg1=0;
					}
				}
				UiHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Posts case 1 only when the parsed map holds both key 2007, used as audio state, and key
	 * 2002, used as the resolution index.
	 */
	private void getAudioStatus(){
		new Thread(){
		
			@Override
			public void run() {
				String xml = "";
				Log.i("AudioStatus", xml);
				ParseXml p = new ParseXml();
				
				Map<Integer, Integer> map=p.parse(xml);
				Log.i("AudioStatus",map+"---");
				Integer v=map.get(2007);
				Integer v2=map.get(2002);//当前分辨率
				
				if(v!=null && v2!=null){
					Message msg=new Message();
					msg.what=1;
					msg.arg1=v;
					msg.arg2=v2;
					UiHandler.sendMessage(msg);
				}
				
			}
		}.start();
	}
	
	/**
	 * Opens the file screen only when not recording, stopping playback first and passing the
	 * connected SSID.
	 */
	public void liveplayback(View v) {
		setFenbianmenu();
		if(!isRecordVideo){
				stopVideo();
				Intent intent=new Intent(context,DownLoadFileActivity.class);
				intent.putExtra("currSSIDddd", WiFiUtil.getConnectedSSID(context));
				startActivityForResult(intent,1);
			
		}else{
			xToast.makeText(PlayerActivity.this, getResources().getString(R.string.tip_setting_needstop)).show();
		}
	}
	
	
	public void record(View v) {
		// Only when no record request is in flight. Starting while any DownloadManager is busy
		// asks first, and confirming sets shutDownAll on each busy one. The first RecordThread
		// argument is !isRecordVideo, taken when the thread is created.
		if(!isLock){
			if(!isRecordVideo){
				if(!DownloadManager1.isDownloading && !DownloadManager2.isDownloading && !DownloadManager3.isDownloading && !DownloadManager4.isDownloading){
					isLock=true;
					setFenbianmenu();
					initDialog();
					loadingDialog.show();
					new RecordThread(isRecordVideo?false:true, true, true, false).start();
				}else{
					Utils.alertDownloadingDialog(PlayerActivity.this,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(DownloadManager1.isDownloading){
								DownloadManager1.shutDownAll=true;
							}
							if(DownloadManager2.isDownloading){
								DownloadManager2.shutDownAll=true;
							}
							if(DownloadManager3.isDownloading){
								DownloadManager3.shutDownAll=true;
							}
							if(DownloadManager4.isDownloading){
								DownloadManager4.shutDownAll=true;
							}
							
							isLock=true;
							setFenbianmenu();
							initDialog();
							loadingDialog.show();
							new RecordThread(isRecordVideo?false:true, true, true, false).start();
						}
					});
				}
			}else{
				isLock=true;
				setFenbianmenu();
				initDialog();
				loadingDialog.show();
				new RecordThread(isRecordVideo?false:true, true, true, false).start();
			}
		}
	}
	
	/**
	 * Shows the wait dialog that case 2 dismisses when tvThread reports.
	 */
	public void tvclick(View v){
		setFenbianmenu();
		initDialog();
		loadingDialog.show();
		new tvThread().start();
	}
	
	class tvThread extends Thread{
		@Override
		public void run() {
			// v1 stays 4, shown as failure by case 2, unless the device answers status 0; TVON
			// picks whether OFF or ON is sent.
			int v1=4;
			if(TVON){
				String result=HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**","tv").replace("**Value**","OFF"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj!=null){
					if(robj.getIntValue("status")==0){
						v1=0;
						TVON=false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								menu_TV_text.setTextColor(Color.parseColor("#FDFEFF"));
							}
						});
					}
				}
			}else{
				String result=HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**","tv").replace("**Value**","ON"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj!=null){
					if(robj.getIntValue("status")==0){
						v1=0;
						TVON=true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								menu_TV_text.setTextColor(Color.parseColor("#58ACF3"));
							}
						});
					}
				}
			}
			
			
			Message msg=new Message();
			msg.what=2;
			msg.arg1=v1;
			UiHandler.sendMessage(msg);
			
		}
	}
	
	
	/**
	 * Shows the wait dialog that case 2 dismisses when AudioThread reports.
	 */
	public void audio(View v){
		setFenbianmenu();
		initDialog();
		loadingDialog.show();
		new AudioThread().start();
	}
	
	class AudioThread extends Thread{
		@Override
		public void run() {
			// Same flow as tvThread for sound_indicator, driven by soundON.
			int v1=4;
			if(soundON){
				String result=HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**","sound_indicator").replace("**Value**","OFF"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj!=null){
					if(robj.getIntValue("status")==0){
						v1=0;
						soundON=false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								menu_luyin_text.setTextColor(Color.parseColor("#FDFEFF"));
							}
						});
					}
				}
			}else{
				String result=HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**","sound_indicator").replace("**Value**","ON"));
				JSONObject robj = JSONObject.parseObject(result);
				if(robj!=null){
					if(robj.getIntValue("status")==0){
						v1=0;
						soundON=true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								menu_luyin_text.setTextColor(Color.parseColor("#58ACF3"));
							}
						});
					}
				}
			}
			
			
			Message msg=new Message();
			msg.what=2;
			msg.arg1=v1;
			UiHandler.sendMessage(msg);
		}
	}
	
	class ModeThread extends Thread{
		private int mode;
		
		public ModeThread(int mode) {
			this.mode=mode;
		}
		
		@Override
		public void run() {
			stopVideo();
			if(mode==1){
			}
		}
	}
	
	/**
	 * Shows the wait dialog, then CaptrueThread posts the device's status to case 2.
	 */
	public void capture(View v) {
			Log.d(TAG, "拍照");
			setFenbianmenu();
			 initDialog();
			loadingDialog.show();
			new CaptrueThread().start();
	}

	class CaptrueThread extends Thread{
		@Override
		public void run() {
			String result=HttpUtils.submitGetData(HttpUtils.Captrue);
			Log.d(TAG, "拍照 checkvalue:"+result);
			
			JSONObject robj = JSONObject.parseObject(result);
			// An empty reply gives 4, which case 2 shows as failure, as in tvThread.
			int status = robj==null ? 4 : robj.getIntValue("status");
			
			Message msg=new Message();
			msg.what=2;
			msg.arg1=status;
			UiHandler.sendMessage(msg);
		}
	}
	
	public void leftSubOnclick(View v) {
		xToast.makeText(PlayerActivity.this, v.getId()+" Onclick").show();
	}
	
    public void initDialog(){
    	// Builds a new dialog on each call and replaces the field, so case 2 dismisses the one
    	// built most recently.
    	loadingDialog=new ProgressDialog(context);
    	loadingDialog.setMessage(context.getResources().getString(R.string.operation_wait));
    	loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	loadingDialog.setCancelable(false);
    	loadingDialog.setCanceledOnTouchOutside(false);
    }
	
	private void isRecord(int time) {
		this.time=time;
		// A counter and a blinker start only if none runs, with isRecordVideo already true when
		// they check it. Both stop only when isRecordVideo goes false.
		if(!isRecordVideo){
			isRecordVideo=true;
			new Thread(new RecodtimeUpdate()).start();
			new Thread(new recordImgThread()).start();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player_luxiang.setImageResource(R.drawable.luxiang_press);
				isRecordVideo=true;
				if(!showMenu){
					record_flag_2.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Same as isRecord, but starts only the counter thread and no blinker.
	 */
	private void isRecordDeal9(int time) {
		this.time=time;
		if(!isRecordVideo){
			isRecordVideo=true;
			new Thread(new RecodtimeUpdate()).start();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player_luxiang.setImageResource(R.drawable.luxiang_press);
				isRecordVideo=true;
				if(!showMenu){
					record_flag_2.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void noRecord() {
		// The flag and views change on the UI thread; called from another thread, isRecordVideo
		// stays true until that runnable runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player_luxiang.setImageResource(R.drawable.luxiang_none);
				isRecordVideo=false;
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
				isRecordAudio=true;
				menu_luyin_image.setImageResource(R.drawable.menu_luyin_red);
			}
		});
	}
	
	private void noAudio() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isRecordAudio=false;
				menu_luyin_image.setImageResource(R.drawable.menu_luyin);
			}
		});
	}
	
	/**
	 * Waits 500 ms, sends a start or stop request and reads its status, where 2 stands for no
	 * reply. A successful start calls isRecord(0); a successful stop clears isRecordVideo at once
	 * on this thread and calls noRecord. isPlay adds 500 ms before reporting, isShowResult posts
	 * case 2, and isLock is cleared last.
	 */
	class RecordThread extends Thread{
		boolean isShowResult=true;
		boolean isRecord=true;
		boolean isPlay=true;
		boolean isDownloadFile=false;
		public RecordThread(boolean isRecord,boolean isShowResult,boolean isPlay,boolean downloadFile) {
			this.isShowResult=isShowResult;
			this.isRecord=isRecord;
			this.isPlay=isPlay;
			this.isDownloadFile=downloadFile;
		}
		@Override
		public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int v=2;
				
				if(isRecord){
					String result=HttpUtils.submitGetData(HttpUtils.RecordStart);
					Log.i("DDDDD", "run RecordThread......Start:"+result);
					JSONObject robj=JSONObject.parseObject(result);
					// An empty reply leaves v at 2.
					v=robj==null ? v : robj.getIntValue("status");
					if(v==0){
						isRecord(0);
					}
				}else{
					Log.i("", "run RecordThread......Stop");
					String result=HttpUtils.submitGetData(HttpUtils.RecordStop);
					JSONObject robj=JSONObject.parseObject(result);
					v=robj==null ? v : robj.getIntValue("status");
					if(v==0){
						isRecordVideo=false;
						noRecord();
					}
				}
				
				if(isPlay){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(isShowResult){
					Message msg=new Message();
					msg.what=2;
					msg.arg1=v;
					UiHandler.sendMessage(msg);
				}
					
				if(isDownloadFile){
				}
				isLock=false;
		}
	}
	
	public void recordExcute(boolean isRecord,boolean isShowResult,boolean isPlay) {
	}
	
	public synchronized void executeBroadcastReceiver(int result) {
		
	}
	
	/**
	 * Stops the clock loop, stops playback only while in front, and finishes.
	 */
	private void backToMain(){
		isSyncTime=false;
		if(isFontActivity){
			stopVideo();
		}
		finish();
	}

	public String gettimeStr(int time) {
		int hour=0;
		int min=0;
		int second=0;
		// A time under 60 is all seconds; minutes above 59 carry into hours.
		if(time>59){
			min=time/60;
			second=time%60;
			if(min>59){
				hour=min/60;
				min=min%60;
			}
		}else{
			second=time;
		}
		String hh=hour<10?"0"+hour:""+hour;
		String mm=min<10?"0"+min:""+min;
		// The string is built as hour:min:second.
		// For example, 3725 gives 01:02:05 and 59 gives 00:00:59. Hours of 100 or more print with
		// three digits.
		String ss=second<10?"0"+second:""+second;
		return hh+":"+mm+":"+ss;
	}
	
}
