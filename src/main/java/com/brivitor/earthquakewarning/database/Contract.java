/*
 * Names the SQLite schema as string constants: the database file name and, for each table, a
 * nested class holding its table name and column names. Each nested class implements BaseColumns,
 * so it also carries _ID ("_id") and _COUNT next to its own columns. The item, subitem, link and
 * notification tables each have a collection counterpart that uses the same column names under a
 * different table name. Nothing here executes. A changed value no longer matches a table or column
 * already created under the old name.
 */
package com.brivitor.earthquakewarning.database;

import android.provider.BaseColumns;

/**
 * Database contract.
 *
 */
public abstract class Contract {
	/**
	 * Changing this name makes the helper open or create a different file, leaving existing data
	 * in the old one.
	 */
	public static final String DATABASE_NAME = "AlertItem.db";
	
	/**
	 * The private constructor plus abstract prevent instances, so the class serves only as a
	 * holder of static constants.
	 */
	private Contract() {
		
	}
	
	/**
	 * Alert WarmItem table.
	 */
	public static abstract class ItemTable implements BaseColumns {
		public static final String TABLE_NAME = "item";
		/**
		 * Stored as "id", which is separate from the inherited _ID ("_id"). A row therefore
		 * carries both its local key and the event identifier.
		 */
		public static final String COLUMN_NAME_EVENT_ID = "id";
		public static final String COLUMN_NAME_SOURCE = "source";
		public static final String COLUMN_NAME_OCCUR_TIME = "occurTime";
		public static final String COLUMN_NAME_SIGNATURE = "signature";
	}
	
	/**
	 * Subitem table.
	 */
	public static abstract class SubitemTable implements BaseColumns {
		public static final String TABLE_NAME = "subitem";
		public static final String COLUMN_NAME_WARNING_TIME = "warningTime";
        /**
         * Several stored names differ from their constant names: "warningLocation", "timeR",
         * "dist", "lat", "lng", "epic", "dep" and "magn". Queries should go through the constants
         * rather than spell the names by hand.
         */
        public static final String COLUMN_NAME_WHERE = "warningLocation";
        public static final String COLUMN_NAME_MANOEUVRE = "manoeuvre";
        public static final String COLUMN_NAME_TIME_SENT = "timeSent";
        public static final String COLUMN_NAME_TIME_RECEIVED = "timeR";
        public static final String COLUMN_NAME_TIME_ARRIVE = "timeArrive";
        public static final String COLUMN_NAME_ACTUAL_WARNING_TIME = "actualWarningTime";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_THEN_DISTANCE_THRESHOLD = "distanceThreshold";
        public static final String COLUMN_NAME_THEN_INTENSITY_THRESHOLD = "intensityThreshold";
        public static final String COLUMN_NAME_THEN_MAGNITUDE_THRESHOLD = "magnitudeThreshold";
        public static final String COLUMN_NAME_REPORT_NUMBER = "reportNumber";
        public static final String COLUMN_NAME_REACHED_THRESHOLD = "reachedThreshold";
        public static final String COLUMN_NAME_GSN = "gsn";
        public static final String COLUMN_NAME_DISTANCE = "dist";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_LATITUDE = "lat";
        public static final String COLUMN_NAME_LONGITUDE = "lng";
        public static final String COLUMN_NAME_EPICENTER = "epic";
        public static final String COLUMN_NAME_DEPTH = "dep";
        public static final String COLUMN_NAME_MAGNITUDE = "magn";
        public static final String COLUMN_NAME_INTENSITY = "intensity";
	}
	
	/**
	 * Item and subitem link table.
	 */
	public static abstract class LinkTable implements BaseColumns {
		/**
		 * Each row pairs one itemID with one subitemID, which lets an item own many subitems
		 * without repeating its columns.
		 */
		public static final String TABLE_NAME = "link";
		public static final String COLUMN_NAME_ITEM_ID = "itemID";
		public static final String COLUMN_NAME_SUBITEM_ID = "subitemID";
	}
	
	/**
	 * Alert Notification table.
	 */
	public static abstract class NotificationTable implements BaseColumns {
		public static final String TABLE_NAME = "notification";
		/**
		 * The stored name is spelled "signatrue", unlike ItemTable's "signature". A join or copy
		 * between the two must use each table's own constant.
		 */
		public static final String COLUMN_NAME_SIGNATURE = "signatrue";
		public static final String COLUMN_NAME_DETAIL = "detail";
		public static final String COLUMN_NAME_RECV_TIME = "recvTime";
	}
	
	/**
	 * 设备状态表。
	 */
	public static abstract class StatusTable implements BaseColumns {
		public static final String TABLE_NAME = "status";
		/**
		 * Stored as "statusType" rather than "type", unlike the other tables' type columns.
		 */
		public static final String COLUMN_NAME_TYPE = "statusType";
		public static final String COLUMN_NAME_START_TIME = "startTime";
		/**
		 * Alongside startTime, this column records how long each status lasted.
		 */
		public static final String COLUMN_NAME_KEEP_TIME = "keepTime";
	}
	
	/**
	 * Collection 事件表。
	 */
	public static abstract class CollectionItemTable implements BaseColumns {
		public static final String TABLE_NAME = "collectionItem";
		public static final String COLUMN_NAME_EVENT_ID = "id";
		public static final String COLUMN_NAME_SOURCE = "source";
		public static final String COLUMN_NAME_OCCUR_TIME = "occurTime";
		public static final String COLUMN_NAME_SIGNATURE = "signature";
	}
	
	/**
	 * Collection subitem Table。
	 */
	public static abstract class CollectionSubitemTable implements BaseColumns {
		/**
		 * Every column value matches SubitemTable exactly, so the same ContentValues keys fit a
		 * row in either table. Only the table name differs.
		 */
		public static final String TABLE_NAME = "CollectionSubitem";
		public static final String COLUMN_NAME_WARNING_TIME = "warningTime";
        public static final String COLUMN_NAME_WHERE = "warningLocation";
        public static final String COLUMN_NAME_MANOEUVRE = "manoeuvre";
        public static final String COLUMN_NAME_TIME_SENT = "timeSent";
        public static final String COLUMN_NAME_TIME_RECEIVED = "timeR";
        public static final String COLUMN_NAME_TIME_ARRIVE = "timeArrive";
        public static final String COLUMN_NAME_ACTUAL_WARNING_TIME = "actualWarningTime";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_THEN_DISTANCE_THRESHOLD = "distanceThreshold";
        public static final String COLUMN_NAME_THEN_INTENSITY_THRESHOLD = "intensityThreshold";
        public static final String COLUMN_NAME_THEN_MAGNITUDE_THRESHOLD = "magnitudeThreshold";
        public static final String COLUMN_NAME_REPORT_NUMBER = "reportNumber";
        public static final String COLUMN_NAME_REACHED_THRESHOLD = "reachedThreshold";
        public static final String COLUMN_NAME_GSN = "gsn";
        public static final String COLUMN_NAME_DISTANCE = "dist";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_LATITUDE = "lat";
        public static final String COLUMN_NAME_LONGITUDE = "lng";
        public static final String COLUMN_NAME_EPICENTER = "epic";
        public static final String COLUMN_NAME_DEPTH = "dep";
        public static final String COLUMN_NAME_MAGNITUDE = "magn";
        public static final String COLUMN_NAME_INTENSITY = "intensity";
	}
	
	/**
	 * 上传震感/震害表。
	 */
	public static abstract class SurveyTable implements BaseColumns {
		public static final String TABLE_NAME = "survey";
		
		/**
		 * Stored as "eventId", not the "id" used by the item tables.
		 */
		public static final String COLUMN_NAME_EVENT_ID = "eventId";
		public static final String COLUMN_NAME_USERNAME = "username";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_CITY = "city";
		public static final String COLUMN_NAME_DISTRICT = "district";
		public static final String COLUMN_NAME_LATITUDE = "latitude";
		public static final String COLUMN_NAME_LONGITUDE = "longitude";
		public static final String COLUMN_NAME_FEELING_TIME = "feelingTime";
		public static final String COLUMN_NAME_CONTENT = "content";
		public static final String COLUMN_NAME_TYPE = "type";
		/**
		 * Holds up to three image paths, one per column, matching the three image slots on the
		 * detail screen.
		 */
		public static final String COLUMN_NAME_IMAGE_PATH_ONE = "pathOne";
		public static final String COLUMN_NAME_IMAGE_PATH_TWO = "pathTwo";
		public static final String COLUMN_NAME_IMAGE_PATH_THREE = "pathThree";
		/**
		 * The stored name "recvMsg" differs from the constant name IS_RECV.
		 */
		public static final String COLUMN_NAME_IS_RECV = "recvMsg";
		public static final String COLUMN_NAME_DESCRIPTION = "description";
		public static final String COLUMN_NAME_FLOORS = "floors";
		public static final String COLUMN_NAME_IS_ACTION = "isAction";
		public static final String COLUMN_NAME_ACTION = "actions";
		public static final String COLUMN_NAME_IS_ALERT = "isAlert";
		/**
		 * Lives alongside resourceId, photo, picNumber, delayTime and toll in the same table.
		 */
		public static final String COLUMN_NAME_UPLOADED = "uploaded";
		public static final String COLUMN_NAME_RESOURCE_ID = "resourceId";
		public static final String COLUMN_NAME_PHOTO = "photo";
		public static final String COLUMN_NAME_PIC_NUMBER = "picNumber";
		public static final String COLUMN_NAME_DELAY_TIME = "delayTime";
		public static final String COLUMN_NAME_TOLL = "toll";
	}
	
	public static abstract class FeedbackTable implements BaseColumns {
		public static final String TABLE_NAME = "feedback";
		
		public static final String COLUMN_NAME_USER_ACCOUNT = "userAccount";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_CONTENT = "content";
		/**
		 * Lacks the COLUMN_NAME_ prefix that the other constants use, but it is stored the same
		 * way as "sendStatus".
		 */
		public static final String SEND_STATUS = "sendStatus";
	}
	
	/**
	 * Link collection item and collection subitems.
	 */
	public static abstract class CollecitonLinkTable implements BaseColumns {
		/**
		 * Mirrors LinkTable's column names for the collection tables, storing itemID and subitemID
		 * pairs.
		 */
		public static final String TABLE_NAME = "collectionLink";
		public static final String COLUMN_NAME_ITEM_ID = "itemID";
		public static final String COLUMN_NAME_SUBITEM_ID = "subitemID";
	}
	
	public static abstract class CollectionNotificationTable implements BaseColumns {
		public static final String TABLE_NAME = "collectionNotification";
		/**
		 * Repeats NotificationTable's "signatrue" spelling, so the same key works for both
		 * notification tables.
		 */
		public static final String COLUMN_NAME_SIGNATURE = "signatrue";
		public static final String COLUMN_NAME_DETAIL = "detail";
		public static final String COLUMN_NAME_RECV_TIME = "recvTime";
	}
}
