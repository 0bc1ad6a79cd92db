/*
 * Lets the user rename the device and set a new password, sends both to the device in an HTTP GET,
 * and on success updates the stored name and returns a result to the caller. The save button
 * checks the three fields, shows a spinner built by initDialog and starts updateNameThread. That
 * worker builds the request, parses the JSON reply and posts message 1 or 2 to updateNameHandler.
 * The handler runs on the UI thread, where it dismisses the dialog, shows a toast and, on success,
 * sets RESULT_CODE and finishes. The fields newname and oldName are shared between the click
 * handler and the worker.
 */
package com.example.truelike.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Selection;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.TableDeviceInfoUtil;
import com.example.truelike.view.xToast;
import com.zxkj.rorocamtm.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceSettingNameActivity extends BaseActivity{
	/**
	 * The result code passed to setResult after a successful update.
	 */
	final int RESULT_CODE = 10439581;
	private String oldName;
	private EditText nameText;
	private Context context;
	private Button saveBtn;
	updateNameHandler handler;
	ProgressDialog dialog;
	private String newname;
	private String newpwd;
	private EditText edit_confire_password;
	private EditText edit_new_password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ActionBar actionBar = this.getActionBar();
		Resources res = this.getResources();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionBarColor));
		context = this;
		actionBar.setTitle(context.getResources().getString(R.string.setting_lable_device_name));
		setContentView(R.layout.device_setting_devicename);
		// The handler is built here with the no-argument constructor, so it is bound to the UI
		// thread's Looper, and messages sent from the worker are handled on the UI thread.
		handler = new updateNameHandler();
		nameText = (EditText) findViewById(R.id.edit_name);
		edit_new_password = (EditText) findViewById(R.id.edit_new_password);
		edit_confire_password = (EditText) findViewById(R.id.edit_confire_password);
		saveBtn = (Button) findViewById(R.id.saveDeviceName);
		Intent intent = getIntent();
		// The intent must carry a "devicename" extra. It fills the field and is kept in oldName,
		// which is later passed to TableDeviceInfoUtil.updateName next to the new name.
		oldName = intent.getExtras().getString("devicename");
		nameText.setText(oldName);
		// Selecting the whole old name means the first keystroke replaces it.
		Selection.selectAll(nameText.getText());
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				newname = nameText.getText().toString();
				newpwd = edit_new_password.getText().toString();
				String pwd2 = edit_confire_password.getText().toString();

				// All three fields must be non-empty. Only "" is rejected, so a name of spaces
				// passes this check.
				if ("".equals(newname) || "".equals(newpwd) || "".equals(pwd2)) {
					xToast.makeText(context,context.getResources().getString(R.string.emptyParams)).show();
					return;
				} else if (!newpwd.equals(pwd2)) {
					// The new password and its confirmation must match exactly, for example "1234"
					// and "1234 " are rejected as different.
					xToast.makeText(context,context.getResources().getString(R.string.update_password_error1)).show();
					return;
				}

				// A new dialog is built on each save, so the dialog field always refers to the one
				// shown for the current request.
				initDialog();
				dialog.setMessage(context.getResources().getString(R.string.updateing));
				dialog.show();

				// The network call runs on its own thread, so the UI stays responsive while the
				// spinner shows.
				Thread thread = new Thread(new updateNameThread(newname,newpwd));
				thread.start();
			}
		});
		//自动弹出盘
		nameText.setFocusable(true);
		nameText.setFocusableInTouchMode(true);
		nameText.requestFocus();
		// After a 300 ms delay the soft keyboard is shown for the focused name field. The task
		// then cancels its own Timer, so the timer thread ends after one run.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = 
				(InputMethodManager)nameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(nameText, 0);
				timer.cancel();
			}
		}, 300);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				this.finish();
				return super.onOptionsItemSelected(item);
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds a spinner that the back key or the Cancel button can close but a touch outside
	 * cannot. Closing it only hides the dialog, and the worker thread keeps running and still
	 * posts its result.
	 */
	public void initDialog() {
	    dialog=new ProgressDialog(this);
	    // 设置ProgressDialog 的进度条是否不明确
	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    // 设置ProgressDialog 是否可以按退回按键取消
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancer), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Receives the worker's outcome on the UI thread: what 1 means the device accepted the change,
	 * and what 2 means it did not. Any other value is ignored.
	 */
	class updateNameHandler extends Handler{
		public updateNameHandler(){
		}
		public updateNameHandler(Looper L){
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("updateNameHandler", "handleMessage......"+msg.what);
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				dialog.dismiss();
				xToast.makeText(context,context.getResources().getString(R.string.updatesuccess)).show();
				// Setting the result and finishing are issued from a further thread started after
				// the success toast.
				new Thread(){
					public void run(){
						
							Intent i=new Intent();
					   		((Activity)context).setResult(RESULT_CODE,i);
					   		((Activity)context).finish();
					};
				}.start();
				break;
			case 2:
				xToast.makeText(context,context.getResources().getString(R.string.updatefaild)).show();
				dialog.dismiss();
				break;
		       }
		}

	}

	/**
	 * Sends the rename request and reports the outcome to the handler. It runs only after the
	 * click handler has validated the fields and shown the dialog.
	 */
	class updateNameThread extends Thread{
		private String name;
		private String pwd;
		
		public updateNameThread(String name,String pwd){
			this.pwd=pwd;
			this.name=name;
		}

		@Override
		public void run() {
			Looper.prepare();
			// The name and password, each percent-encoded, are joined with ':'. For example, name
			// "cam1" and pwd "1234" produce SetSSID + "cam1:1234".
			String url=HttpUtils.SetSSID + Uri.encode(name) + ":"+Uri.encode(pwd);
			// Uri.encode turns any ':' inside the name or password into %3A, so the joining colon
			// is the only literal one. submitGetData performs the GET, and its text reply is
			// parsed as JSON.
			String result =  HttpUtils.submitGetData(url); 
			JSONObject o = JSONObject.parseObject(result);
			// A missing "status" key reads as 0, which is counted as success; an empty reply fails.
			int status = o == null ? -1 : o.getIntValue("status");
			Message me = new Message();
			if (status == 0) { // success
			    me.what = 1;
			    // The local record is renamed only on success, using the activity's newname field,
			    // which the click handler set to the same name this thread sent.
			    TableDeviceInfoUtil dbutil = new TableDeviceInfoUtil(context);
				dbutil.updateName(newname, oldName);
			    try {
			            // The success message reaches the handler at least 600 ms after the local
			            // update.
			            Thread.sleep(600); 
			    } catch (InterruptedException e) {
			            e.printStackTrace();
			    }
			} else { //failed
			    // A failure leaves the local name unchanged, and the handler only shows a toast
			    // and closes the dialog, so the screen stays open for another try.
			    me.what = 2;
			}
			handler.sendMessage(me);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
