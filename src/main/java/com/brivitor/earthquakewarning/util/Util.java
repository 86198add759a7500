/*
 * Gathers static helpers the warning app shares: image downsampling, HTTP get and post through one
 * shared async client, device and version strings, preference access, toast and dialog display,
 * alarms, and Chinese notice text for alerts received below or above their thresholds or late. The
 * notice builders read the parent item's last subitem to pick near or far-quake wording and hand
 * delay wording to getDelayTimeString. Network-status bookkeeping runs in order: saveData calls
 * saveChangedTimeAndGetKeepTime, which stores the new change time in the shared preferences, and
 * then extends or adds a record in StatusStore. Times come from getCalibratedTime, which subtracts
 * a stored clock offset.
 */
package com.brivitor.earthquakewarning.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.AlertSubitem;
import com.brivitor.earthquakewarning.domain.CollectionSubitem;
import com.brivitor.earthquakewarning.domain.StatusItem;
import com.brivitor.earthquakewarning.domain.StatusStore;
import com.brivitor.earthquakewarning.utils.CalcCountdown;
import com.brivitor.earthquakewarning.widget.AnimationArrow;
import com.brivitor.earthquakewarning.widget.AnimationBtn;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the app: travel time and intensity estimates (computed by CalcCountdown), distances, status records,
 * dialogs, toasts and HTTP calls. Declared abstract so it is not instantiated directly.
 */
public abstract class Util {

	/**
	 * Shared by every showToast overload; null until the first call creates it.
	 */
	private static Toast toast;

	/**
	 * One client for every get and post call, so they share its settings and cookies.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Returns a power of two by which both sides can be divided while half of each side still
	 * exceeds the requested size. Example: 4000 wide, 3000 high, 500x500 requested gives halves
	 * 2000 and 1500; 1 becomes 2 (1000 and 750 exceed 500), then 4 (500 is not above 500), so 4 is
	 * returned.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,   
			int reqWidth, int reqHeight) {  
		// Raw height and width of image  
		final int height = options.outHeight;  
		final int width = options.outWidth;  
		// 1 means full resolution; it is also returned when the image already fits or its bounds
		// could not be read.
		int inSampleSize = 1;  

		if (height > reqHeight || width > reqWidth) {  

			// 取实际宽高的一半  
			final int heightRatio = height / 2;  
			final int widthRatio = width / 2;  

			// Both sides must still exceed the request, so the decoded image is never smaller than
			// requested on either side.
			while ((heightRatio / inSampleSize) > reqHeight
					&& (widthRatio / inSampleSize) > reqWidth) {	
				inSampleSize *= 2;	
			}
		}  

		return inSampleSize;  
	}

	/**
	 *  加载压缩照
	 */
	public static Bitmap decodeSampledBitmapFromFile(String fileString, 
			int reqWidth, int reqHeight) {  

		// 第一次解析将inJustDecodeBounds设置为true,来获取图片大小  
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		// With inJustDecodeBounds the first decode only fills outWidth and outHeight and allocates
		// no pixels, which the sample-size step needs.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileString, options);

		// 调用上面定义的方法计算inSampleSize值  
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);  
		Log.d("sss", "subsample:" + options.inSampleSize);

		// 使用获取到的inSampleSize值再次解析图片  
		options.inJustDecodeBounds = false;
		Log.d("sss", "decode: " + fileString);
		Log.d("sss", "exist: " + new File(fileString).exists());

		// Second decode with the computed sample size; decodeFile returns null when the file
		// cannot be decoded.
		return BitmapFactory.decodeFile(fileString, options); 
	}

	/**
	 * url is relative; it is appended to the mapped base and the response arrives on
	 * responseHandler.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Base for get and post; it goes through address() on each call, so the system property can
	 * redirect it.
	 */
	private static final String BASE_URL = "http://203.0.113.10:12001/reg/";
	private static String getAbsoluteUrl(String relativeUrl) {
		return address(BASE_URL) + relativeUrl;
	}

	/**
	 * The one setting for the servers' fixed addresses: the system property brivitor.addresses
	 * holds "given=replacement" pairs, comma separated (such as 203.0.113.10:12001=127.0.0.1:40001),
	 * each applied to the address in turn. Unset, the given address stands.
	 */
	public static String address(String given) {
		String result = given;
		for (String pair : System.getProperty("brivitor.addresses", "").split(",")) {
			int eq = pair.indexOf('=');
			// A pair with no '=' or with nothing before it is skipped; replace changes every
			// occurrence, and later pairs see the output of earlier ones.
			if (eq > 0) result = result.replace(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return result;
	}

	public static long getCalibratedTime(Context context) {
		// The stored offset defaults to 0, so without it this is the raw device clock. Example: a
		// clock of 1,000,000 ms and an offset of 1,500 give 998,500.
		return System.currentTimeMillis() - getPref(context).getLong("PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS", 0);
	}

	/**
	 * The estimate itself comes from CalcCountdown; this only delegates.
	 */
	public static float getTravelTime(float depth, float distance) {
		return CalcCountdown.getTravelTime(depth, distance);
	}

	public static float getIntensity(float magnitude, float distance) {
		return CalcCountdown.getIntensity(magnitude, distance);
	}

	public static float distance(float lat_a, float lng_a, float lat_b, float lng_b) {
		return CalcCountdown.distance(lat_a, lng_a, lat_b, lng_b);
	}

	/**
	 * One Toast is shared by all showToast calls, so a new message replaces the current one
	 * instead of queueing behind it. It is created with the application context of the first
	 * caller and kept in a static field.
	 */
	public static void showToast(Context context, String text) {
		if (toast == null) toast = new Toast(context.getApplicationContext());
		// Each call inflates a fresh view from the caller's context and puts it on the shared
		// toast, replacing the old view.
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.toast);
		textView.setText(text);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Same as the text overload, but the message is looked up from a string resource.
	 */
	public static void showToast(Context context, int resID) {
		if (toast == null) toast = new Toast(context.getApplicationContext());
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.toast);
		textView.setText(context.getString(resID));
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * length is passed straight to setDuration, for example Toast.LENGTH_SHORT.
	 */
	public static void showToast(Context context, String text, int length) {
		if (toast == null) toast = new Toast(context.getApplicationContext());
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		TextView textView = (TextView) view.findViewById(R.id.toast);
		textView.setText(text);
		toast.setView(view);
		toast.setDuration(length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static String getPlatform() {
		// Manufacturer, model and OS release joined by '-'.
		return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE;
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();

		// With no device id, a random UUID is made once and saved with commit, so later calls
		// return the same identifier.
		if (imei == null || imei.length() == 0) {
			imei = getPref(context).getString("PREF_KEY_IMEI", null);

			if (imei == null) {
				imei = UUID.randomUUID().toString();
				getPref(context).edit().putString("PREF_KEY_IMEI", imei).commit();
			}
		}

		return imei;
	}

	public static String getVersionString(Context context) {
		try {
			// Joins the localized prefix resource with versionName from the package manager; the
			// fallback resource is used only when the package is not found.
			return context.getString(R.string.version_string) + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return context.getString(R.string.version_string_unknown);
		}
	}

	/**
	 * Zero-pads array up to byteQuantity. Example: [1,2] with 4 gives [1,2,0,0]. array must not be
	 * longer than byteQuantity, or the copy throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] fillArrayToSize(byte[] array, int byteQuantity) {
		byte[] newbyte = new byte[byteQuantity];
		for (int i=array.length - 1; i>-1; i--) 
			newbyte[i] = array[i];

		return newbyte;
	}

	public static SharedPreferences getPref(Context context) {
		// All keys in this file, such as the IMEI, calibration offset and status-change times,
		// live in this one private preference file.
		return context.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * Text for an alert received in real time below the magnitude and intensity thresholds in
	 * force then. The parent item's subitems must not be empty: the last one's distance chooses
	 * the normal wording (under 800 km) or the far-quake wording (800 km or more).
	 */
	public static String getBelowThresholdToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警信息");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警信息");
		}

		return sb.toString();
	}

	/**
	 * Mirror of the AlertSubitem version, for collection subitems.
	 */
	public static String getBelowThresholdToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警信息");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警信息");
		}

		return sb.toString();
	}

	/**
	 * Like getBelowThresholdToast, but after "，但" it adds the delay phrase for the subitem's
	 * actual warning time, counted in seconds. Far-quake wording is chosen by the last subitem's
	 * distance, and the phrase always ends as an information notice, not an alarm.
	 */
	public static String getBelowThresholdButDelayToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		sb.append("，但");

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	/**
	 * Mirror of the AlertSubitem version, for collection subitems.
	 */
	public static String getBelowThresholdButDelayToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();
		sb.append("实时收到并小于当时阈值");
		sb.append("（");
		sb.append(subitem.getThenMagnitudeThreshold());
		sb.append("级，");
		sb.append(subitem.getThenIntensityThreshold());
		sb.append("度");
		sb.append("）");

		sb.append("，但");

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	/**
	 * warningLocation 0 gives the magnitude and intensity threshold wording; any other value names
	 * the city and the distance threshold it was within. The delay phrase is then added as in
	 * getBelowThresholdButDelayToast.
	 */
	public static String getReachThresholdButDelayToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		sb.append("，但");

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	/**
	 * Mirror of the AlertSubitem version, for collection subitems.
	 */
	public static String getReachThresholdButDelayToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		sb.append("，但");

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, false));
		} else {
			sb.append(Util.getDelayTimeString(subitem.getActualWarningTime(), false, true));
		}

		return sb.toString();
	}

	/**
	 * Same threshold wording as getReachThresholdButDelayToast, with no delay phrase. It ends in
	 * the alarm wording, either near or far-quake, picked by the last subitem's distance against
	 * 800 km.
	 */
	public static String getReachThresholdToast(AlertSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		List<AlertSubitem> items = subitem.getItem().getSubitems();
		AlertSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警警报");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警警报");
		}

		return sb.toString();
	}

	/**
	 * Mirror of the AlertSubitem version, for collection subitems.
	 */
	public static String getReachThresholdToast(CollectionSubitem subitem) {
		StringBuilder sb = new StringBuilder();

		if (subitem.getWarningLocation() == 0) {
			sb.append("实时收到并大于当时阈值");
			sb.append("（");
			sb.append(subitem.getThenMagnitudeThreshold());
			sb.append("级，");
			sb.append(subitem.getThenIntensityThreshold());
			sb.append("度");
			sb.append("）");
		} else {
			sb.append("实时收到并达到当时阈值");
			sb.append("（");
			sb.append(subitem.getCity());
			sb.append("距震中小于");
			sb.append(subitem.getThenDistanceThreshold());
			sb.append("千米");
			sb.append("）");
		}

		List<CollectionSubitem> items = subitem.getItem().getSubitems();
		CollectionSubitem lastSubitem = items.get(items.size() - 1);
		if (lastSubitem.getDistance() < 800) {
			sb.append("的地震预警警报");
		} else {
			sb.append("的远震（震中距大于800千米）地震预警警报");
		}

		return sb.toString();
	}

	/**
	 * Keeps only the part before the first ';'. Example: "id=42; Path=/" gives "id=42".
	 */
	public static String trimCookie(String cookie) {
		if (cookie == null) return null;
		int idx = -1;

		idx = cookie.indexOf(";");
		if (idx != -1) {
			cookie = cookie.substring(0, idx);
		}

		return cookie;
	}

	/**
	 * The delay is shown in one whole unit, truncated. Example: 45 gives 45 seconds, 125 gives 2
	 * minutes, 3725 gives 62 minutes and so 1 hour. isFarWarning adds the far-quake wording, and
	 * isOnTimeWarning chooses alarm wording over information wording.
	 */
	public static String getDelayTimeString(int timeInSec, boolean isOnTimeWarning, 
			boolean isFarWarning) {
		StringBuilder sb = new StringBuilder();
		sb.append("因手机网络原因延迟");

		if (timeInSec < 60) {
			sb.append(timeInSec + "秒");
		} else {
			int timeInMinute = timeInSec / 60;
			if (timeInMinute < 60) {
				sb.append(timeInMinute + "分钟");
			} else {
				int timeInHour = timeInMinute / 60;
				sb.append(timeInHour + "小时");
			}
		}

		if (isFarWarning) {
			sb.append("收到的远震（震中距大于800千米）");
		} else {
			sb.append("收到的");
		}

		if (isOnTimeWarning) {
			sb.append("地震预警警报");
		} else {
			sb.append("地震预警信息");
		}

		return sb.toString();
	}

	/**
	 * 判断手机网络是否正常。
	 * 
	 */
	public static boolean isConnected(Context context) {
		// Stays false when there is no connectivity service or no active network.
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null) {
				// A network that is still connecting counts as connected.
				result = netWorkInfo.isConnectedOrConnecting();
			}
		}

		return result;
	}


	/**
	 * 产生由两个八位随机数拼接成的字符串
	 */

	public static  String getRandom64() {
		Random ran=new Random();//随机数生成的一个实例
		StringBuffer strb=new StringBuffer();//存放生成的随机数
		int n=2;

		for (int i = 0; i < n; i++) {
			int num;
			do {
				// nextInt gives 0 to 99999998, and the loop redraws anything up to 10000000. Each
				// part is therefore 8 digits and the result always has 16.
				num = ran.nextInt(99999999);
			} while (num <= 10000000);

			strb.append(num);
		}
		return strb.toString();

	}
	
	/**
	 * 删除最旧的自测数据，只保留saveCount条
	 */
	
	public static void deleteItemBeyondLimit(Context context, int saveCount) {	
		// Opens the database through the shared manager; it is closed again through the manager at
		// the end.
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		SQLiteDatabase db = dbManager.openDatabase();	
		Cursor cursor = db.query("survey", null, null, null, null, null, null);
		// When the table already holds saveCount rows or fewer, the loop body never runs.
		int maxCount = cursor.getCount();	
		for (int i = maxCount; i > saveCount; i--){
			cursor.close();
			// Each pass re-queries by ascending time and deletes rows whose time equals the first
			// row's. It stops early once the table is empty.
			cursor = db.query("survey", new String[]{"time"}, null, null, null, null, "time ASC" , null);
			if (cursor.moveToFirst()){
				cursor.move(0);
				String maxTime = cursor.getString(0);
				db.delete("survey", "time = ?", new String[]{maxTime});
			}else{
				break;
			}		
		}
		
		cursor.close();
		dbManager.closeDatabase();
		
	}

	/**
	 * 截去strFind首次出现处及其之后的内容
	 */

	public static String deleteCharFromString(String strSrc, String strFind) {
		
		if (strSrc == null)
			return null;

		 int nFind = -1;
		 nFind = strSrc.indexOf(strFind);		
		 if (nFind != -1) {
			 // Example: ("abc;def", ";") gives "abc"; when strFind is absent the source is
			 // returned unchanged.
			 strSrc = strSrc.substring(0, nFind);
		 }
		 
		 return strSrc;
	}
	
	/**
	 * Returns whole minutes since the last status change and saves now as the new change time.
	 * Example: a 179,000 ms gap gives 2.
	 */
	public static int saveChangedTimeAndGetKeepTime(Context context) {
		SharedPreferences pref = Util.getPref(context);
		Long time = Util.getCalibratedTime(context);
		// 保证Last不为0
		Long lastTime = pref.getLong("PREF_KEY_STATUS_CHANGED_TIME", pref.getLong("PREF_KEY_FIRST_START_TIME", time));
		// Saved before the caller decides anything, so the next gap is measured from this call
		// even if the caller stores no record.
		pref.edit().putLong("PREF_KEY_STATUS_CHANGED_TIME", time).commit();
		int keepTime = (int) ((time - lastTime) / 60000);
		return keepTime;
	}
	
	/**
	 * 记录网络状态变更并保存
	 */
	public static  void saveData(Context context, int type) {
		// 保存数据
		int keepTime = Util.saveChangedTimeAndGetKeepTime(context);	
		StatusItem lastItem = StatusStore.sharedInstance(context).getLastestItem();
		// 100 is used only when no record exists, so any real type counts as a change.
		int lastType = 100;
		if (lastItem != null) {
			lastType = lastItem.getStatusType();
		}

		// A gap under one minute stores nothing, but the broadcast below still goes out.
		if (keepTime > 0) {
			if (type == lastType) {
				// Same type as the latest record: that record is extended rather than a new one
				// added.
				StatusStore.sharedInstance(context).updateItem(keepTime, Util.getCalibratedTime(context));
			}else  {
				// 有网状态变更
				if (lastItem == null && Util.isConnected(context)==true && type == 0) {
					return;
				}
				// 删除多余条目
				StatusStore.sharedInstance(context).deleteItemBeyondLimit();
				// 创建新的条目
				StatusStore.sharedInstance(context).createStatusItem(type, keepTime);
			}
		}
		// Sent after every path except the early return above, so listeners can refresh their
		// status views.
		context.sendBroadcast(new Intent("com.brivitor.ACTION_CONNECT_CHANGED"));

	}

	/**
	 * 通过城市得到地理位置
	 */
	private String[] getLocationByCityName(String name) {
		if (name == null) return null;
		String[] loc = new String[2];
		try {
			HttpClient hc = new DefaultHttpClient();
			HttpPost hp = new HttpPost("http://maps.google.com/maps/geo?q=北京");
			HttpResponse hr = hc.execute(hp);
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				hr = hc.execute(hp);
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(hr.getEntity().getContent())); 
				String line = reader.readLine(); 
				while (line != null) { 
					builder.append(line); 
					line = reader.readLine(); 
				}
				JSONObject st = new JSONObject(builder.toString());
				JSONArray places = st.getJSONArray("Placemark");
				// Each Placemark overwrites loc, so the last one's first two coordinates are
				// returned.
				for(int i = 0;i < places.length();i++){
					JSONObject place = (JSONObject) places.opt(i);
					JSONArray cos = new JSONObject(place.getString("Point")).getJSONArray("coordinates");
					loc[0] = (String) cos.get(0);
					loc[1] = (String) cos.get(1);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}

		return loc;
	}

	public static String getCurDate() {  
		Calendar c = Calendar.getInstance();  
		String year = String.valueOf(c.get(Calendar.YEAR));  
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);  
		String day = String.valueOf(c.get(Calendar.DATE));  
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		StringBuffer sbBuffer = new StringBuffer();  
		// Fields are not zero-padded: a minute of 5 is written as ":5", not ":05".
		sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":" + mins);  
		return sbBuffer.toString();  
	} 
	
	/**
	 * 根据eventID、烈度和震中距来鉴别，该信息是否上报过
	 */
	public static boolean searchCollectionItem(Context context, long eventID, float intensity, float distance) {
		boolean ret = false;
		List<AlertItem> items = AlertItemStore.sharedInstance(context).getItems();
		for(AlertItem item : items) {
			if(eventID == item.getEventID()) {
				List<AlertSubitem> subItems = item.getSubitems();
				for(AlertSubitem subItem : subItems) {
					if(subItem.getIntensity() > intensity ||
							subItem.getDistance() < distance) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * 显示对话框
	 */
	public static void showDialog(final Context context, Activity activity, String statusString, final long lastChangeTime, final boolean isShowBtn) {		
		LayoutInflater	inflater = LayoutInflater.from(context); 
		final View  view = inflater.inflate(R.layout.recv_status_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.recv_status); 
		builder.setView(view);
		final AlertDialog dlg = builder.create();
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			public void run() {
				dlg.dismiss();
			}
		};
		dlg.show();
		TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
		tv_status.setText(statusString);
		List<StatusItem> tmpItems = new ArrayList<StatusItem>();
		long firstLaunchTime = Util.getPref(context).getLong("PREF_KEY_FIRST_START_TIME", Util.getCalibratedTime(context));
		if (firstLaunchTime <=lastChangeTime){
			tmpItems = StatusStore.sharedInstance(context).getItemsByTime(lastChangeTime);
		}
		
		final List<StatusItem> items = tmpItems;
		SimpleDateFormat app = new SimpleDateFormat("MM月dd日 HH:mm:ss");
		final String timeStr = app.format(lastChangeTime);

		if (isShowBtn) {			
			final LinearLayout mainContain = (LinearLayout) view.findViewById(R.id.main_contain);
			mainContain.setVisibility(View.VISIBLE);
			ViewTreeObserver vto = mainContain.getViewTreeObserver(); 
			// The width is only known after layout, so the animated row is built on the first
			// global layout. The listener removes itself first so the build runs once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
					// Before Jelly Bean the removal method has its older name,
					// removeGlobalOnLayoutListener.
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){ 
						mainContain.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
					} else { 
						mainContain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} 
					int screentWidth = mainContain.getMeasuredWidth();
					int height = dp2Pixel(context, 40);

					TextView hint = (TextView) view.findViewById(R.id.tv_hint);
					hint.setText(String.format("地震发生时（%s）的手机网络状况：", timeStr));
					hint.setVisibility(View.VISIBLE);
					
					AnimationArrow aa = (AnimationArrow) view.findViewById(R.id.animArrow); 
					aa.setVisibility(View.VISIBLE);
					// Gets the measured width, a 40 dp height, the status records and the dismiss
					// runnable with its handler.
					new AnimationBtn(context, mainContain, screentWidth, height, items, lastChangeTime, runnable, handler, aa);
				}
			});
		}
		
		// Starts the auto-dismiss countdown.
		handler.postDelayed(runnable, 5000);
		
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A tap cancels the pending dismiss and starts a new 5000 ms countdown.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 5000);				
			}
		});
		
		Button bt_OK = (Button) view.findViewById(R.id.btn_OK);
		bt_OK.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				
			}
		});
	}
	
	/**
	 * 把dp转换为pixel
	 */
	public static int dp2Pixel(Context context, int dp) {		
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel. Example: 15 dp at density 1.5
		// gives 22.5 + 0.5 = 23.
		int pixel = (int) (dp * scale + 0.5f);
		return pixel;
	}
	
	/**
	 * 判断是否需要升级提示
	 * @param recvVersion
	 * @param localVersion
	 * @return	true: 无需升级提示
	 * 			false: 需要升级提示
	 */
	public static boolean versionCompared(String recvVersion, String localVersion) {
		boolean ret = false;
		if(recvVersion.equals(localVersion)) {
			ret = true;
		} else {
			int recvYear = Integer.valueOf(recvVersion.substring(0, recvVersion.indexOf(".")));
			int localYear = Integer.valueOf(localVersion.substring(0, localVersion.indexOf(".")));
			
			int recvMonth = Integer.valueOf(recvVersion.substring(recvVersion.indexOf(".") + 1, recvVersion.lastIndexOf(".")));
			int localMonth = Integer.valueOf(localVersion.substring(localVersion.indexOf(".") + 1, localVersion.length()));
			
			if(recvYear == localYear && recvMonth == localMonth) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * 取消闹钟
	 */
	public static void stopAlarm(Context context, Intent intent) {
		// Request code 0 and flags 0 match the PendingIntent made by startAlarm for an equal
		// intent, so cancel finds that alarm.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		
		am.cancel(pi);
	}
	/**
	 * 设置一次性闹钟
	 * @param time		毫秒
	 */
	public static void startAlarm(Context context, Intent intent, long time) {		
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// time is relative; RTC_WAKEUP fires at this wall-clock moment, using the device clock
		// rather than the calibrated time, and wakes the device.
		long triggerTime = System.currentTimeMillis() + time;
		
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
	}
	
	/**
	 * 显示升级方法
	 */
	public static void showUpdateMethods(Context context, String url, boolean isForce) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);     
		intent.addCategory(Intent.CATEGORY_APP_MARKET);  
		
		PackageManager packageManager = context.getPackageManager();  
		List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);  
		
		List<String> listPackageName = new ArrayList<String>();
		List<String> listAppName = new ArrayList<String>();
		
		// The official download entry is always first, so names and package names share indices
		// and index 0 means the official route.
		listPackageName.add("com.brivitor.earthquakewarning");
		listAppName.add("官方下载");
		for (int i = 0, size = infos.size(); i < size; i++)   
		{  
			ActivityInfo activityInfo = infos.get(i).activityInfo;  
			String packageName = activityInfo.packageName;  
			String appName = packageManager.getApplicationLabel(activityInfo.applicationInfo).toString().trim();  
			
			Log.i("appinfo", "packageName:" + packageName + ",  appName:" + appName);
			listPackageName.add(packageName);
			listAppName.add(appName);
		}
		CharSequence[] arrayAppName = listAppName.toArray(new CharSequence[listAppName.size()]);
		
		UpdateDialogFragment dialog = new UpdateDialogFragment(context, arrayAppName, listPackageName, url, isForce);
		// context must be a FragmentActivity, or this cast throws ClassCastException.
		dialog.show(((FragmentActivity)context).getSupportFragmentManager(), null);
	}
}
