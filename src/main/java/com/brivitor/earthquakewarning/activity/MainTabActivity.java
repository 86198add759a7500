/*
 * Hosts the app's main screen: a five-page swipeable pager with a tab indicator, and an action bar
 * showing the page title, the stored district and two unread badges. onCreate builds the layout
 * first, because that step also loads the preferences and badge views that every later step reads.
 * It then starts time sync, location and the push client, restores badge counts from preferences,
 * and picks the opening page from the launch intent's action. Broadcast receivers registered at
 * the end keep the badges and district label in step with counters written elsewhere, and
 * onDestroy unregisters them. Layout-bound handlers switch pages, open other screens, or show
 * share, update and network dialogs.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.baidu.mapapi.SDKInitializer;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.fragment.KnowledgeFragment;
import com.brivitor.earthquakewarning.fragment.ListFragment;
import com.brivitor.earthquakewarning.fragment.ShareFragment;
import com.brivitor.earthquakewarning.fragment.ShowNotificationFragment;
import com.brivitor.earthquakewarning.service.ForegroundService;
import com.brivitor.earthquakewarning.service.NTPService;
import com.brivitor.earthquakewarning.service.UpdateService;
import com.brivitor.earthquakewarning.util.TabPageIndicatorAdapter;
import com.brivitor.earthquakewarning.util.LocationRunnable;
import com.brivitor.earthquakewarning.util.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import galvovia.sdk.PushManager;

public class MainTabActivity extends SherlockFragmentActivity implements
		DialogInterface.OnClickListener {

	/**
	 * Each receiver is created and registered in initReceiver and unregistered in onDestroy; they
	 * stay null until initReceiver runs.
	 */
	private BroadcastReceiver readReceiver;
	private BroadcastReceiver messageReceiver;
	private BroadcastReceiver newRecvReceiver;
	private BroadcastReceiver NetWorkChangedReceiver;
	private BroadcastReceiver locationReceiver;

	/**
	 * runnableLocation holds the LocationRunnable started in initRunnables; both fields are
	 * static, so they are shared by every instance of this activity.
	 */
	static Runnable runnableLocation;
	static Runnable runnableNTP;

	private ListFragment recordFragment;
	private SurveyTwoActivity surveyFragment;
	private ShowNotificationFragment notificaitonFragment;
	private ShareFragment shareFragment;
	private KnowledgeFragment knowledgeFragment;
	/**
	 * Pager pages in tab order, filled by initFragments; positions 0 to 4 must match the title
	 * switch in onCreate and the show* handlers.
	 */
	public List<SherlockFragment> fragments;

	private TextView recordCount;
	private TextView newMessage;

	/**
	 * Assigned in changeActionBarStyle, so any code reading pref, the badges or tv_location must
	 * run after that call.
	 */
	private SharedPreferences pref;
	private TextView tv_location;

	private IWXAPI api;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Layout-bound click handler: survey_history opens the history screen, omen is gated by a
	 * preference, and any other view id opens SurveyDetailsActivity with that id as the viewID
	 * extra.
	 */
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.survey_history) {
			startActivity(new Intent(MainTabActivity.this,
					SurveyHistoryActivity.class));
		} else if (id == R.id.omen) {
			// The omen details open only once PREF_KEY_IS_OPEN_OMEN is true; while it is false or
			// absent, a hint dialog is shown instead.
			if (pref.getBoolean("PREF_KEY_IS_OPEN_OMEN",
					false)) {
				Intent intent = new Intent(MainTabActivity.this,
						SurveyDetailsActivity.class).putExtra(
						"viewID", id);
				startActivity(intent);
			} else {
				showOmenHint();
			}
		} else {
			Intent intent = new Intent(MainTabActivity.this,
					SurveyDetailsActivity.class).putExtra(
					"viewID", id);
			startActivity(intent);
		}

	}

	/**
	 * Shows a one-button hint dialog; the button's listener is empty, so pressing it only closes
	 * the dialog.
	 */
	private void showOmenHint() {
		SherlockDialogFragment sdf = new SherlockDialogFragment() {
			public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.mention_one)
						.setMessage(R.string.omen_start_hint)
						.setPositiveButton(R.string.i_knew,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
				return builder.create();
			};
		};
		sdf.show(getSupportFragmentManager(), null);
	}

	/**
	 * Canned share texts; shareApp sends only SHARE_URL, for both WeChat scenes and for SMS.
	 */
	public static final String SHARE_URL = "地震可预警，预警能救命。苹果和安卓手机均可点击链接 http://www.quake-app.example/download 进行免费下载体验。";
	public static final String SHARE_URL_SHORT = "地震可预警，预警能救命。 请下载免费软件体验。苹果手机在苹果商店搜索＂地震预警＂软件下载，其它（安卓）手机点击链接http://apk.91.com/Soft/Android/com.brivitor.earthquakewarning-17-4.0.0.html。";
	public static final String SHARE_URL_LONG = "地震可预警，预警能救命。 请下载免费软件体验。苹果手机在苹果商店搜索＂地震预警＂或点击https://itunes.apple.com/cn/app/de-zhen-yu-jing/id713947342?mt=8，其它（安卓）手机点击 http://apk.91.com/Soft/Android/com.brivitor.earthquakewarning-17-4.0.0.html。";

	/**
	 * Schedules intent as a repeating RTC wake-up alarm for a service. The first run is INTERVAL
	 * after the calibrated time rather than the device clock: with 1800000 ms that is 30 minutes
	 * from now, then every 30 minutes. Request code 0 and no flags make an equal intent reuse the
	 * same PendingIntent, so setting the alarm again replaces the old one instead of adding a
	 * second.
	 */
	private void startAlarm(Context context, Intent intent, long INTERVAL) {
		PendingIntent pi = PendingIntent
				.getService(context, 0, intent, 0);

		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long curMills = Util.getCalibratedTime(this);

		long TIME = curMills + INTERVAL;

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, TIME, INTERVAL, pi);

	}

	/**
	 * Starts the push client with the stored username and password only when LoginStore reports
	 * the logged-in status text; in every other case it is started with blank credentials.
	 */
	private void startSDK() {
		String GUID = pref.getString("username", "");
		String password = pref.getString("password", "");

		if("已登录" == LoginStore.sharedInstance(getApplicationContext())
		.getStatus() ){
		PushManager.getInstance(getApplicationContext()).startService(GUID,
				password);
		} else {
			PushManager.getInstance(getApplicationContext()).startService("",
				"");
		}

	}

	/**
	 * The NTP service is started directly as well as through the alarm, because the alarm's first
	 * run comes only one full interval later.
	 */
	private void initRunnables() {

		// start the time synchronization service and repeat it every half hour.
		Intent intentNTP = new Intent(MainTabActivity.this, NTPService.class);
		startService(intentNTP);
		startAlarm(this, intentNTP, 1800000L);

		// locate now and every half hour (LocationRunnable posts itself again).
		runnableLocation = new LocationRunnable(this);
		runnableLocation.run();
	}

	/**
	 * Creates new page instances on each call; the add order, not the field order, fixes tab
	 * positions, so notifications are position 1 and the survey page position 2.
	 */
	private void initFragments() {
		fragments = new ArrayList<SherlockFragment>();

		recordFragment = new ListFragment();
		surveyFragment = new SurveyTwoActivity();
		notificaitonFragment = new ShowNotificationFragment();

		shareFragment = new ShareFragment();
		knowledgeFragment = new KnowledgeFragment();

		fragments.add(recordFragment);
		fragments.add(notificaitonFragment);
		fragments.add(surveyFragment);
		fragments.add(shareFragment);
		fragments.add(knowledgeFragment);

	}

	private void initReceiver() {

		// Reacts to a successful location fix by re-reading the district from preferences rather
		// than from the intent, falling back to a fixed default district when none is stored.
		locationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String district = pref.getString("district", "武侯区");
				tv_location.setText(district);
				tv_location.setVisibility(View.VISIBLE);
			}
		};

		// Shows the no-network message each time an ACTION_NETWORK_USELESS broadcast arrives.
		NetWorkChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Util.showToast(getApplicationContext(),
						getString(R.string.network_useless), 1);
			}

		};

		newRecvReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A count of zero leaves the badge untouched; hiding it is done by readReceiver or
				// showHistory.
				int count = pref.getInt(
						"PREF_KEY_UNREAD_RECV_COUNT", 0);

				if (count > 0) {
					// The badge is capped at the configured cache size: the cacheSize preference
					// (default 3) indexes the cache_sizes string array and that entry is parsed as
					// an int. If the entry were 50 and 73 alerts were unread, the badge would show
					// 50.
					int maxCount = Integer.parseInt(getResources()
							.getStringArray(R.array.cache_sizes)[pref.getInt(
							"cacheSize", 3)]);
					if (count > maxCount) {
						recordCount.setText(String.valueOf(maxCount));
					} else {
						recordCount.setText(String.valueOf(count));
					}

					recordCount.setVisibility(View.VISIBLE);
				}
			}
		};

		readReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An EXTRA_INTENT_READ extra equal to EXTRA_INTENT_READ_RECORD clears the history
				// badge and its counter; any other value, including a missing extra, clears the
				// notification badge and counter instead.
				if ("EXTRA_INTENT_READ_RECORD".equals(intent
						.getStringExtra("EXTRA_INTENT_READ"))) {
					recordCount.setVisibility(View.INVISIBLE);

					pref.edit()
							.putInt("PREF_KEY_UNREAD_RECV_COUNT", 0)
							.commit();

				} else {
					newMessage.setVisibility(View.INVISIBLE);

					pref.edit()
							.putInt("PREF_KEY_UNREAD_NOTIFI_COUNT",
									0).commit();

				}
			}
		};

		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unlike the history badge, the notification count is shown without any cap.
				int count = pref.getInt(
						"PREF_KEY_UNREAD_NOTIFI_COUNT", 0);

				if (count > 0) {
					newMessage.setText(String.valueOf(count));
					newMessage.setVisibility(View.VISIBLE);
				}
			}
		};

		// Action strings here must match exactly those used by the senders; a mismatch leaves the
		// badge silently stale.
		registerReceiver(readReceiver, new IntentFilter(
				"FILTER_ACTION_READ_RECORD"));

		registerReceiver(messageReceiver, new IntentFilter(
				"com.brivitor.earthquakewarning.ACTION_NOTIFICATION_ADDED"));

		registerReceiver(newRecvReceiver, new IntentFilter(
				"com.brivitor.earthquakewarning.ACTION_ALERTITEM_ADDED"));
		registerReceiver(NetWorkChangedReceiver, new IntentFilter(
				"ACTION_NETWORK_USELESS"));

		registerReceiver(locationReceiver, new IntentFilter(
				"com.brivitor.ACTION_LOCATION_SUCCESS"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before changeActionBarStyle inflates the layout.
		SDKInitializer.initialize(getApplicationContext());

		// Must come first: it sets the content view and assigns pref, recordCount, newMessage and
		// tv_location, which the steps below dereference.
		changeActionBarStyle();

		initRunnables();

		startSDK();

		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.history_shanghai);

		// The foreground service starts unless the showInBar preference has been set to false; its
		// default is true.
		if (pref.getBoolean("showInBar", true)) {
			startService(new Intent(MainTabActivity.this,
					ForegroundService.class));
		}

		int countNotifi = pref.getInt(
				"PREF_KEY_UNREAD_NOTIFI_COUNT", 0);

		if (countNotifi > 0) {
			newMessage.setText(String.valueOf(countNotifi));
			newMessage.setVisibility(View.VISIBLE);
		}

		// Zero means the first start time was never stored, so it is written once, using
		// calibrated time.
		if (0 == pref.getLong("PREF_KEY_FIRST_START_TIME", 0)) {
			pref.edit()
					.putLong("PREF_KEY_FIRST_START_TIME",
							Util.getCalibratedTime(this)).commit();
		}

		int countRecv = pref.getInt("PREF_KEY_UNREAD_RECV_COUNT",
				0);

		if (countRecv > 0) {
			int maxCount = Integer.parseInt(getResources().getStringArray(
					R.array.cache_sizes)[pref.getInt("cacheSize", 3)]);
			if (countRecv > maxCount) {
				recordCount.setText(String.valueOf(maxCount));
			} else {
				recordCount.setText(String.valueOf(countRecv));
			}

			recordCount.setVisibility(View.VISIBLE);
		}

		// Opening page from the launch action: no action gives page 0, the collection action gives
		// page 2, and any other action gives page 1 (notifications).
		int index = 0;

		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals(
					"com.brivitor.earthquake.ACTION_IS_MAIN_START_FORM_COLLECTION")) {
				index = 2;
			} else {
				index = 1;
			}
		}

		initFragments();

		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(
				getSupportFragmentManager(), fragments, index);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		// With five pages, a limit of 4 keeps every page alive while swiping instead of recreating
		// off-screen ones.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);

		// The same index goes to the adapter and the indicator so both start on the same page.
		indicator.setViewPager(pager, index);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// app_name is the fallback title for any position outside 0 to 4. Each selection
				// also sends two broadcasts so listeners can react to the page switch.
				int rID = R.string.app_name;

				switch (position) {
				case 0:
					rID = R.string.history_shanghai;
					break;

				case 1:
					rID = R.string.tab_notification;
					break;

				case 2:
					rID = R.string.tab_upload;
					break;

				case 3:
					rID = R.string.share_app;
					break;

				case 4:
					rID = R.string.eew_kownledge;
					break;

				default:
					break;
				}

				TextView tv = (TextView) findViewById(R.id.actionbar_title);
				tv.setText(rID);

				sendBroadcast(new Intent(
						"galvovia.ACTION_FRAGMENT_CHANGED"));

				sendBroadcast(new Intent(
						"com.brivitor.ACTION_SWITCH_FRAGMENT"));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Only a one-time warning; the screen still loads when offline.
		if (!Util.isConnected(this)) {
			Util.showToast(getApplicationContext(),
					getString(R.string.network_useless), 0);
		}

		// The APN dialog is shown only while PREF_KEY_IS_NETWORK_ERROR is true, a flag this class
		// reads but only clears.
		if (pref.getBoolean("PREF_KEY_IS_NETWORK_ERROR", false)) {
			setApn();
		}

		// Registered last, so broadcasts sent during the steps above are missed; the badge reads
		// earlier in onCreate cover the counts stored so far.
		initReceiver();
	}

	/**
	 * Both buttons clear PREF_KEY_IS_NETWORK_ERROR, so the dialog returns only after something
	 * sets the flag again; OK also opens the system APN settings screen.
	 */
	private void setApn() {
		DialogFragment fragment = new DialogFragment() {
			public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.mention))
						.setMessage(R.string.network_error_hint)
						.setNegativeButton(R.string.mention_not,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dismiss();

										Util.getPref(
												getActivity())
												.edit()
												.putBoolean(
														"PREF_KEY_IS_NETWORK_ERROR",
														false).commit();
									}
								})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												Settings.ACTION_APN_SETTINGS);
										startActivity(intent);
										dismiss();

										Util.getPref(
												getActivity())
												.edit()
												.putBoolean(
														"PREF_KEY_IS_NETWORK_ERROR",
														false).commit();
									}
								});
				return builder.create();
			}
		};

		fragment.show(getSupportFragmentManager(), null);
	}

	/**
	 * Compares the received version name (defaulting to the installed one when none is stored)
	 * with the installed versionName, and offers an update when Util.versionCompared returns false
	 * for that pair.
	 */
	private void checkVersion() {
		try {
			String locationVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;

			final String recvVersionName = Util.getPref(
					MainTabActivity.this).getString(
					"PREF_KEY_RECV_VERSION", locationVersion);

			if (!Util.versionCompared(recvVersionName, locationVersion)) {
				DialogFragment fragment = new DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle(getString(R.string.app_name))
								.setMessage(
										Html.fromHtml(getString(R.string.update_found_ask_update_now)))
								.setNegativeButton(R.string.later,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dismiss();
											}
										})
								.setPositiveButton(R.string.upgrade_now,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The update service starts only when an upgrade
												// link is stored and the device is connected; the
												// received version goes with it as an extra, and
												// otherwise a retry-later toast is shown.
												String recvUpgradeLink = Util
														.getPref(getActivity())
														.getString(
																"PREF_KEY_UPGRADE_LINK",
																null);

												if (null != recvUpgradeLink
														&& Util
																.isConnected(getActivity())) {

													MainTabActivity.this.startService(new Intent(
															MainTabActivity.this,
															UpdateService.class)
															.putExtra(
																	"com.brivitor.earthquakewarning.UpdateService.URL",
																	recvUpgradeLink)
															.putExtra(
																	"com.brivitor.earthquakewarning.UpdateService.VERSION",
																	recvVersionName));

												} else {

													Util.showToast(
															getActivity(),
															getString(R.string.network_failure_retry_later),
															0);
												}

												dismiss();
											}
										});

						return builder.create();
					}

				};

				fragment.show(getSupportFragmentManager(), null);

			}

		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry is only printed, and no dialog is shown.
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the main layout, caches the badge views and preferences, replaces the action bar
	 * with the custom title view, and shows the district label only when a district is already
	 * stored.
	 */
	private void changeActionBarStyle() {
		setContentView(R.layout.activity_main_tab_slider);

		recordCount = (TextView) findViewById(R.id.main_tab_unread_history);
		newMessage = (TextView) findViewById(R.id.main_tab_unread_notificaiton);
		pref = Util.getPref(MainTabActivity.this);

		getSupportActionBar().setCustomView(
				LayoutInflater.from(MainTabActivity.this).inflate(R.layout.title, null));

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_show_more).setVisibility(View.VISIBLE);

		tv_location = (TextView) findViewById(R.id.tv_location);
		String district = pref.getString("district", null);
		if (null != district) {
			tv_location.setVisibility(View.VISIBLE);
			tv_location.setText(district);
		}

	}

	protected void onResume() {

		super.onResume();
	};

	/**
	 * The null checks cover an onCreate that failed before initReceiver, where unregistering a
	 * never-registered receiver would throw.
	 */
	protected void onDestroy() {

		if (readReceiver != null) {
			unregisterReceiver(readReceiver);
		}

		if (messageReceiver != null) {
			unregisterReceiver(messageReceiver);
		}

		if (newRecvReceiver != null) {
			unregisterReceiver(newRecvReceiver);
		}

		if (NetWorkChangedReceiver != null) {
			unregisterReceiver(NetWorkChangedReceiver);
		}

		if (locationReceiver != null) {
			unregisterReceiver(locationReceiver);
		}

		super.onDestroy();

	};

	/**
	 * Switching to the history page also clears its badge and stored unread count, just as
	 * readReceiver does for the record case.
	 */
	public void showHistory(View view) {
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(0);

		recordCount.setVisibility(View.INVISIBLE);
		pref.edit()
				.putInt("PREF_KEY_UNREAD_RECV_COUNT", 0)
				.commit();
	}

	/**
	 * Same as showHistory, for the notification page and its counter.
	 */
	public void showNotification(View view) {
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(1);

		pref.edit()
				.putInt("PREF_KEY_UNREAD_NOTIFI_COUNT", 0)
				.commit();
		newMessage.setVisibility(View.INVISIBLE);
	}

	public void showUpload(View view) {
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(2);
	}

	public void showShare(View view) {
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(3);
	}

	public void showKownledge(View view) {
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(4);
	}

	public void showMore(View view) {
		startActivity(new Intent(MainTabActivity.this,
				SettingsActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	public void onDangerPolicySurvey(View v) {
		startActivity(new Intent(MainTabActivity.this,
				DangerSurveyActivity.class));
	}

	public void feedback(View view) {
		startActivity(new Intent(MainTabActivity.this, FeedbackActivity.class)
				.putExtra("isFromFAQ", true));
	}

	public void onFeedback(View v) {
		startActivity(new Intent(MainTabActivity.this, FeedbackActivity.class));

	}

	/**
	 * Creates and registers the WeChat API on every share. Scene 8 (timeline) is refused with a
	 * toast when the installed app reports an API level below the fixed threshold; scene 6 skips
	 * that check.
	 */
	private void initWX(String desc, int scene) {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

		if (!api.registerApp("YOUR_WECHAT_APP_ID")) {
			Toast.makeText(this, "注册失败", Toast.LENGTH_LONG).show();
		} else {

			if (!api.isWXAppInstalled()) {
				Toast.makeText(this, "未安装微信", Toast.LENGTH_LONG).show();

			} else if (api.getWXAppSupportAPI() < 553779201
					&& scene == 8) {

				Toast.makeText(this, "当前微信版本不支持分享到朋友圈", Toast.LENGTH_LONG)
						.show();

			} else {

				sendToWX(desc, scene);
			}
		}

	}

	/**
	 * Wraps desc as a plain-text WeChat message and sends it, showing a toast only if the request
	 * could not be handed off.
	 */
	private void sendToWX(String desc, int scene) {
		// 初始化一个WXTextObject对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = desc;

		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = desc;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		// Only 6 maps to a chat session; any other value, including 8, goes to the timeline.
		req.scene = (scene == 6) ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		// 调用api接口发送数据到微信
		if (!api.sendReq(req)) {
			Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Builds a request id from the type plus the calibrated time in milliseconds, e.g. "text" and
	 * 1400000000000 give "text1400000000000"; a null type gives the bare number.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(Util.getCalibratedTime(this))
				: type + Util.getCalibratedTime(this);
	}

	public void shareApp(View view) {
		SherlockDialogFragment sdf = new SherlockDialogFragment() {
			// Holds the chosen list item; it starts at 0 to match the item preselected in
			// setSingleChoiceItems, so OK without a tap shares to a WeChat chat.
			private int index = 0;

			public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.share_app))
						.setSingleChoiceItems(R.array.share_app, 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										index = which;
									}
								})
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										// Item 0 shares to a WeChat chat, item 1 to the WeChat
										// timeline, item 2 opens the SMS composer; other indexes
										// do nothing.
										switch (index) {
										case 0:
											initWX(
													MainTabActivity.SHARE_URL,
													6);
											break;

										case 1:
											initWX(
													MainTabActivity.SHARE_URL,
													8);
											break;

										case 2:
											// An smsto: URI with no recipient opens the SMS
											// composer with only the body filled in.
											Uri smsToUri = Uri
													.parse("smsto:");
											Intent intent = new Intent(
													Intent.ACTION_SENDTO,
													smsToUri);
											intent.putExtra("sms_body",
													MainTabActivity.SHARE_URL);
											 startActivity(intent);
											break;

										default:
											break;
										}

									}
								});
				return builder.create();
			};
		};
		sdf.show(getSupportFragmentManager(), null);
	}
}
