package com.brivitor.earthquakewarning.database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 省市区数据库（表province、city、district：code, name, pcode，name为GBK编码的BLOB）。
 * 首次打开时按assets/china_city.sql建成。
 */
public class DBManager {
	public static final String DB_NAME = "china_city.db";
	private final Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
	}

	public void openDatabase() {
		File file = context.getDatabasePath(DB_NAME);
		boolean exists = file.exists();
		file.getParentFile().mkdirs();
		database = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (!exists) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						context.getAssets().open("china_city.sql"), "UTF-8"));
				database.beginTransaction();
				try {
					for (String line; (line = reader.readLine()) != null;) {
						int end = line.lastIndexOf(';');
						if (!line.startsWith("--") && end > 0) {
							database.execSQL(line.substring(0, end));
						}
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				database.close();
				context.deleteDatabase(DB_NAME);
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
