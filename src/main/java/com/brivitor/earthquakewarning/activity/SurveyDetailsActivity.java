/*
 * Collects one earthquake field report and sends it to a server. onCreate reads the "viewID" extra
 * to pick the report type (typeID 1 to 7) and shows the matching inputs: a felt-time picker, level
 * radio groups whose choice lands in rs, a description, a death toll, and up to three camera
 * photos kept in files. The photo list survives activity recreation through the saved instance
 * state. submit gets a mobile number from preferences or from an input dialog, then uploadData
 * checks the inputs for the type and runs an UploadTask that posts form fields to
 * "disaster/upload". For type 1 the HTTP status alone decides the local upload status; for the
 * photo types the response body and cookie are passed to UploadService with the saved row id. When
 * an attempt reaches onPostExecute, a row is written to the "survey" table and the activity
 * finishes.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.fragment.ProgressFragment;
import com.brivitor.earthquakewarning.service.UploadService;
import com.brivitor.earthquakewarning.util.Util;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The activity is its own radio-group listener, so both the feeling and building groups report to
 * onCheckedChanged, which branches on typeID.
 */
public class SurveyDetailsActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * 手机号
	 */
	private String phoneNum;

	/**
	 * Report category, 1 to 7, set once in onCreate from the launching view id. If the extra
	 * matches no case it stays 0: uploadData then sends nothing and checkInput returns true.
	 */
	private int typeID;

	/**
	 * UI相关变量
	 */
	private TimePicker timePicker;
	/**
	 * Assigned in onCreate for types 2 through 7 only. For type 1 it stays null and the shoot
	 * button is hidden.
	 */
	private ViewGroup photoContainer;
	/**
	 * description is hidden for type 1. deathToll is read only for type 3, both in validation and
	 * when building the request and the local row.
	 */
	private EditText description, deathToll;
	/**
	 * Its label counts down the remaining photo slots. addPhoto hides it once three photos are
	 * attached, and delete shows it again.
	 */
	private Button shootButton;

	/**
	 * Created by the first UploadTask that runs and reused by later ones. Each onPostExecute
	 * dismisses it.
	 */
	private ProgressFragment progressFragment;

	/**
	 * 地震感受，建筑破坏，人员伤亡情况
	 */
	private int rs = 0;

	/**
	 * Set only inside the type 1 upload task, as hour:minute read from the picker. For other types
	 * it stays null when saveToDB stores it.
	 */
	private String feelingTime;

	/**
	 * 上传的三个图片
	 */
	private File file;
	/**
	 * Photos in the order they were attached. delete relies on a list index equalling the row's
	 * child index in the container.
	 */
	private List<File> files;

	/**
	 * Request code for the camera intent started by shoot.
	 */
	private static final int REQUEST_CODE_SHOOT = 1;
	/**
	 * A RESULT_OK result with this code runs uploadData directly in onActivityResult, skipping the
	 * checks that submit does.
	 */
	public static final int REQUEST_CODE_LOGIN = 1001;

	/**
	 * Installs the custom title layout in the action bar, hides the default home and title, shows
	 * the back button and sets the title from a string resource id. The title and back button are
	 * looked up after setCustomView because they live in the inflated custom view.
	 */
	private void changeActionBarStyle(int id) {
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.actionbar_title);
		tv.setText(id);
	}

	/**
	 * The View parameter matches the signature Android requires for XML onClick handlers; the
	 * method just closes the screen.
	 */
	public void back(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey_details);
		shootButton = (Button) findViewById(R.id.shoot);
		description = (EditText) findViewById(R.id.description);
		deathToll = (EditText) findViewById(R.id.death_toll);
		
		TextView tv = (TextView) findViewById(R.id.details_hint);
		// The extra holds the resource id of the view that opened this screen. -1 or an unknown id
		// matches no case and leaves typeID at 0.
		switch (getIntent().getIntExtra("viewID", -1)) {
		// 我有感觉
		case R.id.feeling:
			tv.setText(R.string.feeling_hint);
			typeID = 1;
			changeActionBarStyle(R.string.feeling);
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group_feeling);
			radioGroup.setOnCheckedChangeListener(this);
			// Felt-shaking reports take no photos or description, so both controls are hidden.
			shootButton.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			LinearLayout gp_timePicker = (LinearLayout)findViewById(R.id.group_timepicker);
			gp_timePicker.setVisibility(View.VISIBLE);
			timePicker = (TimePicker) findViewById(R.id.timepicker);
			timePicker.setIs24HourView(true);
			// Sets the hour to the current hour of day in 24-hour form.
			timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			// Steps the minute back by one, so 14:30 becomes 14:29. At minute 0 it is left
			// unchanged rather than wrapping to 59 of the previous hour.
			int mins = timePicker.getCurrentMinute();
			// 取前一分钟
			if(mins > 0)
				timePicker.setCurrentMinute(mins-1);
			break;

		// 建筑损坏
		case R.id.building:
			tv.setText(R.string.building_hint);
			photoContainer = (ViewGroup) findViewById(R.id.photo_container);
			typeID = 2;
			// All types other than 1 hide the feeling radio group.
			findViewById(R.id.group_feeling).setVisibility(View.GONE);
			changeActionBarStyle(R.string.building);
			RadioGroup buildingGroup = (RadioGroup) findViewById(R.id.group_building);
			buildingGroup.setVisibility(View.VISIBLE);
			// Only the building group gets the listener. Type 3 has no level buttons, so rs stays
			// 0 for casualty reports.
			buildingGroup.setOnCheckedChangeListener(this);
			break;
		
		// 人员伤亡
		case R.id.casualties:
			tv.setText(R.string.casualties_hint);
			photoContainer = (ViewGroup) findViewById(R.id.photo_container);
			typeID = 3;
			findViewById(R.id.group_feeling).setVisibility(View.GONE);
			findViewById(R.id.group_casualties).setVisibility(View.VISIBLE);
			changeActionBarStyle(R.string.casualties);
			break;

		// 交通破坏
		case R.id.transport:
			// Types 4 to 7 hide the hint text and put a type-specific hint into the description
			// box instead.
			tv.setVisibility(View.GONE);
			photoContainer = (ViewGroup) findViewById(R.id.photo_container);
			typeID = 4;
			findViewById(R.id.group_feeling).setVisibility(View.GONE);
			changeActionBarStyle(R.string.transport);
			description.setHint(R.string.transport_hint);
			break;

		// 其他灾害
		case R.id.other_damages:
			tv.setVisibility(View.GONE);
			photoContainer = (ViewGroup) findViewById(R.id.photo_container);
			findViewById(R.id.group_feeling).setVisibility(View.GONE);
			typeID = 5;
			changeActionBarStyle(R.string.other_damages);
			description.setHint(R.string.other_damages_hint);
			break;
			
		// 危险品
		case R.id.danger:
			tv.setVisibility(View.GONE);
			photoContainer = (ViewGroup) findViewById(R.id.photo_container);
			findViewById(R.id.group_feeling).setVisibility(View.GONE);
			typeID = 6;
			changeActionBarStyle(R.string.danger);
			description.setHint(R.string.danger_hint);
			break;
			
		// 征兆上报
		case R.id.omen:
			tv.setVisibility(View.GONE);
			photoContainer = (ViewGroup) findViewById(R.id.photo_container);
			findViewById(R.id.group_feeling).setVisibility(View.GONE);
			typeID = 7;
			changeActionBarStyle(R.string.omen_upload);
			description.setHint(R.string.omen_hint);
			((TextView)findViewById(R.id.hint)).setText(R.string.survey_hint_omen);
			break;
		}
		// Must be created before the restore loop below, because addPhoto appends to it.
		files = new ArrayList<File>();
		// After recreation, for example a rotation while the camera app is open, this restores the
		// pending capture target and re-adds each photo so the rows and the button label are
		// rebuilt.
		if (savedInstanceState != null) {
			// Restoring the pending path lets onActivityResult add the right file even if the
			// activity was recreated while the camera ran.
			String path = savedInstanceState.getString("file");
			if (path != null)
				file = new File(path);
			ArrayList<String> paths = savedInstanceState.getStringArrayList("files");
			if (paths != null) {
				for (String p : paths)
					addPhoto(new File(p));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (file != null)
			outState.putString("file", file.getAbsolutePath());
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : files)
			paths.add(f.getAbsolutePath());
		outState.putStringArrayList("files", paths);
	}

	/**
	 * Builds a timestamped JPEG path and asks the camera app to write the image there. The photo
	 * is added only when an OK result comes back.
	 */
	public void shoot(View view) {
		// Without mounted external storage there is nowhere to save the image, so the user gets a
		// toast and no capture starts.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Util.showToast(this, R.string.sdcard_missing);
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/ICL/eewc/pictures");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// file is set before the camera starts and read back in onActivityResult, so it has to
		// survive recreation through onSaveInstanceState. The name follows the pattern
		// yyyyMMdd_HHmmss.jpg.
		file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date()) + ".jpg");
		startActivityForResult(
				new Intent("android.media.action.IMAGE_CAPTURE").putExtra(
						MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)),
				REQUEST_CODE_SHOOT);
	}

	/**
	 * Click handler for a photo row's delete control. The clicked view's parent is the row, and
	 * the row's parent is the photo container.
	 */
	public void delete(View view) {
		View v = (View) view.getParent();
		ViewGroup vg = (ViewGroup) v.getParent();
		// The list entry is removed by the row's child index, which must be read before removeView
		// detaches the row.
		files.remove(vg.indexOfChild(v));
		vg.removeView(v);
		// Updates the label for the new count. Case 2 shows the button again because addPhoto hid
		// it at three: deleting one of three photos leaves 2, the button reappears and reads "one
		// remaining". No case 3 exists because a delete leaves at most two.
		switch (files.size()) {
		case 0:
			shootButton.setText(R.string.shoot);
			break;
		case 1:
			shootButton.setText(R.string.shoot_two_remaining);
			break;
		case 2:
			shootButton.setVisibility(View.VISIBLE);
			shootButton.setText(R.string.shoot_one_remaining);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled capture adds nothing. file keeps the unused path until the next shoot
		// replaces it.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SHOOT) {
			addPhoto(file);
		}
		else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOGIN) {
			uploadData();
		}
	}

	/**
	 * Inflates the row without attaching it (false) so it can be added explicitly at the end. The
	 * row shows only the file name.
	 */
	private void addPhoto(File f) {
		View v = getLayoutInflater().inflate(R.layout.row_photo,
				photoContainer, false);
		((TextView) v.findViewById(R.id.photo_location)).setText(f.getName());
		files.add(f);
		// Label after adding. For example, 0 photos plus one gives "two remaining"; the third
		// photo hides the button so no fourth can be shot.
		switch (files.size()) {
		case 1:
			shootButton.setText(R.string.shoot_two_remaining);
			break;
		case 2:
			shootButton.setText(R.string.shoot_one_remaining);
			break;
		case 3:
			shootButton.setVisibility(View.GONE);
			break;
		}
		photoContainer.addView(v, photoContainer.getChildCount());
	}

	/**
	 * Returns null instead of throwing for empty, non-numeric or out-of-int-range text such as
	 * "12a". Callers test for null first and then for 0.
	 */
	private Integer parseDeathToll() {
		try {
			return Integer.parseInt(deathToll.getText().toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Inserts one row into the survey table and returns its row id. Status values passed here: 2
	 * after the type 1 post got HTTP 200, 1 when a photo-type post returned a body and
	 * UploadService is being started, and 0 after a failed post.
	 */
	private long saveToDB(int upload_status) {
		// Called before the insert with a limit of 20.
		Util.deleteItemBeyondLimit(this, 20);

		ContentValues values = new ContentValues();
		values.put("uploaded", upload_status);
		values.put("time", new Date().getTime());
		// Defaults to true. The type 1 branch below overwrites it with false.
		values.put("photo", true);

		values.put("username", phoneNum);
		// The fallback coordinates apply when no location has been stored under "long" or "lat".
		values.put("longitude", Util.getPref(this).getFloat("long", 104.10f));
		values.put("latitude", Util.getPref(this).getFloat("lat", 30.50f));
		// Holds the selected level 1 to 4 for types 1 and 2, and 0 for the other types.
		values.put("resourceId", rs);
		values.put("description", description.getText().toString());
		values.put("type", typeID);
		values.put("feelingTime", feelingTime);
		
		int size = files.size();
		if (size > 0) {
			// 保存图片数量
			values.put("picNumber", size);
			// 保存图片路径
			String[] fileStrings = new String[size];
			for (int i = size - 1; i > -1; i--) {
				fileStrings[i] = files.get(i).getAbsolutePath();
			}

			// Fills one path column per photo. Since addPhoto hides the shoot button at three,
			// sizes 1 to 3 are the ones that arise here.
			switch (size) {
			case 1:
				values.put("pathOne", fileStrings[0]);
				break;
			case 2:
				values.put("pathOne", fileStrings[0]);
				values.put("pathTwo", fileStrings[1]);
				
				break;
			case 3:
				values.put("pathOne", fileStrings[0]);
				values.put("pathTwo", fileStrings[1]);
				values.put("pathThree", fileStrings[2]);
				break;
			}
		}

		// 保存描述
		switch (typeID) {
		// The content column holds a readable summary. For type 1 it is the felt time followed by
		// the level text. With rs 0 no content is written.
		case 1:
			values.put("photo", false);
			switch (rs) {
			case 1:
				values.put("content",
						feelingTime +
						getString(R.string.feeling_level_one));
				break;
			case 2:
				values.put("content",
						feelingTime +
						getString(R.string.feeling_level_two));
				break;
			case 3:
				values.put("content",
						feelingTime +
						getString(R.string.feeling_level_three));
				break;
			case 4:
				values.put("content",
						feelingTime +
						getString(R.string.feeling_level_four));
				break;
			}
			break;
		case 2:
			switch (rs) {
			case 1:
				values.put("content", getString(R.string.building_level_one));
				break;
			case 2:
				values.put("content", getString(R.string.building_level_two));
				break;
			case 3:
				values.put("content",
						getString(R.string.building_level_three));
				break;
			case 4:
				values.put("content", getString(R.string.building_level_four));
				break;
			}
			break;
		case 3:
			// Both toll parses rely on uploadData having already rejected empty, non-numeric and
			// zero input before any upload task ran. For example, "5" stores toll 5 and content
			// "死亡5人".
			values.put("toll", Integer.parseInt(deathToll.getText().toString()));
			values.put("content", "死亡" + (Integer.parseInt(deathToll.getText().toString())) + "人");
			break;
		case 4:
			values.put("content", "交通破坏");
			break;
		case 5:
			values.put("content", "其他灾害");
			break;
		case 6:
			values.put("content", getString(R.string.danger));
			break;
		case 7:
			values.put("content", getString(R.string.omen_upload));
			break;
		}

		// An empty string is stored when no city or district has been saved.
		values.put("city", Util.getPref(this).getString("city", ""));
		values.put("district", Util.getPref(this).getString("district", ""));

		// openDatabase and closeDatabase are paired around the single insert.
		DatabaseManager dbManager = DatabaseManager.getInstance(this);
		long id = dbManager.openDatabase().insert("survey", null, values);
		dbManager.closeDatabase();
		return id;
	}

	/**
	 * Checks the inputs with the same rules as checkInput, then starts a type-specific UploadTask.
	 * Each branch builds the URL-encoded body by hand, and only desc goes through URLEncoder.
	 */
	private void uploadData() {
		// The base URL comes from preferences, with Util.address's result as the fallback.
		// "disaster/upload" is appended directly, so the base must end with a slash.
		final String urlString = Util.getPref(this).getString("com.brivitor.PRE_KEY_UPLOAD_URL", Util.address("http://203.0.113.10:4000/"));
		switch (typeID) {
		case 1:
			if (rs > 0) {
				// This task overrides the base onPostExecute completely: it checks only the status
				// code, never starts UploadService, and saves with status 2 or 0.
				new UploadTask() {
					@Override
					protected String doInBackground(Void... params) {
						HttpURLConnection conn = null;
						OutputStream os = null;
						try {
							SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);
							
							// 1、打开用户向服务器提交信息的url
							URL url = new URL(urlString + "disaster/upload");
							// Read from the picker on the background thread and formatted without
							// padding: 9 and 5 give "9:5". The same value goes into the event
							// field and later into the saved content.
							feelingTime = String.format("%d:%d",
									timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
							
							// 2、打开连接urlConnection，进行输出
							conn = (HttpURLConnection) url.openConnection();
							// Connect and read timeouts are each 10 seconds.
							conn.setConnectTimeout(10 * 1000);
							conn.setReadTimeout(10 * 1000);
							// Enabling output makes HttpURLConnection send the request as a POST.
							conn.setDoOutput(true);

							// 3、获取outputStream，写出
							os = conn.getOutputStream();
							// tid carries typeID. img=false because felt reports have no photos.
							// rs carries the felt level 1 to 4.
							String dataString = "mobile=" + phoneNum + 
									"&lat=" + pref.getFloat("lat", 30.50f) +
									"&lng=" + pref.getFloat("long", 104.10f) + 
									"&tid=1&img=false&rs=" + rs + 
									"&event=" + feelingTime + 
									"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
							os.write(dataString.getBytes("UTF-8"));
							// getResponseCode sends the request and waits for the reply. The code
							// is returned as text for the "200" comparison, and any exception on
							// the way leads to a null result.
							return String.valueOf(conn.getResponseCode());
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (conn != null) {
								conn.disconnect();
							}
							// The stream is closed quietly after disconnect, so a close failure
							// cannot replace the result.
							IOUtils.closeQuietly(os);
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						// Dismisses with state loss allowed, because the activity may already be
						// stopped when the task finishes.
						if (progressFragment != null) {
							progressFragment.dismissAllowingStateLoss();
						}

						// Only an exact 200 counts as success; any other code or a null result
						// saves the row with status 0.
						if ("200".equals(result)) {
							saveToDB(2);
							Util.showToast(SurveyDetailsActivity.this, R.string.upload_feeling_succeeded);
						} else {
							Util.showToast(SurveyDetailsActivity.this, R.string.upload_feeling_failed);
							saveToDB(0);
						}
						finish();
					}
				}.execute();
			} else {
				Util.showToast(this, R.string.feeling_missing);
			}
			break;
		case 2:
			if (rs > 0) {
				if (files.size() > 0) {
					// Uses the base onPostExecute, so the response body becomes the "url" extra
					// for UploadService.
					new UploadTask() {
						@Override
						protected String doInBackground(Void... params) {
							HttpURLConnection conn = null;
							OutputStream os = null;
							try {
								SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);
								// 1、打开用户向服务器提交信息的url
								URL url = new URL(urlString + "disaster/upload");

								// 2、打开连接urlConnection
								conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10 * 1000);
								conn.setReadTimeout(10 * 1000);
								conn.setDoOutput(true);

								// 3、获取outputStream，写出
								os = conn.getOutputStream();
								// For building reports, rs carries the selected damage level.
								String dataString = "mobile=" + phoneNum + 
										"&lat=" + pref.getFloat("lat", 30.50f) +
										"&lng=" + pref.getFloat("long", 104.10f) +
										"&tid=2&img=true&rs=" + rs +
										"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
								os.write(dataString.getBytes("UTF-8"));

								// The first response's cookie is kept, after Util.trimCookie, for
								// the second step run by the service.
								cookie = Util.trimCookie(conn.getHeaderField("Set-Cookie"));
								StringWriter writer = new StringWriter();
								// Reads the whole response body as UTF-8. getInputStream throws on
								// HTTP error statuses, so those end as a null result.
								IOUtils.copy(conn.getInputStream(), writer,
										"UTF-8");
								return writer.toString();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (conn != null) {
									conn.disconnect();
								}
								IOUtils.closeQuietly(os);
							}
							return null;
						}
					}.execute();
				} else {
					Util.showToast(this, R.string.photo_required);
				}
			} else {
				Util.showToast(this, R.string.building_missing);
			}
			break;
		case 3:
			// Same three toll checks as checkInput, in the same order: empty, unparsable, then
			// zero.
			if(deathToll.getText().length() == 0) {
				Util.showToast(this, R.string.death_toll_hint);
			} else if(parseDeathToll() == null) {
				Util.showToast(this, R.string.death_toll_hint);
			} else if(parseDeathToll() == 0) {
					Util.showToast(this, R.string.death_toll_zero_hint);
			} else {
				if(files.size() == 0) {
					Util.showToast(this, R.string.photo_required);
				} else {
					new UploadTask(){
						@Override
						protected String doInBackground(Void... params) {
							HttpURLConnection conn = null;
							OutputStream os = null;
							try {
								SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);
								
								// 1、打开用户向服务器提交信息的url
								URL url = new URL(urlString + "disaster/upload");

								// 2、打开连接urlConnection
								conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10 * 1000);
								conn.setReadTimeout(10 * 1000);
								conn.setDoOutput(true);

								// 3、获取outputStream，写出
								os = conn.getOutputStream();
								// For casualty reports the rs field carries the raw death-toll
								// text instead of a level.
								String dataString = "mobile=" + phoneNum + 
										"&lat=" + pref.getFloat("lat", 30.50f) +
										"&lng=" + pref.getFloat("long", 104.10f) +
										"&tid=3&img=true&rs=" + deathToll.getText() +
										"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
								os.write(dataString.getBytes("UTF-8"));

								cookie = Util.trimCookie(conn.getHeaderField("Set-Cookie"));
								StringWriter writer = new StringWriter();
								IOUtils.copy(conn.getInputStream(), writer, "UTF-8");
								return writer.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}finally {
								if (conn != null) {
									conn.disconnect();
								}
								IOUtils.closeQuietly(os);
							}
							return null;
						}
					}.execute();
				}
			}
			break;
		case 4:
			// Transport reports need a description and at least one photo. No rs field is sent.
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.transport_required);
			} else {
				if ((files.size()) == 0) {
					Util.showToast(this, R.string.photo_required);
				} else {
					new UploadTask(){
						@Override
						protected String doInBackground(Void... params) {
							HttpURLConnection conn = null;
							OutputStream os = null;
							try {
								SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);

								// 1、打开用户向服务器提交信息的url
								URL url = new URL(urlString + "disaster/upload");

								// 2、打开连接urlConnection
								conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10 * 1000);
								conn.setReadTimeout(10 * 1000);
								conn.setDoOutput(true);

								// 3、获取outputStream，写出
								os = conn.getOutputStream();
								String dataString = "mobile=" + phoneNum + 
										"&lat=" + pref.getFloat("lat", 30.50f) +
										"&lng=" + pref.getFloat("long", 104.10f) +
										"&tid=4&img=true" + 
										"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
								os.write(dataString.getBytes("UTF-8"));
								
								cookie = Util.trimCookie(conn.getHeaderField("Set-Cookie"));
								StringWriter writer = new StringWriter();
								IOUtils.copy(conn.getInputStream(), writer, "UTF-8");
								return writer.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}finally {
								if (conn != null) {
									conn.disconnect();
								}
								IOUtils.closeQuietly(os);
							}
							return null;
						}
					}.execute();
				}
			}
			break;
		case 5:
			// Other-damage reports use the same rule as transport, with a generic
			// required-description message.
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.description_required);
			} else {
				if ((files.size()) == 0) {
					Util.showToast(this, R.string.photo_required);
				} else {
					new UploadTask(){
						@Override
						protected String doInBackground(Void... params) {
							HttpURLConnection conn = null;
							OutputStream os = null;
							try {
								SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);

								// 1、打开用户向服务器提交信息的url
								URL url = new URL(urlString + "disaster/upload");

								// 2、打开连接urlConnection
								conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10 * 1000);
								conn.setReadTimeout(10 * 1000);
								conn.setDoOutput(true);

								// 3、获取outputStream，写出
								os = conn.getOutputStream();
								String dataString = "mobile=" + phoneNum + 
										"&lat=" + pref.getFloat("lat", 30.50f) +
										"&lng=" + pref.getFloat("long", 104.10f) +
										"&tid=5&img=true" + 
										"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
								os.write(dataString.getBytes("UTF-8"));

								cookie = Util.trimCookie(conn.getHeaderField("Set-Cookie"));
								StringWriter writer = new StringWriter();
								IOUtils.copy(conn.getInputStream(), writer, "UTF-8");
								return writer.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}finally {
								if (conn != null) {
									conn.disconnect();
								}
								IOUtils.closeQuietly(os);
							}
							return null;
						}
					}.execute();
				}
			}
			break;
		case 6:
			// Hazardous-material reports need a description and at least one photo.
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.description_required);
			} else {
				if(files.size() == 0) {
					Util.showToast(this, R.string.photo_required);
				} else {
					new UploadTask(){
						@Override
						protected String doInBackground(Void... params) {
							HttpURLConnection conn = null;
							OutputStream os = null;
							try {
								SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);
								// 1、打开用户向服务器提交信息的url
								URL url = new URL(urlString + "disaster/upload");

								// 2、打开连接urlConnection
								conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10 * 1000);
								conn.setReadTimeout(10 * 1000);
								conn.setDoOutput(true);

								// 3、获取outputStream，写出
								os = conn.getOutputStream();
								String dataString = "mobile=" + phoneNum + 
										"&lat=" + pref.getFloat("lat", 30.50f) +
										"&lng=" + pref.getFloat("long", 104.10f) +
										"&tid=6&img=true" +
										"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
								os.write(dataString.getBytes("UTF-8"));

								cookie = Util.trimCookie(conn.getHeaderField("Set-Cookie"));
								StringWriter writer = new StringWriter();
								IOUtils.copy(conn.getInputStream(), writer,
										"UTF-8");
								return writer.toString();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (conn != null) {
									conn.disconnect();
								}
								IOUtils.closeQuietly(os);
							}
							return null;
						}
					}.execute();
				}
			}
			break;
		case 7:
			// Precursor reports use their own missing-text and missing-photo messages.
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.omen_required);
			} else {
				if(files.size() == 0) {
					Util.showToast(this, R.string.omen_photo_required);
				} else {
					new UploadTask(){
						@Override
						protected String doInBackground(Void... params) {
							HttpURLConnection conn = null;
							OutputStream os = null;
							try {
								SharedPreferences pref = Util.getPref(SurveyDetailsActivity.this);
								// 1、打开用户向服务器提交信息的url
								URL url = new URL(urlString + "disaster/upload");

								// 2、打开连接urlConnection
								conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10 * 1000);
								conn.setReadTimeout(10 * 1000);
								conn.setDoOutput(true);

								// 3、获取outputStream，写出
								os = conn.getOutputStream();
								String dataString = "mobile=" + phoneNum + 
										"&lat=" + pref.getFloat("lat", 30.50f) +
										"&lng=" + pref.getFloat("long", 104.10f) + 
										"&tid=7&img=true" + 
										"&desc=" + URLEncoder.encode(description.getText().toString(), "UTF-8");
								os.write(dataString.getBytes("UTF-8"));

								cookie = Util.trimCookie(conn.getHeaderField("Set-Cookie"));
								StringWriter writer = new StringWriter();
								IOUtils.copy(conn.getInputStream(), writer, "UTF-8");
								return writer.toString();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (conn != null) {
									conn.disconnect();
								}
								IOUtils.closeQuietly(os);
							}
							return null;
						}
					}.execute();
				}
			}
			break;
		}
	}

	/**
	 * Asks for a mobile number. Only the valid OK path dismisses the dialog, so invalid input
	 * keeps it open with a toast.
	 */
	private void showInputDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.input_dialog,
				null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.input_title);
		builder.setView(view);
		final AlertDialog dlg = builder.create();

		final EditText input = (EditText) view.findViewById(R.id.ed_input);
		Button ok = (Button) view.findViewById(R.id.btn_OK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 用户名
				phoneNum = input.getText().toString();
				// Valid means at least 11 characters beginning with "1"; no other character is
				// checked. "12345678901" passes, and both "1234" and "22345678901" fail.
				if (phoneNum.isEmpty() || phoneNum.length() < 11
						|| !phoneNum.startsWith("1")) {
					Util.showToast(SurveyDetailsActivity.this,
							R.string.input_error);
				} else {
					dlg.dismiss();
					// Saved as "username", so later submits skip this dialog and go straight to
					// uploadData.
					Util.getPref(SurveyDetailsActivity.this).edit()
							.putString("username", phoneNum).commit();
					uploadData();
				}
			}
		});

		Button cancel = (Button) view.findViewById(R.id.btn_Cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Mirrors uploadData's validation and shows the same toasts. It returns false when a rule
	 * fails, and true for an unknown typeID.
	 */
	private boolean checkInput() {
		boolean ret = true;
		
		switch (typeID) {
		case 1:
			if (rs == 0) {
				Util.showToast(this, R.string.feeling_missing);
				ret = false;
			}
			break;
		case 2:
			if (rs == 0) {
				Util.showToast(this, R.string.building_missing);
				ret = false;
			} else if (files.size() == 0) {
				Util.showToast(this, R.string.photo_required);
				ret = false;
			}
			break;
		case 3:
			if(deathToll.getText().length() == 0) {
				Util.showToast(this, R.string.death_toll_hint);
				ret = false;
			} else if(parseDeathToll() == null) {
				Util.showToast(this, R.string.death_toll_hint);
				ret = false;
			} else if(parseDeathToll() == 0) {
					Util.showToast(this, R.string.death_toll_zero_hint);
					ret = false;
			} else {
				if (files.size() == 0) {
					Util.showToast(this, R.string.photo_required);
					ret = false;
				}
			}
			break;
		case 4:
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.transport_required);
				ret = false;
			} else {
				if (files.size() == 0) {
					Util.showToast(this, R.string.photo_required);
					ret = false;
				}
			}
			break;
		case 5:
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.description_required);
				ret = false;
			} else {
				if(files.size() == 0) {
					Util.showToast(this, R.string.photo_required);
					ret = false;
				}
			}
			break;
		case 6:
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.description_required);
				ret = false;
			} else {
				if(files.size() == 0) {
					Util.showToast(this, R.string.photo_required);
					ret = false;
				}
			}
			break;
		case 7:
			if(description.getText().length() == 0) {
				Util.showToast(this, R.string.omen_required);
				ret = false;
			} else {
				if(files.size() == 0) {
					Util.showToast(this, R.string.omen_photo_required);
					ret = false;
				}
			}
			break;
		}

		return ret;
	}

	/**
	 * With a stored username it goes straight to uploadData, which checks the inputs itself.
	 * Without one it checks first, so the number dialog appears only for complete input.
	 */
	public void submit(View view) {
		String userName = Util.getPref(this).getString(
				"username", null);
		if (userName == null) {
			if (checkInput())
				showInputDialog();
		} else {
			phoneNum = userName;
			uploadData();
		}
	}

	/**
	 * Maps the checked button to rs 1 to 4, colors that button littleBlue and the other three of
	 * its group black. The group to use is chosen by typeID, not by the group argument.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// All eight buttons are looked up on each change; only the four of the current type's
		// group are used.
		RadioButton feeling_level_one = (RadioButton) findViewById(R.id.feeling_level_one);
		RadioButton feeling_level_two = (RadioButton) findViewById(R.id.feeling_level_two);
		RadioButton feeling_level_three = (RadioButton) findViewById(R.id.feeling_level_three);
		RadioButton feeling_level_four = (RadioButton) findViewById(R.id.feeling_level_four);
		RadioButton building_level_one = (RadioButton) findViewById(R.id.building_level_one);
		RadioButton building_level_two = (RadioButton) findViewById(R.id.building_level_two);
		RadioButton building_level_three = (RadioButton) findViewById(R.id.building_level_three);
		RadioButton building_level_four = (RadioButton) findViewById(R.id.building_level_four);
		
		if (typeID == 1) {
			switch (checkedId) {
			case R.id.feeling_level_one:
				rs = 1;
				feeling_level_one
						.setTextColor(getResources().getColor(R.color.littleBlue));
				feeling_level_two
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_three
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_four
						.setTextColor(getResources().getColor(R.color.Black));
				break;

			case R.id.feeling_level_two:
				rs = 2;
				feeling_level_one
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_two
						.setTextColor(getResources().getColor(R.color.littleBlue));
				feeling_level_three
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_four
						.setTextColor(getResources().getColor(R.color.Black));
				break;

			case R.id.feeling_level_three:
				rs = 3;
				feeling_level_one
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_two
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_three
						.setTextColor(getResources().getColor(R.color.littleBlue));
				feeling_level_four
						.setTextColor(getResources().getColor(R.color.Black));
				break;

			case R.id.feeling_level_four:
				rs = 4;
				feeling_level_one
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_two
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_three
						.setTextColor(getResources().getColor(R.color.Black));
				feeling_level_four
						.setTextColor(getResources().getColor(R.color.littleBlue));
				break;
			}
		}
		
		else if (typeID == 2) {
			switch (checkedId) {
			case R.id.building_level_one:
				rs = 1;
				building_level_one
						.setTextColor(getResources().getColor(R.color.littleBlue));
				building_level_two
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_three
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_four
						.setTextColor(getResources().getColor(R.color.Black));
				break;

			case R.id.building_level_two:
				rs = 2;
				building_level_one
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_two
						.setTextColor(getResources().getColor(R.color.littleBlue));
				building_level_three
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_four
						.setTextColor(getResources().getColor(R.color.Black));
				break;

			case R.id.building_level_three:
				rs = 3;
				building_level_one
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_two
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_three
						.setTextColor(getResources().getColor(R.color.littleBlue));
				building_level_four
						.setTextColor(getResources().getColor(R.color.Black));
				break;

			case R.id.building_level_four:
				rs = 4;
				building_level_one
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_two
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_three
						.setTextColor(getResources().getColor(R.color.Black));
				building_level_four
						.setTextColor(getResources().getColor(R.color.littleBlue));
				break;
			}
		}
	}
	
	/**
	 * Stores a snapshot of the current report as a JSON string under the preference key
	 * "PREF_KEY_UPLOAD_DATA_STORE". The username comes from preferences, not from phoneNum.
	 */
	private void saveUploadData() {
		SharedPreferences pref = Util.getPref(this);
		ContentValues value = new ContentValues();
		value.put("EXTRA_UPLOAD_TYPE", typeID);
		value.put("EXTRA_UPLOAD_USERNAME", pref.getString("username", null));
		value.put("EXTRA_UPLOAD_LONGITUDE", pref.getFloat("long", 104.10f));
		value.put("EXTRA_UPLOAD_LATITUDE", pref.getFloat("lat", 30.50f));
		value.put("EXTRA_UPLOAD_RESOURCE_ID", rs);
		value.put("EXTRA_UPLOAD_DESCRIPTION", description.getText().toString());
		// The toll is stored as raw text, with no parsing.
		value.put("EXTRA_UPLOAD_TOLL", deathToll.getText().toString());
		
		String[] fileStrings = new String[files.size()];
		for (int i = files.size() - 1; i > -1; i--) {
			fileStrings[i] = files.get(i).getAbsolutePath();
		}
		
		// Image keys are written only for as many photos as are attached.
		switch (files.size()) {
		case 1:
			value.put("EXTRA_UPLOAD_IMAGE_NAME_ONE", fileStrings[0]);
			break;
		case 2:
			value.put("EXTRA_UPLOAD_IMAGE_NAME_ONE", fileStrings[0]);
			value.put("EXTRA_UPLOAD_IMAGE_NAME_TWO", fileStrings[1]);
			break;
		case 3:
			value.put("EXTRA_UPLOAD_IMAGE_NAME_ONE", fileStrings[0]);
			value.put("EXTRA_UPLOAD_IMAGE_NAME_TWO", fileStrings[1]);
			value.put("EXTRA_UPLOAD_IMAGE_NAME_THREE", fileStrings[2]);
			break;
		}
		value.put("EXTRA_UPLOAD_PIC_NUMBER", files.size());
		value.put("EXTRA_UPLOAD_TIME", new Date().getTime());
		value.put("EXTRA_UPLOAD_CITY", pref.getString("city", null));
		value.put("EXTRA_UPLOAD_DISTRICT", pref.getString("district", null));
		Util.getPref(this).edit().putString("PREF_KEY_UPLOAD_DATA_STORE", createJson(value)).commit();
	}
	
	/**
	 * Copies a fixed list of keys into a JSONObject. Keys missing from value yield null, and
	 * org.json's put with null leaves that key out.
	 */
	private String createJson(ContentValues value) {
		try {
			JSONObject object = new JSONObject();
			object.put("EXTRA_UPLOAD_TYPE", value.get("EXTRA_UPLOAD_TYPE"));
			object.put("EXTRA_UPLOAD_USERNAME", value.get("EXTRA_UPLOAD_USERNAME"));
			object.put("EXTRA_UPLOAD_LONGITUDE", value.get("EXTRA_UPLOAD_LONGITUDE"));
			object.put("EXTRA_UPLOAD_LATITUDE", value.get("EXTRA_UPLOAD_LATITUDE"));
			object.put("EXTRA_UPLOAD_RESOURCE_ID", value.get("EXTRA_UPLOAD_RESOURCE_ID"));
			object.put("EXTRA_UPLOAD_DESCRIPTION", value.get("EXTRA_UPLOAD_DESCRIPTION"));
			object.put("EXTRA_UPLOAD_TOLL", value.get("EXTRA_UPLOAD_TOLL"));
			object.put("EXTRA_UPLOAD_IMAGE_NAME_ONE", value.get("EXTRA_UPLOAD_IMAGE_NAME_ONE"));
			object.put("EXTRA_UPLOAD_IMAGE_NAME_TWO", value.get("EXTRA_UPLOAD_IMAGE_NAME_TWO"));
			object.put("EXTRA_UPLOAD_IMAGE_NAME_THREE", value.get("EXTRA_UPLOAD_IMAGE_NAME_THREE"));
			object.put("EXTRA_UPLOAD_PIC_NUMBER", value.get("EXTRA_UPLOAD_PIC_NUMBER"));
			object.put("EXTRA_UPLOAD_DATABASE_ID", value.get("EXTRA_UPLOAD_DATABASE_ID"));
			object.put("EXTRA_UPLOAD_TIME", value.get("EXTRA_UPLOAD_TIME"));
			object.put("EXTRA_UPLOAD_CITY", value.get("EXTRA_UPLOAD_CITY"));
			object.put("EXTRA_UPLOAD_DISTRICT", value.get("EXTRA_UPLOAD_DISTRICT"));
			return object.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Shared base for the upload tasks. It shows a non-cancelable progress dialog and, unless
	 * overridden, treats a non-null result as the URL for the second step run by UploadService.
	 */
	private abstract class UploadTask extends AsyncTask<Void, Void, String> {
		/**
		 * Written on the background thread by the subclasses and read in onPostExecute on the main
		 * thread after doInBackground has returned.
		 */
		protected String cookie;

		@Override
		protected void onPreExecute() {
			// The fragment is built once with the uploading message and reused by later tasks.
			if (progressFragment == null) {
				Bundle bundle = new Bundle();
				bundle.putString("message", getString(R.string.uploading));
				progressFragment = new ProgressFragment();
				progressFragment.setArguments(bundle);
				progressFragment.setCancelable(false);
			}
			progressFragment.show(getSupportFragmentManager(), null);
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-null result means the first post returned a readable body; HTTP error statuses
			// already arrived as null.
			if (result != null) {
				Util.showToast(SurveyDetailsActivity.this, R.string.upload_step_one_succeeded);
				
				// Absolute paths of all attached photos, in list order, passed to the service as
				// the "files" extra.
				String[] fileStrings = new String[files.size()];
				for (int i = files.size() - 1; i > -1; i--) {
					fileStrings[i] = files.get(i).getAbsolutePath();
				}
				
				// saveToDB(1) runs while the intent is being built, so the row exists before the
				// service starts and the service receives its id.
				startService(new Intent(SurveyDetailsActivity.this,
						UploadService.class)
						.putExtra("url", result)
						.putExtra("id", saveToDB(1))
						.putExtra("cookie", cookie)
						.putExtra("files", fileStrings));
			} else {
				Util.showToast(SurveyDetailsActivity.this, R.string.upload_failed);
				saveToDB(0);
			}

			if (progressFragment != null) {
				progressFragment.dismissAllowingStateLoss();
			}
			// Both branches close the screen after saving the row, whether or not the first step
			// succeeded.
			finish();
		}
	}
}
