/*
 * Sends one chat feedback message to the server on a background thread and keeps its status in
 * step in the message store and the list. sendMsg sets status 2 and refreshes the adapter. It then
 * starts an AsyncTask that posts the text to the stored base URL plus "feedback". The task sets
 * status 0 on an HTTP 200 answer and 1 on any other code or exception. onPostExecute shows a
 * toast, writes the message to the database and refreshes the list again. Only the most recently
 * started task is held for disconnect.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.ChatFeedbackMsgStore;
import com.brivitor.earthquakewarning.domain.ChatMsgEntity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class ConWithHttp {
	Context context;
	public ConWithHttp(Context context) {
		this.context = context;
	}
	HttpURLConnection conn = null;
	OutputStream os = null;
	URL url;
	private AsyncTask<ChatMsgEntity, Void, ChatMsgEntity> task;
	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no toast, database write
	 * or final status update follows.
	 */
	public void disconnect() {
		if (task != null)
			task.cancel(true);
		
	}
	public void sendMsg(final ChatMsgEntity entity, final ChatMsgViewAdapter adapterList) {

		final ChatFeedbackMsgStore chatFeedbackMsgStore = ChatFeedbackMsgStore.getInstance(context);
		
		entity.setSendStatus(2);
		chatFeedbackMsgStore.updateMsg(entity);
		adapterList.notifyDataSetChanged();
		////send
		task = new AsyncTask<ChatMsgEntity, Void, ChatMsgEntity>() {
			@Override
			protected ChatMsgEntity doInBackground(ChatMsgEntity... params) {
				HttpURLConnection conn = null;
				OutputStream os = null;
				Integer routeCode = 200;
				String serverUrl = Util.getPref(context).getString(Constant.PRE_KEY_REGISTER_URL,
		    			Util.address("http://203.0.113.10:12001/reg/"));
				try {
					URL url = new URL(serverUrl + "feedback");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.connect();
					
					String mobile = context.getSharedPreferences(Constant.SHARED_PREFERENCES,
							Context.MODE_PRIVATE).getString(Constant.PREF_KEY_USERNAME, "");
					String feedbackContent = params[0].getText();
					// Only the message text is URL-encoded for the form body, so "hello world" is
					// sent as content=hello+world.
					feedbackContent = URLEncoder.encode(feedbackContent, "UTF-8");
					os = conn.getOutputStream();
					os.write((
							"id=1&mobile=" + mobile +
							"&response=2&content=" + feedbackContent).getBytes("UTF-8"));
					os.flush();
					os.close();
					routeCode = conn.getResponseCode();
					
					if (routeCode.equals(Constant.ERR_NORMAL)) {
						params[0].setSendStatus(0);
					} else {
						params[0].setSendStatus(1);
					}
					return params[0];
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
					if (null != os) {
						IOUtils.closeQuietly(os);
					}
				}
				// Reached only after an exception, because the try block returns on every path
				// that finishes; the message is marked failed (1).
				params[0].setSendStatus(1);
				return params[0];
			}
			@Override
			protected void onPostExecute(ChatMsgEntity result) {
				if (result.getSendStatus() == 0) {
					Util.showToast(context,
							context.getString(R.string.feedback_done));
				} else {
					Util.showToast(context,
							context.getString(R.string.feedback_failed));
				}
				// entity and result are the same object, since params[0] is the entity passed to
				// execute. Content type 0 goes to saveDB, 1 to updateDB, and any other value to
				// neither.
				if(entity.getContentType() == 0) {
					chatFeedbackMsgStore.saveDB(context, entity);
				} else if (1 == entity.getContentType()) {
					chatFeedbackMsgStore.updateDB(context, entity);
				}
				chatFeedbackMsgStore.updateMsg(result);
				adapterList.notifyDataSetChanged();
			}
		};
		task.execute(entity);
	}
	

}
