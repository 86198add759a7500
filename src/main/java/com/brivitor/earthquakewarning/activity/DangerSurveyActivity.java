/*
 * Collects a post-earthquake survey and uploads it as a form-encoded POST. The answers are floor,
 * whether an alert was heard, whether protective action was taken (with a description) and a
 * contact number, tied to the event id and text stored in preferences. onCreate styles the action
 * bar, then checkTime expires stale survey data, then initView loads the event and wires the radio
 * groups, whose listener keeps the isAlert and isAction flags in step with the choices. onRelease
 * validates with checkInput, then an UploadTask shows a non-cancelable progress dialog and posts
 * in the background; on completion it records the survey locally with an upload status and closes
 * the screen.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.DelayTimeItem;
import com.brivitor.earthquakewarning.fragment.ProgressFragment;
import com.brivitor.earthquakewarning.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class DangerSurveyActivity extends SherlockFragmentActivity implements RadioGroup.OnCheckedChangeListener {
	private EditText floor, number, detail;
	private RadioGroup rg_policy, rg_alert;
	private TextView tv_info;
	/**
	 * secs and isRecMsg are filled in by the upload's background step and read again later by
	 * saveToDB; isAction and isAlert are 0/1 flags set by onCheckedChanged.
	 */
	private int secs;
	private int isRecMsg;
	private long eventID;
	private int isAction;
	private int isAlert;
	private String info;
	private String str_number;
	private ProgressFragment progressFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_danger_policy_survey);
		// On recreation the fragment manager can restore a progress dialog that nothing else would
		// close, because the new instance's progressFragment field starts null and onPostExecute
		// only dismisses that field's fragment; it is dismissed here instead.
		if (savedInstanceState != null) {
			Object restored = getSupportFragmentManager().findFragmentByTag("progress");
			if (restored instanceof ProgressFragment) {
				((ProgressFragment) restored).dismiss();
			}
		}
		changeActionBarStyle();
		// checkTime runs before initView so that expired event data is removed before initView
		// reads it.
		checkTime();
		initView();
	}

	private void checkTime() {
		// A missing start time defaults to now, giving a difference near 0, so nothing is cleared;
		// the limit 6*24*3600*1000 = 518,400,000 ms (six days) still fits in an int.
		long startTime = Util.getPref(this).getLong("com.brivitor.PREF_KEY_SURVEY_START_TIME", Util.getCalibratedTime(this));
		long currentTime = Util.getCalibratedTime(this);
		if (currentTime - startTime > 6 * 24 * 3600 * 1000) {
			Util.getPref(this).edit().remove("PREF_KEY_EVENTID_FOR_SURVEY").commit();
			Util.getPref(this).edit().remove("PREF_KEY_DETAIL_FOR_SURVEY").commit();
		}
	}

	private void initView() {
		floor = (EditText) findViewById(R.id.floors);
		number = (EditText) findViewById(R.id.number);
		detail = (EditText) findViewById(R.id.detail);
		rg_policy = (RadioGroup) findViewById(R.id.rg_policy);
		rg_alert = (RadioGroup) findViewById(R.id.rg_alert);
		tv_info = (TextView) findViewById(R.id.tv_detail);
		
		// An eventID of 0 means no stored event, and the upload then sends a delay of 0; an empty
		// info string makes checkInput refuse submission.
		eventID = Util.getPref(this).getLong("PREF_KEY_EVENTID_FOR_SURVEY", 0);
		info = Util.getPref(this).getString("PREF_KEY_DETAIL_FOR_SURVEY", "");
		if ("".equals(info)) {
			tv_info.setVisibility(View.VISIBLE);
			tv_info.setText("没有需要避险调查的地震");
		} else {
			tv_info.setVisibility(View.VISIBLE);
			tv_info.setText(info);
		}
		
		floor.setFocusable(true);
		floor.setFocusableInTouchMode(true);
		floor.requestFocus();
		// The keyboard request runs 100 ms after requestFocus, on the Timer's own thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
            	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	inputManager.showSoftInput(floor, 0);
            }
		}, 100); 
		
		// A stored username of 11 or more characters is taken as the contact number and prefilled;
		// otherwise the lo_number layout is shown so the user types one.
		str_number = Util.getPref(this).getString("username", null);
		if(TextUtils.isEmpty(str_number) || str_number.length() < 11) {
			 findViewById(R.id.lo_number).setVisibility(View.VISIBLE);
		} else {
			number.setText(str_number);
		}
		
		rg_policy.setOnCheckedChangeListener(this);
		rg_alert.setOnCheckedChangeListener(this);
	}

	private boolean checkInput() {
		// Checks run in order and only the first failure shows a toast. For example, floor "03"
		// passes the empty check but fails the leading-zero check. A description is required only
		// when "yes" is chosen for protective action, and the contact must have at least 11
		// characters.
		boolean result = false;
		if(floor.getText().toString().isEmpty()) {
			Util.showToast(this, "请输入楼层");
		} else if(floor.getText().toString().startsWith("0")) {
			Util.showToast(this, "请输入正确的楼层数");
		} else if(-1 == rg_alert.getCheckedRadioButtonId()) {
			Util.showToast(this, "请选择是否听到预警警报");
		} else if(-1 == rg_policy.getCheckedRadioButtonId()) {
			Util.showToast(this, "请选择是否采取避险措施");
		} else if(R.id.rb_policy_yes == rg_policy.getCheckedRadioButtonId() && detail.getText().toString().isEmpty()) {
			Util.showToast(this, "请描述您的避险措施");
		} else if(number.getText().toString().isEmpty()) {
			Util.showToast(this, "请输入您的联系方式");
		} else if(number.getText().toString().length() < 11) {
			Util.showToast(this, "请输入正确的联系方式");
		} else if ("".equals(info)) {
			Util.showToast(this, "没有需要避险调查的地震");
		} else {
			result = true;
		}
		return result;
	}
	
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.danger_policy_survey);
	}
	
	public void back(View v) {
		finish();
	}

	@SuppressWarnings("resource")
	public void onRelease(View v) {
		if (checkInput()) {
			// The anonymous subclass supplies only the network step; UploadTask's own pre and post
			// steps handle the dialog, the local save and finishing.
			new UploadTask() {
				@Override
				protected String doInBackground(Void... params) {
					HttpURLConnection conn = null;
					OutputStream os = null;
					String responseCode = null;
					String serverURL = Util.getPref(DangerSurveyActivity.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL", Util.address("http://203.0.113.10:4000/"));
					
					try {
						SharedPreferences pref = Util.getPref(DangerSurveyActivity.this);
						isRecMsg = 0;
						// With no stored event (id below 1) the upload sends delay 0 and revmsg 0;
						// otherwise the delay seconds and the received flag come from
						// DelayTimeItem for that event.
						if (eventID < 1) {
							secs = 0;
						} else {
							DelayTimeItem dTime = new DelayTimeItem(DangerSurveyActivity.this, eventID);
							secs = dTime.getDelaySecs();
							if (dTime.getIsRecv()) {
								isRecMsg = 1;
							}
						}
						
						URL url = new URL(serverURL + "disaster/invite");		
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(10 * 1000);
						conn.setReadTimeout(10 * 1000);
						conn.setDoOutput(true);
						os = conn.getOutputStream();
						// Free-text fields are URL-encoded as UTF-8, while numbers and flags are
						// appended as they are; latitude and longitude come from preferences, with
						// fixed defaults when unset.
						os.write(("useid=" + 
								URLEncoder.encode(number.getText().toString(), "UTF-8") + 
								"&eventid=" +
								eventID + 
								"&revmsg=" +
								isRecMsg + 
								"&revdelay=" +
								secs + 
								"&highloction=" + 
								URLEncoder.encode(floor.getText().toString(), "UTF-8") + 
								"&basealarm=" + 
								isAlert + 
								"&baseaction=" +
								isAction + 
								"&actions=" +
								URLEncoder.encode(detail.getText().toString(), "UTF-8") + 
								"&latitude=" + 
								pref.getFloat("lat", 30.5f) + 
								"&longitude=" + 
								pref.getFloat("long", 104.1f)).getBytes("UTF-8"));
						
						// Reading the response code sends the request; any exception leaves
						// responseCode null, which onPostExecute treats as a failure.
						responseCode = String.valueOf(conn.getResponseCode());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleanup runs whether the request succeeded or threw; closeQuietly
						// ignores a null stream.
						if (conn != null) {
							conn.disconnect();
						}
						IOUtils.closeQuietly(os);
					}
					return responseCode;
				}
			}.execute();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Choosing "no" for action clears and hides the detail field, so the upload and the saved
		// row carry an empty actions text; any alert choice other than yes counts as 0.
		if (R.id.rg_policy == group.getId()) {
			if (R.id.rb_policy_yes == checkedId) {
				isAction = 1;
				detail.setVisibility(View.VISIBLE);
			} else {
				isAction = 0;
				detail.getText().clear();
				detail.setVisibility(View.GONE);
			}
		} else if (R.id.rg_alert == group.getId()) {
			if (R.id.rb_alert_yes == checkedId) {
				isAlert = 1;
			} else {
				isAlert = 0;
			}
		}
	}
	
	/**
	 * Inserts one row into the survey table with the form values and the given upload status, then
	 * returns the row id, or -1 if SQLiteDatabase.insert fails. It reads secs and isRecMsg as the
	 * background step left them, so it must run after that step.
	 */
	private long saveToDB(int upload_status) { 
		Util.deleteItemBeyondLimit(this, 20);
		ContentValues values = new ContentValues(); 
		values.put("type", 8); 
		values.put("uploaded", upload_status); 
		values.put("time", new Date().getTime());  
		values.put("username", number.getText().toString());
        values.put("longitude", Util.getPref(this).getFloat("long", 104.1f));
        values.put("latitude", Util.getPref(this).getFloat("lat", 30.5f));
        values.put("eventId", eventID);
        values.put("recvMsg", isRecMsg);
        values.put("delayTime", secs);
        values.put("floors", floor.getText().toString()); 
        values.put("isAlert", isAlert);
        values.put("isAction", isAction);
        values.put("actions", detail.getText().toString());
        values.put("content", "避险调查");
        values.put("city", Util.getPref(this).getString("city", ""));
        values.put("district", Util.getPref(this).getString("district", ""));
        // The database is opened and released through DatabaseManager as a pair around the single
        // insert.
        DatabaseManager dbManager = DatabaseManager.getInstance(this) ; 
        SQLiteDatabase db = dbManager.openDatabase();
        long id = db.insert("survey", null, values); 
		dbManager.closeDatabase();
        return id;
	}
	
	/**
	 * Abstract so each caller supplies doInBackground; the progress fragment is created once and
	 * reused by later uploads.
	 */
	private abstract class UploadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			if (progressFragment == null) {
				Bundle data = new Bundle();
				data.putString("message", getString(R.string.survey_uploading));
				progressFragment = new ProgressFragment();
				progressFragment.setArguments(data);
				progressFragment.setCancelable(false);
			}
			progressFragment.show(getSupportFragmentManager(), "progress");
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "200" counts as success. For example, a 500 response or the
			// null left by an exception saves the row with status 0 instead of 2. The screen
			// finishes either way.
			if ("200".equals(result)) {
				Util.showToast(DangerSurveyActivity.this, R.string.danger_survey_upload_success);
				saveToDB(2);
			} else {
				Util.showToast(DangerSurveyActivity.this, R.string.danger_survey_upload_fail);
				saveToDB(0);
			}
			// isAdded avoids dismissing a dialog that is not attached, and
			// dismissAllowingStateLoss does not throw if the activity state was already saved.
			if (progressFragment != null && progressFragment.isAdded()) {
				progressFragment.dismissAllowingStateLoss();
			}
			
			finish();
		}

	}
	
}
