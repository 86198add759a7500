/*
 * Declares the Room database over five entity tables at schema version 2, exposing one DAO per
 * table. getInstance builds a single database named "mh_db" on the application context the first
 * time it is called, and later calls return the same object. The database allows queries on the
 * main thread. It registers a 1-to-2 migration and falls back to destructive recreation when no
 * migration path fits. Creation and opening are only logged by the callback.
 */
package com.brivitor.earthquakewarning.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brivitor.earthquakewarning.db.dao.EarthquakeDao
import com.brivitor.earthquakewarning.db.dao.HistoryDao
import com.brivitor.earthquakewarning.db.dao.NoticeDao
import com.brivitor.earthquakewarning.db.dao.RecordDao
import com.brivitor.earthquakewarning.db.dao.SignatureDao
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.HistoryEntity
import com.brivitor.earthquakewarning.db.entity.NoticeEntity
import com.brivitor.earthquakewarning.db.entity.RecordEntity
import com.brivitor.earthquakewarning.db.entity.SignatureEntity
import com.brivitor.earthquakewarning.utils.Logger

@Database(
    entities = [
        SignatureEntity::class,
        HistoryEntity::class,
        NoticeEntity::class,
        RecordEntity::class,
        EarthquakeEntity::class],
    version = 2,
    exportSchema = false
)
abstract class MhDatebase : RoomDatabase() {
    abstract fun signatureDao(): SignatureDao

    abstract fun historyDao(): HistoryDao

    abstract fun noticeDao(): NoticeDao

    abstract fun recordDao(): RecordDao

    abstract fun earthquakeDao(): EarthquakeDao

    companion object {


        /**
         * Upgrades a version 1 file in place: it adds a nullable key column to tb_signature and
         * creates the history, record and notice tables. IF NOT EXISTS lets the creates run even
         * where a table already exists. After migrating, Room validates these column definitions
         * against the entity classes and fails to open the database on a mismatch, so they must
         * stay in step with the entities.
         */
        private val migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Logger.d("数据库更新")
                database.execSQL("ALTER TABLE tb_signature  ADD COLUMN key INTEGER")

                database.execSQL(
                    """
                 CREATE TABLE IF NOT EXISTS tb_history (
                  event_id INTEGER PRIMARY KEY,
                  start_at INTEGER,
                  updates INTEGER,
                  update_at INTEGER,
                  longitude REAL,
                  latitude REAL, 
                  depth REAL, 
                  magnitude REAL, 
                  epicenter TEXT)
                    """.trimIndent()
                )

                database.execSQL(
                    """
                 CREATE TABLE IF NOT EXISTS tb_record (pid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                  id INTEGER NOT NULL,
                  type INTEGER NOT NULL,
                  upload_at TEXT NOT NULL)
                    """.trimIndent()
                )

                database.execSQL(
                    """
                 CREATE TABLE IF NOT EXISTS tb_notice (pid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                  id INTEGER NOT NULL,
                  body TEXT NOT NULL,
                  publish_at TEXT NOT NULL,
                  title TEXT NOT NULL)
                    """.trimIndent()
                )
            }
        }


        /**
         * Volatile makes the assignment visible to other threads, so the unlocked first check in
         * getInstance sees a database that has already been built.
         */
        @Volatile
        private var instance: MhDatebase? = null

        /**
         * Double-checked locking: the outer check skips the lock once built, and the inner check
         * stops two threads that both saw null from building two databases.
         */
        fun getInstance(c: Context): MhDatebase {
            if (instance == null) {
                synchronized(MhDatebase::class) {
                    if (instance == null) {
                        // fallbackToDestructiveMigration drops and recreates all tables, losing
                        // their rows, for any version change without a registered migration; the
                        // 1-to-2 upgrade uses the migration instead.
                        instance = Room.databaseBuilder(
                            c.applicationContext,
                            MhDatebase::class.java,
                            "mh_db"
                        ).addCallback(object : RoomDatabase.Callback(){
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                super.onCreate(db)
                                Log.e("lzy", "DB onCreate")
                            }

                            override fun onOpen(db: SupportSQLiteDatabase) {
                                super.onOpen(db)
                                Log.e("lzy", "DB onOpen")
                            }

                        }).fallbackToDestructiveMigration()
                            .addMigrations(migration)
                            .allowMainThreadQueries()
                            .build()
                    }
                }
            }
            // Non-null here because the locked block assigns it whenever it was null.
            return instance!!
        }

    }

}
