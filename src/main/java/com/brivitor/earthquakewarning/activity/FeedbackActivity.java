/*
 * Chat-style feedback screen that lists messages held by ChatFeedbackMsgStore. A logged-in user
 * can append a message, which is stored, shown, then sent through ConWithHttp. The list refreshes
 * when a "srvResponse" broadcast arrives. The receiver is registered in onCreate and removed in
 * onDestroy along with the connection's disconnect. A user whose login status is the not-logged-in
 * string is warned on open and sent to LoginActivity on trying to send.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.ChatFeedbackMsgStore;
import com.brivitor.earthquakewarning.domain.ChatMsgEntity;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.util.ChatMsgViewAdapter;
import com.brivitor.earthquakewarning.util.ConWithHttp;
import com.brivitor.earthquakewarning.util.Util;

import java.util.Date;

public class FeedbackActivity extends SherlockFragmentActivity implements TextWatcher {
	private EditText editTextContent;
	private ListView listView;
	private ChatMsgViewAdapter adapterList; 
	private FDBroadcastReceiver fBroadcastReceiver;
	
	ConWithHttp conWithHttp;
	
	private SharedPreferences pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_chat);
		changeActionBarStyle();
		initView();
		initData();
		// Only warns here; sending is gated again in submit.
		if("未登录" == LoginStore.sharedInstance(this).getStatus()) {
			Util.showToast(this, getString(R.string.send_login_required));
		}
		registerBroadcast();
		conWithHttp = new ConWithHttp(getApplicationContext());
	}
	
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
	}

	private void initView() {
		TextView tv = (TextView) findViewById(R.id.actionbar_title);
		editTextContent = (EditText) findViewById(R.id.feedback);
		// The title depends on whether the screen was opened from the FAQ, as signalled by the
		// "isFromFAQ" extra.
		boolean isFromFAQ = getIntent().getBooleanExtra("isFromFAQ", false);
		if (isFromFAQ) {
			tv.setText(R.string.other_questions);
		} else {
			tv.setText(R.string.feedback);
		}
		listView = (ListView) findViewById(R.id.listview);
		// This second lookup replaces the earlier one, so submit reads its text from
		// et_sendmessage.
		editTextContent = (EditText) findViewById(R.id.et_sendmessage);
	}

	private void initData() {
		showFeedbackRecord();
	}

	private void showFeedbackRecord() {
		// Loads the stored messages into the adapter and scrolls to the last one.
		adapterList = new ChatMsgViewAdapter(this, ChatFeedbackMsgStore.getInstance(this).getDataArrays());
        listView.setAdapter(adapterList);
        listView.setSelection(listView.getCount() - 1);
	}
	
	public void back(View v) {
		finish(); 
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The action-bar home item finishes the screen; any other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	protected void onDestroy() {
		// Disconnects the HTTP helper and unregisters the receiver before the activity is
		// destroyed, so the receiver is no longer called for this screen.
		conWithHttp.disconnect();
		unRegisterBroadcast();
		super.onDestroy();
	}

	public void submit(View view) {
		LoginStore loginStore = LoginStore.sharedInstance(this);
		if("未登录" == loginStore.getStatus()) {
			Util.showToast(this, getString(R.string.send_login_required));
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			String contString = editTextContent.getText().toString();
			// An empty message only shows a hint. Otherwise the entity gets the display date, the
			// millisecond timestamp and the user's account, is added to the store and shown, and
			// the input is cleared. It is then handed with the adapter to sendMsg, and the list is
			// scrolled to the end both before and after sending.
			if(contString.length() > 0) {
				ChatFeedbackMsgStore chatFeedbackMsgStore = ChatFeedbackMsgStore.getInstance(this);
				ChatMsgEntity entity = new ChatMsgEntity();               
				entity.setDate(Util.getCurDate()); 
				entity.setDateTimestamp(new Date().getTime()); 
				entity.setName("");  
				entity.setMsgType(false);  
				entity.setText(contString);  
				entity.setAccount(loginStore.getUserName());
				chatFeedbackMsgStore.addMsg(entity);
				adapterList.notifyDataSetChanged(); 
				editTextContent.setText("");  
				listView.setSelection(listView.getCount() - 1);
				conWithHttp.sendMsg(entity, adapterList); 
				listView.setSelection(listView.getCount() - 1);
			} else {
				Util.showToast(this, getString(R.string.feedback_invalid_hint));
			}
		}
   }

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		pref.edit().putString("feedback", s.toString()).commit();
	}
	
	/**
	 * Called by the receiver on each "srvResponse" broadcast to redraw the list and scroll to the
	 * newest message.
	 */
	private void updateList() {
		adapterList.notifyDataSetChanged(); 
		listView.setSelection(listView.getCount() - 1);
	}
	
	private void registerBroadcast() {
		// The null check stops a second call from registering another receiver;
		// unRegisterBroadcast resets the field, so a repeated call there does nothing.
		if (null == fBroadcastReceiver) {
			fBroadcastReceiver = new FDBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(FDBroadcastReceiver.SRV_RESPONSE);
			registerReceiver(fBroadcastReceiver, intentFilter);
		}
	}

	private void unRegisterBroadcast() {
		if (null != fBroadcastReceiver) {
			unregisterReceiver(fBroadcastReceiver);
			fBroadcastReceiver = null;
		}
	}
	
	public class FDBroadcastReceiver extends BroadcastReceiver {
		public static final String SRV_RESPONSE = "srvResponse";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SRV_RESPONSE.equals(intent.getAction())) {
				updateList();
			}
		}
	}
 
}
