/*
 * Turns push-service and system broadcasts into stored state, saved records and user prompts,
 * choosing the branch by the action string. Server URLs, location, login flags and the
 * organisation signature go into the preferences returned by Util.getPref. Connection status,
 * notices and quake reports go to SaveService. Quake reports pass through handleRecvQuake, which
 * drops repeated reports per event in AlertItemStore and derives distance, intensity and warning
 * times from the stored position. For source 0 it then checks day or night thresholds before
 * starting CountDownService and opening MainActivity. Every notification built here uses id 4, so
 * a newer one replaces the one on screen.
 */
package com.brivitor.earthquakewarning.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivitor.earthquakewarning.Manifest;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.AlertActivity;
import com.brivitor.earthquakewarning.activity.DangerSurveyActivity;
import com.brivitor.earthquakewarning.activity.FeedbackActivity;
import com.brivitor.earthquakewarning.activity.FirstLaunchActivity;
import com.brivitor.earthquakewarning.activity.MainActivity;
import com.brivitor.earthquakewarning.activity.UpdateActivity;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.ChatFeedbackMsgStore;
import com.brivitor.earthquakewarning.domain.ChatMsgEntity;
import com.brivitor.earthquakewarning.domain.MockAlertItem;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.service.EveryAlertService;
import com.brivitor.earthquakewarning.service.ForegroundService;
import com.brivitor.earthquakewarning.service.NetworkAlertService;
import com.brivitor.earthquakewarning.service.SaveService;
import com.brivitor.earthquakewarning.util.Util;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-broadcast state in fields; the only shared state is the static TMP_EVENT_ID, and
 * everything else goes through preferences, services and activities.
 */
public class NewPushReceiver extends BroadcastReceiver{
	private Logger log = LoggerFactory.getLogger(NewPushReceiver.class);
	// 用于EveryAlertService检测到相邻的新的地震的countdown和alert
	private static long TMP_EVENT_ID = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		log.info(action);
		if (ADDRESS.equals(action)) {
			// An empty or missing extra leaves the stored URL as it was, so a message carrying
			// only one of the two addresses updates just that one.
			String registerURL = intent.getStringExtra("registerAddress");
			String uploadURL = intent.getStringExtra("uploadLink");
			
			if (!TextUtils.isEmpty(registerURL)) {
				Util.getPref(context).edit().putString("com.brivitor.PRE_KEY_REGISTER_URL", registerURL)
					.commit();
			}
			if (!TextUtils.isEmpty(uploadURL)) {
				Util.getPref(context).edit().putString("com.brivitor.PRE_KEY_UPLOAD_URL", uploadURL)
					.commit();
			}
			log.info("收到注册服务器地址:"+registerURL+"， 收到上传服务器地址:"+uploadURL);
		
		} else if (POSTION.equals(action)) {
			
			String province = intent.getStringExtra("province");
			String city = intent.getStringExtra("city");
			String district = intent.getStringExtra("county");
			// This default pair is the same one used wherever "lat" and "long" are read back, so a
			// broadcast without coordinates and a device never located give the same position.
			float latitude = intent.getFloatExtra("latitude", 30.5f);
			float longitude = intent.getFloatExtra("longitude", 104.1f);
			
			log.info(String.format("定位成功：%s %s %s %f %f", 
					province,
					city,
					district,
					latitude,
					longitude));
			// All three names must be present to be stored; if any is missing, the old names are
			// removed so stale text is not kept, but the coordinates are still written.
			if (province != null && city != null && district != null) {
				
				province = Util.deleteCharFromString(province, "省");
				city = Util.deleteCharFromString(city, "市");
				// Names of two characters or fewer skip suffix removal, so a short district name
				// is never cut down to a single character.
				if (district.length() > 2) {
					district = Util.deleteCharFromString(district, "区");
					district = Util.deleteCharFromString(district, "县");
					district = Util.deleteCharFromString(district, "市");
				}
				Util.getPref(context).edit().putString("province", province)
						.putString("city", city).putString("district", district)
						.putFloat("lat", latitude).putFloat("long", longitude)
						.commit();
				
			} else {
				Util.getPref(context).edit().remove("province")
					.remove("city").remove("district")
					.putFloat("lat", latitude).putFloat("long", longitude)
					.commit();
			}
			// Sent only after the commit, so receivers that read the location preferences see the
			// new values.
			context.sendBroadcast(new Intent("com.brivitor.ACTION_LOCATION_SUCCESS"));
		} else if (NETSTAT.equals(action)) {
			// A missing extra counts as connected; status type 0 is sent for connected and 1 for
			// disconnected, both under STORE_TYPE_STATUS.
			boolean isConnected = intent.getBooleanExtra("connection", 
					true);
			
			String status;
			if (isConnected) {
				Intent saveServiceIntent = new Intent(context,
						SaveService.class).putExtra(EXTRA_STATUS_TYPE, 0)
						.putExtra(EXTRA_STORE_TYPE, STORE_TYPE_STATUS);
				context.startService(saveServiceIntent);
				status = "连接";
			} else {
				Intent saveServiceIntent = new Intent(context,
						SaveService.class).putExtra(EXTRA_STATUS_TYPE, 1)
						.putExtra(EXTRA_STORE_TYPE, STORE_TYPE_STATUS);
				context.startService(saveServiceIntent);
				status = "断开";
			}
			log.info("与服务器连接状态发生改变：" + status);
		} else if (ACTION_SHUTDOWN.equals(action)) {
			// On shutdown a status record is saved only while Util.isConnected reports a
			// connection, and it uses status type 0, the same value as the connected case.
			if (Util.isConnected(context)) {
				Intent saveServiceIntent = new Intent(context,
						SaveService.class).putExtra(EXTRA_STATUS_TYPE, 0)
						.putExtra(EXTRA_STORE_TYPE, STORE_TYPE_STATUS);
				context.startService(saveServiceIntent);
			}
			log.info("手机关闭");
		} else if (GATHER.equals(action)) {
			// gatherType defaults to 1; only the value 2 changes the target screen, in notice mode
			// of handleDisasterCollect.
			int gatherType = intent.getIntExtra("gatherType", 1);
			String description = intent.getStringExtra("description");
			String showMode = intent.getStringExtra("showMode");
			long eventId = intent.getLongExtra("eventId", 0);
			float longitude = intent.getFloatExtra("longitude", 0.0f);
			float latitude = intent.getFloatExtra("latitude", 0.0f);
			float distance = intent.getFloatExtra("distance", 0.0f);
			log.info("收到灾情采集通知 类型：" + gatherType + " 描述：" + description
					+ " 调查范围：" + distance);
			
			SharedPreferences pref = Util.getPref(context);
			// The survey event, text and start time are stored before the range check, so they are
			// overwritten even when this device is outside the range and gets no prompt.
			pref.edit().putLong("PREF_KEY_EVENTID_FOR_SURVEY", eventId).commit();
			pref.edit().putString("PREF_KEY_DETAIL_FOR_SURVEY", description).commit();
			pref.edit().putLong("com.brivitor.PREF_KEY_SURVEY_START_TIME", Util.getCalibratedTime(context)).commit();
			
			// 只有在调查范围内才提示
			if (Util.distance(latitude, longitude, pref.getFloat("lat", 30.5f),
					pref.getFloat("long", 104.1f)) < distance) {
				handleDisasterCollect(context, description, showMode, gatherType);
			}
		} else if (NOTICE.equals(action)) {
			// A null description here would fail at the length check below, before anything is
			// saved.
			String signature = intent.getStringExtra("signatue");
			String detail = intent.getStringExtra("description");
			String showMode = intent.getStringExtra("showMode");
			log.info("收到公告通知 签名:" + signature + " 描述:"
					+ detail);
			// Notices longer than 1000 characters get only a toast: they are neither saved by
			// SaveService nor counted as unread.
			if (detail.length() > 1000) {
				Util.showToast(context, "信息过长，无法接收显示", Toast.LENGTH_LONG);
			} else {
				handleNotification(context, signature, detail, showMode);
			}

		} else if (QUAKE.equals(action)) {
			handleRecvQuake(context,intent, 0);
		} else if (SEISM.equals(action)) {
			handleRecvQuake(context,intent, 1);
		} else if (AUTHEN.equals(action)) {
			
			SharedPreferences pref = Util.getPref(context);
			
			// Both outcomes broadcast AUTHEN_RESULT only to receivers holding the permission;
			// success carries the login_success string and failure carries the server's
			// description.
			if (intent.getBooleanExtra("result", false)) {
				
				context.sendBroadcast(new Intent(AUTHEN_RESULT)
											.putExtra(AUTHEN_RETURN, 
												context.getString(R.string.login_success)),
									Manifest.permission.JPUSH_MESSAGE);
				
				// Only the presence of the extra matters, not its value. ACTION_RECV_OMEN is
				// broadcast only when the stored flag actually flips, so repeated logins with the
				// same setting stay quiet.
				String omen = intent.getStringExtra("omen");	
				if (omen != null) {
					if (!pref.getBoolean("PREF_KEY_IS_OPEN_OMEN", false)) {
						pref.edit().putBoolean("PREF_KEY_IS_OPEN_OMEN", true)
							.commit();
						
						context.sendBroadcast(new Intent("com.brivitor.ACTION_RECV_OMEN"));
					}
				} else {
					if (pref.getBoolean("PREF_KEY_IS_OPEN_OMEN", false)) {
						pref.edit().putBoolean("PREF_KEY_IS_OPEN_OMEN", false)
							.commit();
						
						context.sendBroadcast(new Intent("com.brivitor.ACTION_RECV_OMEN"));
					}
				}
				
				// Same presence rule as the omen flag, but a change here sends no broadcast.
				String dely = intent.getStringExtra("dely");
				if (dely != null) {
					
					if (!pref.getBoolean("PREF_KEY_IS_OPEN_DELAY", false)) {
						pref.edit().putBoolean("PREF_KEY_IS_OPEN_DELAY", true)
							.commit();
					}
					
				} else {
					if (pref.getBoolean("PREF_KEY_IS_OPEN_DELAY", false)) {
						pref.edit().putBoolean("PREF_KEY_IS_OPEN_DELAY", false)
							.commit();
					}
				}
					
				log.info("认证成功 "+pref.getString("username", "") + " " + omen + " " + dely);
			} else {
				String description = intent.getStringExtra("description");
				context.sendBroadcast(new Intent(AUTHEN_RESULT)
										.putExtra(AUTHEN_RETURN, description),
									Manifest.permission.JPUSH_MESSAGE);
				
				log.error("认证失败:" + pref.getString("username", "") + "  " + description);
			} 
			
		} else if (UPGRADE.equals(action)) {
			String versionString = intent.getStringExtra("versionString");
			String upgradeLink = intent.getStringExtra("upgradeLink");
			String description = intent.getStringExtra("description");
			String showMode = intent.getStringExtra("showMode");
			log.info("收到升级通知 版本号:" + versionString + " 升级链接:"
					+ upgradeLink);
			
			// Requires at least two dots: indexOf and lastIndexOf differ only then, so "1.2.3"
			// passes (1 vs 3) while "1.2" fails (1 vs 1).
			if (versionString != null && upgradeLink != null && description != null
					&& versionString.indexOf(".") != versionString.lastIndexOf(".")) {
				PackageInfo info;
				try {
					info = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0);
					String currentVersionString = info.versionName;
				
					// The version and link are stored, and the user prompted, only when
					// Util.versionCompared returns false for the received and installed version
					// names.
					if (!Util.versionCompared(versionString, currentVersionString)) {
						Util.getPref(context).edit().putString("PREF_KEY_RECV_VERSION", versionString).commit();
						Util.getPref(context).edit().putString("PREF_KEY_UPGRADE_LINK", upgradeLink).commit();
						showInNotificationBar(context, upgradeLink, description, showMode);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
		} else if (ADVICE.equals(action)) {
			handleFeedbackSrvReply(context, intent);
		} else if (ORGANIZATION.equals(action)) {
			String signature = intent.getStringExtra("organization");
			SharedPreferences pref = Util.getPref(context);
		
			// Splits at the first space: "ABC def ghi" stores signature "ABC" and url "def ghi".
			// Without a space only the signature is written and any earlier url stays.
			if (signature.contains(" ")) {
				int endIndex = signature.indexOf(" ");
				String signatureTmp = signature.substring(0, endIndex);
				String url = signature.substring(endIndex + 1, signature.length());
				pref.edit().putString("signature", signatureTmp).commit();
				pref.edit().putString("url", url).commit();
				
			} else {
				pref.edit().putString("signature", signature).commit();
			} 
			// Set in both cases, so the flag only records that some signature has been received.
			pref.edit().putBoolean("PREF_KEY_IS_RECV_SIGNATURE", true).commit();
			log.info("收到署名:" + signature);
		} else if (BOOT_COMPLETED.equals(action)) {
			boolean isConnected = Util.isConnected(context);
			// showInBar defaults to true, and ForegroundService is told the connection state found
			// at boot.
			if (Util.getPref(context).getBoolean("showInBar", true)) {
				if (isConnected) {
					context.startService(new Intent(context,
							ForegroundService.class).putExtra("isConnected", true));
				} else {
					context.startService(new Intent(context,
							ForegroundService.class).putExtra("isConnected", false));
				}
			}
			
			// NetworkAlertService starts at boot only when the option is on and there is no
			// connection.
			if (Util.getPref(context).getBoolean("PREF_KEY_OPEN_NETWORK_ALERT", false)) {
				if (!isConnected) {
					context.startService(new Intent(context, NetworkAlertService.class));
				}
			}
			
			log.info("手机启动");
		} else {
			// Unknown actions are logged with android.util.Log under TAG, not with the slf4j
			// logger.
			android.util.Log.d(TAG, "unknown:" + action);
		}
	}
	
	/**
	 * In "dialog" mode AlertActivity opens at once with alert type 1, the text and the gather
	 * type; in "notice" mode a notification is posted instead; any other mode does nothing.
	 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
	 */
	private void handleDisasterCollect(Context context, String detail, String showMode, int type) {
	
		if (showMode.equals("dialog")) {
			Intent mIntent = new Intent(context, AlertActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_TYPE", 1);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_DETAIL", detail);
			mIntent.putExtra("com.brivitor.EXTRA_DISASTER_UPLOAD_TYPE", type);
			
			context.startActivity(mIntent);
		} else if (showMode.equals("notice")) {
			
			Intent mIntent;
			// 限时危险调查
			if (2 == type) {
				mIntent = new Intent(context, DangerSurveyActivity.class);
				
			} else {
				mIntent = new Intent(context, 
						FirstLaunchActivity.class);
				
				mIntent.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true);
				mIntent.setAction("com.brivitor.earthquake.ACTION_IS_MAIN_START_FORM_COLLECTION");
			
			}
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, notifications whose intents match in
			// component and action share one PendingIntent, and the newest extras replace the
			// older ones.
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(detail)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContentIntent(PendingIntent.getActivity(
								context, 0, mIntent, 
								PendingIntent.FLAG_UPDATE_CURRENT))
						.setAutoCancel(true);
			
			NotificationManager mNotificationManager = (NotificationManager) 
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Shares id 4 with every other notification in this class, so it replaces whichever
			// one is showing.
			mNotificationManager.notify(4, mBuilder.build());
		}
	}

	/**
	 * The reply is stored in memory and in the database before it is shown, so it is kept whatever
	 * showMode says, and "srvResponse" is broadcast after any mode.
	 */
	private void handleFeedbackSrvReply(Context context, Intent intent) {
		
		String detail = intent.getStringExtra("description");
		String showMode = intent.getStringExtra("showMode");
	
		log.info("收到意见反馈回复:" + detail);
		
		ChatFeedbackMsgStore chatFeedbackMsgStore = ChatFeedbackMsgStore.getInstance(context);
		// The entity takes the username from the named preferences file, the label "ICL", the
		// reply text, true, Util.getCurDate and the current time in milliseconds.
		ChatMsgEntity mEntity = new ChatMsgEntity(context.getSharedPreferences(
				"com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE).
				        getString("username", "")
				, "ICL"
				, detail, true, Util.getCurDate(), new Date().getTime());
		chatFeedbackMsgStore.addMsg(mEntity);
	
		chatFeedbackMsgStore.saveDB(context,mEntity);
		
		if (showMode.equals("dialog")) {
		
			Intent mIntent = new Intent(context, AlertActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_TYPE", 3);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_DETAIL", detail);
			context.startActivity(mIntent);
		} else if (showMode.equals("notice")) {
			handleNotificationFD(context, detail);
		} 
		context.sendBroadcast(new Intent("srvResponse"));

	}

	// 意见反馈服务器回复通知显示
	private void handleNotificationFD(Context context, String detail) {
		// Tapping the notification opens FeedbackActivity; CLEAR_TOP brings an existing instance
		// to the top instead of stacking another.
		Intent mIntent = new Intent(context, FeedbackActivity.class);
		
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(detail)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentIntent(PendingIntent.getActivity(
							context, 0, mIntent, 
							PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true);
		
		NotificationManager mNotificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(4, mBuilder.build());
	}

	
	// 网络异常通知显示
	private void handleNetworkError(Context context) {
		// The error flag is committed before the notification, so FirstLaunchActivity can already
		// read it when the notification is tapped.
		Util.getPref(context).edit().putBoolean("PREF_KEY_IS_NETWORK_ERROR", true)
			.commit();
		Intent mIntent = new Intent(context, 
				FirstLaunchActivity.class);
		mIntent.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true);
		
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationCompat.Builder mBuilder = 
				new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.network_unstable))
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentIntent(PendingIntent.getActivity(
							context, 0, mIntent, 
							PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true);
		
		NotificationManager mNotificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(4, mBuilder.build());
	}

	// 公告显示
	private void handleNotification(Context context, String signature,
			String detail, String showMode) {
		
		// The stored notice limit (default 10) is passed to SaveService with the notice, and the
		// save starts before any display.
		int notificationCount = Util.getPref(context).
							getInt("PREF_KEY_NOTIFICATION_COUNT", 10);
		
		Intent saveServiceIntent = new Intent(context,
				SaveService.class).putExtra(EXTRA_NOTIFI_SIGNATURE, signature)
				.putExtra(EXTRA_NOTIFI_DETAIL, detail)
				.putExtra(EXTRA_STORE_TYPE, STORE_TYPE_NOTIFI)
				.putExtra(EXTRA_NOTIFI_COUNT, notificationCount);
		context.startService(saveServiceIntent);
		
		// The unread count grows only in "dialog" or "notice" mode; a notice with another mode is
		// saved but not counted.
		if (showMode.equals("dialog")) {
			
			Intent mIntent = new Intent(context, AlertActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_TYPE", 0);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_DETAIL", detail);
			context.startActivity(mIntent);
			handleNotifiCount(context);
		} else if (showMode.equals("notice")) {
			Intent mIntent = new Intent(context, FirstLaunchActivity.class);
			
			mIntent.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true);
			mIntent.setAction("com.brivitor.ACTION_IS_MAIN_START_FORM_NOTIFICATION");
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(detail)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContentIntent(PendingIntent.getActivity(
								context, 0, mIntent, 
								PendingIntent.FLAG_UPDATE_CURRENT))
						.setAutoCancel(true);
			
			NotificationManager mNotificationManager = (NotificationManager) 
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(4, mBuilder.build());
			handleNotifiCount(context);
		} 
	}
	
	// 升级 显示
	private void showInNotificationBar(Context context, String upgradeLink, 
			String description, String showMode) {

		// Dialog mode opens UpdateActivity at once with alert type 2. Notice mode wraps the same
		// intent, without the alert type, in a notification whose text is the new_version string
		// rather than the description.
		if (showMode.equals("dialog")) {
			
			Intent mIntent = new Intent(context, UpdateActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("com.brivitor.earthquakewarning.UpdateService.URL", upgradeLink);
			mIntent.putExtra(VERSION_CONTENT, description);
			mIntent.putExtra("com.brivitor.EXTRA_ALERT_TYPE", 2);
			
			context.startActivity(mIntent);
		} else if (showMode.equals("notice")) {
			
			Intent mIntent = new Intent(context, UpdateActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra("com.brivitor.earthquakewarning.UpdateService.URL", upgradeLink);
			mIntent.putExtra(VERSION_CONTENT, description);

			
			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(context.getString(R.string.new_version))
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContentIntent(PendingIntent.getActivity(
								context, 0, mIntent, 
								PendingIntent.FLAG_UPDATE_CURRENT))
						.setAutoCancel(true);
			
			NotificationManager mNotificationManager = (NotificationManager) 
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(4, mBuilder.build());
		}
	}
	
	// 未读公告数加一
	private void handleNotifiCount(Context context) {
		// The count starts from 0 when unset, so the first notice gives 1.
		SharedPreferences pref = Util.getPref(context);
		int count = pref.getInt("PREF_KEY_UNREAD_NOTIFI_COUNT", 0);
		count++;
		pref.edit().putInt("PREF_KEY_UNREAD_NOTIFI_COUNT", count).commit();
	}
	
	// 未读地震数加一
	private void handleRecvCount(Context context) {
		// Counts new quake events, not reports: handleRecvQuake calls it only when it creates an
		// item for an event id.
		SharedPreferences pref = Util.getPref(context);
		int count = pref.getInt("PREF_KEY_UNREAD_RECV_COUNT", 0);
		count++;
		pref.edit().putInt("PREF_KEY_UNREAD_RECV_COUNT", count).commit();
	}
	
	// 地震信息处理，source 为 0 或 1，分别对应 QUAKE 和 SEISM
	private void handleRecvQuake(Context context, Intent intent, int source) {
		// Missing extras fall back to zeros, report number 1 and quake type 1. Only quakeType 3
		// sets the manoeuvre flag passed on to SaveService.
		long quakeId = intent.getLongExtra("eventId", 0);
		float magnitude = intent.getFloatExtra("magnitude", 0.0f);
		long beginTime = intent.getLongExtra("startTime", 0);
		float longitude = intent.getFloatExtra("longitude", 0.0f);
		float latitude = intent.getFloatExtra("latitude", 0.0f);
		String epicenter = intent.getStringExtra("epicenter");
		float depth = intent.getFloatExtra("depth", 0.0f);
		long updateTime = intent.getLongExtra("updateTime", 0);
		int reportNumber = intent.getIntExtra("updates", 1);
		String gsn = intent.getStringExtra("network");
		String type = intent.getStringExtra("seismType");
		String signature = intent.getStringExtra("signature");
		int quakeType = intent.getIntExtra("quakeType", 1);
		
		boolean manoeuvre = false;
		if (quakeType == 3) {
			manoeuvre = true;
		}
		
		log.info("收到地震信息  事件ID:" + quakeId + "  震级:" + magnitude
				+ "  发震时刻:" + beginTime + "  震中:" + epicenter
				+ "  署名:" + signature + "  类型:" + quakeType);
		
		try {
			SharedPreferences pref = Util.getPref(context);
			// SEISM 来源低于震级阈值时忽略
			if (source != 1 || !(magnitude < pref.getInt("magnitudeLevel", 0) * 0.5f + 3.0f)) {
				AlertItemStore store = AlertItemStore.sharedInstance(context);
				// Items are keyed by source and event id. The first report creates the item,
				// raises the unread quake count and sets requireItemCreation for SaveService.
				MockAlertItem mockItem = store.mockItemForEventID(source, quakeId);
				boolean requireItemCreation = false;
				if (mockItem == null) {
					requireItemCreation = true;
					mockItem = store.createMockAlertItem(source, quakeId);
					handleRecvCount(context);
				} else if (mockItem.getSubitemReportNumbers().contains(reportNumber)) {
					if (source != 1) {
						return;
					}
					while (mockItem.getSubitemReportNumbers().contains(reportNumber)) {
						reportNumber++;
					}
				}
				// The number is marked as used before the rest runs, so a later exception still
				// leaves it taken.
				mockItem.getSubitemReportNumbers().add(reportNumber);
				
				// The cap comes before intensity, the notification text and the saved extras, so
				// all of them use at most 8.0.
				if (magnitude > 8.0f) {
					magnitude = 8.0f;
				}
				
				// Distance from the epicentre to the stored position, with the same default
				// position as elsewhere.
				float distance = Util.distance(latitude, longitude, 
						pref.getFloat("lat", 30.5f), pref.getFloat("long", 104.1f));
				float intensity = Util.getIntensity(magnitude, distance);
				float travelTime = Util.getTravelTime(depth, distance);
				long timeReceived = Util.getCalibratedTime(context);
				// Arrival time is the origin time plus the travel time in milliseconds: origin T
				// and 20.5 s give T+20500.
				long timeArrive = beginTime + (long) (1000.0f * travelTime);
				// maximumWarningTime is the seconds from the server's update to arrival, floored
				// at 0. actualWarningTime is the seconds from reception to arrival plus 10, and
				// warningTime removes the 10 again, floored at 0. Example: arrival T+30000,
				// received T+12000 gives 28 and 18.
				int maximumWarningTime = (int) (((long) (1000.0f * travelTime) + beginTime - updateTime) / 1000);
				int actualWarningTime = (int) (((long) (1000.0f * travelTime) + beginTime - timeReceived) / 1000) + 10;
				if (maximumWarningTime < 0) {
					maximumWarningTime = 0;
				}
				int warningTime;
				// Because integer division truncates toward zero, a report received 5.5 s after
				// arrival gives actualWarningTime 5. The later check actualWarningTime > 0
				// therefore still passes for up to about ten seconds after arrival.
				if (actualWarningTime - 10 < 0) {
					warningTime = 0;
				} else {
					warningTime = actualWarningTime - 10;
				}
				// Seconds from the server's update to reception, sent to SaveService as "awt".
				int timeLeftInSeconds = (int) ((timeReceived - updateTime) / 1000);
				
				// Extras common to both sources; each branch below adds its own before the intent
				// is sent.
				Intent saveServiceIntent = new Intent(context, SaveService.class)
						.putExtra(EXTRA_STORE_TYPE, STORE_TYPE_ALERT)
						.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE", source)
						.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", quakeId)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.time", beginTime)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.timeSent", updateTime)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.recv", timeReceived)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.awt", timeLeftInSeconds)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.lat", latitude)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.long", longitude)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.magn", magnitude)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.epic", epicenter)
						.putExtra("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", reportNumber)
						.putExtra("com.brivitor.earthquakewarning.PushReceiver.dep", depth)
						.putExtra("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", requireItemCreation)
						.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_MANOEUVRE", manoeuvre);
				
				// Source 1 is saved and notified without thresholds or a countdown; the text is
				// the epicentre plus the magnitude to one decimal, such as 4.0.
				if (source == 1) {
					context.startService(saveServiceIntent
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.distance", distance)
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.arrive", timeArrive)
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.intensity", intensity)
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.signature", signature)
							.putExtra(EXTRA_TYPE_SHANGHAI, type)
							.putExtra(EXTRA_GSN_SHANGHAI, gsn));
					
					Intent mIntent = new Intent(context, FirstLaunchActivity.class);
					mIntent.putExtra("com.brivitor.earthquake.EXTRA_KEY_IS_FROM_NOTIFICATION", true);
					String text = String.format("%s%.1f级地震", epicenter, magnitude);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NotificationCompat.Builder mBuilder = 
							new NotificationCompat.Builder(context)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle(context.getString(R.string.app_name))
								.setContentText(text)
								.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
								.setContentIntent(PendingIntent.getActivity(
										context, 0, mIntent, 
										PendingIntent.FLAG_UPDATE_CURRENT))
								.setAutoCancel(true);
					
					NotificationManager mNotificationManager = (NotificationManager) 
							context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(4, mBuilder.build());
				} else {
					// Levels are half steps: magnitude threshold = level*0.5+3.0 and intensity
					// threshold = level*0.5. With the defaults this is 3.0 and 2.0 by day, 4.0 and
					// 3.0 at night.
					int currentHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					float magnitudeThreshold;
					float intensityThreshold;
					// 7点到22点使用白天阈值，其余时间使用夜间阈值
					if (currentHours >= 7 && currentHours < 22) {
						magnitudeThreshold = pref.getInt("magnitudeLevel", 0) * 0.5f + 3.0f;
						intensityThreshold = pref.getInt("intensityLevel", 4) * 0.5f;
					} else {
						magnitudeThreshold = pref.getInt("darkMagnitudeLevel", 2) * 0.5f + 3.0f;
						intensityThreshold = pref.getInt("DarkIntensityLevel", 6) * 0.5f;
					}
					// Level 0 gives 100 and each level adds 100. It is only passed to SaveService
					// and plays no part in the decisions here.
					float distanceThreshold = pref.getInt("distanceLevel", 0) * 100.0f + 100.0f;
					boolean reachedThreshold = false;
					int warningLocation = 0;
					
					// Added before the branches because CountDownService receives a copy of these
					// extras through getExtras.
					saveServiceIntent.putExtra("com.brivitor.earthquakewarning.PushReceiver.distance", distance)
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.arrive", timeArrive)
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.intensity", intensity)
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.wt", maximumWarningTime)
							.putExtra("com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS", warningTime * 1000L);
					
					// Both magnitude and intensity must reach their thresholds. The countdown and
					// MainActivity then start only if warning time remains and the epicentre is
					// closer than 800 by Util.distance.
					if (magnitude >= magnitudeThreshold && intensity >= intensityThreshold) {
						reachedThreshold = true;
						mockItem.setReachThreshold(reachedThreshold);
						mockItem.setMagnitudeThreshold(magnitudeThreshold);
						mockItem.setIntensityThreshold(intensityThreshold);
						if (actualWarningTime > 0 && distance < 800.0f) {
							context.startService(new Intent(context, CountDownService.class)
									.putExtras(saveServiceIntent.getExtras()));
							context.startActivity(new Intent(context, MainActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
					} else if (magnitude >= Util.getPref(context).getInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5)) {
						saveServiceIntent.putExtra("com.brivitor.earthquakewarning.PushReceiver.advance", true);
						context.startService(new Intent(context, CountDownService.class)
								.putExtras(saveServiceIntent.getExtras()));
						context.startActivity(new Intent(context, MainActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					} else if (pref.getBoolean("PREF_KEY_IS_EVERY_ALERT", false) && TMP_EVENT_ID != quakeId) {
						TMP_EVENT_ID = quakeId;
						context.startService(new Intent(context, EveryAlertService.class));
					}
					
					// The save starts last, so "rs" records whether the thresholds were met.
					// warningLocation is always 0 and useUserDefinedAreaEW always false from this
					// path.
					saveServiceIntent.putExtra("com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD", magnitudeThreshold)
							.putExtra("com.brivitor.earthquake.EXTRA_KEY_THEN_INTENSITY_THRESHOLD", intensityThreshold)
							.putExtra("com.brivitor.earthquake.EXTRA_KEY_THEN_DISTANCE_THRESHOLD", distanceThreshold)
							.putExtra("EXTRA_KEY_WARNING_LOCATION", warningLocation)
							.putExtra("useUserDefinedAreaEW", false);
					context.startService(saveServiceIntent
							.putExtra("com.brivitor.earthquakewarning.PushReceiver.rs", reachedThreshold));
				}
			}
		} catch (Exception e) {
			// Any exception ends the handling with only a debug log, after the report number may
			// already be marked as used.
			Log.d("sss", "in pushrecv e: " + e.getMessage() + e.getClass().getName());
		}
	}
	
	private final static String TAG = "galvovia.push.receiver";
	/**
	 * Action strings of the push service's broadcasts, matched in onReceive.
	 */
	public final static String ADDRESS = "galvovia.service.address";
	public final static String POSTION = "galvovia.service.location";
	public final static String NETSTAT = "galvovia.service.connection";
	public final static String NOTICE = "galvovia.service.notice";
	public final static String QUAKE = "galvovia.service.quake";
	public final static String SEISM = "galvovia.service.seism";
	public final static String AUTHEN = "galvovia.service.authen";
	public final static String UPGRADE = "galvovia.service.upgrade";
	public final static String ADVICE = "galvovia.service.advice";
	public static final String GATHER = "galvovia.service.gather";
	public final static String ORGANIZATION = "galvovia.service.organization";
	
	/**
	 * Standard system actions; onReceive handles boot completion and shutdown.
	 */
	public final static String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public final static String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
	public final static String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
	public final static String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	public final static String ACTION_NETWORK_USELESS = "ACTION_NETWORK_USELESS";
	
	/**
	 * Action and extra key of the login result broadcast sent from the AUTHEN branch.
	 */
	public final static String AUTHEN_RESULT = "com.brivitor.AUTHEN_RESULT";
	public final static String AUTHEN_RETURN = "com.brivitor.AUTHEN_RETURN";
	
	
	/**
	 * Extra keys put on the SaveService intents built here.
	 */
	public final static String EXTRA_STATUS_TYPE = "EXTRA_STATUS_TYPE";
	public final static String EXTRA_STORE_TYPE = "EXTRA_STORE_TYPE";
	public final static String EXTRA_NOTIFI_DETAIL = "EXTRA_NOTIFI_DETAIL";
	public final static String EXTRA_NOTIFI_SIGNATURE = "EXTRA_NOTIFI_SIGNATURE";
	public final static String EXTRA_STATUS_KEEPTIME = "EXTRA_STATUS_KEEPTIME";
	public final static String EXTRA_NOTIFI_COUNT = "EXTRA_NOTIFI_COUNT";
	public final static String EXTRA_IS_UPLOAD_ALERT = "EXTRA_IS_UPLOAD_ALERT";
	public final static String EXTRA_IS_NETWORK_USELESS = "EXTRA_IS_NETWORK_USELESS";
	public final static String EXTRA_GSN_SHANGHAI = "EXTRA_GSN_SHANGHAI";
	public final static String EXTRA_TYPE_SHANGHAI = "EXTRA_TYPE_SHANGHAI";
	
	public final static String VERSION_CONTENT = "VERSION_CONTENT";
	
	/**
	 * Values sent under EXTRA_STORE_TYPE: 0 for quake reports, 1 for notices, 2 for connection
	 * status.
	 */
	public final static int STORE_TYPE_ALERT = 0;
	public final static int STORE_TYPE_NOTIFI = 1;
	public final static int STORE_TYPE_STATUS = 2;
}
