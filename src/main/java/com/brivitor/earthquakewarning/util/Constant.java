/*
 * Gathers the app's shared constants. These are integer codes for alert types, statuses, server
 * results and upload states; default thresholds, places and time spans in milliseconds; and the
 * string keys used for preferences, intent extras and broadcast actions. The class is abstract and
 * has only static final members, so it cannot be instantiated directly and is read through its
 * name. Primitive and string constants are compile-time constants, so code that uses them gets the
 * value copied in when compiled. Changing a string value changes the key that data is stored or
 * looked up under.
 */
package com.brivitor.earthquakewarning.util;

/** 常用的常量写在这里 */
public abstract class Constant {
	// 一般预警、缺省情况
	public static final int WARNING_TO_LOCAL = 0;
	// 用户自定义区域预警
	public static final int WARNING_TO_WORKSPACE = 1;
	
	/**
	 * Alert type codes run from 0 to 4 with no gaps or repeats; a new type needs a value not
	 * already used here.
	 */
	public static final int ALERT_TYPE_NOTIFICATION = 0;
	public static final int ALERT_TYPE_UPLOAD = 1;
	public static final int ALERT_TYPE_UPGRADE = 2;
	public static final int ALERT_TYPE_FEEDBACK = 3;
	public static final int ALERT_TYPE_DISCONNECT = 4;

	/**
	 * A sender and a receiver must use the same constant for an extra to be found, because only
	 * the exact string is matched.
	 */
	public static final String EXTRA_ALERT_TYPE = "com.brivitor.EXTRA_ALERT_TYPE";
	public static final String EXTRA_ALERT_DETAIL = "com.brivitor.EXTRA_ALERT_DETAIL";
	
	// 缺省最小烈度
	public static final int DEFAULT_INTENSITY_THRESHOLD_INDEX = 4;
	// 缺省最小震级
	public static final int DEFAULT_MAGNITUDE_THRESHOLD_INDEX = 0;
	// 缺省最小到警戒区距离
	public static final int DEFAULT_DISTANCE_THRESHOLD_INDEX = 0;
	// 两次预警的最小时间间隔
	public static final int DEFAULT_ALERT_TIME_INTERVAL_INDEX = 1;
	// 缺省缓存报警数
	public static final int DEFAULT_CACHE_SIZE_INDEX = 3;
	// 缺省延迟秒数
	public static final int DEFAULT_DELAY_SECONDS = 2;
	//缺省启动阈值，低烈度限制值
	public static final int DEFAULT_DARK_INTENSITY_THRESHOLD_INDEX = 6;
	//缺省启动阈值，低震级限制值
	public static final int DEFAULT_DARK_MAGNITUDE_THRESHOLD_INDEX = 2;
	//缺省启动阈值，高级模式震级阈值
	public static final int DEFAULT_ADVANCED_MAGN_LEVEL = 5;

	/**
	 * Preference key strings are the text that saved values are stored under. Editing the string
	 * leaves earlier saved data behind under the old key, while renaming the constant itself
	 * changes nothing that is stored.
	 */
	public static final String PREF_KEY_CITY = "city";
	public static final String PREF_KEY_DISTRICT = "district";
	public static final String PREF_KEY_PROVINCE = "province";

	/**
	 * These keys use their own constant name as the stored text, unlike the short keys above.
	 * Either style works as long as no two keys in one preference file share the same string.
	 */
	public static final String PREF_KEY_IS_LOADED = "PREF_KEY_IS_LOADED";
	public static final String PREF_KEY_IS_UPLOADED = "PREF_KEY_IS_UPLOADED";
	public static final String PREF_KEY_IS_GEOCODE_SUCCESS = "PREF_KEY_IS_GEOCODE_SUCCESS";
	public static final String PREF_KEY_IS_RECV_SIGNATURE = "PREF_KEY_IS_RECV_SIGNATURE";
	// 默认烈度值
	public static final float INTENSITY_LEVEL_ONE = 3.0F;
	public static final float INTENSITY_LEVEL_TWO = 5.0F;

	// 同步标签
	public static final String PREF_KEY_NEED_SYNCHRONIZATION = "PREF_KEY_NEED_SYNCHRONIZATION";
	// 时间间隔,半小时
	public static final int TIME_INTERVAL = 1000 * 60 * 30;
	/**
	 * 1000 × 60 × 10 = 600,000 ms, ten minutes. Like TIME_INTERVAL above (1000 × 60 × 30 =
	 * 1,800,000 ms), it is an int count of milliseconds.
	 */
	public static final int NETWORK_USELESS_TIME_INTERVAL = 1000 * 60 * 10;
	/**
	 * Home coordinates are stored under "lat" and "long". The work location uses its own keys,
	 * "workLa" and "workLo", so the two positions are kept apart.
	 */
	public static final String PREF_KEY_LATITUDE = "lat";
	public static final String PREF_KEY_LONGITUDE = "long";
	
	// 缺省地址
	public static final String DEFAULT_CITY = "成都市";
	public static final String DEFAULT_DISTRICT = "武侯区";
	public static final String DEFAULT_PROVINCE = "四川省";
	// 缺省坐标
	public static final float DEFAULT_LATITUDE = 30.5f;
	/**
	 * 30.5f is exact in binary floating point but 104.1f is not. Code that compares a stored
	 * longitude with this default should not rely on exact equality with a value computed another
	 * way.
	 */
	public static final float DEFAULT_LONGITUDE = 104.1f;

	// 工作地址
	public static final String PREF_KEY_WORK_ADDRESS_CITY = "workAddressCity";
	public static final String PREF_KEY_WORK_ADDRESS_DISTRICT = "workAddressDistrict";
	public static final String PREF_KEY_WORK_ADDRESS_PROVINCE = "workAddressProvince";
	public static final String PREF_KEY_WORK_LATITUDE = "workLa";
	public static final String PREF_KEY_WORK_LONGITUDE = "workLo";
	/**
	 * Work defaults repeat the home defaults value for value. They are separate constants, so
	 * changing one set leaves the other as it is.
	 */
	public static final String DEFAULT_WORK_ADDRESS_CITY = "成都市";
	public static final String DEFAULT_WORK_ADDRESS_DISTRICT = "武侯区";
	public static final String DEFAULT_WORK_ADDRESS_PROVINCE = "四川省";
	public static final float DEFAULT_WORK_LATITUDE = 30.5f;
	public static final float DEFAULT_WORK_LONGITUDE = 104.1f;

	//注册、登陆处理各状态码
	public static final int ERR_NORMAL = 200;
	/**
	 * ERR_NORMAL (200) is compared with the HTTP response code of the feedback request in
	 * ConWithHttp; there, any other code marks the message as failed.
	 */
	public static final int ERR_PARAM = 422;
	/**
	 * The error codes cover 420 to 433 plus 437, with each value used once. A new code must take
	 * an unused number, or two results could not be told apart.
	 */
	public static final int ERR_SERVER_EXECUTE = 421;
	//session错误
	public static final int ERR_SESSION = 420;
	//新版本错误
	public static final int ERR_NEW_VERSION = 424;
	//注册短信发送异常
	public static final int ERR_SMS_SEND = 429;
	//注册服务器版本不支持
	public static final int ERR_SUPPORT_VERSION = 423;
	//注册短信验证超时
	public static final int ERR_SMS_OVERTIME = 430;
	//短信验证失败
	public static final int ERR_SMS_VALCODE = 431;
	//短信验证次数过多
	public static final int ERR_SMS_VALIDATE_TIMES = 432;
	//注册登陆验证出错次数过多
	public static final int ERR_REQUEST_LIMIT = 437;
	//生成图片异常
	public static final int ERR_OUTPUT_IMAGE = 425;
	//注册或登陆时，用户已经被注册
	public static final int ERR_USER_EXIST = 427;
	//验证时用户未被注册
	public static final int ERR_USER_NOT_EXIST = 428;
	//验证码错误
	public static final int ERR_CAPTCHA = 426;
	//反馈接收异常
	public static final int ERR_FEEDBACK = 433;


	//两次上报预警的最小时间间隔，单位毫秒
	public static final int UPLOAD_ALERT_TIME_INTERVAL = 5 * 60 * 1000;
	
	/**
	 * Name of the preference file. ConWithHttp opens it with MODE_PRIVATE to read the
	 * PREF_KEY_USERNAME value.
	 */
	public static final String SHARED_PREFERENCES = "com.brivitor.earthquakewarning.sharedPreferences";

	//是否在通知栏显示
	public static final String PREF_KEY_SHOW_IN_NOTIFICATION_BAR = "showInBar";
	public static final String PREF_KEY_URL = "url";
	public static final String PREF_KEY_UDID = "udid";
	public static final String PREF_KEY_SIGNATURE = "signature";

	public static final String PREF_KEY_HELP_UNSEEN = "helpSeen";

	//首次启动时间
	public static final String PREF_KEY_FIRST_START_TIME = "PREF_KEY_FIRST_START_TIME";

	//是否第一次显示收到预警的界面
	public static final String PREF_KEY_WARNING_UNSEEN = "WU";
	
	//最新报警ID
	public static final String PREF_KEY_NEWEST_RETRIEVED_ID = "uniqueID";
	
	//反馈相关
	public static final String PREF_KEY_FEEDBACK = "feedback";

	//缓存报警个数
	public static final String PREF_KEY_CACHE_SIZE_INDEX = "cacheSize";
	
	//启动预警震级阈值
	public static final String PREF_KEY_MAGNITUDE_LEVEL_INDEX = "magnitudeLevel";
	//启动预警烈度阈值
	public static final String PREF_KEY_INTENSITY_LEVEL_INDEX = "intensityLevel";
	//启动预警距离阈值
	public static final String PREF_KEY_DISTANCE_LEVEL_INDEX = "distanceLevel";
	//启动预警低震级阈值
	public static final String PREF_KEY_DARK_MAGNITUDE_LEVEL_INDEX = "darkMagnitudeLevel";
	//启动预警低烈度阈值
	public static final String PREF_KEY_DARK_INTENSITY_LEVEL_INDEX = "DarkIntensityLevel";
	
	//地震预警时间间隔
	public static final String PREF_KEY_ALERT_TIME_INTERVAL_INDEX = "PREF_KEY_ALERT_TIME_INTERVAL_INDEX";
	
	public static final String PREF_KEY_PARTICIPATE = "PREF_KEY_PARTICIPATE";
	/**
	 * PREF_KEY_TRIED_TIMES and PREF_KEY_TRIAL_TIMES further down hold different strings, so they
	 * address two separate stored values.
	 */
	public static final String PREF_KEY_TRIED_TIMES = "PREF_KEY_TRIED_TIMES";
	//是否使用用户自定义区域预警
	public static final String PREF_KEY_USE_USER_DEFINED_AREA_EW = "useUserDefinedAreaEW";

	public static final String PREF_KEY_IS_EVERY_ALERT = "PREF_KEY_IS_EVERY_ALERT";
	//设置高级模式震级阈值
	public static final String PREF_KEY_ADVANCED_MAGN_LEVEL = "PREF_KEY_ADVANCED_MAGN_LEVEL";
	
	public static final String PREF_KEY_IS_OPEN_OMEN = "PREF_KEY_IS_OPEN_OMEN";
	//高级模式
	public static final String PREF_KEY_IS_OPEN_ADVANCED = "PREF_KEY_IS_OPEN_ADVANCED";
	public static final String PREF_KEY_IS_OPEN_DELAY = "PREF_KEY_IS_OPEN_DELAY";
	
	public static final String PREF_KEY_DETAIL_FOR_SURVEY ="PREF_KEY_DETAIL_FOR_SURVEY";
	public static final String PREF_KEY_EVENTID_FOR_SURVEY ="PREF_KEY_EVENTID_FOR_SURVEY";
	public static final String PREF_KEY_SHOW_PASSWORD = "showPassword";

	/**
	 * ConWithHttp reads the value under "username" and sends it as the mobile field of the
	 * feedback body; when nothing is stored, it sends an empty string.
	 */
	public static final String PREF_KEY_USERNAME = "username";
	public static final String PREF_KEY_PASSWORD = "password";
	
	public static final String PREF_KEY_TMP_USERNAME = "PREF_KEY_TMP_USERNAME";
	
	public static final String PREF_KEY_IMEI = "PREF_KEY_IMEI";
	
	/**
	 * Key for the registration server base URL. ConWithHttp appends "feedback" straight to the
	 * stored value, so the value must end with a slash, as the fallback there does, for the path
	 * to form correctly.
	 */
	public static final String PRE_KEY_REGISTER_URL = "com.brivitor.PRE_KEY_REGISTER_URL";
	public static final String PRE_KEY_UPLOAD_URL = "com.brivitor.PRE_KEY_UPLOAD_URL";
	
	public static final String PREF_KEY_EVENT_ID = "PREF_KEY_EVENT_ID";
	
	// 最大触发距离800km
	public static final float MAX_DISTANCE = 800.0f;
	public static final int SAVE_SURVEY_MAX_COUNT = 20;// 要保存的最近的报警个数
	/**
	 * Also 1,800,000 ms, the same product as TIME_INTERVAL. It is a separate constant, so each can
	 * be changed on its own.
	 */
	public static final int NTP_TIME_INTERVAL = 1000 * 60 * 30;
	public static final String PREF_KEY_TRIAL_TIMES = "PREF_KEY_TRIAL_TIMES";
	public static final int DEFAULT_TRIAL_TIMES = 0;
	public static final int DEFAULT_NOTIFICATION_COUNT = 10;
	
/**
 * Extra keys from here on mix the prefixes com.brivitor.earthquake,
 * com.brivitor.earthquakewarning, com.brivitor, and none at all. Only the exact string matters
 * when a value is put into or read from an Intent or Bundle.
 */
public static final String EXTRA_KEY_IS_FROM_NOTIFICATION = "com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION";
public static final String EXTRA_KEY_MILLISECONDS = "com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS";
public static final String BUNDLE_KEY_IS_FROM_MAIN_ACTIVITY = "BUNDLE_KEY_IS_FROM_MAIN_ACTIVITY";
public static final float SHOW_RECV_TIME_MAGNITUDE = 5.0F;
public static final String EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD = "com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD";
public static final String EXTRA_KEY_THEN_INTENSITY_THRESHOLD = "com.brivitor.earthquake.EXTRA_KEY_THEN_INTENSITY_THRESHOLD";
public static final String EXTRA_KEY_THEN_DISTANCE_THRESHOLD = "com.brivitor.earthquake.EXTRA_KEY_THEN_DISTANCE_THRESHOLD";
public static final String EXTRA_KEY_REQUIRE_ITEM_CREATION = "com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION";
public static final String EXTRA_KEY_NETWORK_SWITCH = "com.brivitor.earthquake.EXTRA_KEY_NETWORK_SWITCH";
public static final String PREF_KEY_SHOW_LAUNCH_PAGE = "PREF_KEY_SHOW_LAUNCH_PAGE";
public static final String ACTION_SWITCH_FRAGMENT = "com.brivitor.ACTION_SWITCH_FRAGMENT";
public static final String EXTRA_KEY_SOURCE = "com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE";
public static final String DATE_FORMAT_RECVICE = "接收时刻:1970年01月01日 08:00:00";
public static final String DATE_FORMAT_OCCUR = "发震时刻:1970年01月01日 08:00:00";
public static final String DATE_FORMAT_ARRIVE = "预计到达时刻：  01月01日 08:00:00"; 
public static final String EXTRA_KEY_REPORT_NUMBER = "com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER";
public static final String PREF_KEY_UNREAD_RECV_COUNT = "PREF_KEY_UNREAD_RECV_COUNT";
public static final String EXTRA_KEY_WARNING_LOCATION = "EXTRA_KEY_WARNING_LOCATION";
public static final String PREF_KEY_NOTIFICATION_COUNT = "PREF_KEY_NOTIFICATION_COUNT";
public static final String ACTION_RECV_OMEN = "com.brivitor.ACTION_RECV_OMEN";
public static final String EXTRA_KEY_EVENT_ID = "com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID";

/**
 * Status codes 0, 1 and 2 reuse the numbers of the alert type codes. A status and an alert type
 * therefore cannot be told apart by value alone and must not share one stored key.
 */
public static final int STATUS_NORMAL = 0;
public static final int STATUS_NETWORK_UESSLESS = 1;
public static final int STATUS_DISCONNECT = 2;
public static final String ACTION_IS_MAIN_START_FORM_NOTIFICATION = "com.brivitor.ACTION_IS_MAIN_START_FORM_NOTIFICATION";
public static final String PREF_KEY_NOTIFICATION_IS_SHOW = "PREF_KEY_NOTIFICATION_IS_SHOW";
public static final String PREF_KEY_UNREAD_NOTIFI_COUNT = "PREF_KEY_UNREAD_NOTIFI_COUNT";
public static final String ACTION_UPLOAD_SUCCESS = "com.brivitor.ACTION_UPLOAD_SUCCESS";
public static final String ACTION_LOCATION_SUCCESS = "com.brivitor.ACTION_LOCATION_SUCCESS";
public static final String PREF_KEY_LAST_STATUS = "PREF_KEY_LAST_STATUS";
public static final String ACTION_IS_MAIN_START_FORM_COLLECTION = "com.brivitor.earthquake.ACTION_IS_MAIN_START_FORM_COLLECTION";
public static final int STATUS_TIME_LIMIT = 24;
/**
 * These two identifiers contain the full-width letter Ｗ, so references must use that exact
 * character. The values themselves are plain "dialog" and "notice".
 */
public static final String ALERT_SHOＷ_IN_DIALOG = "dialog";
public static final String ALERT_SHOＷ_IN_NOTICE = "notice";
public static final String PREF_KEY_STATUS_CHANGED_TIME = "PREF_KEY_STATUS_CHANGED_TIME";
public static final String PREF_KEY_IS_DISCONNECT = "PREF_KEY_IS_DISCONNECT";
//升级链接
public static final String PREF_KEY_UPGRADE_LINK = "PREF_KEY_UPGRADE_LINK";
public static final String PREF_KEY_IS_NETWORK_ERROR = "PREF_KEY_IS_NETWORK_ERROR";
//同步时间差
public static final String PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS = "PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS";
public static final String EXTRA_DISASTER_UPLOAD_TYPE = "com.brivitor.EXTRA_DISASTER_UPLOAD_TYPE";
//上报预警信息
public static final String EXTRA_UPLOAD_USERNAME = "EXTRA_UPLOAD_USERNAME";
/**
 * Upload extras use their own constant names as the key text. Each one must stay unique so that
 * one put does not overwrite another in the same Intent.
 */
public static final String EXTRA_UPLOAD_LONGITUDE = "EXTRA_UPLOAD_LONGITUDE";
public static final String EXTRA_UPLOAD_LATITUDE = "EXTRA_UPLOAD_LATITUDE";
public static final String EXTRA_UPLOAD_TIME = "EXTRA_UPLOAD_TIME";
public static final String EXTRA_UPLOAD_TYPE = "EXTRA_UPLOAD_TYPE";
public static final String EXTRA_UPLOAD_DESCRIPTION = "EXTRA_UPLOAD_DESCRIPTION";
public static final String EXTRA_UPLOAD_IMAGE_NAME_ONE = "EXTRA_UPLOAD_IMAGE_NAME_ONE";
public static final String EXTRA_UPLOAD_IMAGE_NAME_TWO = "EXTRA_UPLOAD_IMAGE_NAME_TWO";
public static final String EXTRA_UPLOAD_IMAGE_NAME_THREE = "EXTRA_UPLOAD_IMAGE_NAME_THREE";
public static final String EXTRA_UPLOAD_TOLL = "EXTRA_UPLOAD_TOLL";
public static final String EXTRA_UPLOAD_PIC_NUMBER = "EXTRA_UPLOAD_PIC_NUMBER";
public static final String EXTRA_UPLOAD_DATABASE_ID = "EXTRA_UPLOAD_DATABASE_ID";
public static final String EXTRA_UPLOAD_CITY = "EXTRA_UPLOAD_CITY";
public static final String EXTRA_UPLOAD_DISTRICT = "EXTRA_UPLOAD_DISTRICT";
public static final String PREF_KEY_UPLOAD_DATA_STORE = "PREF_KEY_UPLOAD_DATA_STORE";
public static final String ACTION_NOTIFICATION_ITEM_ADDED = "com.brivitor.ACTION_NOTIFICATION_ITEM_ADDED";
public static final String EXTRA_UPLOAD_RESOURCE_ID = "EXTRA_UPLOAD_RESOURCE_ID";
public static final String EXTRA_INTENT_READ = "EXTRA_INTENT_READ";
public static final String FILTER_ACTION_READ_RECORD = "FILTER_ACTION_READ_RECORD";
public static final String EXTRA_INTENT_READ_RECORD = "EXTRA_INTENT_READ_RECORD";
public static final String EXTRA_INTENT_READ_NOTIFI = "EXTRA_INTENT_READ_NOTIFI";
public static final String PREF_KEY_OPEN_NETWORK_ALERT = "PREF_KEY_OPEN_NETWORK_ALERT";
public static final String PREF_KEY_SURVEY_START_TIME = "com.brivitor.PREF_KEY_SURVEY_START_TIME";
/**
 * 1000 × 60 × 60 × 24 × 6 = 518,400,000 ms, six days. The product is computed in int before being
 * widened to long, so a factor of 25 days or more would exceed the int range first.
 */
public static final long SURVEY_KEEP_TIME = 1000 * 60 * 60 * 24 *6;
public static final String PREF_KEY_SEMIS_ID = "PREF_KEY_SEMIS_ID";

public static final String PREF_KEY_RECV_VERSION = "PREF_KEY_RECV_VERSION";
public static final String PREF_KEY_TAGS = "PREF_KEY_TAGS";

//手机未验证字符串
public static final String PREF_KEY_MOBILE_NOT_VERIFIED = "PREF_KEY_MOBILE_NOT_VERIFIED";

//上传结果状态
public static final int SURVEY_UPLOAD_FAIL = 0;
/**
 * Upload result states use 0 for failure, 1 while uploading and 2 for success. By contrast,
 * STATUS_NORMAL uses 0 for the normal state.
 */
public static final int SURVEY_UPLOADING = 1;
public static final int SURVEY_UPLOAD_SUCCEED = 2;
}
