/*
 * Stores and reads earthquake records in the SQLite table tb_earthquake through Room, turning each
 * EarthquakeEntity into 24 bound columns on insert and rebuilding fresh entities column by column
 * on every read. All work goes through the one RoomDatabase passed to the constructor. The
 * insertion adapter, the deletion adapter and the shared update statement are built once there and
 * reused by every later call. The three writes (insert, delete, update) each run in their own
 * transaction, which is marked successful only after the statement returns, so a thrown exception
 * rolls the change back. The seven reads filter by the typical flag, the upload flag or event_id,
 * and some collapse rows to one per event_id. Each read returns a new list that may be empty.
 */
package com.brivitor.earthquakewarning.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter fields below are declared with raw types, so calling their generic methods with an
 * EarthquakeEntity would raise unchecked warnings; this suppression silences them for the whole
 * class.
 */
@SuppressWarnings("unchecked")
public final class EarthquakeDao_Impl implements EarthquakeDao {
  /**
   * Database that owns every statement and cursor in this class. Each write starts and ends its
   * transaction on it, and each read runs its query through it, so all calls share its transaction
   * state.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR ABORT statement text together with the 24-placeholder binding below. The
   * adapter reuses its compiled statement across calls, which is why bind sets every placeholder
   * on every insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEarthquakeEntity;

  /**
   * Holds the DELETE statement keyed on id. Its bind reads only the id from the entity, so no
   * other field matters when a row is removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEarthquakeEntity;

  /**
   * Shared UPDATE statement for the upload flag. A caller must obtain it with acquire and return
   * it with release, so the compiled statement can be handed to the next update.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  /**
   * Builds all three write helpers against the given database up front. No SQL runs here;
   * statements execute only when insert, delete or update is called.
   */
  public EarthquakeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEarthquakeEntity = new EntityInsertionAdapter<EarthquakeEntity>(__db) {
      @Override
      public String createQuery() {
        // The id slot is wrapped in nullif(?, 0), so an entity whose id is 0 is written with a
        // NULL id and SQLite chooses the row key when id is the integer primary key, while any
        // other id is stored as given. OR ABORT makes a constraint conflict, such as a second row
        // with an existing id, throw an exception; insert then skips setTransactionSuccessful and
        // the transaction rolls back.
        return "INSERT OR ABORT INTO `tb_earthquake`(`id`,`event_id`,`updates`,`longitude`,`latitude`,`epicenter`,`depth`,`start_at`,`update_at`,`magnitude`,`typical`,`real_time`,`cur_intensity`,`cur_countdown`,`cur_location`,`cur_distance`,`cur_longitude`,`cur_latitude`,`cur_strategy`,`cur_delay`,`cur_signature`,`upload`,`threshold_magnitude`,`threshold_intensity`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EarthquakeEntity value) {
        // The id is bound with no null check, unlike the boxed fields that follow, and it goes
        // through the nullif(?, 0) wrapper described above.
        stmt.bindLong(1, value.getId());
        // A missing event_id is stored as SQL NULL rather than 0. Reads rebuild it as a null Long,
        // and queries that compare event_id=? never match such a row.
        if (value.getEventId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getEventId());
        }
        if (value.getUpdates() == null) {
          stmt.bindNull(3);
        } else {
          // The update counter is written as a long. getAllByIdDesc sorts on this column, and
          // reads turn it back into an Integer with getInt.
          stmt.bindLong(3, value.getUpdates());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(4);
        } else {
          // Longitude is bound as a double. All seven read methods narrow it back with getFloat,
          // so a float value passed in here, such as 35.2f, widens exactly and returns as the same
          // float.
          stmt.bindDouble(4, value.getLongitude());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLatitude());
        }
        if (value.getEpicenter() == null) {
          stmt.bindNull(6);
        } else {
          // Text fields are bound with bindString only when non-null. A null epicenter therefore
          // becomes SQL NULL instead of an empty string.
          stmt.bindString(6, value.getEpicenter());
        }
        if (value.getDepth() == null) {
          stmt.bindNull(7);
        } else {
          // Depth follows the same double-in, float-out path as the coordinates.
          stmt.bindDouble(7, value.getDepth());
        }
        if (value.getStartAt() == null) {
          stmt.bindNull(8);
        } else {
          // Timestamps such as start_at are stored as plain longs with no unit conversion;
          // whatever scale the entity holds is what queries compare and sort on.
          stmt.bindLong(8, value.getStartAt());
        }
        if (value.getUpdateAt() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getUpdateAt());
        }
        if (value.getMagnitude() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getMagnitude());
        }
        // The typical flag is always written as exactly 1 or 0, never NULL. The queries filter it
        // with typical=? bound to 1 or 0, so every inserted row matches one of the two flag
        // values.
        final int _tmp;
        _tmp = value.getTypical() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        if (value.getRealTime() == null) {
          stmt.bindNull(12);
        } else {
          // real_time is the sort key for getMyEarthquake, getMyEarthquakeUpload,
          // getMyEarthquakeById and getAllById. A null here stores NULL, which SQLite sorts before
          // all numbers in ascending order and after them in descending order.
          stmt.bindLong(12, value.getRealTime());
        }
        if (value.getCurIntensity() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.getCurIntensity());
        }
        if (value.getCurCountdown() == null) {
          stmt.bindNull(14);
        } else {
          // The countdown is written as a long and read back with getInt, so it is expected to fit
          // in an int when it is read.
          stmt.bindLong(14, value.getCurCountdown());
        }
        if (value.getCurLocation() == null) {
          stmt.bindNull(15);
        } else {
          // The current location text goes to placeholder 15 and is read back with getString.
          stmt.bindString(15, value.getCurLocation());
        }
        if (value.getCurDistance() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindDouble(16, value.getCurDistance());
        }
        if (value.getCurLongitude() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindDouble(17, value.getCurLongitude());
        }
        if (value.getCurLatitude() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindDouble(18, value.getCurLatitude());
        }
        if (value.getCurStrategy() == null) {
          stmt.bindNull(19);
        } else {
          // The strategy and delay codes below are stored as integers and read back with getInt.
          // Their meaning is not interpreted anywhere in this class.
          stmt.bindLong(19, value.getCurStrategy());
        }
        if (value.getCurDelay() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getCurDelay());
        }
        if (value.getCurSignature() == null) {
          stmt.bindNull(21);
        } else {
          // The signature text is stored as given; no check or transformation happens in this
          // binding.
          stmt.bindString(21, value.getCurSignature());
        }
        final int _tmp_1;
        // The upload flag is written as 1 or 0 like typical. update() later rewrites this column
        // for every row of an event, and getMyEarthquakeUpload filters on it.
        _tmp_1 = value.getUpload() ? 1 : 0;
        stmt.bindLong(22, _tmp_1);
        if (value.getThresholdMagnitude() == null) {
          stmt.bindNull(23);
        } else {
          // Threshold magnitude and intensity are the final two placeholders, 23 and 24, matching
          // the last two names in the column list.
          stmt.bindDouble(23, value.getThresholdMagnitude());
        }
        if (value.getThresholdIntensity() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindDouble(24, value.getThresholdIntensity());
        }
      }
    };
    // Removes one row by id alone. Every other field of the passed entity is ignored, so any
    // entity rebuilt by the queries here, which always set id, can be deleted; an id with no
    // matching row deletes nothing and raises no error.
    this.__deletionAdapterOfEarthquakeEntity = new EntityDeletionOrUpdateAdapter<EarthquakeEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tb_earthquake` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EarthquakeEntity value) {
        // Only the id is bound, and it is bound without nullif, so an entity with id 0 matches
        // only a row whose stored id is 0.
        stmt.bindLong(1, value.getId());
      }
    };
    // The UPDATE matches on event_id, not id, so one call changes every stored row of that event.
    // An event saved with three rows, for updates 1, 2 and 3, has all three rows rewritten with
    // the new upload flag.
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE tb_earthquake SET upload=? WHERE event_id=?";
        return _query;
      }
    };
  }

  /**
   * Inserts one entity inside its own transaction. If binding or the INSERT throws, for example on
   * a duplicate id under OR ABORT, the exception propagates to the caller and nothing is
   * committed.
   */
  @Override
  public void insert(EarthquakeEntity earthquakeEntity) {
    __db.beginTransaction();
    try {
      // The adapter binds the entity and executes the statement. The row id it could report is
      // discarded, because this method returns nothing.
      __insertionAdapterOfEarthquakeEntity.insert(earthquakeEntity);
      // This line is reached only when the insert did not throw. Without it, endTransaction rolls
      // the insert back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure, so the transaction is always closed and a failed insert
      // leaves no partial row.
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id equals the entity's id, inside its own transaction. The count of
   * removed rows that the adapter returns is not passed back to the caller.
   */
  @Override
  public void delete(EarthquakeEntity earthquakeEntity) {
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE. A missing row gives a count of 0 and no
      // exception.
      __deletionAdapterOfEarthquakeEntity.handle(earthquakeEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sets the upload flag on every row with the given event_id. The statement is acquired before
   * the transaction starts and released only after the transaction has ended, so no other caller
   * gets the same compiled statement while its bindings are in use.
   */
  @Override
  public void update(boolean upload, long eventId) {
    // Acquiring the shared statement first means the release in the finally block always has an
    // object to return, even if beginTransaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      // The boolean is converted to the same 1/0 encoding that the insert binding writes, so later
      // upload=? filters match the rewritten rows.
      _tmp = upload ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      // Placeholder 2 is the event_id in the WHERE clause, not the row id.
      _stmt.bindLong(_argIndex, eventId);
      // The number of changed rows is ignored. An eventId with no stored rows updates nothing and
      // still commits normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement returns to the shared slot only once
      // its transaction has finished, ready for the next update call.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  /**
   * Lists events with the given typical flag, one row per event_id, ordered by real_time from
   * newest to oldest. Nothing is written, so no transaction is opened.
   */
  @Override
  public List<EarthquakeEntity> getMyEarthquake(boolean typical) {
    // GROUP BY(event_id) with SELECT * keeps one row per event, and SQLite takes its non-grouped
    // columns from some row of the group rather than a chosen one. If event 7 has rows with
    // updates 1, 2 and 3, one entity for event 7 is returned, and the query does not fix which
    // update it reflects. All rows with a NULL event_id fall into a single group. Sorting happens
    // after grouping, on the real_time of the kept row.
    final String _sql = "SELECT  *  FROM tb_earthquake WHERE typical=? GROUP BY(event_id) ORDER BY real_time DESC";
    // Takes a pooled query object sized for one argument. It is returned to the pool by release in
    // the finally block and must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = typical ? 1 : 0;
    // The flag is bound as 1 or 0, matching how insert stores typical, so typical=true selects
    // rows written with 1.
    _statement.bindLong(_argIndex, _tmp);
    // The query runs before the try block. If it throws, there is no cursor to close, but the
    // pooled statement is also not released on that path.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. A renamed or missing column
      // makes getColumnIndexOrThrow throw IllegalArgumentException before any row is read, and the
      // finally block still closes the cursor.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // The list is presized to the cursor's row count. A query with no matches yields an empty
      // list, never null.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and reports whether a
      // row exists. An empty result skips the loop entirely.
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        // A new entity is created for each row. The returned objects are plain values, and
        // changing them does not touch the table until they are passed to insert or delete.
        _item = new EarthquakeEntity();
        final long _tmpId;
        // The id is read as a primitive long with no isNull check, so it always yields a number.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final Long _tmpEventId;
        // Every nullable numeric column is checked with isNull before it is read, so a stored NULL
        // comes back as a null wrapper instead of a number.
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
          // Longitude is read with getFloat even though the insert bound it as a double, so the
          // entity receives a float value.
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
        // Text columns are read with getString directly, with no separate isNull branch.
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
        final boolean _tmpTypical;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypical);
        // Any nonzero stored value is read as true and only 0 as false. Because insert writes only
        // 1 or 0, the value matches what was saved.
        _tmpTypical = _tmp_1 != 0;
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          // This is the value the ORDER BY above sorted on, so consecutive entities in the list
          // have real_time values that do not increase.
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUpload);
        // The upload flag is decoded with the same nonzero test as typical.
        _tmpUpload = _tmp_2 != 0;
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // The caller receives the filled list. The cursor is closed before the caller gets control
      // back, because the finally block runs first.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen even when a column lookup or a
      // mapping step throws. Skipping either would leave the cursor open or keep the pooled query
      // object out of the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Like getMyEarthquake, but it also filters on the upload flag before grouping. WHERE runs
   * before GROUP BY, so an event with one row stored as upload 0 and another as upload 1 appears
   * in both the upload=true and the upload=false results.
   */
  @Override
  public List<EarthquakeEntity> getMyEarthquakeUpload(boolean typical, boolean upload) {
    // The two placeholders are, in order, typical and upload. The grouping and newest-first
    // ordering match getMyEarthquake, including the unspecified choice of row within each event.
    final String _sql = "SELECT  *  FROM tb_earthquake WHERE typical=? AND upload=? GROUP BY(event_id) ORDER BY real_time DESC";
    // The pooled query needs two argument slots here, one for each placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp;
    _tmp = typical ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // Index 2 is the upload placeholder. Swapping the two binds would filter each flag by the
    // other flag's value.
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = upload ? 1 : 0;
    // Upload is encoded as 1 or 0, matching both the insert binding and update().
    _statement.bindLong(_argIndex, _tmp_1);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // Presizing uses the grouped row count, which is at most the number of distinct event_id
      // values among the matching rows.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        _item = new EarthquakeEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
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
        final boolean _tmpTypical;
        final int _tmp_2;
        // Every row here passed typical=?, so this decoded flag always equals the typical
        // argument.
        _tmp_2 = _cursor.getInt(_cursorIndexOfTypical);
        _tmpTypical = _tmp_2 != 0;
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_3;
        // Likewise, the decoded upload flag always equals the upload argument, since the WHERE
        // clause only keeps rows with that stored value.
        _tmp_3 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_3 != 0;
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // With typical=true and upload=false, for example, the list holds one entity per typical
      // event that still has a row with upload 0, newest real_time first.
      return _result;
    } finally {
      // The same cleanup as the other reads: the cursor closes and the pooled query returns to the
      // pool whether mapping finished or threw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored row of one event with the given typical flag, newest real_time first.
   * There is no grouping, so each update row of the event becomes its own entity.
   */
  @Override
  public List<EarthquakeEntity> getMyEarthquakeById(long id, boolean typical) {
    // The first argument is compared with event_id, not with the id column. For event 42 with rows
    // whose real_time values are 100, 300 and 200, the result order is 300, 200, 100.
    final String _sql = "SELECT  *  FROM tb_earthquake WHERE event_id=? AND typical=? ORDER BY real_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The method's id parameter fills the event_id placeholder, so passing an entity's row id here
    // finds nothing unless it happens to equal some event_id.
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    final int _tmp;
    _tmp = typical ? 1 : 0;
    // The typical flag is the second placeholder and uses the 1/0 encoding.
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // The row count equals the number of stored rows of this event with the matching flag; an
      // unknown event gives an empty list.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        _item = new EarthquakeEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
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
        final boolean _tmpTypical;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypical);
        _tmpTypical = _tmp_1 != 0;
        // As the WHERE clause fixes typical, each entity's flag equals the typical argument.
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        // real_time is the ORDER BY key; rows whose real_time is NULL come last in this descending
        // order.
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_2 != 0;
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // The list holds the event's rows in the order the cursor returned them, which is the
      // descending real_time order from the SQL.
      return _result;
    } finally {
      // Resources are freed here for both the normal return and any exception in the loop.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists one row per event_id with the given typical flag, with no ORDER BY. The order of the
   * result is whatever SQLite produces, so a caller that needs an order must sort the list itself.
   */
  @Override
  public List<EarthquakeEntity> getTypicalEarthquake(boolean typical) {
    // The grouping matches getMyEarthquake: each event appears once, and the columns come from an
    // unspecified row of that event.
    final String _sql = "SELECT  *  FROM tb_earthquake WHERE typical=? GROUP BY(event_id)";
    // One argument slot is needed for the typical placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = typical ? 1 : 0;
    // Typical is encoded as 1 or 0, as in every other filter in this class.
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // The capacity is the number of groups, so it matches the final list size exactly.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        _item = new EarthquakeEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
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
        final boolean _tmpTypical;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypical);
        _tmpTypical = _tmp_1 != 0;
        // The decoded flag always equals the typical argument, since the WHERE clause allows no
        // other value.
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_2 != 0;
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // Callers get one entity per matching event_id, including a single entity for all rows whose
      // event_id is NULL, if any exist.
      return _result;
    } finally {
      // Cleanup mirrors the other queries, and the statement must be released only once the cursor
      // is no longer needed.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row with the given typical flag, without grouping or ordering. An event saved
   * with several updates contributes one entity per stored row, in whatever order SQLite returns
   * them.
   */
  @Override
  public List<EarthquakeEntity> getAll(boolean typical) {
    // The only filter is typical, so this result is a superset of what getTypicalEarthquake and
    // getMyEarthquake return for the same flag.
    final String _sql = "SELECT  *  FROM tb_earthquake WHERE typical=?";
    // One argument slot is reserved for the typical placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = typical ? 1 : 0;
    // The boolean is bound as 1 or 0.
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // The list capacity equals the full count of matching rows, which can be large when many
      // events each have many updates.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        _item = new EarthquakeEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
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
        final boolean _tmpTypical;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfTypical);
        _tmpTypical = _tmp_1 != 0;
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_2 != 0;
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // No ordering is guaranteed, so the same rows may come back in a different order after the
      // table changes.
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether the loop completes or throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored row of one event regardless of the typical and upload flags, ordered from
   * oldest to newest real_time.
   */
  @Override
  public List<EarthquakeEntity> getAllById(long eventId) {
    // Ascending order puts rows with a NULL real_time first. For real_time values 300, 100 and
    // 200, the list comes back as 100, 200, 300.
    final String _sql = "SELECT * FROM tb_earthquake WHERE event_id=? ORDER BY real_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is event_id; no boolean arguments are bound in this query.
    _statement.bindLong(_argIndex, eventId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // An eventId with no rows, including one never inserted, gives an empty list.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        _item = new EarthquakeEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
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
        final boolean _tmpTypical;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfTypical);
        _tmpTypical = _tmp != 0;
        // Unlike the filtered queries, rows here can carry either typical value, so this decoded
        // flag may differ between entities of the same event.
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_1 != 0;
        // Upload can also differ row by row here, for example after rows were inserted with
        // different flags and before update() rewrote them.
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // The entities are in ascending real_time order, so the last element has the largest
      // real_time, with NULLs at the front.
      return _result;
    } finally {
      // The cursor and the pooled statement are released on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored row of one event regardless of flags, ordered by the updates column
   * ascending, not by time. For rows with updates 3, 1 and 2, the result order is 1, 2, 3.
   */
  @Override
  public List<EarthquakeEntity> getAllByIdDesc(long eventId) {
    // Rows with a NULL updates value sort first. Rows with equal updates values have no defined
    // order between them.
    final String _sql = "SELECT * FROM tb_earthquake WHERE event_id=? ORDER BY updates ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The event id fills the only placeholder, just as in getAllById; only the sort column
    // differs.
    _statement.bindLong(_argIndex, eventId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfUpdates = _cursor.getColumnIndexOrThrow("updates");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfEpicenter = _cursor.getColumnIndexOrThrow("epicenter");
      final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
      final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
      final int _cursorIndexOfUpdateAt = _cursor.getColumnIndexOrThrow("update_at");
      final int _cursorIndexOfMagnitude = _cursor.getColumnIndexOrThrow("magnitude");
      final int _cursorIndexOfTypical = _cursor.getColumnIndexOrThrow("typical");
      final int _cursorIndexOfRealTime = _cursor.getColumnIndexOrThrow("real_time");
      final int _cursorIndexOfCurIntensity = _cursor.getColumnIndexOrThrow("cur_intensity");
      final int _cursorIndexOfCurCountdown = _cursor.getColumnIndexOrThrow("cur_countdown");
      final int _cursorIndexOfCurLocation = _cursor.getColumnIndexOrThrow("cur_location");
      final int _cursorIndexOfCurDistance = _cursor.getColumnIndexOrThrow("cur_distance");
      final int _cursorIndexOfCurLongitude = _cursor.getColumnIndexOrThrow("cur_longitude");
      final int _cursorIndexOfCurLatitude = _cursor.getColumnIndexOrThrow("cur_latitude");
      final int _cursorIndexOfCurStrategy = _cursor.getColumnIndexOrThrow("cur_strategy");
      final int _cursorIndexOfCurDelay = _cursor.getColumnIndexOrThrow("cur_delay");
      final int _cursorIndexOfCurSignature = _cursor.getColumnIndexOrThrow("cur_signature");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      final int _cursorIndexOfThresholdMagnitude = _cursor.getColumnIndexOrThrow("threshold_magnitude");
      final int _cursorIndexOfThresholdIntensity = _cursor.getColumnIndexOrThrow("threshold_intensity");
      // The presized capacity is the number of rows stored for this event.
      final List<EarthquakeEntity> _result = new ArrayList<EarthquakeEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EarthquakeEntity _item;
        _item = new EarthquakeEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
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
          // The updates value is read with getInt, so a stored value beyond the int range would
          // not come back intact.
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
        final boolean _tmpTypical;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfTypical);
        _tmpTypical = _tmp != 0;
        // The typical flag is decoded per row and is not filtered, so mixed values can appear in
        // one result.
        _item.setTypical(_tmpTypical);
        final Long _tmpRealTime;
        if (_cursor.isNull(_cursorIndexOfRealTime)) {
          _tmpRealTime = null;
        } else {
          _tmpRealTime = _cursor.getLong(_cursorIndexOfRealTime);
        }
        _item.setRealTime(_tmpRealTime);
        final Float _tmpCurIntensity;
        if (_cursor.isNull(_cursorIndexOfCurIntensity)) {
          _tmpCurIntensity = null;
        } else {
          _tmpCurIntensity = _cursor.getFloat(_cursorIndexOfCurIntensity);
        }
        _item.setCurIntensity(_tmpCurIntensity);
        final Integer _tmpCurCountdown;
        if (_cursor.isNull(_cursorIndexOfCurCountdown)) {
          _tmpCurCountdown = null;
        } else {
          _tmpCurCountdown = _cursor.getInt(_cursorIndexOfCurCountdown);
        }
        _item.setCurCountdown(_tmpCurCountdown);
        final String _tmpCurLocation;
        _tmpCurLocation = _cursor.getString(_cursorIndexOfCurLocation);
        _item.setCurLocation(_tmpCurLocation);
        final Float _tmpCurDistance;
        if (_cursor.isNull(_cursorIndexOfCurDistance)) {
          _tmpCurDistance = null;
        } else {
          _tmpCurDistance = _cursor.getFloat(_cursorIndexOfCurDistance);
        }
        _item.setCurDistance(_tmpCurDistance);
        final Float _tmpCurLongitude;
        if (_cursor.isNull(_cursorIndexOfCurLongitude)) {
          _tmpCurLongitude = null;
        } else {
          _tmpCurLongitude = _cursor.getFloat(_cursorIndexOfCurLongitude);
        }
        _item.setCurLongitude(_tmpCurLongitude);
        final Float _tmpCurLatitude;
        if (_cursor.isNull(_cursorIndexOfCurLatitude)) {
          _tmpCurLatitude = null;
        } else {
          _tmpCurLatitude = _cursor.getFloat(_cursorIndexOfCurLatitude);
        }
        _item.setCurLatitude(_tmpCurLatitude);
        final Integer _tmpCurStrategy;
        if (_cursor.isNull(_cursorIndexOfCurStrategy)) {
          _tmpCurStrategy = null;
        } else {
          _tmpCurStrategy = _cursor.getInt(_cursorIndexOfCurStrategy);
        }
        _item.setCurStrategy(_tmpCurStrategy);
        final Integer _tmpCurDelay;
        if (_cursor.isNull(_cursorIndexOfCurDelay)) {
          _tmpCurDelay = null;
        } else {
          _tmpCurDelay = _cursor.getInt(_cursorIndexOfCurDelay);
        }
        _item.setCurDelay(_tmpCurDelay);
        final String _tmpCurSignature;
        _tmpCurSignature = _cursor.getString(_cursorIndexOfCurSignature);
        _item.setCurSignature(_tmpCurSignature);
        final boolean _tmpUpload;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_1 != 0;
        // The upload flag is decoded per row as well and may vary across the list.
        _item.setUpload(_tmpUpload);
        final Float _tmpThresholdMagnitude;
        if (_cursor.isNull(_cursorIndexOfThresholdMagnitude)) {
          _tmpThresholdMagnitude = null;
        } else {
          _tmpThresholdMagnitude = _cursor.getFloat(_cursorIndexOfThresholdMagnitude);
        }
        _item.setThresholdMagnitude(_tmpThresholdMagnitude);
        final Float _tmpThresholdIntensity;
        if (_cursor.isNull(_cursorIndexOfThresholdIntensity)) {
          _tmpThresholdIntensity = null;
        } else {
          _tmpThresholdIntensity = _cursor.getFloat(_cursorIndexOfThresholdIntensity);
        }
        _item.setThresholdIntensity(_tmpThresholdIntensity);
        _result.add(_item);
      }
      // The list is ordered by the updates column as described above, so index 0 holds the
      // smallest non-null updates value unless NULLs are present.
      return _result;
    } finally {
      // Final cleanup closes the cursor first, then returns the pooled query, so the query object
      // is released only after nothing can still read through the cursor.
      _cursor.close();
      _statement.release();
    }
  }
}
