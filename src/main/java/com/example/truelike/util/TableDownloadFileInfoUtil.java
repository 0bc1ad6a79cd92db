/*
 * Records downloaded files in two tables of the shared DatabaseHelper database, downloadfileinfo
 * and onekeyfileinfo. Each row is keyed by the file's name and time on the SD card, together with
 * its size and local name. query and queryOneKey turn each row of one table into a single key
 * string, and queryLocalName looks up the local name for one name and time pair. The two insert
 * methods add rows with filetype "1": insertOnKeyDownloadFile writes the same row to both tables,
 * while delete only removes from downloadfileinfo.
 */
package com.example.truelike.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class TableDownloadFileInfoUtil {
	DatabaseHelper mDbHelper = null;
	SQLiteDatabase mDb = null;
	Context mContext = null;
	String TABLE_NAME="downloadfileinfo";
	String ONEKEYTABLE_NAME="onekeyfileinfo";
	public TableDownloadFileInfoUtil(Context context) {
		mContext = context;
		mDbHelper = DatabaseHelper.getInstance(mContext);
		mDb = mDbHelper.getReadableDatabase();
	}
	
	/**
	 * Each key is sdcardname and sdcardtime joined with no separator, so name "clip.mp4" and time
	 * "0930" give "clip.mp40930"; size and localname are read only for the log.
	 */
	public ArrayList<String> query(){
		ArrayList<String> list = new ArrayList<String> ();
		Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("sdcardname"));
				String time = cursor.getString(cursor.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localname=cursor.getString(cursor.getColumnIndex("localname"));
				
				Log.v("info","id:" + id + ",name:" + name + ",time: " + time
						+ ",size:" + size +",localname:"+localname);
				list.add(name+time);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Same key format as query, but read from onekeyfileinfo.
	 */
	public ArrayList<String> queryOneKey(){
		ArrayList<String> list = new ArrayList<String> ();
		Cursor cursor = mDb.query(ONEKEYTABLE_NAME, null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("sdcardname"));
				String time = cursor.getString(cursor.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localname=cursor.getString(cursor.getColumnIndex("localname"));
				
				Log.v("info","id:" + id + ",name:" + name + ",time: " + time
						+ ",size:" + size +",localname:"+localname);
				list.add(name+time);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * When several rows match, the loop keeps overwriting filename, so the last row returned wins;
	 * with no match the initial empty string is returned.
	 */
	public String queryLocalName(String fname,String ftime){
		String filename="";
		Cursor  cursor = mDb.query(TABLE_NAME, null, "sdcardname=? and sdcardtime=?", new String[]{fname,ftime}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("sdcardname"));
				String time = cursor.getString(cursor.getColumnIndex("sdcardtime"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				String localname=cursor.getString(cursor.getColumnIndex("localname"));
				filename=localname;
				Log.v("info","id:" + id + ",name:" + name + ",time: " + time
						+ ",size:" + size +",localname:"+localname);
			}
			cursor.close();
		}
		return filename;

	}
	
	public void insert(String sdcardname,String sdcardtime,String size,String localname) {
		ContentValues values = new ContentValues();
		values.put("sdcardname", sdcardname);
		values.put("sdcardtime", sdcardtime);
		values.put("size", size);
		values.put("localname", localname);
		// filetype is always "1" here, which is the value delete filters on.
		values.put("filetype", "1");
		mDb.insert(TABLE_NAME, null, values);
	}
	
	public void insertOnKeyDownloadFile(String sdcardname,String sdcardtime,String size,String localname) {
		ContentValues values = new ContentValues();
		values.put("sdcardname", sdcardname);
		values.put("sdcardtime", sdcardtime);
		values.put("size", size);
		values.put("localname", localname);
		values.put("filetype", "1");
		// The same ContentValues is reused for both inserts, so both tables receive identical
		// column values.
		mDb.insert(TABLE_NAME, null, values);
		mDb.insert(ONEKEYTABLE_NAME, null, values);
	}

	/**
	 * Rows are removed from downloadfileinfo only, and only when filetype is "1"; matching rows in
	 * onekeyfileinfo stay.
	 */
	public void delete(String key,String value) {
		// Only value is bound. key is inserted as a column name.
		mDb.delete(TABLE_NAME, key + "=? AND filetype=?", new String[] { value,"1"});
	}
}
