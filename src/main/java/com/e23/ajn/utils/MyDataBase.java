/*
 * A key-value cache on SQLite with one row per key: query reads, addMethod inserts and modMethod
 * overwrites, so a caller checks whether query's cursor has a row and then picks add or mod.
 */
package com.e23.ajn.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 列表接口返回的 JSON 缓存：每个键（栏目 id 等）一行，result 为原文，lastupdate 为取到它的时间（秒，字符串，可为 ""）。
 */
public class MyDataBase extends SQLiteOpenHelper {

	private static final String DB_NAME = "ajncache.db";
	private static final String TABLE = "cache";

	public MyDataBase(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// key is UNIQUE, so adding a key that already exists fails; SQLiteDatabase.insert then
		// returns -1 rather than throwing, and the old row stays.
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, result TEXT, lastupdate TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every cached row and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** 键 key 的行（列 result、lastupdate）；没有时游标为空。 */
	public Cursor query(String key) {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().query(TABLE, new String[] { "result", "lastupdate" },
				"key = ?", new String[] { key }, null, null, null);
	}

	/** 新增键 key 的行。 */
	public void addMethod(String key, String result, String lastupdate) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("result", result);
		values.put("lastupdate", lastupdate);
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** 改写键 key 的行。 */
	public void modMethod(String key, String result, String lastupdate) {
		ContentValues values = new ContentValues();
		values.put("result", result);
		values.put("lastupdate", lastupdate);
		// Updating a key that has no row changes nothing and stores nothing.
		getWritableDatabase().update(TABLE, values, "key = ?", new String[] { key });
	}
}
