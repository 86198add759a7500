/*
 * Keeps the current user's feedback conversation in memory as a list of ChatMsgEntity and mirrors
 * it to the feedback table. The single instance loads on creation: rows are read oldest first,
 * filtered by the logged-in account, mapped to entities and followed by a fixed prompt that is not
 * stored. New messages go to the list and to saveDB; send status changes go through updateMsg and
 * updateDB, both keyed on the timestamp.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatFeedbackMsgStore {

	/**
	 * Created on the first getInstance call and never reset here; the Context passed first is the
	 * one kept, and later calls ignore theirs.
	 */
	private static ChatFeedbackMsgStore instance = null;
	private List<ChatMsgEntity> dataArrays = new ArrayList<ChatMsgEntity>();
	Context context;

	private ChatFeedbackMsgStore(Context context) {
		super();
		this.context = context;
		loadAllMsgFromDB();
	}

	public static ChatFeedbackMsgStore getInstance(Context context) {
		if (instance == null) {
			instance = new ChatFeedbackMsgStore(context);
		}
		return instance;
	}

	public void addMsg(ChatMsgEntity chatMsgEntity) {
		getDataArrays().add(chatMsgEntity);
	}

	/**
	 * Matches on timestamp only and updates the first hit; of two messages sharing a timestamp
	 * only the earlier changes, and no match changes nothing.
	 */
	public void updateMsg(ChatMsgEntity chatMsgEntityed) {
		for (ChatMsgEntity chatMsgEntity : dataArrays) {
			if (chatMsgEntityed.getDateTimestamp() == chatMsgEntity
					.getDateTimestamp()) {
				chatMsgEntity.setSendStatus(chatMsgEntityed.getSendStatus());
				break;
			}
		}
	}

	public List<ChatMsgEntity> getDataArrays() {
		return dataArrays;
	}

	public void setDataArrays(List<ChatMsgEntity> dataArrays) {
		this.dataArrays = dataArrays;
	}

	public void loadAllMsgFromDB() {
		LoginStore loginStore = LoginStore.sharedInstance(context);
		// When the status equals the not-logged-in marker, the list is left as it is, neither
		// cleared nor reloaded.
		if ("未登录" == loginStore.getStatus()) {
			return;
		}
		if (dataArrays == null) {
			dataArrays = new ArrayList<ChatMsgEntity>();
		}

		// Clearing first makes each call a full reload, so repeated calls do not duplicate rows.
		clearData();
		DatabaseManager db = DatabaseManager.getInstance(context);
		SQLiteDatabase dbSqlite = db.openDatabase();
		String[] columns = null;
		String whereClause = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		// Every row is read and filtered by userAccount in Java; ascending time keeps the
		// conversation in send order.
		String orderBy = "time ASC";
		Cursor cursor = dbSqlite.query("feedback",
				columns, whereClause, whereArgs, groupBy, having, orderBy);
		while (cursor.moveToNext()) {
			if (loginStore.getUserName().equals(
					cursor.getString(cursor.getColumnIndex("userAccount")))) {
				ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
				// type 2 marks a message from the other side (name ICL, msgType true), any other
				// value the user's own; saveDB writes the same mapping back.
				if (2 == cursor.getInt(cursor
						.getColumnIndex("type"))) {
					chatMsgEntity.setName("ICL");
					chatMsgEntity.setMsgType(true);
				} else {
					chatMsgEntity.setName("");
					chatMsgEntity.setMsgType(false);
				}

				chatMsgEntity.setText(cursor.getString(cursor
						.getColumnIndex("content")));
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm", Locale.CHINA);
				// The time column holds epoch milliseconds: it is formatted to minutes for display
				// and kept raw as the timestamp that updateMsg and updateDB match on.
				chatMsgEntity.setDate(format.format(Long.valueOf(cursor
						.getLong(cursor.getColumnIndex("time")))));
				chatMsgEntity.setDateTimestamp(cursor.getLong(cursor
						.getColumnIndex("time")));
				chatMsgEntity.setSendStatus(cursor.getInt(cursor
						.getColumnIndex("sendStatus")));
				getDataArrays().add(chatMsgEntity);
			}
		}
		cursor.close();
		db.closeDatabase();
		// 末尾追加欢迎信息
		ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
		chatMsgEntity.setName("ICL");
		chatMsgEntity.setMsgType(true);
		chatMsgEntity.setText("请输入您的疑问或建议！");
		// The prompt goes only into the list, so every reload rebuilds it with the current date.
		chatMsgEntity.setDate(Util.getCurDate());
		getDataArrays().add(chatMsgEntity);
	}

	public void clearData() {
		getDataArrays().clear();
	}

    public void saveDB(Context context, ChatMsgEntity msgEntity) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        SQLiteDatabase dbSqlite = db.openDatabase();
        ContentValues values = new ContentValues();
        values.put("type", msgEntity.getMsgType() ? 2 : 1);
        values.put("userAccount", msgEntity.getAccount());
        values.put("content", msgEntity.getText());
        values.put("time", msgEntity.getDateTimestamp());
        values.put("sendStatus", msgEntity.getSendStatus());
        dbSqlite.insert("feedback", null, values);
        db.closeDatabase();
    }

    public void updateDB(Context context, ChatMsgEntity msgEntity) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        SQLiteDatabase dbSqlite = db.openDatabase();
        ContentValues values = new ContentValues();
        values.put("sendStatus", msgEntity.getSendStatus());
        // The row is found by its time value alone, so every row with that same millisecond gets
        // the new status.
        dbSqlite.update("feedback", values, "time=?", new String[] { String.valueOf(msgEntity.getDateTimestamp()) });
        db.closeDatabase();
    }
}
