/*
 * Runs the third step of a registration or password-reset flow: it collects a password, plus name,
 * age and sex when registering, posts them to a server, then waits for an authentication result
 * broadcast. onActivityCreated picks the mode from the launching intent and wires the views.
 * onClick checks the input and starts an AsyncTask that POSTs form data with the activity's
 * session cookie. On HTTP 200, onPostExecute shows a non-cancelable progress dialog, arms a
 * 12-second timeout and calls getLoginResult, which registers a receiver and starts the
 * push-service login. The shared needAuthenOvertime flag lets the broadcast stop the timeout from
 * firing, and onDestroy cancels the task, timer and receiver.
 */
package com.brivitor.earthquakewarning.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.Manifest;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.RegisterActivity;
import com.brivitor.earthquakewarning.transport.TransportService;
import com.brivitor.earthquakewarning.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import galvovia.sdk.PushManager;

import org.apache.commons.io.IOUtils;

public class StepThreeFragment extends SherlockFragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    private EditText input;
    private EditText nameView;
    private EditText ageView;
    private CheckBox ageQualification;
    private EditText inputConfirm;
    private Button button;
	/**
	 * True unless the launching intent's action extra is "fpw". When false, the name, age and sex
	 * views are hidden and never read.
	 */
	private boolean isRegister;
	private String password;
	private AsyncTask<Void, Void, Integer> task;
	/**
	 * Only the sex radio group changes this. It defaults to false, so the request sends "male" if
	 * no radio button is ever checked.
	 */
	private boolean isFemale;
	private ProgressFragment progressFragment;
	private BroadcastReceiver receiver;
	/**
	 * Volatile because the Timer thread reads and clears it while the receiver clears it on the
	 * main thread. It is true only between a 200 response and either the timeout or the result
	 * broadcast.
	 */
	private volatile boolean needAuthenOvertime = false;
	private Timer timer;
	private Handler handler;
	private RadioGroup radioGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_step_three, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		changeActionBarStyle();

		input = (EditText) getView().findViewById(R.id.password);
		inputConfirm = (EditText) getView().findViewById(R.id.password_confirm);

		// A missing extra gives null, which does not equal "fpw", so isRegister is true by
		// default.
		isRegister = !"fpw".equals(getActivity().getIntent().getStringExtra("com.brivitor.earthquakewarning.RegisterActivity.action"));
		button = (Button) getView().findViewById(R.id.button_submit);

		if(isRegister){
			nameView = (EditText) getView().findViewById(R.id.name);
			ageView = (EditText) getView().findViewById(R.id.age);
			ageQualification = (CheckBox) getView().findViewById(R.id.age_qualification);
			ageQualification.setOnCheckedChangeListener(this);
			// Submit stays disabled until the age-qualification checkbox is checked (see the
			// CompoundButton onCheckedChanged listener).
			button.setEnabled(false);
			radioGroup = (RadioGroup) getView().findViewById(R.id.sexes);
			radioGroup.setOnCheckedChangeListener(this);
		} else{
			getView().findViewById(R.id.container).setVisibility(View.GONE);
			getView().findViewById(R.id.age_qualification_hint).setVisibility(View.GONE);
		}

		button.setOnClickListener(this);

		// The Handler is created here on the main thread, so the timer's message is handled on the
		// UI thread, where dismissing the dialog and showing a toast are allowed. what == 1 marks
		// the login timeout.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					progressFragment.dismiss();
					Util.showToast(getActivity(), R.string.login_timeout);
				}
				super.handleMessage(msg);
			}
		};
	}

	private void changeActionBarStyle() {
		getSherlockActivity().getSupportActionBar().setCustomView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.title, null));
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSherlockActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView)getSherlockActivity().findViewById(R.id.actionbar_title)).setText(R.string.set_password);
	}
	
	/**
	 * Called both from the timer's own thread and from onDestroy. Reading the field into a local
	 * first keeps the null check and the cancel on the same object.
	 */
	private void releaseTimer() {
		Timer t = timer;
		if(t != null){
			t.cancel();
			timer = null;
		}
	}

	@Override
	public void onClick(View v) {
		if(isRegister){
			// Checks run in this order: empty fields, parse, then range 18..100 inclusive. For
			// example "17" is too small and "101" is too large. Non-numeric or int-overflowing
			// input such as "99999999999" throws NumberFormatException and also gets the too-large
			// message.
			if(nameView.getText().length() == 0 || ageView.getText().length() == 0){
				Util.showToast(getActivity(), getString(R.string.age_missing_hint));
				return;
			}
			int age;
			try {
				age = Integer.parseInt(ageView.getText().toString());
			} catch (NumberFormatException e) {
				Util.showToast(getActivity(), getString(R.string.age_too_large));
				return;
			}
			if(age > 100){
				Util.showToast(getActivity(), getString(R.string.age_too_large));
				return;
			} else if(age < 18){
				Util.showToast(getActivity(), getString(R.string.age_too_small));
				return;
			}
		}
		// The password must equal its confirmation and have at least 6 characters (length > 5), so
		// "abc12" is rejected.
		if(input.getText().toString().equals(inputConfirm.getText().toString())){
			if(input.getText().length() > 5){
				// The inputs stay locked while the request runs. onPostExecute unlocks them
				// whatever the result.
				v.setEnabled(false);
				if(isRegister){
					nameView.setEnabled(false);
					ageView.setEnabled(false);
				}
				input.setEnabled(false);
				inputConfirm.setEnabled(false);
				button.setText(getString(R.string.submiting));
				password = input.getText().toString();
				task = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						HttpURLConnection conn = null;
						OutputStream out = null;
						// A stored preference overrides the default base URL. "password" is
						// appended directly, so the base must end with a slash.
						String urlString = Util.getPref(getActivity()).getString("com.brivitor.PRE_KEY_REGISTER_URL", Util.address("http://203.0.113.10:12001/reg/"));
						try {
							URL url = new URL(urlString + "password");
							conn = (HttpURLConnection) url.openConnection();
							conn.setDoOutput(true);
							conn.setConnectTimeout(10000);
							conn.setReadTimeout(10000);
							String cookie = ((RegisterActivity)getActivity()).getCookie();
							// Only the part of the cookie before the first ';' is sent.
							conn.addRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(";")));
							
							// Example register body for password "secret1", name "Ann", female,
							// age 30: "pswd=secret1&name=Ann&sex=female&age=30". Reset mode sends
							// only the pswd field. Age is re-parsed to an int, so it needs no URL
							// encoding.
							StringBuilder sb = new StringBuilder();
							sb.append("pswd=" + URLEncoder.encode(password, "UTF-8"));
							if(isRegister){
								sb.append("&name=" + URLEncoder.encode(nameView.getText().toString(), "UTF-8"));
								sb.append("&sex=");
								if(isFemale){
									sb.append("female&age=");
								} else{
									sb.append("male&age=");
								}
								sb.append(Integer.parseInt(ageView.getText().toString()));
							}
							out = conn.getOutputStream();
							out.write(sb.toString().getBytes("UTF-8"));
							// getResponseCode sends the request and returns the status. Any
							// exception falls through to return null, which onPostExecute treats
							// as an error.
							return conn.getResponseCode();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							IOUtils.closeQuietly(out);
							if (conn != null)
								conn.disconnect();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Integer result) {
						button.setEnabled(true);
						if(isRegister){
							nameView.setEnabled(true);
							ageView.setEnabled(true);
						}
						input.setEnabled(true);
						inputConfirm.setEnabled(true);
						button.setText(getString(R.string.submit));
						// Only exactly 200 counts as success. Any other code, or null, shows
						// unknown_error and the form can be submitted again.
						if(result != null && result.equals(200)){
							// The progress dialog is created once and reused across attempts, and
							// is shown only if it is not already added.
							if(progressFragment == null){
								progressFragment = new ProgressFragment();
								progressFragment.setCancelable(false);
							}
							if(!progressFragment.isAdded())
								progressFragment.show(getActivity().getSupportFragmentManager(), null);

							needAuthenOvertime = true;
							timer = new Timer();
							// After 12000 ms, if no broadcast has cleared the flag, the task posts
							// message 1 to the UI handler, clears the flag and cancels this timer.
							timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									if(needAuthenOvertime){
										Message message = new Message();
										message.what = 1;
										handler.sendMessage(message);
										needAuthenOvertime = false;
										releaseTimer();
									}
								}
							}, 12000);
							getLoginResult();
						} else{
							Util.showToast(getActivity(), getString(R.string.unknown_error));
						}
					}

				}.execute();
			} else{
				Util.showToast(getActivity(), getString(R.string.password_invalid_hint));
			}
		} else{
			Util.showToast(getActivity(), getString(R.string.password_confirm_invalid_hint));
		}
	}
	
	private void getLoginResult() {
		// The receiver is built lazily once, and the same instance is registered on each
		// successful submit.
		if(receiver == null){
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Clearing the flag first stops a pending timeout from dismissing the dialog
					// or showing the timeout toast afterwards.
					needAuthenOvertime = false;
					String result = intent.getStringExtra("com.brivitor.AUTHEN_RETURN");
					// The result is compared to the localized login_success text. On a match, the
					// activity's username and the submitted password are saved and RESULT_OK is
					// set. Any other text is shown as a toast, RESULT_CANCELED is returned with
					// the username extra, and the stored credentials are cleared.
					if(getString(R.string.login_success).equals(result)){
						if(isRegister){
							Util.showToast(getActivity(), getString(R.string.register_login_success), Toast.LENGTH_LONG);
						} else{
							Util.showToast(getActivity(), getString(R.string.find_password_login_success), Toast.LENGTH_LONG);
						}
						Util.getPref(getActivity()).edit().putString("username", ((RegisterActivity)getActivity()).getUsername()).putString("password", password).commit();
						getActivity().setResult(Activity.RESULT_OK);
					} else{
						Util.showToast(getActivity(), result, Toast.LENGTH_LONG);
						getActivity().setResult(Activity.RESULT_CANCELED, new Intent().putExtra("username", ((RegisterActivity)getActivity()).getUsername()));
						Util.getPref(getActivity()).edit().putString("username", null).putString("password", null).commit();
					}
					getActivity().finish();
					// Unregistering here means a later unregister in onDestroy throws
					// IllegalArgumentException, which onDestroy catches.
					getActivity().unregisterReceiver(this);
				}
			};
		}
		// Registering with a permission means only senders holding that permission can deliver
		// this broadcast.
		getActivity().registerReceiver(receiver, new IntentFilter("com.brivitor.AUTHEN_RESULT"),
				Manifest.permission.JPUSH_MESSAGE, null);
		SharedPreferences pref = getActivity().getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences",
				Context.MODE_PRIVATE);
		// The username comes from the named shared-preferences file, defaulting to an empty
		// string, while the password is the one just submitted.
		PushManager.getInstance(getActivity()).startService(pref.getString("username", ""), password);
	}
	
	private void getPreLoginResult() {
		if(receiver == null){
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					switch (intent.getIntExtra("responseCode", 2)) {
					case 1:
						if(isRegister){
							Util.showToast(getActivity(), getString(R.string.register_login_success), Toast.LENGTH_LONG);
						} else{
							Util.showToast(getActivity(), getString(R.string.find_password_login_success), Toast.LENGTH_LONG);
						}
						Util.getPref(getActivity()).edit().putString("username", ((RegisterActivity)getActivity()).getUsername()).putString("password", password).commit();
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
						break;
					default:
						if(isRegister){
							Util.showToast(getActivity(), getString(R.string.register_success), Toast.LENGTH_LONG);
						} else{
							Util.showToast(getActivity(), getString(R.string.find_password_success), Toast.LENGTH_LONG);
						}
						getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("username", ((RegisterActivity)getActivity()).getUsername()));
						getActivity().finish();
						break;
					}
					getActivity().unregisterReceiver(this);
				}
			};
		}
		getActivity().registerReceiver(receiver, new IntentFilter("com.brivitor.earthquakewarning.ACTION_LOGIN_RESULT"));
		getActivity().startService(new Intent(getActivity(), TransportService.class).putExtra("username", ((RegisterActivity)getActivity()).getUsername()).putExtra("password", password));
	}

	@Override
	public void onDestroy() {
		// Cancelling the task, the timer and the receiver here stops any of them from touching the
		// fragment's views or activity after destruction.
		if(null != task){
			task.cancel(true);
		}
		releaseTimer();
		if(receiver != null){
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// already unregistered in onReceive or never registered
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other checked id, including -1 when the selection is cleared, leaves isFemale
		// unchanged.
		switch (checkedId) {
		case R.id.male:
			isFemale = false;
			break;
		case R.id.female:
			isFemale = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking the age-qualification checkbox enables submit, and unticking it disables submit
		// again.
		button.setEnabled(isChecked);
	}
}
