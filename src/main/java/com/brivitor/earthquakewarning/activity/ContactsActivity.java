/*
 * Lists the phone's contacts, lets the user filter and tick them, and sends the shared message
 * text received in the launching intent to the ticked numbers by SMS. If nothing is ticked, a
 * number typed into the search box is used instead. next leads, possibly through a login hint, to
 * a confirmation dialog, then to checkDataAndSend and sendSMS. A receiver counts one sent result
 * per recipient. Once all results are in, it either shows a summary and finishes, or, when logged
 * in, first posts the sharer and recipients to a server in an UploadTask, whose onPostExecute
 * finishes.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.fragment.ProgressFragment;
import com.brivitor.earthquakewarning.util.ContactsAdapter;
import com.brivitor.earthquakewarning.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ContactsActivity extends SherlockFragmentActivity {  

	public final static String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public final static String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	private String info = null; // 短信发送的内容
	private EditText searcher; // 搜索框
	private Button btnCancel; // 清除按钮
	private List<Person> listContacts; // 联系人bean
	private Cursor phoneCursor = null;
	private ListView listView; // 联系人列表
	private View footer; // ListView底部的填充的部分用于高度对齐
	private BroadcastReceiver sendMessageReceiver; // 广播接受者对象

	// 短信发送成功和失败的数量记录变量
	private int count_success = 0;
	private int count_fail = 0;

	private ContactsAdapter adapter;
	/**
	 * Recipients joined as "num;num;", each followed by ';'; it is also the recipients value in
	 * the upload.
	 */
	private String numbers;
	private ProgressFragment progressFragment;
	/**
	 * Recipient list split from numbers; its size is the number of sent results the receiver waits
	 * for.
	 */
	private ArrayList<String> nums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);

		// 分享消息中的文本内容
		info = getIntent().getExtras().getString("share_message_content");

		changeActionBarStyle();

		searcher = (EditText) findViewById(R.id.search_contacts);
		searcher.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke before the new filter is applied, and the cancel button
				// is hidden because the visible rows change.
				adapter.initDate();
				// 改变内容时把取消全选按钮隐藏
				btnCancel.setVisibility(View.INVISIBLE); 
				adapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// doNothing
			}

			public void afterTextChanged(Editable s) {
				// doNothing
			}
		});
		btnCancel = (Button) findViewById(R.id.cancel_all);
		
		listView = (ListView) findViewById(R.id.list);
		// 给listView添加底部空对齐空间
		footer = getLayoutInflater().inflate(R.layout.footer_contacts_offset, listView, false);
		// Passing false for isSelectable keeps the spacer footer from receiving item clicks.
		listView.addFooterView(footer, null, false);
		
		// 获取手机通讯录信息
		boolean exist = getPhoneContacts();
		// finish() only schedules the close, so the rest of onCreate still runs and the receiver
		// is still registered; onDestroy unregisters it.
		if (!exist) {
			Util.showToast(this, getString(R.string.no_contacts), Toast.LENGTH_SHORT);
			finish();
		}
		
		adapter = new ContactsAdapter(listContacts, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// 改变CheckBox的状态
				ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder) arg1.getTag();
				// The selection is kept in the adapter's static map keyed by list position, not
				// only in the row's CheckBox, because row views are recycled.
				holder.buttonCheck.toggle();
				// 将CheckBox的选中情况记录下来
				ContactsAdapter.getIsSelected().put(arg2, holder.buttonCheck.isChecked());
			}
		});

		// 短信发送广播接收：通过发送成功和失败的条数来判断是否结束Activity
		sendMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// 发送的总数
				int count_total = nums.size();
				// 通过结果码判断是否成功
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					count_success++;
					break;
				default: // 失败
					count_fail++;
					break;
				}

				// Completion is reached when every recipient has reported, e.g. 3 numbers with
				// results OK, OK, failure reach 2+1=3 on the third broadcast.
				if (count_total == count_success + count_fail) {
					if ("未登录" == LoginStore.sharedInstance(ContactsActivity.this).getStatus()) {
						if (progressFragment != null) {
							progressFragment.dismissAllowingStateLoss();
						}
						if (count_fail == 0) {
							Util.showToast(context, "短信发送成功");
						} else {
							Util.showToast(context, String.format("短信发送成功%d条，失败%d条", count_success, count_fail));
						}
						ContactsActivity.this.finish();
					} else {
						uploadSendInfo();
					}
				}
			}
		};
		// The filter string equals SENT_SMS_ACTION, the action of the sent PendingIntent built in
		// sendSMS.
		registerReceiver(sendMessageReceiver, new IntentFilter("SENT_SMS_ACTION"));
	}

	/**
	 * Runs only after all sent results are counted and the user is logged in; finishing is left to
	 * UploadTask.onPostExecute.
	 */
	private void uploadSendInfo() {
		new UploadTask() {

			@Override
			protected String doInBackground(Void... params) {
				HttpURLConnection conn = null;
				OutputStream os = null;
				try {
					SharedPreferences pref = Util.getPref(ContactsActivity.this);

					URL url = new URL(Util.address("http://203.0.113.10:4000/other/share/sms"));
					conn = (HttpURLConnection) url.openConnection();
					// Connect and read each time out after 10 seconds, which ends in the catch and
					// a null result.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					os = conn.getOutputStream();

					// Form body sharer=<stored username>&recipients=<';'-joined numbers>, each
					// value URL-encoded as UTF-8.
					os.write(("sharer=" + URLEncoder.encode(pref.getString("username", ""), "UTF-8") + 
							"&recipients=" + URLEncoder.encode(numbers, "UTF-8")).toString().getBytes("UTF-8"));

					// Reading the response code makes the request complete; the code is returned
					// as text but onPostExecute does not use it.
					return String.valueOf(conn.getResponseCode());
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
	
	/**
	 * Subclasses supply only doInBackground; onPostExecute runs on the UI thread and always
	 * dismisses progress, shows the summary and finishes, whatever the upload returned.
	 */
	private abstract class UploadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Do nothing
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressFragment != null) {
				progressFragment.dismissAllowingStateLoss();
			}
			if (count_fail == 0) {
				Util.showToast(ContactsActivity.this, "短信发送成功");
			} else {
				Util.showToast(ContactsActivity.this, String.format("短信发送成功%d条，失败%d条", count_success, count_fail));
			}
			ContactsActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解绑短信发送广播接收
		if (sendMessageReceiver != null) {
			unregisterReceiver(sendMessageReceiver);
			// Clearing the field keeps a later call from unregistering the same receiver twice.
			sendMessageReceiver = null;
		}
	}

	// 改变ActionBar的样式
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.contacts);
	}

	// 返回上一个Activity
	public void back(View v) {
		finish();
		// Called after finish() so this activity's exit uses the slide-right animation.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	// 选择全部按钮点击事件响应
	public void selectAll(View v) {
		// 如果存在搜索结果为空的情况则不进行后面的操作
		if (adapter.getCount() > 0) {
			adapter.selectAll();
			btnCancel.setVisibility(View.VISIBLE);
		}
		else { 
			Util.showToast(this, R.string.select_no_contact);
		}
	}

	// 清除全部按钮点击事件响应
	public void cancelAll(View v) {
		unselect();
	}

	// 清除全部选择
	private void unselect() {
		adapter.unselectAll();
		btnCancel.setVisibility(View.INVISIBLE);
	}
	
	// 显示发送内容
	private void showSendContent() {
		SherlockDialogFragment sendHint = new SherlockDialogFragment() {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The only button is the send button; closing the dialog any other way sends
				// nothing.
				builder.setTitle("短信发送内容").setMessage(info).setNegativeButton(R.string.sure_send, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkDataAndSend();
					}
				});
				// Create the AlertDialog object and return it
				return builder.create();
			}
		};
		sendHint.show(getSupportFragmentManager(), null);
	}

	// 显示登录提示
	private void showLoginHint() {
		SherlockDialogFragment loginFragment = new SherlockDialogFragment() {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("登录提示")
					.setMessage("为了更好地对您的分享操作进行反馈，建议您登录。")
					.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showSendContent();
						}
					}).setPositiveButton(R.string.login_now, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After logging in the user comes back here and must press next again,
							// which re-reads the login status.
							Intent intent = new Intent(ContactsActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					});
				// Create the AlertDialog object and return it
				return builder.create();
			}
		};
		loginFragment.show(getSupportFragmentManager(), null);
	}

	// 下一步按钮响应
	public void next(View v) {
		// Not logged in first shows the login hint, whose "later" button leads to the same
		// send-content dialog.
		if ("未登录" == LoginStore.sharedInstance(ContactsActivity.this).getStatus()) {
			showLoginHint();
		} else {
			showSendContent();
		}
	}

	// 校验数据并发送信息
	private void checkDataAndSend() {
		// 将选择的联系人对应的电话号码存储
		StringBuilder nums = new StringBuilder();
		// 判断所有的联系人中被选中的人，记录其电话号码
		for (int i = 0; i < adapter.getCount(); i++) {
			// Index i is used both as the selection map key and as the adapter list index, so both
			// must describe the same displayed rows.
			if (ContactsAdapter.getIsSelected().get(i)) {// 判断是否选中
				// 格式化联系人的电话号码，去除其中的所有空格
				String num = adapter.getList().get(i).getNumber().replace(" ", "");
				// 将号码追加到以“;”分隔的号码串中
				nums.append(num).append(";");
			}
		}
		// 如果没有从通讯录中选取号码，则将输入框中的号码读取
		if (nums.length() == 0) {
			// Fallback: the search box text must parse as a whole number above 10000000000, e.g.
			// "13800000000" passes while "9999999999" or "138-0000" shows the hint.
			String num = searcher.getText().toString();
			try {
				long phone = Long.parseLong(num);
				if (phone > 10000000000L) {
					nums.append(num).append(";");
				} else {
					Util.showToast(this, R.string.select_contact_hint);
					return;
				}
			} catch (Exception e) {
				Util.showToast(this, R.string.select_contact_hint);
				return;
			}
		}
		numbers = nums.toString();
		sendSMS(info, numbers);
	}

	// 获得手机通讯录信息
	private boolean getPhoneContacts() {
		ContentResolver resolver = getContentResolver();
		listContacts = new ArrayList<Person>();
		// Projection columns are 0 CONTACT_ID, 1 DISPLAY_NAME, 2 NUMBER, sorted by name with
		// localized collation; each Phone row is one number, so a contact with two numbers gives
		// two Person entries.
		phoneCursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				String phoneNumber = phoneCursor.getString(2);
				// 若电话号码为空，则不加入列表
				if (TextUtils.isEmpty(phoneNumber)) {
					continue;
				}
				String contactName = phoneCursor.getString(1);
				Person p = new Person();
				p.setName(contactName);
				p.setNumber(phoneNumber);
				listContacts.add(p);
			}
			// 资源回收
			phoneCursor.close();
		}
		// True when at least one non-empty number was found; a null cursor also gives false.
		return !listContacts.isEmpty();
	}

	// 发送短信
	private void sendSMS(String smsBody, String number) {
		// 获取短信管理器
		android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
		// 创建发送PendingIntent
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// Request code 0 and flags 0 give the same PendingIntent for every recipient, each firing
		// SENT_SMS_ACTION to the receiver.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
		// 创建发送成功PendingIntent
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent, 0);

		// 显示短信发送中的Dialog对话框
		if (progressFragment == null) {
			Bundle bundle = new Bundle();
			bundle.putString("message", "短信发送中...");
			progressFragment = new ProgressFragment();
			progressFragment.setArguments(bundle);
			progressFragment.setCancelable(false);
		}
		progressFragment.show(getSupportFragmentManager(), null);
		// Assigned before sending so the receiver can read the expected result count.
		nums = getSelectList(number);
		// 根据短信内容的字数不同发送短信
		for (String num : nums) {
			// Bodies over 70 characters are split by divideMessage and sent as one multipart
			// message, with a single sent and a single delivery intent in the lists.
			if (smsBody.length() > 70) {
				ArrayList<String> msgs = sms.divideMessage(smsBody);
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
				sentIntents.add(sentPI);
				ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
				deliveryIntents.add(deliverPI);
				sms.sendMultipartTextMessage(num, null, msgs, sentIntents, deliveryIntents);
			} else {
				sms.sendTextMessage(num, null, smsBody, sentPI, deliverPI);
			}
		}
	}

	// 将以“;”分隔的电话号码串分割成电话号码列表
	private ArrayList<String> getSelectList(String nums) {
		// Relies on every number ending with ';', as checkDataAndSend builds it, e.g. "111;222;"
		// gives ["111", "222"] and an empty string gives an empty list.
		ArrayList<String> list = new ArrayList<String>();
		while (!TextUtils.isEmpty(nums)) {
			int index = nums.indexOf(";");
			String number = nums.substring(0, index);
			list.add(number);
			nums = nums.substring(index + 1, nums.length());
		}
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// 联系人类
	public class Person {
		private String name;
		private String number;

		public void setName(String name) {
			this.name = name;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getName() {
			return name;
		}

		public String getNumber() {
			return number;
		}
	}
}
