/*
 * Handles two push-library broadcasts: received custom messages and opened notifications. A
 * message is acted on only while a password is stored, and its content type picks one of three
 * paths: forced logout, restarting TransportService with the stored credentials, or an earthquake
 * report. A report is Base64-decoded, RSA-decrypted with the embedded public key, parsed as JSON
 * and deduplicated through AlertItemStore by source, event id and report number. It is then scored
 * with Util's distance, intensity and travel-time helpers. Its figures go to SaveService, and by
 * source and thresholds it also raises a notification or a countdown with MainActivity, while
 * opened notifications are routed by their Type code to an activity.
 */
package com.brivitor.earthquakewarning.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.MainTabActivity;
import com.brivitor.earthquakewarning.activity.LoginActivity;
import com.brivitor.earthquakewarning.activity.MainActivity;
import com.brivitor.earthquakewarning.activity.UpdateActivity;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.MockAlertItem;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.service.ForegroundService;
import com.brivitor.earthquakewarning.service.SaveService;
import com.brivitor.earthquakewarning.transport.TransportService;
import com.brivitor.earthquakewarning.util.Util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	public static final String EXTRA_KEY_IS_AD = "com.brivitor.earthquakewarning.PushReceiver.IS_AD";
	public static final String EXTRA_KEY_CONTENT = "com.brivitor.earthquakewarning.PushReceiver.content";

	/**
	 * Values of the Type field in an opened notification's extra JSON; each picks a target
	 * activity in the ACTION_NOTIFICATION_OPENED branch, and any other value opens nothing.
	 */
	private static final int NOTIFICATION_TYPE_CODE_AD = 1;
	private static final int NOTIFICATION_TYPE_CODE_UPDATE = 2;
	private static final int NOTIFICATION_TYPE_CODE_SURVEY = 3;
	private static final int NOTIFICATION_TYPE_CODE_SURVEY_TWO = 4;

	public static final String JSON_KEY_NOTIFICATION_TYPE_CODE = "Type";
	public static final String JSON_KEY_NOTIFICATION_CONTENT = "Content";
	public static final String JSON_KEY_NOTIFICATION_ID = "Id";
	public static final String JSON_KEY_NOTIFICATION_LINK = "Link";

	public static final String ACTION_KICKED_OFFLINE = "com.brivitor.earthquakewarning.PushReceiver.ACTION_KICKED_OFFLINE";

	/**
	 * Field names inside the decrypted earthquake JSON; tmStart and tmSend are read as whole
	 * seconds and multiplied by 1000 into milliseconds.
	 */
	public static final String JSON_KEY_TYPE = "type";
	public static final String JSON_KEY_SOURCE = "src";
	public static final String JSON_KEY_TIME = "tmStart";
	public static final String JSON_KEY_TIME_SENT = "tmSend";
	public static final String JSON_KEY_EPICENTER = "epic";
	public static final String JSON_KEY_MAGNITUDE = "magn";
	public static final String JSON_KEY_LATITUDE = "lat";
	public static final String JSON_KEY_LONGITUDE = "long";
	public static final String JSON_KEY_CHANGELOG = "cl";
	public static final String JSON_KEY_SIGNATURE = "sign";
	public static final String JSON_KEY_REPORT_NUMBER = "report";
	public static final String JSON_KEY_DEPTH = "dep";
	public static final String JSON_KEY_EVENT_ID = "id";

	/**
	 * Intent extra names under which a parsed report is passed to SaveService and copied to
	 * CountDownService.
	 */
	public static final String EXTRA_KEY_TIME = "com.brivitor.earthquakewarning.PushReceiver.time";
	public static final String EXTRA_KEY_TIME_SENT = "com.brivitor.earthquakewarning.PushReceiver.timeSent";
	public static final String EXTRA_KEY_EPICENTER = "com.brivitor.earthquakewarning.PushReceiver.epic";
	public static final String EXTRA_KEY_MAGNITUDE = "com.brivitor.earthquakewarning.PushReceiver.magn";
	public static final String EXTRA_KEY_URL = "com.brivitor.earthquakewarning.PushReceiver.url";
	public static final String EXTRA_KEY_IS_ADVANCE = "com.brivitor.earthquakewarning.PushReceiver.advance";
	public static final String EXTRA_KEY_TIME_RECEIVED = "com.brivitor.earthquakewarning.PushReceiver.recv";
	public static final String EXTRA_KEY_TIME_SPAN = "com.brivitor.earthquakewarning.PushReceiver.TIME_SPAN";
	public static final String EXTRA_KEY_TIME_ARRIVE = "com.brivitor.earthquakewarning.PushReceiver.arrive";
	public static final String EXTRA_KEY_ITEM_INDEX = "com.brivitor.earthquakewarning.PushReceiver.si";
	public static final String EXTRA_KEY_LATITUDE = "com.brivitor.earthquakewarning.PushReceiver.lat";
	public static final String EXTRA_KEY_LONGITUDE = "com.brivitor.earthquakewarning.PushReceiver.long";
	public static final String EXTRA_KEY_DEPTH = "com.brivitor.earthquakewarning.PushReceiver.dep";
	public static final String EXTRA_KEY_WARNING_TIME = "com.brivitor.earthquakewarning.PushReceiver.wt";
	public static final String EXTRA_KEY_ACTUAL_WARNING_TIME = "com.brivitor.earthquakewarning.PushReceiver.awt";
	public static final String EXTRA_KEY_DISTANCE = "com.brivitor.earthquakewarning.PushReceiver.distance";
	public static final String EXTRA_KEY_REACHED_THRESHOLD = "com.brivitor.earthquakewarning.PushReceiver.rs";
	public static final String EXTRA_KEY_INTENSITY = "com.brivitor.earthquakewarning.PushReceiver.intensity";
	public static final String EXTRA_KEY_SIGNATURE = "com.brivitor.earthquakewarning.PushReceiver.signature";
	public static final String EXTRA_KEY_MANOEUVRE = "com.brivitor.earthquakewarning.EXTRA_KEY_MANOEUVRE";
	public static final String EXTRA_KEY_CITY = "com.brivitor.earthquakewarning.PushReceiver.city";
	public static final String EXTRA_KEY_THEN_INTENSITY_INDEX = "com.brivitor.earthquakewarning.PushReceiver.tii";
	public static final String EXTRA_KEY_THEN_MAGNITUDE_INDEX = "com.brivitor.earthquakewarning.PushReceiver.tmi";
	public static final String EXTRA_KEY_ID = "com.brivitor.earthquakewarning.PushReceiver.ID";
	public static final String EXTRA_KEY_TIME_SENT_DIFF = "com.brivitor.earthquakewarning.PushReceiver.tsd";
	public static final String JSON_KEY_CONTENT = "content";

	/**
	 * RSA public-key modulus written as a hex string; together with publicExponent it builds the
	 * key that decrypts earthquake messages.
	 */
	private static final BigInteger modulus = new BigInteger(
			"C3B2828E7E7B215309E6046B80154457BD312E8D0A67B9DCBD172CB8C8E3BFFE"
					+ "6C499386665F00486FE49B1E1952FFB6309CCD4FCF254979ACD4D6C7715DDB710"
					+ "B0EE517CAB6354C39EC3A6C76F36A9D8C52AF9FD0ACC8E6682495BDF8CB0008678"
					+ "B7925B4D7162AB6187B6E430CEF40AAB139F1CC8D23064C7B917D35E87416F8FFE"
					+ "75FF0169CAF9A4897F5464058E1EB9C463B9E5F7B3695DC13F206A9A7B6A293859"
					+ "B0FA213667A2474E4F5B8AF983CA1142DBD786546EA1ABC33A104B238902D099C0"
					+ "026E5AB421F51EE6E0AB4ACA06E58DD47F204B5A2EAAA422073774D9A1B5816C8B"
					+ "DDD96DA76122B72C5A2AAE17D6C93457048FF1DA08B8DFB43F37172FE987617D87"
					+ "0C2C17B5A76F07B38E1B8ECB8BB9D24207CEBC6C2A85474AB8B6A09A85F48B075B"
					+ "E4B802C0DA089897DBA700D6EDB0F40694D6108A0D40876242DAEF4C4D95838992"
					+ "EFDA79037D1FB7FAA7D230AB3F95FA437F12E0C91F65025596C9F6BA77D61BCF50"
					+ "8A5EEE3E0CC499AAC98CB0972282875D656DE70E45A776E1F4FCC6B335D2D793A7"
					+ "039109635BF702FC0A5F623F38D07D617B013999EB4B37C04663A3D74953691D917"
					+ "2284E51356C56E01185AB6B4B44C3258B8CC83ED4B77A378C1F63D7E224421FCD5"
					+ "425785A36CA59D5448A1E3179401C45D1F9AB06F33477B3329B460B0CC140AE9C5"
					+ "00D12BB4C89979193C5BFC1AA570132C734F", 16);
	/**
	 * Public exponent 0x10001, that is 65537.
	 */
	private static final BigInteger publicExponent = new BigInteger("10001", 16);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			SharedPreferences pref = Util.getPref(context);
			// With no stored password every custom message, including a forced logout, is ignored.
			String password = pref.getString("password", null);
			if (password != null) {
				Bundle bundle = intent.getExtras();
				String contentType = bundle
						.getString(JPushInterface.EXTRA_CONTENT_TYPE);
				if ("1".equals(contentType)) // 强制退出
				{
					// Tapping the notification opens LoginActivity; CLEAR_TOP removes activities
					// above an existing LoginActivity in the task.
					Intent loginIntent = new Intent(context, LoginActivity.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager
							.notify(3,
									new NotificationCompat.Builder(context)
											.setSmallIcon(R.drawable.icon)
											.setContentTitle(
													context.getString(R.string.app_name))
											.setContentText(
													bundle.getString(JPushInterface.EXTRA_MESSAGE))
											.setContentIntent(
													PendingIntent
															.getActivity(
																	context,
																	0,
																	loginIntent,
																	PendingIntent.FLAG_UPDATE_CURRENT))
											.setAutoCancel(true).build());
					// Listeners for ACTION_KICKED_OFFLINE are told of the logout before the
					// credentials are removed.
					context.sendBroadcast(new Intent(ACTION_KICKED_OFFLINE));

					// Removing password makes the check at the top skip later messages until a
					// password is stored again; commit writes synchronously.
					pref.edit().remove("password")
							.remove("udid").commit();
					// ForegroundService is stopped only when the showInBar setting, defaulting to
					// true, says it is shown.
					if (pref.getBoolean("showInBar", true)) {
						context.stopService(new Intent(context,
								ForegroundService.class));
					}

				} else if ("2".equals(contentType))
				{
					// Content type 2 restarts TransportService with the stored username and
					// password; a missing username is passed as null.
					context.startService(new Intent(context,
							TransportService.class)
							.putExtra("username",
									pref.getString("username", null))
							.putExtra("password", password));
				} else {
					try {
						// Base64 uses '+', so every whitespace character, line breaks included, is
						// turned into '+' before decoding, which restores a payload whose '+'
						// signs arrived as spaces.
						String encryptedContent = bundle
								.getString(JPushInterface.EXTRA_MESSAGE)
								// 空白字符还原为 '+'
								.replaceAll("\\s", "+");
						byte[] encryptedData = Base64.decode(
								encryptedContent, Base64.DEFAULT);
						// Cipher "RSA" uses the provider's default mode and padding; decrypting
						// with a public key only recovers data that was encrypted with the
						// matching private key.
						Cipher cipher = Cipher.getInstance("RSA");
						KeyFactory keyFactory = KeyFactory.getInstance("RSA");
						PublicKey keyPublic = keyFactory
								.generatePublic(new RSAPublicKeySpec(modulus,
										publicExponent));
						cipher.init(Cipher.DECRYPT_MODE, keyPublic);
						encryptedData = cipher.doFinal(encryptedData);
						// The plaintext is cut at the first zero byte, so trailing zeros after the
						// JSON are dropped: for bytes '{', '}', 0, 0 realLength ends at 2 and the
						// text is "{}". With no zero byte the whole array is used.
						int realLength;
						for (realLength = 0; realLength < encryptedData.length; realLength++) {
							if (encryptedData[realLength] == 0) {
								break;
							}
						}
						JSONObject json = new JSONObject(new String(
								encryptedData, 0, realLength, "UTF-8"));

						// src defaults to 0 when absent; the code below only tells 1 apart from
						// every other value.
						int source = 0;
						if (json.has(JSON_KEY_SOURCE)) {
							source = json.getInt(JSON_KEY_SOURCE);
						}
						// Source 1 reports below the user's magnitude cutoff are dropped before
						// any store lookup: with magnitudeLevel 2 the cutoff is 2 * 0.5 + 3 = 4.0,
						// so a 3.8 report returns here.
						if (source == 1
								&& json.getDouble(JSON_KEY_MAGNITUDE) < pref
										.getInt("magnitudeLevel", 0) * 0.5F + 3.0F) {
							return;
						}
						long eventID = json.getLong(JSON_KEY_EVENT_ID);
						int reportNumber = json.getInt(JSON_KEY_REPORT_NUMBER);
						AlertItemStore store = AlertItemStore
								.sharedInstance(context);
						// Looks up the item for this source and event id; when none exists one is
						// created and requireItemCreation goes to SaveService as true.
						MockAlertItem item = store.mockItemForEventID(source,
								eventID);
						boolean requireItemCreation = false;
						if (item == null) { // 之前没有收到此地震的推送
							requireItemCreation = true;
							item = store.createMockAlertItem(source, eventID);
						} else if (item.getSubitemReportNumbers().contains(
								reportNumber)) // 该事件之前已经收到此报数
						{
							return;
						}

						// Recording the report number is what lets the duplicate check above
						// reject a resend of the same report.
						item.getSubitemReportNumbers().add(reportNumber);

						float latitude = (float) json
								.getDouble(JSON_KEY_LATITUDE);
						float longitude = (float) json
								.getDouble(JSON_KEY_LONGITUDE);
						float depth = (float) json.getDouble(JSON_KEY_DEPTH);
						float magnitude = (float) json
								.getDouble(JSON_KEY_MAGNITUDE);
						// Magnitudes above 8 are clamped to 8 before intensity is estimated and
						// before they are saved or shown.
						if (magnitude > 8) {
							magnitude = 8f;
						}
						long time = json.getLong(JSON_KEY_TIME) * 1000;
						long timeSent = json.getLong(JSON_KEY_TIME_SENT) * 1000;

						// Without a stored user position the fixed default 30.5, 104.1 is used for
						// distance and intensity.
						float userLatitude = pref.getFloat("lat",
								30.5f);
						float userLongitude = pref.getFloat("long",
								104.1f);
						float distance = Util.distance(latitude, longitude,
								userLatitude, userLongitude);
						float predictedIntensity = Util.getIntensity(
								magnitude, distance);
						// 预估波到达时间
						float timeRequired = Util.getTravelTime(depth,
								distance);
						// The cast applies to the sum, which is then divided, so whole seconds are
						// truncated: travel time 20.5 s gives 20500 ms, and with tmStart 5 s
						// before tmSend the sum is 20500 - 5000 = 15500, giving 15. A negative
						// result is clamped to 0.
						int possibleMaximumTimeInSeconds = (int) ((long) (timeRequired
								* 1000) + time - timeSent) / 1000;
						if (possibleMaximumTimeInSeconds < 0)
							possibleMaximumTimeInSeconds = 0;

						// The time from Util.getCalibratedTime is the reference for the remaining
						// countdown computed below.
						long receivedTime = Util.getCalibratedTime(context);

						String epicenter = json.getString(JSON_KEY_EPICENTER);

						// Extras needed by both branches are set here; each branch adds its own
						// before SaveService is started.
						Intent saveServiceIntent = new Intent(context,
								SaveService.class).putExtra(
								"com.brivitor.earthquakewarning.EXTRA_KEY_SOURCE", source)
								.putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID",
										eventID)
								// 地震发震时刻的UTC毫秒表示
								.putExtra(EXTRA_KEY_TIME, time)
								// 服务器发送信息的UTC毫秒表示
								.putExtra(EXTRA_KEY_TIME_SENT, timeSent)
								// 纬度
								.putExtra(EXTRA_KEY_LATITUDE, latitude)
								// 经度
								.putExtra(EXTRA_KEY_LONGITUDE, longitude)
								// 震级
								.putExtra(EXTRA_KEY_MAGNITUDE, magnitude)
								// 震中区域描述
								.putExtra(EXTRA_KEY_EPICENTER, epicenter)
								// 报数
								.putExtra("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER",
										reportNumber)
								// 深度
								.putExtra(EXTRA_KEY_DEPTH, depth)
								// 震中距
								.putExtra(EXTRA_KEY_DISTANCE, distance)
								.putExtra("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION",
										requireItemCreation)
								// 接收时间
								.putExtra(EXTRA_KEY_TIME_RECEIVED, receivedTime)
								// 预估烈度
								.putExtra(EXTRA_KEY_INTENSITY,
										predictedIntensity);

						// Source 1 is saved and announced with a sound notification only; no
						// countdown or MainActivity is started, and its magnitude was already
						// checked at the top.
						if (source == 1) {
							String signature = null;

							// The signature extra is added only when the JSON carries one.
							if (json.has(JSON_KEY_SIGNATURE)) {
								signature = json.getString(JSON_KEY_SIGNATURE);
								context.startService(saveServiceIntent
										.putExtra(EXTRA_KEY_SIGNATURE,
												signature));
							} else {
								context.startService(saveServiceIntent);
							}

							// Tapping opens MainTabActivity; CLEAR_TOP drops activities above an
							// existing instance.
							Intent historyIntent = new Intent(context,
									MainTabActivity.class);
							historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							NotificationManager notificationManager = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager
									.notify(4,
											new NotificationCompat.Builder(
													context)
													.setSmallIcon(
															R.drawable.icon)
													.setContentTitle(
															context.getString(R.string.app_name))
													.setContentText(
															epicenter
																	+ magnitude
																	+ "级地震")
													.setSound(
															RingtoneManager
																	.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
													.setContentIntent(
															PendingIntent
																	.getActivity(
																			context,
																			0,
																			historyIntent,
																			PendingIntent.FLAG_UPDATE_CURRENT))
													.setAutoCancel(true).build());
						} else {
							// Remaining time is the wave arrival, origin time plus travel time,
							// minus the calibrated receive time: travel time 30 s and receipt 8000
							// ms after origin give 22000 ms, so 22 s, while a late receipt gives
							// zero or less.
							long possibleTravelTime = (long) (timeRequired * 1000)
									+ time - receivedTime;
							int possibleTravelTimeInSeconds = (int) (possibleTravelTime / 1000);
							// Both the maximum warning time counted from the send time and the
							// remaining time counted from receipt are saved, plus the remaining
							// time in milliseconds.
							saveServiceIntent
									.putExtra(
											EXTRA_KEY_WARNING_TIME,
											possibleMaximumTimeInSeconds)
									.putExtra(EXTRA_KEY_ACTUAL_WARNING_TIME,
											possibleTravelTimeInSeconds)
									.putExtra(
											"com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS",
											possibleTravelTime);

							// Once an earlier report of this event passed, later reports reuse the
							// thresholds stored on the item instead of current settings, and the
							// countdown restarts whenever time remains, whether or not this report
							// passes.
							if (item.isReachThreshold()) {
								// 使用首次创建同一事件时的阈值
								saveServiceIntent
										.putExtra(
												"com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD",
												item.getMagnitudeThreshold())
										.putExtra(
												"com.brivitor.earthquake.EXTRA_KEY_THEN_INTENSITY_THRESHOLD",
												item.getIntensityThreshold());
								// CountDownService gets a copy of the extras taken before
								// EXTRA_KEY_REACHED_THRESHOLD is added, so that flag is absent
								// from its intent.
								if (possibleTravelTimeInSeconds > 0) {
									context.startService(new Intent(context,
											CountDownService.class)
											.putExtras(saveServiceIntent
													.getExtras()));
									context.startActivity(new Intent(context,
											MainActivity.class).addFlags(
											Intent.FLAG_ACTIVITY_NEW_TASK)
											.addFlags(
													Intent.FLAG_ACTIVITY_CLEAR_TOP));
								}
								// The flag is true only when magnitude and predicted intensity are
								// both at or above the stored thresholds, since !(a < b) means a
								// >= b.
								context.startService(saveServiceIntent
										.putExtra(
												EXTRA_KEY_REACHED_THRESHOLD,
												!(magnitude < item
														.getMagnitudeThreshold())
														&& !(predictedIntensity < item
																.getIntensityThreshold())));
							} else {
								// Thresholds come from settings in half steps: magnitudeLevel 0
								// gives 3.0 and level 4 gives 5.0; intensityLevel defaults to 4,
								// giving 2.0.
								float magnitudeThreshold = pref
										.getInt("magnitudeLevel", 0) * 0.5f + 3;
								float intensityThreshold = pref.getInt(
										"intensityLevel", 4) * 0.5f;
								// triedTimes reads PREF_KEY_TRIED_TIMES only when
								// PREF_KEY_PARTICIPATE is true, because && stops early otherwise,
								// and then it stays 0.
								int triedTimes = 0;
								boolean reachedThreshold = true;
								// With both levels at 0 only magnitude is checked, so a 2.9 report
								// fails and a 3.0 one passes whatever its intensity.
								if (magnitudeThreshold == 3
										&& intensityThreshold == 0) {
									if (magnitude < magnitudeThreshold) {
										reachedThreshold = false;
									}
								} else {
									// 如果是演习
									if (pref.getBoolean("PREF_KEY_PARTICIPATE",
											true)
											&& (triedTimes = pref.getInt("PREF_KEY_TRIED_TIMES", 0)) < pref
													.getInt("PREF_KEY_TRIAL_TIMES", 0)) {
										// While trials remain, thresholds are forced to 3 and 0,
										// and the event passes when magnitude is at least 3 and
										// distance at most 350 in Util.distance's units. For
										// example, PREF_KEY_TRIAL_TIMES 2 with
										// PREF_KEY_TRIED_TIMES 1 still takes this path.
										magnitudeThreshold = 3;
										intensityThreshold = 0;
										if (magnitude < 3 || distance > 350) {
											reachedThreshold = false;
										}
									} else {
										// Otherwise both the magnitude and the predicted intensity
										// must reach their thresholds.
										if (magnitude < magnitudeThreshold
												|| predictedIntensity < intensityThreshold) {
											reachedThreshold = false;
										}
									}
								}

								// The thresholds actually applied, including forced trial values,
								// are saved with the report.
								saveServiceIntent
										.putExtra(
												"com.brivitor.earthquake.EXTRA_KEY_THEN_MAGNITUDE_THRESHOLD",
												magnitudeThreshold)
										.putExtra(
												"com.brivitor.earthquake.EXTRA_KEY_THEN_INTENSITY_THRESHOLD",
												intensityThreshold);

								// 初始化该事件的阈值
								if (reachedThreshold == true) {
									// Thresholds are stored on the item only on success, so an
									// event that fails is judged against current settings again on
									// each later report.
									item.setReachThreshold(true);
									item.setMagnitudeThreshold(magnitudeThreshold);
									item.setIntensityThreshold(intensityThreshold);
									if (possibleTravelTimeInSeconds > 0) {
										context.startService(new Intent(
												context, CountDownService.class)
												.putExtras(saveServiceIntent
														.getExtras()));
										context.startActivity(new Intent(
												context, MainActivity.class)
												.addFlags(
														Intent.FLAG_ACTIVITY_NEW_TASK)
												.addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP));
										// The counter rises only when a countdown actually starts,
										// so a passing report with no time left does not use up a
										// trial.
										triedTimes++;
										pref.edit()
												.putInt("PREF_KEY_TRIED_TIMES",
														triedTimes).commit();
									}
								}
								// SaveService is started for every report that gets this far, with
								// the flag saying whether it passed.
								context.startService(saveServiceIntent
										.putExtra(
												EXTRA_KEY_REACHED_THRESHOLD,
												reachedThreshold));
							}
						}

					} catch (Exception e) {
						// Any failure in decoding, decryption, JSON parsing or starting a
						// component drops the message after a debug log.
						Log.d("sss", "in pushrecv e: " + e.getMessage()
								+ e.getClass().getName());
					}
				}
			}
		}
		// 点击通知栏
		else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			try {
				// A bad JSON string, a missing key or an unknown Type opens nothing, since
				// JSONException is swallowed and the switch has no default.
				JSONObject jsonNotificationContent = new JSONObject(
						intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
				switch (jsonNotificationContent
						.getInt(JSON_KEY_NOTIFICATION_TYPE_CODE)) {
				// Ad notifications open the main tabs with the ad flag and content only, without
				// an id or link.
				case NOTIFICATION_TYPE_CODE_AD:
					context.startActivity(new Intent(context,
							MainTabActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra(EXTRA_KEY_IS_AD, true)
							.putExtra(
									EXTRA_KEY_CONTENT,
									jsonNotificationContent
											.getString(JSON_KEY_NOTIFICATION_CONTENT)));

					break;

				case NOTIFICATION_TYPE_CODE_UPDATE:
					// Update notifications pass Link as the download URL extra and Content as the
					// version text.
					context.startActivity(new Intent(context,
							UpdateActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra(
									"com.brivitor.earthquakewarning.UpdateService.URL",
									jsonNotificationContent
											.getString(JSON_KEY_NOTIFICATION_LINK))
							.putExtra(
									NewPushReceiver.VERSION_CONTENT,
									jsonNotificationContent
											.getString(JSON_KEY_NOTIFICATION_CONTENT)));
					break;

				case NOTIFICATION_TYPE_CODE_SURVEY:
					// Survey notifications open the main tabs with the notification's Id, Link and
					// Content.
					context.startActivity(new Intent(context,
							MainTabActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra(
									EXTRA_KEY_ID,
									jsonNotificationContent
											.getInt(JSON_KEY_NOTIFICATION_ID))
							.putExtra(
									EXTRA_KEY_URL,
									jsonNotificationContent
											.getString(JSON_KEY_NOTIFICATION_LINK))
							.putExtra(
									EXTRA_KEY_CONTENT,
									jsonNotificationContent
											.getString(JSON_KEY_NOTIFICATION_CONTENT)));
					break;
				case NOTIFICATION_TYPE_CODE_SURVEY_TWO:
					// The second survey type opens the main tabs with no extras.
					context.startActivity(new Intent(context,
							MainTabActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							);
					break;
				}
			} catch (JSONException e) {
			}
		}
	}
}
