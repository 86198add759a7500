/*
 * Login screen fragment. On the login button it checks connectivity, requires an 11-character
 * username and a non-empty password, shows a non-cancelable progress dialog, registers a receiver
 * for the authentication result broadcast, and asks PushManager to start its service with the
 * credentials. A 12-second Timer posts to a main-thread Handler, which reports a timeout only
 * while the shared needAuthenOvertime flag is still set; the receiver clears that flag when a
 * result arrives. A successful result stores the credentials in preferences and LoginStore and
 * finishes the activity with RESULT_OK, and a failed one clears the stored credentials. onDestroy
 * cancels the timer and unregisters the receiver.
 */
package com.brivitor.earthquakewarning.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.Manifest;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.MainTabActivity;
import com.brivitor.earthquakewarning.activity.RegisterActivity;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.transport.TransportService;
import com.brivitor.earthquakewarning.util.Util;

import java.util.Timer;
import java.util.TimerTask;

import galvovia.sdk.PushManager;

public class LoginFragment extends SherlockFragment implements TextWatcher{
	private TextView regsiter, findPassword;
	private Button login;
	private EditText usernameView, passwordView;
	private ProgressFragment progressFragment;
	private BroadcastReceiver receiver;
	/**
	 * isFromLaunch comes from the fragment arguments and decides whether a Later link is shown and
	 * whether success opens MainTabActivity. needAuthenOvertime is true only between a login tap
	 * and its result or timeout.
	 */
	private boolean isFromLaunch, needAuthenOvertime = false;
	/**
	 * Tracks whether receiver is currently registered, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean receiverRegistered = false;
	private SharedPreferences pref;
	private TextView later;
	private Timer timer;
	private Handler handler;
	/**
	 * Credentials captured when login is tapped; the receivers store these values, not the current
	 * field contents.
	 */
	private String username, password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		usernameView = (EditText) getView().findViewById(R.id.username);
		pref = getActivity().getSharedPreferences(
				"com.brivitor.earthquakewarning.sharedPreferences",
				Context.MODE_PRIVATE);
		usernameView.setText(pref.getString("username", ""));
		usernameView.addTextChangedListener(this);
		passwordView = (EditText) getView().findViewById(R.id.password);

		String savedUsername = pref.getString(
				"username", null);
		if (savedUsername != null) {
			usernameView.setText(savedUsername);
		}

		// getArguments() must return a Bundle here, so the fragment has to be created with
		// arguments.
		isFromLaunch = getArguments().getBoolean("isFromLaunch", false);

		// In the launch flow the blank spacer is hidden and a Later link lets the user skip login
		// and go straight to MainTabActivity.
		if (isFromLaunch) {
			((TextView) getView().findViewById(R.id.blank))
					.setVisibility(View.GONE);
			later = (TextView) getView().findViewById(R.id.later);
			later.setVisibility(View.VISIBLE);
			later.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().startActivity(
							new Intent(getActivity(), MainTabActivity.class));
					getActivity().finish();
				}
			});
		}

		findPassword = (TextView) getView().findViewById(R.id.find_password);
		login = (Button) getView().findViewById(R.id.button_login);
		regsiter = (TextView) getView().findViewById(R.id.register);

		findPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both links open RegisterActivity with request code 1000 and differ only in the
				// action extra: fpw from the find-password link, reg from the register link. The
				// result goes to the hosting activity's onActivityResult, not to this fragment.
				getActivity().startActivityForResult(
						new Intent(getActivity(), RegisterActivity.class)
								.putExtra("com.brivitor.earthquakewarning.RegisterActivity.action", "fpw"), 1000);
			}
		});

		regsiter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivityForResult(
						new Intent(getActivity(), RegisterActivity.class)
									.putExtra("com.brivitor.earthquakewarning.RegisterActivity.action", "reg"),
						1000);
			}
		});
		
		// Created on the main thread, so handleMessage runs on the UI thread and may dismiss the
		// dialog and show a toast, even though the timer posts from its own background thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:
					// The flag check makes a timeout message do nothing if the receiver has
					// already handled a result.
					if (needAuthenOvertime) {
						needAuthenOvertime = false;
						releaseTimer();
						progressFragment.dismiss();
						Util.showToast(getActivity(), R.string.login_timeout);
					}
					break;
				
				}
				super.handleMessage(msg);
			}
		};

		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When offline, no dialog, timer or receiver is set up.
				if (!Util.isConnected(getActivity())) {
					Util.showToast(getActivity(), R.string.network_useless_login);
					return;
				}
				username = usernameView.getText().toString();
				password = passwordView.getText().toString();
				// The username must be exactly 11 characters, so 10 or 12 characters both show the
				// invalid-input hint. The password only has to be non-empty.
				if (username.length() != 11
						|| password.length() <= 0) {
					Util.showToast(
							getActivity(),
							getString(R.string.login_input_invalid_hint));
				} else {
					// The dialog is reused across attempts and shown only if it is not already
					// added, so a second tap while waiting does not stack dialogs.
					if (progressFragment == null) {
						progressFragment = new ProgressFragment();
						progressFragment.setCancelable(false);
					}
					if (progressFragment.isAdded() == false) {
						progressFragment.show(
								getActivity().getSupportFragmentManager(),
								null);
					}
					
					// Report a timeout if no authentication result arrives within 12 seconds
					needAuthenOvertime = true;
					// Any earlier timer is cancelled before a new one is armed, so each tap
					// restarts the 12-second window.
					releaseTimer();
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					}, 12*1000);
					
					// The receiver is built once and reused, and receiverRegistered keeps it from
					// being registered again on a repeated tap before a result.
					if (receiver == null) {
						receiver = new BroadcastReceiver() {

							@Override
							public void onReceive(Context context, Intent intent) {
								// Clearing the flag and cancelling the timer first stops a pending
								// timeout from also showing its toast.
								needAuthenOvertime = false;
								releaseTimer();
								progressFragment.dismiss();
								String s = intent.getStringExtra("com.brivitor.AUTHEN_RETURN");
								
								// Success is detected by comparing the broadcast text with the
								// login_success string resource, so the sender must send exactly
								// that localized text. Any other text is shown to the user as the
								// error.
								if (getString(R.string.login_success).equals(s)) {
									Util.showToast(getActivity(), getString(R.string.login_success), Toast.LENGTH_LONG);
									Util.getPref(getActivity())
										.edit()
										.putString(
												"username",
												username)
										.putString(
												"password",
												password)
										.commit();
									// RESULT_OK tells the activity that started the login that it
									// succeeded. Only the launch flow opens MainTabActivity
									// itself.
									getActivity().setResult(Activity.RESULT_OK);
									if (isFromLaunch) {
										getActivity().startActivity(
												new Intent(getActivity(),
														MainTabActivity.class));
									}
									getActivity().finish();
									
									// This runs after finish() has been requested; finish only
									// schedules the teardown, so the rest of onReceive still
									// completes.
									LoginStore ls = LoginStore.sharedInstance(context);
									ls.setUserInfo(username, password);
									ls.setStatus("已登录");
								} else {
									// Putting null removes the keys, so a failed attempt leaves no
									// stored username or password.
									Util.getPref(getActivity())
									.edit()
									.putString(
											"username",
											null)
									.putString(
											"password",
											null)
									.commit();
									Util.showToast(getActivity(), s, Toast.LENGTH_LONG);
								}
								// Unregistered after every result, success or failure, so the next
								// tap registers it again.
								unregisterAuthenReceiver();
							}
						};
					}
					if (!receiverRegistered) {
						// Only senders holding Manifest.permission.JPUSH_MESSAGE can deliver this
						// broadcast.
						getActivity().registerReceiver(
								receiver,
								new IntentFilter("com.brivitor.AUTHEN_RESULT"),
								Manifest.permission.JPUSH_MESSAGE, null);
						receiverRegistered = true;
					}
					// The receiver is registered before the service starts, so a fast reply is not
					// missed.
					PushManager.getInstance(getActivity()).startService(username, password);
				}
			}

			
		});

	}

	/**
	 * Second login path: it registers for ACTION_LOGIN_RESULT and starts TransportService with the
	 * credentials. responseCode 1 means success, and 2, 3 and 4 each show a different failure
	 * toast; a missing code defaults to 2. The receiver is created only while the field is null,
	 * and it unregisters itself after handling a code.
	 */
	private void getLoginResult() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					switch (intent.getIntExtra("responseCode",
							2)) {
					case 1:
						Util.showToast(getActivity(),
								getString(R.string.login_success) , Toast.LENGTH_LONG);
						getActivity()
								.getSharedPreferences(
										"com.brivitor.earthquakewarning.sharedPreferences",
										Context.MODE_PRIVATE)
								.edit()
								.putString("username",
										username)
								.putString("password",
										password).commit();

						// On success it opens MainTabActivity, cancels notification id 3 and
						// finishes with RESULT_OK.
						LoginFragment.this.startActivity(new Intent(
								getActivity(), MainTabActivity.class));
						NotificationManager manager = (NotificationManager) getActivity()
								.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.cancel(3);
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
						break;

					case 2:
						progressFragment.dismiss();
						Util.showToast(getActivity(),
								getString(R.string.login_failed));
						break;
						
					case 3:
						progressFragment.dismiss();
						Util.showToast(getActivity(),
								getString(R.string.login_auth_failed));
						break;

					case 4:
						progressFragment.dismiss();
						Util.showToast(getActivity(),
								getString(R.string.user_does_not_exist));
					}

					getActivity().unregisterReceiver(this);
				}
			};
		}
		getActivity()
				.registerReceiver(
						receiver,
						new IntentFilter("com.brivitor.earthquakewarning.ACTION_LOGIN_RESULT"));

		getActivity().startService(
				new Intent(getActivity(), TransportService.class).putExtra(
						"username", username).putExtra("password", password));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Turns off the up arrow and then delegates to the normal back handling.
		case android.R.id.home:
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getActivity().onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Timer.cancel drops the scheduled task and ends the timer thread. Nulling the field makes
	 * later calls do nothing.
	 */
	private void releaseTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The flag is cleared before unregistering, so the receiver and onDestroy can both call this
	 * without unregistering twice.
	 */
	private void unregisterAuthenReceiver() {
		if (receiverRegistered) {
			receiverRegistered = false;
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDestroy() {
		// Cleared first so a timeout message already queued on the handler is ignored after
		// destruction.
		needAuthenOvertime = false;
		releaseTimer();
		unregisterAuthenReceiver();
		super.onDestroy();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Writes the username to preferences with commit on every change, so the last typed value
		// is remembered even if login is never attempted.
		pref.edit().putString("username", s.toString()).commit();
	}
}
