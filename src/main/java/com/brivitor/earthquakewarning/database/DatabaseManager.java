package com.brivitor.earthquakewarning.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 共享一个数据库连接：每次openDatabase()计数加一，closeDatabase()减一，减到零才真正关闭。
 */
public class DatabaseManager {
	private static DatabaseManager instance;
	private final DBOpenHelper helper;
	private SQLiteDatabase database;
	private int openCounter;

	private DatabaseManager(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (openCounter++ == 0) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		if (openCounter > 0 && --openCounter == 0) {
			database.close();
		}
	}
}
