/*
 * Defines, creates and opens the app's SQLite database at schema version 2 with five tables:
 * tb_earthquake, tb_signature, tb_history, tb_record and tb_notice. The open helper runs the
 * delegate's createAllTables and onCreate for a new file, validateMigration after an upgrade, and
 * onOpen on every open. onOpen stores the connection and starts the invalidation tracker, which
 * watches the same five table names. clearAllTables empties the tables through that helper. The
 * five DAO getters each build their DAO once and share this instance as their lock.
 */
package com.brivitor.earthquakewarning.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.brivitor.earthquakewarning.db.dao.EarthquakeDao;
import com.brivitor.earthquakewarning.db.dao.EarthquakeDao_Impl;
import com.brivitor.earthquakewarning.db.dao.HistoryDao;
import com.brivitor.earthquakewarning.db.dao.HistoryDao_Impl;
import com.brivitor.earthquakewarning.db.dao.NoticeDao;
import com.brivitor.earthquakewarning.db.dao.NoticeDao_Impl;
import com.brivitor.earthquakewarning.db.dao.RecordDao;
import com.brivitor.earthquakewarning.db.dao.RecordDao_Impl;
import com.brivitor.earthquakewarning.db.dao.SignatureDao;
import com.brivitor.earthquakewarning.db.dao.SignatureDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class MhDatebase_Impl extends MhDatebase {
  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees a fully built
   * instance published by another thread. A field stays null until its getter first runs.
   */
  private volatile EarthquakeDao _earthquakeDao;

  private volatile SignatureDao _signatureDao;

  private volatile HistoryDao _historyDao;

  private volatile RecordDao _recordDao;

  private volatile NoticeDao _noticeDao;

  /**
   * Wraps the schema delegate in a RoomOpenHelper callback and asks the configured factory for a
   * helper bound to the configured file name.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) declares schema version 2. The first trailing string must equal the hash that
    // createAllTables writes into room_master_table, because the helper compares the stored value
    // with it when opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The names, types, NOT NULL flags and key of these columns must match the TableInfo that
        // validateMigration builds for tb_earthquake. Apart from id, typical and upload are the
        // only NOT NULL columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_earthquake` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` INTEGER, `updates` INTEGER, `longitude` REAL, `latitude` REAL, `epicenter` TEXT, `depth` REAL, `start_at` INTEGER, `update_at` INTEGER, `magnitude` REAL, `typical` INTEGER NOT NULL, `real_time` INTEGER, `cur_intensity` REAL, `cur_countdown` INTEGER, `cur_location` TEXT, `cur_distance` REAL, `cur_longitude` REAL, `cur_latitude` REAL, `cur_strategy` INTEGER, `cur_delay` INTEGER, `cur_signature` TEXT, `upload` INTEGER NOT NULL, `threshold_magnitude` REAL, `threshold_intensity` REAL)");
        // The index is created without IF NOT EXISTS, so this step only succeeds where the index
        // is absent, such as in a new file or one just cleared by dropAllTables.
        _db.execSQL("CREATE UNIQUE INDEX `index_tb_earthquake_id` ON `tb_earthquake` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_signature` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `province` TEXT, `city` TEXT, `county` TEXT, `signature` TEXT, `key` INTEGER)");
        _db.execSQL("CREATE UNIQUE INDEX `index_tb_signature_id` ON `tb_signature` (`id`)");
        // event_id is the single primary key column but is not declared NOT NULL.
        // validateMigration mirrors this with notNull false and key position 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_history` (`event_id` INTEGER, `updates` INTEGER, `longitude` REAL, `latitude` REAL, `epicenter` TEXT, `depth` REAL, `start_at` INTEGER, `update_at` INTEGER, `magnitude` REAL, PRIMARY KEY(`event_id`))");
        // tb_record and tb_notice use pid as the autoincrement key and keep id as a plain NOT NULL
        // column with no unique index, so several rows may share one id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_record` (`pid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `upload_at` TEXT NOT NULL, `type` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_notice` (`pid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `publish_at` TEXT NOT NULL)");
        // room_master_table holds a single row under the fixed key 42. INSERT OR REPLACE
        // overwrites that row each time this runs instead of adding another.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9fce3dc2f47451591b4b66b8494da63a\")");
      }

      // Drops the five entity tables, which also removes their indices, but leaves
      // room_master_table in place. A later createAllTables then replaces its row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tb_earthquake`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_signature`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_history`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_record`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_notice`");
      }

      // mCallbacks holds the callbacks registered on the database builder and is null when none
      // were added. Each callback gets onCreate in list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the tracker is initialised and before user callbacks
        // run, so code reached from those steps finds it on this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected shape of each table and compares it with TableInfo.read on the live
      // file, stopping at the first mismatch with an IllegalStateException that prints both
      // shapes. In each Column the boolean is NOT NULL and the last number is the primary-key
      // position, with 0 meaning not in the key. For example, id is INTEGER, NOT NULL and key
      // position 1.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Sized for the 24 columns of tb_earthquake.
        final HashMap<String, TableInfo.Column> _columnsTbEarthquake = new HashMap<String, TableInfo.Column>(24);
        _columnsTbEarthquake.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTbEarthquake.put("event_id", new TableInfo.Column("event_id", "INTEGER", false, 0));
        _columnsTbEarthquake.put("updates", new TableInfo.Column("updates", "INTEGER", false, 0));
        _columnsTbEarthquake.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsTbEarthquake.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsTbEarthquake.put("epicenter", new TableInfo.Column("epicenter", "TEXT", false, 0));
        _columnsTbEarthquake.put("depth", new TableInfo.Column("depth", "REAL", false, 0));
        _columnsTbEarthquake.put("start_at", new TableInfo.Column("start_at", "INTEGER", false, 0));
        _columnsTbEarthquake.put("update_at", new TableInfo.Column("update_at", "INTEGER", false, 0));
        _columnsTbEarthquake.put("magnitude", new TableInfo.Column("magnitude", "REAL", false, 0));
        _columnsTbEarthquake.put("typical", new TableInfo.Column("typical", "INTEGER", true, 0));
        _columnsTbEarthquake.put("real_time", new TableInfo.Column("real_time", "INTEGER", false, 0));
        _columnsTbEarthquake.put("cur_intensity", new TableInfo.Column("cur_intensity", "REAL", false, 0));
        _columnsTbEarthquake.put("cur_countdown", new TableInfo.Column("cur_countdown", "INTEGER", false, 0));
        _columnsTbEarthquake.put("cur_location", new TableInfo.Column("cur_location", "TEXT", false, 0));
        _columnsTbEarthquake.put("cur_distance", new TableInfo.Column("cur_distance", "REAL", false, 0));
        _columnsTbEarthquake.put("cur_longitude", new TableInfo.Column("cur_longitude", "REAL", false, 0));
        _columnsTbEarthquake.put("cur_latitude", new TableInfo.Column("cur_latitude", "REAL", false, 0));
        _columnsTbEarthquake.put("cur_strategy", new TableInfo.Column("cur_strategy", "INTEGER", false, 0));
        _columnsTbEarthquake.put("cur_delay", new TableInfo.Column("cur_delay", "INTEGER", false, 0));
        _columnsTbEarthquake.put("cur_signature", new TableInfo.Column("cur_signature", "TEXT", false, 0));
        _columnsTbEarthquake.put("upload", new TableInfo.Column("upload", "INTEGER", true, 0));
        _columnsTbEarthquake.put("threshold_magnitude", new TableInfo.Column("threshold_magnitude", "REAL", false, 0));
        _columnsTbEarthquake.put("threshold_intensity", new TableInfo.Column("threshold_intensity", "REAL", false, 0));
        // Foreign keys and indices take part in the comparison. An empty set means the live table
        // must have none, and the unique index on id must exist under exactly this name.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbEarthquake = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbEarthquake = new HashSet<TableInfo.Index>(1);
        _indicesTbEarthquake.add(new TableInfo.Index("index_tb_earthquake_id", true, Arrays.asList("id")));
        final TableInfo _infoTbEarthquake = new TableInfo("tb_earthquake", _columnsTbEarthquake, _foreignKeysTbEarthquake, _indicesTbEarthquake);
        final TableInfo _existingTbEarthquake = TableInfo.read(_db, "tb_earthquake");
        // Any difference in a column's type, nullability or key position, or in the index set,
        // throws here and propagates out of the open.
        if (!_infoTbEarthquake.equals(_existingTbEarthquake)) {
          throw new IllegalStateException("Migration didn't properly handle tb_earthquake(com.brivitor.earthquakewarning.db.entity.EarthquakeEntity).\n"
                  + " Expected:\n" + _infoTbEarthquake + "\n"
                  + " Found:\n" + _existingTbEarthquake);
        }
        final HashMap<String, TableInfo.Column> _columnsTbSignature = new HashMap<String, TableInfo.Column>(6);
        _columnsTbSignature.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTbSignature.put("province", new TableInfo.Column("province", "TEXT", false, 0));
        _columnsTbSignature.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsTbSignature.put("county", new TableInfo.Column("county", "TEXT", false, 0));
        _columnsTbSignature.put("signature", new TableInfo.Column("signature", "TEXT", false, 0));
        _columnsTbSignature.put("key", new TableInfo.Column("key", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbSignature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbSignature = new HashSet<TableInfo.Index>(1);
        _indicesTbSignature.add(new TableInfo.Index("index_tb_signature_id", true, Arrays.asList("id")));
        final TableInfo _infoTbSignature = new TableInfo("tb_signature", _columnsTbSignature, _foreignKeysTbSignature, _indicesTbSignature);
        final TableInfo _existingTbSignature = TableInfo.read(_db, "tb_signature");
        if (!_infoTbSignature.equals(_existingTbSignature)) {
          throw new IllegalStateException("Migration didn't properly handle tb_signature(com.brivitor.earthquakewarning.db.entity.SignatureEntity).\n"
                  + " Expected:\n" + _infoTbSignature + "\n"
                  + " Found:\n" + _existingTbSignature);
        }
        // tb_history declares no index, so a live table carrying an extra index would fail the
        // comparison below.
        final HashMap<String, TableInfo.Column> _columnsTbHistory = new HashMap<String, TableInfo.Column>(9);
        _columnsTbHistory.put("event_id", new TableInfo.Column("event_id", "INTEGER", false, 1));
        _columnsTbHistory.put("updates", new TableInfo.Column("updates", "INTEGER", false, 0));
        _columnsTbHistory.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsTbHistory.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsTbHistory.put("epicenter", new TableInfo.Column("epicenter", "TEXT", false, 0));
        _columnsTbHistory.put("depth", new TableInfo.Column("depth", "REAL", false, 0));
        _columnsTbHistory.put("start_at", new TableInfo.Column("start_at", "INTEGER", false, 0));
        _columnsTbHistory.put("update_at", new TableInfo.Column("update_at", "INTEGER", false, 0));
        _columnsTbHistory.put("magnitude", new TableInfo.Column("magnitude", "REAL", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbHistory = new TableInfo("tb_history", _columnsTbHistory, _foreignKeysTbHistory, _indicesTbHistory);
        final TableInfo _existingTbHistory = TableInfo.read(_db, "tb_history");
        if (!_infoTbHistory.equals(_existingTbHistory)) {
          throw new IllegalStateException("Migration didn't properly handle tb_history(com.brivitor.earthquakewarning.db.entity.HistoryEntity).\n"
                  + " Expected:\n" + _infoTbHistory + "\n"
                  + " Found:\n" + _existingTbHistory);
        }
        // All four tb_record columns are NOT NULL, matching the CREATE statement in
        // createAllTables.
        final HashMap<String, TableInfo.Column> _columnsTbRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsTbRecord.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsTbRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsTbRecord.put("upload_at", new TableInfo.Column("upload_at", "TEXT", true, 0));
        _columnsTbRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbRecord = new TableInfo("tb_record", _columnsTbRecord, _foreignKeysTbRecord, _indicesTbRecord);
        final TableInfo _existingTbRecord = TableInfo.read(_db, "tb_record");
        if (!_infoTbRecord.equals(_existingTbRecord)) {
          throw new IllegalStateException("Migration didn't properly handle tb_record(com.brivitor.earthquakewarning.db.entity.RecordEntity).\n"
                  + " Expected:\n" + _infoTbRecord + "\n"
                  + " Found:\n" + _existingTbRecord);
        }
        // tb_notice is the last table checked. Its title, body and publish_at are NOT NULL TEXT,
        // so rows migrated with null text would fail this check.
        final HashMap<String, TableInfo.Column> _columnsTbNotice = new HashMap<String, TableInfo.Column>(5);
        _columnsTbNotice.put("pid", new TableInfo.Column("pid", "INTEGER", true, 1));
        _columnsTbNotice.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsTbNotice.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsTbNotice.put("body", new TableInfo.Column("body", "TEXT", true, 0));
        _columnsTbNotice.put("publish_at", new TableInfo.Column("publish_at", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbNotice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbNotice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbNotice = new TableInfo("tb_notice", _columnsTbNotice, _foreignKeysTbNotice, _indicesTbNotice);
        final TableInfo _existingTbNotice = TableInfo.read(_db, "tb_notice");
        if (!_infoTbNotice.equals(_existingTbNotice)) {
          throw new IllegalStateException("Migration didn't properly handle tb_notice(com.brivitor.earthquakewarning.db.entity.NoticeEntity).\n"
                  + " Expected:\n" + _infoTbNotice + "\n"
                  + " Found:\n" + _existingTbNotice);
        }
      }
    }, "9fce3dc2f47451591b4b66b8494da63a", "05011f675b880464b41703e3e9321e43");
    // Only the context, file name and callback are passed on. Per SupportSQLiteOpenHelper, a null
    // configuration.name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names are the tables whose changes reach observers. A table added to createAllTables
    // but not listed here would not notify them.
    return new InvalidationTracker(this, "tb_earthquake","tb_signature","tb_history","tb_record","tb_notice");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row but keeps the tables. assertNotMainThread throws if this is called on the
    // main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so either every table is emptied or, if a
      // statement throws, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_earthquake`");
      _db.execSQL("DELETE FROM `tb_signature`");
      _db.execSQL("DELETE FROM `tb_history`");
      _db.execSQL("DELETE FROM `tb_record`");
      _db.execSQL("DELETE FROM `tb_notice`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, and rolls back whenever setTransactionSuccessful was not
      // reached.
      super.endTransaction();
      // A full WAL checkpoint writes logged pages back into the main file so that VACUUM can
      // shrink it. The cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped if a transaction opened by
      // the caller is still active after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EarthquakeDao earthquakeDao() {
    // Uses double-checked locking. The fast path reads the volatile field without a lock, and only
    // early callers synchronize on this database. The second null check inside stops two threads
    // from each building an EarthquakeDao_Impl.
    if (_earthquakeDao != null) {
      return _earthquakeDao;
    } else {
      synchronized(this) {
        if(_earthquakeDao == null) {
          _earthquakeDao = new EarthquakeDao_Impl(this);
        }
        return _earthquakeDao;
      }
    }
  }

  @Override
  public SignatureDao signatureDao() {
    // Same lazy pattern as earthquakeDao, sharing the same lock, so SignatureDao_Impl is built at
    // most once per database.
    if (_signatureDao != null) {
      return _signatureDao;
    } else {
      synchronized(this) {
        if(_signatureDao == null) {
          _signatureDao = new SignatureDao_Impl(this);
        }
        return _signatureDao;
      }
    }
  }

  @Override
  public HistoryDao historyDao() {
    // Same lazy pattern as earthquakeDao, returning one shared HistoryDao_Impl bound to this
    // database.
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }

  @Override
  public RecordDao recordDao() {
    // Same lazy pattern as earthquakeDao, returning one shared RecordDao_Impl bound to this
    // database.
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }

  @Override
  public NoticeDao noticeDao() {
    // Same lazy pattern as earthquakeDao, returning one shared NoticeDao_Impl bound to this
    // database.
    if (_noticeDao != null) {
      return _noticeDao;
    } else {
      synchronized(this) {
        if(_noticeDao == null) {
          _noticeDao = new NoticeDao_Impl(this);
        }
        return _noticeDao;
      }
    }
  }
}
