package com.example.truelike.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: saved cameras (deviceinfo), downloaded files (downloadfileinfo) and the
 * files fetched by one-key downloads (onekeyfileinfo). One helper is shared by every table class.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "dashcamera.db";
	private static final int DB_VERSION = 1;
	private static DatabaseHelper instance;
	private Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		this.appContext = appContext;
	}

	/**
	 * The helper is bound to the application context, so it outlives the screens that ask for it.
	 * A new application (a new process) gets a new helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			instance = new DatabaseHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE deviceinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ssid TEXT, pwd TEXT)");
		db.execSQL("CREATE TABLE downloadfileinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdcardname TEXT, sdcardtime TEXT, size TEXT, localname TEXT, filetype TEXT)");
		db.execSQL("CREATE TABLE onekeyfileinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, sdcardname TEXT, sdcardtime TEXT, size TEXT, localname TEXT, filetype TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only version, so there is nothing to upgrade from.
	}
}
