/*
 * Wraps the deviceinfo table of the shared DatabaseHelper database, which holds saved devices.
 * query reads every row into DeviceListViewEntity objects with id, name, SSID and password, and
 * insert adds one. delete and the two update methods change rows chosen by a column value. All
 * methods use the one SQLiteDatabase opened in the constructor, so an instance is usable as soon
 * as it is built.
 */
package com.example.truelike.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.truelike.vo.DeviceListViewEntity;

import java.util.ArrayList;

public class TableDeviceInfoUtil {
	DatabaseHelper mDbHelper = null;
	SQLiteDatabase mDb = null;
	Context mContext = null;
	String TABLE_NAME="deviceinfo";
	public TableDeviceInfoUtil(Context context) {
		mContext = context;
		mDbHelper = DatabaseHelper.getInstance(mContext);
		mDb = mDbHelper.getReadableDatabase();
	}
	
	/**
	 * Returns an empty list, not null, when the table has no rows; each entity's id comes from the
	 * _id column.
	 */
	public ArrayList<DeviceListViewEntity> query(){
		ArrayList<DeviceListViewEntity> list = new ArrayList<DeviceListViewEntity> ();
		Cursor cursor = mDb.query(TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
				String pwd = cursor.getString(cursor.getColumnIndex("pwd"));
				Log.v("info", "id:" + id + ",name:" + name + "ssid\u03aa " + ssid);
				DeviceListViewEntity de  =new DeviceListViewEntity();
				de.setId(id);
				de.setDeviceName(name);
				de.setSSID(ssid);
				de.setPassWord(pwd);
				list.add(de);
			}
			cursor.close();
		}
		return list;
	}
	
	public void insert(DeviceListViewEntity de) {
		ContentValues values = new ContentValues();
		values.put("name", de.getDeviceName());
		values.put("ssid", de.getSSID());
		values.put("pwd", de.getPassWord());
		// The _id column is not supplied, so the entity's id is not written; the insert result is
		// discarded.
		mDb.insert(TABLE_NAME, null, values);
	}

	public void delete(String key,String value) {
		// Only value is bound as an argument. key is placed into the WHERE clause as is, so it must
		// be a column name of deviceinfo.
		mDb.delete(TABLE_NAME, key+ "=?"  , new String[] { value });
	}
	
	/**
	 * Rows are matched by their current name, oldname, and both name and ssid are set to the new
	 * name; every row sharing that name is changed.
	 */
	public void updateName(String name,String oldname){
		Log.i("DBUTIL", "newname:"+name+",oldname:"+oldname);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("ssid", name);
		String[] whereArgs ={oldname};
		int result = mDb.update(TABLE_NAME,values , "name=?", whereArgs);
		Log.i("DBUTIL", "RESULT:"+result);
	}
	/**
	 * Sets pwd on every row whose name equals name; nothing changes if no row has that name.
	 */
	public void updatePwd(String name,String pwd){
		ContentValues values = new ContentValues();
		values.put("pwd", pwd);
		String[] whereArgs ={name+""};
		mDb.update(TABLE_NAME,values , "name=?", whereArgs);
	}
}
