/*
 * Resends survey rows still marked as not uploaded, uploaded = 0, on the IntentService worker
 * thread, newest first. Each row is posted as a form body to the server base URL from the
 * preferences, or Util.address of the default. Types 1 and 8 mark the row done (2) on HTTP 200.
 * Types 2 to 7 read the response body and the Set-Cookie header, and uploadImage marks the row 1
 * and passes both to UploadService along with the row's picture paths. Rows that fail in any step
 * stay at 0 and are picked up on the next run.
 */
package com.brivitor.earthquakewarning.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.SurveyItem;
import com.brivitor.earthquakewarning.util.Util;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ReUploadDisasterDataService extends IntentService {

	/**
	 * Set by the last image-bearing post and read by uploadImage, so it must be assigned before
	 * uploadImage is called for the same row.
	 */
	private String cookie;

	public ReUploadDisasterDataService()
	{
		// The name given to the IntentService worker thread.
		super("com.brivitor.earthquakewarning.service.ReUploadDisasterDataService");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The intent is not read; each run rescans the table. An empty result means the loop does
		// nothing.
		List<SurveyItem> surveys = getItems();
		for (SurveyItem survey : surveys) {
			reUploadDisaster(survey);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Loads every column of each pending survey row into a SurveyItem; the cursor is closed before
	 * the database is handed back to DatabaseManager.
	 */
	private List<SurveyItem> getItems()
	{
		List<SurveyItem> items = new ArrayList<SurveyItem>();
		DatabaseManager databaseManager = DatabaseManager.getInstance(this);
		SQLiteDatabase db = databaseManager.openDatabase();
		// Selects only rows still at 0; rows set to 1 or 2 by updateStatus are no longer returned.
		Cursor cords = db.query("survey", null, "uploaded = ?",
				new String[]{String.valueOf(0)}, null, null, "time DESC");
		while (cords.moveToNext()) {
			SurveyItem item = new SurveyItem();
			item.setActions(cords.getString(cords.getColumnIndex("actions")));
			item.setDelayTime(cords.getInt(cords.getColumnIndex("delayTime")));
			item.setDescription(cords.getString(cords.getColumnIndex("description")));
			item.setEventId(cords.getLong(cords.getColumnIndex("eventId")));
			item.setFeelingTime(cords.getString(cords.getColumnIndex("feelingTime")));
			item.setFloors(cords.getInt(cords.getColumnIndex("floors")));
			item.setId(cords.getLong(cords.getColumnIndex("_id")));
			item.setIsAction(cords.getInt(cords.getColumnIndex("isAction")));
			item.setIsAlert(cords.getInt(cords.getColumnIndex("isAlert")));
			item.setLatitude(cords.getFloat(cords.getColumnIndex("latitude")));
			item.setLongitude(cords.getFloat(cords.getColumnIndex("longitude")));
			item.setPathOne(cords.getString(cords.getColumnIndex("pathOne")));
			item.setPathTwo(cords.getString(cords.getColumnIndex("pathTwo")));
			item.setPathThree(cords.getString(cords.getColumnIndex("pathThree")));
			item.setPicNumber(cords.getInt(cords.getColumnIndex("picNumber")));
			item.setRecvMsg(cords.getInt(cords.getColumnIndex("recvMsg")));
			item.setResourceId(cords.getInt(cords.getColumnIndex("resourceId")));
			item.setToll(cords.getInt(cords.getColumnIndex("toll")));
			item.setType(cords.getInt(cords.getColumnIndex("type")));
			item.setUsername(cords.getString(cords.getColumnIndex("username")));
			items.add(item);
		}
		cords.close();
		databaseManager.closeDatabase();
		return items;
	}

	/**
	 * Status values written by this class are 1, images handed to UploadService, and 2, upload
	 * finished; either value removes the row from later getItems results.
	 */
	private void updateStatus(long id, int status)
	{
		DatabaseManager databaseManager = DatabaseManager.getInstance(this);
		SQLiteDatabase db = databaseManager.openDatabase();
		ContentValues cv = new ContentValues();
		cv.put("uploaded", status);
		db.update("survey", cv, "_id = ?", new String[]{String.valueOf(id)});
		databaseManager.closeDatabase();
	}

	/**
	 * The row's type selects both the endpoint and the fields posted. An unknown type sends
	 * nothing and leaves the row at 0.
	 */
	private void reUploadDisaster(SurveyItem item)
	{
		try {
			int type = item.getType();
			switch (type) {
			case 1:
				URL url = null;
				HttpURLConnection urlConnection = null;
				OutputStream out = null;
				try {
					// The path is appended directly, so the stored base URL has to end with a
					// slash.
					String uploadDisasterUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadDisasterUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					// Ten seconds each for connecting and for reading.
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					// Enabling output makes HttpURLConnection send the request as a POST.
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();

					StringBuilder content = new StringBuilder();
					// Only the description is URL-encoded. For example, a description of "a b" is
					// sent as "a+b", while username and coordinates are appended as they are.
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=").append(item.getLongitude())
							.append("&event=").append(item.getFeelingTime())
							.append("&tid=1").append("&img=").append("false").append("&rs=")
							.append(item.getResourceId())
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));
					// Reading the response code sends the request. Any code other than 200 leaves
					// the row at 0 for the next run.
					if (urlConnection.getResponseCode() == 200) {
						updateStatus(item.getId(), 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Both the connection and the stream are released whatever the outcome;
					// closeQuietly ignores a null stream.
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 2:
				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadPicUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadPicUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();

					StringBuilder content = new StringBuilder();
					// Unlike type 1, this form carries img=true and no event field, because
					// pictures follow in a second step.
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=")
							.append(item.getLongitude()).append("&tid=2").append("&img=").append("true").append("&rs=")
							.append(item.getResourceId())
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));

					// Captured so UploadService can send the same session cookie with the picture
					// upload.
					cookie = Util.trimCookie(urlConnection.getHeaderField("Set-Cookie"));

					StringWriter writer = new StringWriter();
					// The response body is used as the target URL for the pictures. If the server
					// answers with an error status, getInputStream throws, uploadImage is skipped
					// and the row stays at 0.
					IOUtils.copy(urlConnection.getInputStream(), writer, "UTF-8");
					uploadImage(writer.toString(), item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 3:
				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadTollUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadTollUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();
					StringBuilder content = new StringBuilder();
					// Type 3 sends the toll value in the rs field where types 1 and 2 send the
					// resource id.
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=")
							.append(item.getLongitude()).append("&tid=3").append("&img=").append("true").append("&rs=")
							.append(item.getToll())
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));

					cookie = Util.trimCookie(urlConnection.getHeaderField("Set-Cookie"));

					StringWriter writer = new StringWriter();
					IOUtils.copy(urlConnection.getInputStream(), writer, "UTF-8");
					uploadImage(writer.toString(), item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 4:
				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadDamageUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadDamageUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();

					StringBuilder content = new StringBuilder();
					// Types 4 to 7 post the same form without an rs field, differing only in tid.
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=")
							.append(item.getLongitude()).append("&tid=4").append("&img=").append("true")
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));

					cookie = Util.trimCookie(urlConnection.getHeaderField("Set-Cookie"));

					StringWriter writer = new StringWriter();
					IOUtils.copy(urlConnection.getInputStream(), writer, "UTF-8");
					uploadImage(writer.toString(), item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 5:
				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadFireUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadFireUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();

					StringBuilder content = new StringBuilder();
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=")
							.append(item.getLongitude()).append("&tid=5").append("&img=").append("true")
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));

					cookie = Util.trimCookie(urlConnection.getHeaderField("Set-Cookie"));

					StringWriter writer = new StringWriter();
					IOUtils.copy(urlConnection.getInputStream(), writer, "UTF-8");
					uploadImage(writer.toString(), item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 6:
				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadHazardousUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadHazardousUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();

					StringBuilder content = new StringBuilder();
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=")
							.append(item.getLongitude()).append("&tid=6").append("&img=").append("true")
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));

					cookie = Util.trimCookie(urlConnection.getHeaderField("Set-Cookie"));

					StringWriter writer = new StringWriter();
					IOUtils.copy(urlConnection.getInputStream(), writer, "UTF-8");
					uploadImage(writer.toString(), item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 7:
				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadShelterNeedUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) +
									"disaster/upload";
					url = new URL(uploadShelterNeedUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();
					StringBuilder content = new StringBuilder();
					content.append("mobile=").append(item.getUsername()).append("&lat=").append(item.getLatitude())
							.append("&lng=")
							.append(item.getLongitude()).append("&tid=7").append("&img=").append("true")
							.append("&desc=").append(URLEncoder.encode(item.getDescription(), "UTF-8"));
					out.write(content.toString().getBytes("UTF-8"));

					cookie = Util.trimCookie(urlConnection.getHeaderField("Set-Cookie"));
					StringWriter writer = new StringWriter();
					IOUtils.copy(urlConnection.getInputStream(), writer, "UTF-8");
					uploadImage(writer.toString(), item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			case 8:

				url = null;
				urlConnection = null;
				out = null;

				try {
					String uploadShelterInviteUrl =
							Util.getPref(ReUploadDisasterDataService.this).getString("com.brivitor.PRE_KEY_UPLOAD_URL",
									Util.address("http://203.0.113.10:4000/")) + "disaster/invite";
					url = new URL(uploadShelterInviteUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.setDoOutput(true);
					out = urlConnection.getOutputStream();
					StringBuilder content = new StringBuilder();
					// The username and actions are URL-encoded here; the numeric survey answers
					// and the coordinates are appended as they are.
					content.append("useid=").append(URLEncoder.encode(item.getUsername(), "UTF-8")).append("&eventid=").append(item.getEventId())
							.append("&revmsg=")
							.append(item.getrRecvMsg()).append("&revdelay=").append(item.getDelayTime())
							.append("&highloction=").append(item.getFloors()).append("&basealarm=")
							.append(item.getIsAlert()).append("&baseaction=")
							.append(item.getIsAction()).append("&actions=").append(URLEncoder.encode(item.getActions(), "UTF-8"))
							.append("&latitude=").append(item.getLatitude())
							.append("&longitude=").append(item.getLongitude());
					out.write(content.toString().getBytes("UTF-8"));

					// Only a 200 response marks the row done; any other code leaves it pending.
					if (urlConnection.getResponseCode() == 200) {
						updateStatus(item.getId(), 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					IOUtils.closeQuietly(out);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null URL does nothing and leaves the row at 0. Otherwise the row is first set to 1, so it
	 * is not sent again, and the picture transfer is handed to UploadService with the row id, the
	 * current cookie and the file paths.
	 */
	private void uploadImage(String url, SurveyItem item)
	{
		try {
			if (url != null) {
				long dataId = item.getId();
				updateStatus(dataId, 1);
				String[] filePaths;
				int picNumber = item.getPicNumber();
				// The array length follows picNumber. For picNumber 2 it holds pathOne and
				// pathTwo, for 0 it is empty, and for more than 3 the extra slots stay null.
				filePaths = new String[picNumber];
				switch (picNumber) {
				case 1:
					filePaths[0] = item.getPathOne();
					break;
				case 2:
					filePaths[0] = item.getPathOne();
					filePaths[1] = item.getPathTwo();
					break;
				case 3:
					filePaths[0] = item.getPathOne();
					filePaths[1] = item.getPathTwo();
					filePaths[2] = item.getPathThree();
					break;
				default:
					break;
				}
				startService(new Intent(getBaseContext(), UploadService.class).putExtra("url", url)
						.putExtra(
								"id", dataId)
						.putExtra("cookie", cookie)
						.putExtra("files",
								filePaths));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
