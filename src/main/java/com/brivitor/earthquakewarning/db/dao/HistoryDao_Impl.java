package com.brivitor.earthquakewarning.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivitor.earthquakewarning.db.entity.HistoryEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class HistoryDao_Impl implements HistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfHistoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryEntity = new EntityInsertionAdapter<HistoryEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `tb_history`(`event_id`,`updates`,`longitude`,`latitude`,`epicenter`,`depth`,`start_at`,`update_at`,`magnitude`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntity value) {
        if (value.getEventId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getEventId());
        }
        if (value.getUpdates() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getUpdates());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.getLongitude());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLatitude());
        }
        if (value.getEpicenter() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEpicenter());
        }
        if (value.getDepth() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getDepth());
        }
        if (value.getStartAt() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartAt());
        }
        if (value.getUpdateAt() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getUpdateAt());
        }
        if (value.getMagnitude() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getMagnitude());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tb_history";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(HistoryEntity... history) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryEntity.insert(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<HistoryEntity> getHistory(int index, int limit) {
    final String _sql = "SELECT * FROM tb_history order by update_at desc limit ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, index);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final List<HistoryEntity> _result = new ArrayList<HistoryEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryEntity _item;
        _item = new HistoryEntity();
        final Long _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          _tmpEventId = _cursor.getLong(_cursorIndexOfEventId);
        }
        _item.setEventId(_tmpEventId);
        final Integer _tmpUpdates;
        if (_cursor.isNull(_cursorIndexOfUpdates)) {
          _tmpUpdates = null;
        } else {
          _tmpUpdates = _cursor.getInt(_cursorIndexOfUpdates);
        }
        _item.setUpdates(_tmpUpdates);
        final Float _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
        }
        _item.setLongitude(_tmpLongitude);
        final Float _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
        }
        _item.setLatitude(_tmpLatitude);
        final String _tmpEpicenter;
        _tmpEpicenter = _cursor.getString(_cursorIndexOfEpicenter);
        _item.setEpicenter(_tmpEpicenter);
        final Float _tmpDepth;
        if (_cursor.isNull(_cursorIndexOfDepth)) {
          _tmpDepth = null;
        } else {
          _tmpDepth = _cursor.getFloat(_cursorIndexOfDepth);
        }
        _item.setDepth(_tmpDepth);
        final Long _tmpStartAt;
        if (_cursor.isNull(_cursorIndexOfStartAt)) {
          _tmpStartAt = null;
        } else {
          _tmpStartAt = _cursor.getLong(_cursorIndexOfStartAt);
        }
        _item.setStartAt(_tmpStartAt);
        final Long _tmpUpdateAt;
        if (_cursor.isNull(_cursorIndexOfUpdateAt)) {
          _tmpUpdateAt = null;
        } else {
          _tmpUpdateAt = _cursor.getLong(_cursorIndexOfUpdateAt);
        }
        _item.setUpdateAt(_tmpUpdateAt);
        final Float _tmpMagnitude;
        if (_cursor.isNull(_cursorIndexOfMagnitude)) {
          _tmpMagnitude = null;
        } else {
          _tmpMagnitude = _cursor.getFloat(_cursorIndexOfMagnitude);
        }
        _item.setMagnitude(_tmpMagnitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
