/*
 * Defines the SQLite schema for the app's local database and brings it to version 6, either by
 * creating it or by upgrading an older copy. One shared helper comes from getInstance.
 * SQLiteOpenHelper calls onCreate when it opens a database that does not exist yet, and calls
 * onUpgrade when the stored version is below 6. The item, subitem and link tables have
 * collection-prefixed twins with identical columns. The survey, notification, status and feedback
 * tables sit alongside them. Each upgrade branch starts from one exact old version and goes
 * straight to 6, so it has to end with tables that match the CREATE strings below.
 */
package com.brivitor.earthquakewarning.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库设计<br/>
 * 两张表item subitem，为了存储我们自己收到的地震预警信息<br/>
 * 两张表collectionItem collectionSubitem，用以存储我们收藏的信息<br/>
 * 从结构、功能上均一样<br/>
 * 一张表notification，为了存储我们自己记录的推送信息
 *
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    // Database stuff
    private static final String ITEM_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS item (_id INTEGER PRIMARY KEY, source INTEGER, signature TEXT, id INTEGER, occurTime INTEGER);";

    /**
     * CollectionSubitem repeats this column list word for word, so any column change here must be
     * made there too, and also in each upgrade branch.
     */
    private static final String SUBITEM_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS subitem (_id INTEGER PRIMARY KEY, time INTEGER, timeSent INTEGER, timeR INTEGER, timeArrive INTEGER, "+
            "epic TEXT, dep REAL, magn REAL, intensity REAL, lat REAL, lng REAL, "+
            "reportNumber INTEGER, warningTime INTEGER, actualWarningTime INTEGER, reachedThreshold INTEGER, "+
            "magnitudeThreshold REAL, intensityThreshold REAL, distanceThreshold REAL, dist REAL, city TEXT, gsn TEXT, type TEXT, warningLocation INTEGER, manoeuvre INTEGER);";

    /**
     * Holds pairs of itemID and subitemID with no foreign-key constraint, so the database itself
     * does not check that both ids exist.
     */
    private static final String LINK_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS link (_id INTEGER PRIMARY KEY, itemID INTEGER, subitemID INTEGER);";

    /**
     * Upgrading from 5 adds only isAlert and feelingTime to this table. Upgrades from 2, 3 and 4
     * drop the table and rebuild it from this string, which loses its rows.
     */
    private static final String SURVEY_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS survey (_id INTEGER PRIMARY KEY, time INTEGER, content TEXT, city TEXT, district TEXT, "+
                    "type INTEGER, photo INTEGER, username TEXT, longitude REAL, latitude REAL, "+
                    "resourceId INTEGER, description TEXT, toll INTEGER, picNumber INTEGER, "+
                    "pathOne TEXT, pathTwo TEXT, pathThree TEXT, eventId INTEGER, recvMsg INTEGER, delayTime INTEGER, floors INTEGER, "+
                    "isAlert INTEGER, isAction INTEGER, actions TEXT, feelingTime TEXT, uploaded INTEGER);";

    private static final String NOTIFICATION_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS notification (_id INTEGER PRIMARY KEY, signatrue TEXT, detail TEXT, recvTime INTEGER);";


    /**
     * Same columns as item, kept in a separate table.
     */
    private static final String COLLECTION_ITEM_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS collectionItem (_id INTEGER PRIMARY KEY, source INTEGER, signature TEXT, id INTEGER, occurTime INTEGER);";

    /**
     * SQLite table names are case-insensitive, so this table is the same one the upgrade ALTER
     * statements reach as CollectionSubitem.
     */
    private static final String COLLECTION_SUBITEM_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS CollectionSubitem (_id INTEGER PRIMARY KEY, time INTEGER, timeSent INTEGER, timeR INTEGER, timeArrive INTEGER, "+
                    "epic TEXT, dep REAL, magn REAL, intensity REAL, lat REAL, lng REAL, "+
                    "reportNumber INTEGER, warningTime INTEGER, actualWarningTime INTEGER, reachedThreshold INTEGER, "+
                    "magnitudeThreshold REAL, intensityThreshold REAL, distanceThreshold REAL, dist REAL, city TEXT, gsn TEXT, type TEXT, warningLocation INTEGER, manoeuvre INTEGER);";

    private static final String COLLECTION_LINK_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS collectionLink (_id INTEGER PRIMARY KEY, itemID INTEGER, subitemID INTEGER);";

    private static final String COLLECTION_NOTIFICATION_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS collectionNotification (_id INTEGER PRIMARY KEY, signatrue TEXT, detail TEXT, recvTime INTEGER);";

    private static final String STATUS_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS status (_id INTEGER PRIMARY KEY, statusType INTEGER, keepTime INTEGER, startTime INTEGER);";

    private static final String FEEDBACK_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS feedback (_id INTEGER PRIMARY KEY, type INTEGER, userAccount TEXT, content TEXT, time INTEGER, sendStatus INTEGER);";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DBOpenHelper instance = null;
    private static final String DATABASE_NAME = "AlertItem.db";
    // 注意最后调式的时候要将此version号更改，否则数据库会有问题
    private static final int DATABASE_VERSION = 6;

    /**
     * Passes the application context on, so the static instance does not hold on to the caller's
     * Activity or Service context.
     */
    private DBOpenHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null,
                DATABASE_VERSION);
    }

    /**
     * Only the first call uses its context argument. Every later call returns the same instance
     * whatever context it passes.
     */
    public static DBOpenHelper getInstance(Context context){
        if(instance == null){
            instance = new DBOpenHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets each statement skip a table that already exists. If one statement
        // throws, the statements after it do not run, and because the exception is only printed,
        // onCreate still returns normally.
        try {
            db.execSQL(ITEM_TABLE_CREATE);
            db.execSQL(SUBITEM_TABLE_CREATE);
            db.execSQL(LINK_TABLE_CREATE);
            db.execSQL(SURVEY_TABLE_CREATE);
            db.execSQL(NOTIFICATION_TABLE_CREATE);
            db.execSQL(COLLECTION_ITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_SUBITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_LINK_TABLE_CREATE);
            db.execSQL(COLLECTION_NOTIFICATION_TABLE_CREATE);
            db.execSQL(STATUS_TABLE_CREATE);
            db.execSQL(FEEDBACK_TABLE_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    //最好就是保证，数据库的版本号，与软件的版本号保持一致！
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Since DATABASE_VERSION is 6, newVersion is always 6 here. An oldVersion outside 1 to 5
        // matches no branch and leaves the schema unchanged.
        if(6 == newVersion && 5 == oldVersion){
            // 地震感知表加入震感报告的时间，和预警到未感受到地震发生的这段时间中，用户使用该app的情况
            db.execSQL("ALTER TABLE survey ADD COLUMN isAlert INTEGER DEFAULT 1;");
            // Rows already in survey get isAlert 1 and feelingTime '0:0'. The rest of the version
            // 6 survey columns must already exist at version 5, because this branch adds no
            // others.
            db.execSQL("ALTER TABLE survey ADD COLUMN feelingTime TEXT DEFAULT '0:0';");
        }
        else if(6 == newVersion && 4 == oldVersion){
            // 地震感知表中增加恐慌逃生等行为对应字段
            db.execSQL("DROP TABLE survey");
            // DROP TABLE has no IF EXISTS, so the upgrade fails if survey is missing. Recreating
            // it from the current string gives it every version 6 column at once.
            db.execSQL(SURVEY_TABLE_CREATE);
            // This branch creates no collectionItem, collectionSubitem or collectionLink table, so
            // those tables are expected to exist already at version 4.
            db.execSQL(COLLECTION_NOTIFICATION_TABLE_CREATE);
            db.execSQL(STATUS_TABLE_CREATE);
            db.execSQL(FEEDBACK_TABLE_CREATE);
            // 在历史预警中添加预警类型地址，用户收藏信息中
            db.execSQL("ALTER TABLE subitem ADD COLUMN warningLocation INTEGER DEFAULT 0;");
            // Adding a column that already exists raises an error, so each ADD COLUMN appears only
            // in branches whose starting version lacked that column.
            db.execSQL("ALTER TABLE CollectionSubitem ADD COLUMN warningLocation INTEGER DEFAULT 0;");
        }
        else if(6 == newVersion && 3 == oldVersion){
            // A version 3 database gets all the collection tables here. Its notification table is
            // not created, so it is expected to exist already.
            db.execSQL("DROP TABLE survey");
            db.execSQL(SURVEY_TABLE_CREATE);
            db.execSQL(COLLECTION_ITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_SUBITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_LINK_TABLE_CREATE);
            db.execSQL(COLLECTION_NOTIFICATION_TABLE_CREATE);
            db.execSQL(STATUS_TABLE_CREATE);
            db.execSQL(FEEDBACK_TABLE_CREATE);
            // 在历史预警中添加预警类型地址，用户收藏信息中
            db.execSQL("ALTER TABLE subitem ADD COLUMN warningLocation INTEGER DEFAULT 0;");
            // Subitem rows that existed before the upgrade get manoeuvre 0 and warningLocation 0.
            db.execSQL("ALTER TABLE subitem ADD COLUMN manoeuvre INTEGER DEFAULT 0;");
            // Rows that existed before the upgrade take 100.0 as their distance threshold.
            db.execSQL("ALTER TABLE subitem ADD COLUMN distanceThreshold REAL DEFAULT 100.0;");
            // The timeArrive column is added with DEFAULT 0, so old rows hold 0 rather than NULL.
            db.execSQL("ALTER TABLE subitem ADD COLUMN timeArrive  INTEGER DEFAULT 0;");
        }
        else if(6 == newVersion && 2 == oldVersion){
            db.execSQL("DROP TABLE survey");
            db.execSQL(SURVEY_TABLE_CREATE);
            // Version 2 had no notification table, so this branch creates it along with the other
            // tables that were missing.
            db.execSQL(NOTIFICATION_TABLE_CREATE);
            db.execSQL(COLLECTION_ITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_SUBITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_LINK_TABLE_CREATE);
            db.execSQL(COLLECTION_NOTIFICATION_TABLE_CREATE);
            db.execSQL(STATUS_TABLE_CREATE);
            db.execSQL(FEEDBACK_TABLE_CREATE);


            // 为地震item表添加事件发生时间
            db.execSQL("ALTER TABLE item ADD COLUMN occurTime INTEGER DEFAULT 0;");
            // 为地震subitem的表添加声明和来源部分
            db.execSQL("ALTER TABLE subitem ADD COLUMN gsn TEXT DEFAULT '中国地震台网中心';");
            // The string defaults fill gsn and type for every subitem row that existed before the
            // upgrade.
            db.execSQL("ALTER TABLE subitem ADD COLUMN type TEXT DEFAULT '自动速报';");
            // 为地震预警添加预警类型和预警引导方案
            db.execSQL("ALTER TABLE subitem ADD COLUMN warningLocation INTEGER DEFAULT 0;");
            // From version 2 onward, warningLocation and manoeuvre are both added to subitem with
            // default 0.
            db.execSQL("ALTER TABLE subitem ADD COLUMN manoeuvre INTEGER DEFAULT 0;");
            //添加 距离阈值
            db.execSQL("ALTER TABLE subitem ADD COLUMN distanceThreshold REAL DEFAULT 100.0;");
            //增加地震预警到达时间 修改数据库时需要加上一句默认：DEFAULT 0
            db.execSQL("ALTER TABLE subitem ADD COLUMN timeArrive  INTEGER DEFAULT 0;");
        }
        else if(6 == newVersion && 1 == oldVersion){
            // No DROP here, because a version 1 database has no survey table yet. It is created
            // directly from the current string.
            db.execSQL(SURVEY_TABLE_CREATE);
            db.execSQL(NOTIFICATION_TABLE_CREATE);
            db.execSQL(COLLECTION_ITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_SUBITEM_TABLE_CREATE);
            db.execSQL(COLLECTION_LINK_TABLE_CREATE);
            db.execSQL(COLLECTION_NOTIFICATION_TABLE_CREATE);
            db.execSQL(STATUS_TABLE_CREATE);
            db.execSQL(FEEDBACK_TABLE_CREATE);

            // 为地震item表添加事件发生时间、声明和来源
            db.execSQL("ALTER TABLE item ADD COLUMN occurTime INTEGER DEFAULT 0;");
            // ALTER TABLE appends columns at the end, so an upgraded item table orders its columns
            // differently from a freshly created one. Reading columns by name is unaffected, but
            // reading them by position would differ.
            db.execSQL("ALTER TABLE item ADD COLUMN signature TEXT DEFAULT '地震预警中心';");
            // Existing item rows get source 0 and the default signature text.
            db.execSQL("ALTER TABLE item ADD COLUMN source INTEGER DEFAULT 0;");
            // 为地震subitem的表添加声明和来源部分
            db.execSQL("ALTER TABLE subitem ADD COLUMN gsn TEXT DEFAULT '中国地震台网中心';");
            db.execSQL("ALTER TABLE subitem ADD COLUMN type TEXT DEFAULT '自动速报';");
            // 为地震预警添加预警类型和预警引导方案
            db.execSQL("ALTER TABLE subitem ADD COLUMN warningLocation INTEGER DEFAULT 0;");
            // The remaining subitem columns match the version 2 branch, so the two starting
            // versions end with the same subitem layout.
            db.execSQL("ALTER TABLE subitem ADD COLUMN manoeuvre INTEGER DEFAULT 0;");
            //添加 距离阈值
            db.execSQL("ALTER TABLE subitem ADD COLUMN distanceThreshold REAL DEFAULT 100.0;");
            //增加地震预警到达时间
            db.execSQL("ALTER TABLE subitem ADD COLUMN timeArrive  INTEGER DEFAULT 0;");
        }
    }
}
