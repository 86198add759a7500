/*
 * Shows the stored username, lets the user send a four-digit SMS verification code to the
 * registration server, and offers a confirmed logout that clears stored credentials. A click on
 * the submit control checks the code length, shows a progress dialog the user cannot dismiss, and
 * starts an AsyncTask that posts the code with a device id. onPostExecute closes the dialog and
 * turns the HTTP status into a toast. On success it also records the number as verified and hides
 * the verification views. Logout clears the login preferences, restarts the push service and
 * closes the screen with RESULT_OK.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.fragment.ProgressFragment;
import com.brivitor.earthquakewarning.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import galvovia.sdk.PushManager;

public class MyAccountActivity extends SherlockFragmentActivity implements
		View.OnClickListener {
	private TextView usernameView;
	private TextView verificationStatusView;
	private View verificationContainer;
	private ProgressFragment progressFragment;
	/**
	 * Holds the most recent verification request so onDestroy can cancel it; each valid click
	 * replaces it with a new task.
	 */
	private AsyncTask<Void, Void, Integer> task;
	private EditText inputView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		changeActionBarStyle();
		usernameView = (TextView) findViewById(R.id.username);
		verificationStatusView = (TextView) findViewById(R.id.verification_status);
		verificationContainer = findViewById(R.id.verification_container);
		inputView = (EditText) findViewById(R.id.verification_code);
		// The saved username is shown as is, or an empty string when none is stored.
		SharedPreferences pref = Util.getPref(this);
		String username = pref.getString("username", "");
		usernameView.setText(username);
	}

	/**
	 * Replaces the standard action bar content with the shared title layout, hiding the home icon
	 * and the built-in title so only the custom view with its back button and screen title
	 * remains.
	 */
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(
				LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title))
				.setText(R.string.my_account);
	}

	/**
	 * The transition override follows finish() so the slide-right animation applies to this exit.
	 */
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt a request in progress, and a cancelled AsyncTask does not run
		// onPostExecute, so it never touches the views of a destroyed activity.
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the length is checked here: anything other than exactly four characters, including
		// empty input, shows a hint and sends nothing.
		if (inputView.getText().toString().length() != 4) {
			Util.showToast(this, R.string.verification_code_validation_hint);
		} else {
			progressFragment = new ProgressFragment();
			Bundle bundle = new Bundle();
			bundle.putString("message", getString(R.string.submiting));
			progressFragment.setArguments(bundle);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it whatever the
			// outcome.
			progressFragment.setCancelable(false);
			progressFragment.show(getSupportFragmentManager(), null);

			task = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					HttpURLConnection conn = null;
					// The base URL comes from preferences, with a default from Util.address, and
					// is joined directly to "sms", so a stored base must end with a path
					// separator.
					String urlString = Util
							.getPref(MyAccountActivity.this)
							.getString("com.brivitor.PRE_KEY_REGISTER_URL",
									Util.address("http://203.0.113.10:12001/reg/"));
					try {
						URL url = new URL(urlString + "sms");
						conn = (HttpURLConnection) url.openConnection();
						// Enabling output gives the request a body, which makes HttpURLConnection
						// send it as a POST.
						conn.setDoOutput(true);
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						// The device id is the username and the IMEI joined by an underscore, then
						// URL-encoded; for example, user "bob" on IMEI "35" gives "bob_35".
						String udid = URLEncoder.encode(Util
								.getPref(MyAccountActivity.this).getString(
										"username", null)
								+ "_" + Util.getIMEI(MyAccountActivity.this),
								"UTF-8");
						String code = inputView.getText().toString();
						String msgBody = "&udid=" + udid + "&code=" + code;
						conn.getOutputStream().write(msgBody.getBytes("UTF-8"));
						// Reading the status code sends the body and waits for the reply; a
						// failure to connect, a timeout after 10 seconds or any other exception
						// leads to the catch block and the null return below.
						return conn.getResponseCode();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
					// A null result tells onPostExecute that no HTTP status was received, so it
					// shows the network-failure toast.
					return null;
				}

				@Override
				protected void onPostExecute(Integer result) {
					// dismissAllowingStateLoss avoids an exception if the activity has already
					// saved its state when the reply arrives.
					progressFragment.dismissAllowingStateLoss();
					if (result == null) {
						Util.showToast(MyAccountActivity.this,
								R.string.network_failure);
					} else {
						switch (result) {
						case HttpURLConnection.HTTP_OK:
							// On 200 the not-verified flag is cleared and the status text and
							// input area are hidden, so the form cannot be submitted again.
							Util.getPref(MyAccountActivity.this).edit()
									.putBoolean("PREF_KEY_MOBILE_NOT_VERIFIED",
											false).commit();
							verificationStatusView.setVisibility(View.GONE);
							verificationContainer.setVisibility(View.GONE);
							Util.showToast(MyAccountActivity.this,
									R.string.verified);
							break;
						// 431 and 432 are server-defined statuses, shown with the wrong-code and
						// too-many-attempts messages; any other status falls through to the
						// unknown-error toast.
						case 431:
							Util.showToast(MyAccountActivity.this,
									R.string.sms_verification_fail);
							break;
						case 432:
							Util.showToast(MyAccountActivity.this,
									R.string.sms_verification_fail_too_many);
							break;
						default:
							Util.showToast(MyAccountActivity.this,
									R.string.unknown_error);
							break;
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Opens a confirmation dialog; Cancel only closes it, and every logout step runs in the
	 * positive button's listener.
	 */
	public void logout(View view) {
		new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyAccountActivity.this);
				builder.setTitle(R.string.logout)
						.setMessage(R.string.logout_hint)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.logout,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SharedPreferences pref = Util
												.getPref(getActivity());
										// The saved password and udid are removed first, so no
										// credential is left even if a later step fails.
										pref.edit().remove("password")
												.remove("udid").commit();
										// The shared LoginStore's status text is updated to a
										// fixed string.
										LoginStore
												.sharedInstance(
														MyAccountActivity.this
																.getBaseContext())
												.setStatus(
														"\u672a\u767b\u5f55");
										// The broadcast goes out only when the flag was on, so
										// receivers are told only when the feature is actually
										// being switched off.
										if (pref.getBoolean(
												"PREF_KEY_IS_OPEN_OMEN",
												false)) {
											pref.edit()
													.putBoolean(
															"PREF_KEY_IS_OPEN_OMEN",
															false).commit();

											getActivity().sendBroadcast(
													new Intent(
															"com.brivitor.ACTION_RECV_OMEN"));
										}
										if (pref.getBoolean(
												"PREF_KEY_IS_OPEN_DELAY",
												false)) {
											pref.edit()
													.putBoolean(
															"PREF_KEY_IS_OPEN_DELAY",
															false).commit();
										}
										// For SharedPreferences, putString with null has the same
										// effect as remove, so the username and password keys end
										// up deleted.
										pref.edit()
                                                .putString("username", null)
                                                .putString("password", null)
                                                .commit();

										String GUID="";
                                        String password="";
                                        PushManager.getInstance(getApplicationContext()).startService(GUID, password);
                                        // The result is set before finish() so the calling screen
                                        // receives RESULT_OK.
                                        getActivity().setResult(RESULT_OK);
										getActivity().finish();
									}
								});

				return builder.create();
			}
		}.show(getSupportFragmentManager(), null);
	}

}
