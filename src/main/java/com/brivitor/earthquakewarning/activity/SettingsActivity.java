/*
 * Hosts the settings screen: onCreate places a SettingsFragment in the container, and the public
 * View handlers open child screens with slide animations or show confirmation dialogs. Child
 * screens started for result send control back through onActivityResult, which refreshes the
 * fragment so it shows the current preferences. The dialogs for restoring defaults, logging out
 * and deactivating the account change shared preferences and then refresh the fragment or close
 * the screen. Deactivation first checks the typed password, then posts to the server in an
 * AsyncTask kept in the task field, which onPause and onStop cancel.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.fragment.SettingsFragment;
import com.brivitor.earthquakewarning.service.ForegroundService;
import com.brivitor.earthquakewarning.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import galvovia.sdk.PushManager;

import org.apache.commons.io.IOUtils;

public class SettingsActivity extends SherlockFragmentActivity {

	/**
	 * Holds the deactivation request started in deactivate so onPause and onStop can cancel it; it
	 * stays null until the first attempt and is not cleared afterwards.
	 */
	private AsyncTask<Void, Void, Integer> task;
	/**
	 * Created eagerly, but on recreation onCreate replaces it with the fragment the manager
	 * restored, so the handlers refresh the instance actually on screen.
	 */
	private SettingsFragment settingsFragment = new SettingsFragment();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_old);
		changeActionBarStyle();
		// Adding the fragment only on a fresh start avoids putting a second fragment in the
		// container after recreation, because the fragment manager re-adds the old one itself.
		if(savedInstanceState == null){
			getSupportFragmentManager().beginTransaction().add(R.id.container, settingsFragment).commit();
		}else{
			settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every child screen started with startActivityForResult ends up here whatever its request
		// or result code, so the fragment re-reads its values after any of them closes.
		settingsFragment.refresh();
	}
	
	private void changeActionBarStyle(){
		// The stock home icon and title are hidden and replaced by the inflated title layout,
		// whose back button is shown and handled by back.
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.tab_more);
	}
	
	
	
	/**
	 * Overwrites each listed setting with its default; each put is committed on its own, so the
	 * writes land one at a time in this order rather than as one batch.
	 */
	private void setDefaultValues(){
		SharedPreferences pref = Util.getPref(this);
		pref.edit().putInt("magnitudeLevel", 0).commit();
		pref.edit().putInt("darkMagnitudeLevel", 2).commit();
		pref.edit().putInt("intensityLevel", 4).commit();
		pref.edit().putInt("DarkIntensityLevel", 6).commit();
		pref.edit().putInt("distanceLevel", 0).commit();
		pref.edit().putBoolean("useUserDefinedAreaEW", false).commit();
		pref.edit().putString("workAddressProvince", "四川省").commit();
		pref.edit().putString("workAddressCity", "成都市").commit();
		pref.edit().putString("workAddressDistrict", "武侯区").commit();
		pref.edit().putBoolean("PREF_KEY_IS_OPEN_ADVANCED", false).commit();
		pref.edit().putInt("PREF_KEY_ADVANCED_MAGN_LEVEL", 5).commit();
		pref.edit().putBoolean("showInBar", true).commit();
		// showInBar was just set to true, so the foreground service is started straight away to
		// match the restored setting.
		startService(new Intent(SettingsActivity.this, ForegroundService.class));
		pref.edit().putBoolean("PREF_KEY_IS_EVERY_ALERT", false).commit();
		pref.edit().putBoolean("PREF_KEY_OPEN_NETWORK_ALERT", false).commit();
		pref.edit().putInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 1).commit();
		pref.edit().putInt("cacheSize", 3).commit();
		
	}
	
	
	/**
	 * Uses the right-slide animation after finish, the reverse of the left slide used when a child
	 * screen opens.
	 */
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	/**
	 * Screens opened with plain startActivity, like this one, do not reach onActivityResult, so
	 * the fragment is not refreshed when they close.
	 */
	public void everyAlert(View view){
		startActivity(new Intent(this, EveryAlertActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void faq(View view){
		startActivity(new Intent(this, FAQActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void feedback(View view){
		startActivity(new Intent(this, FeedbackActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void guide(View view){
		startActivity(new Intent(this, PagerActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void soundSamples(View view){
		startActivity(new Intent(this, SoundSamplesActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void myAccount(View view){
		// A missing stored password is read as not logged in, so the login screen opens instead of
		// the account screen; both are started for result so the fragment refreshes on return.
		if(Util.getPref(this).getString("password", null) == null){
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
		}else{
			startActivityForResult(new Intent(this, MyAccountActivity.class), 0);
		}
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void myColleciton(View view){
		startActivity(new Intent(this, CollecitionListActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void status(View view){
		startActivity(new Intent(this, ChartActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void cacheSettings(View view){
		startActivityForResult(new Intent(this, CacheSettingsActivity.class), 0);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void receivingSettings(View view){
		startActivityForResult(new Intent(this, ReceivingSettingsActivity.class), 0);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void notification(View view){
		startActivityForResult(new Intent(this, MyNotificationActivity.class), 0);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void networkAlert(View view){
		startActivityForResult(new Intent(this, NetworkAlertActivity.class), 0);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	public void about(View view){
		startActivity(new Intent(this, AboutActivity.class));
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	public void gotoDetail(View v){
		
	}
	
	/*
	 * 恢复缺省设置
	 */
	public void restore2Default(View view){
		// The positive button is the only path that writes defaults and refreshes the fragment;
		// cancel just closes the dialog.
		new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.restore_to_default).setMessage(R.string.restore_to_default_hint)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setDefaultValues();
						settingsFragment.refresh();
					}
				});
				return builder.create();
			}
		}.show(getSupportFragmentManager(), null);
		
	}
	
	public void attention(View view){
		
		new SherlockDialogFragment() {
			
			// Stays null until an item is clicked; clicking index 0 sets it, and any other index
			// leaves it as it was.
			private String url = null;
			
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.attention))
				.setSingleChoiceItems(R.array.weibo, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							url = getString(R.string.sina_weibo);
							break;

						default:
							break;
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If the user confirms without clicking an item, the preselected first
						// entry's link is used, so the view intent is never built from a null
						// string.
						if(url == null) url = getString(R.string.sina_weibo);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				});
				return builder.create();
			}
		}.show(getSupportFragmentManager(), null);
		
		
	}
	
	/**
	 * 退出登录
	 * @param view
	 */
	public void logout(View view){
		new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.logout).setMessage(R.string.logout_hint)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing password is what myAccount checks, so after logout the account
						// button leads to the login screen.
						SharedPreferences pref = Util.getPref(getActivity());
						pref.edit().remove("password").remove("udid").commit();
						getActivity().setResult(Activity.RESULT_OK);
						//	切换到未登录状态
						settingsFragment.refresh();
						//	更新操作的状态信息
						LoginStore.sharedInstance(SettingsActivity.this.getBaseContext()).setStatus("未登录");
						//	同时修改“地震预兆”状态
						if(pref.getBoolean("PREF_KEY_IS_OPEN_OMEN", false)){
							pref.edit().putBoolean("PREF_KEY_IS_OPEN_OMEN", false).commit();
							getActivity().sendBroadcast(new Intent("com.brivitor.ACTION_RECV_OMEN"));
						}
						if(pref.getBoolean("PREF_KEY_IS_OPEN_DELAY", false)){
							pref.edit().putBoolean("PREF_KEY_IS_OPEN_DELAY", false).commit();
						}
						
						// Passing null to putString removes the key, so username and password end
						// up absent, just like the earlier remove of password.
						pref.edit().putString("username", null).putString("password", null).commit();
						
						//	以空凭据重新启动推送服务
						String GUID = "";
						String password = "";
						PushManager.getInstance(SettingsActivity.this.getApplicationContext()).startService(GUID, password);
					}
				});
				return builder.create();
			}
		}.show(getSupportFragmentManager(), null);
	}
	
	/**
	 * 注销用户
	 * @param view
	 */
	public void deactivate(View view){
		new SherlockDialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.deactivate)).setMessage(R.string.deactivate_hint)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The password field is built here and shown in a second dialog that opens
						// once the confirmation is accepted.
						final EditText et = new EditText(getActivity());
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						
						// The keyboard is requested 100 ms later, giving the new dialog time to
						// show the field before showSoftInput targets it.
						new Handler().postDelayed(new Runnable(){  
	                        public void run() {  
	                            //执行弹出软键盘的方法
	                            InputMethodManager inputManager =   
	                                    (InputMethodManager)SettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
	                            inputManager.showSoftInput(et, 0);  
	                        }  
	                    }, 100); 
						
						new AlertDialog.Builder(SettingsActivity.this).setTitle(getString(R.string.password_login_hint)).setView(et)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String input = et.getText().toString();
								String systemPassword = SettingsActivity.this.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE)
										.getString("password", null);
								// Calling equals on the typed text means a null stored password
								// just fails the match; on a mismatch an auth-failure toast is
								// shown and no request is sent.
								if(input.equals(systemPassword)){
									// The fragment's button is disabled and relabeled while the
									// request runs; it is restored only on a non-200 reply or in
									// onStop.
									settingsFragment.button.setEnabled(false);
									settingsFragment.button.setText(SettingsActivity.this.getString(R.string.deactivating));
									task = new AsyncTask<Void, Void, Integer>() {
										protected Integer doInBackground(Void... params) {
											HttpURLConnection conn = null;
											OutputStream out = null;
											// A register URL saved in preferences overrides the
											// default prefix, and "deactivate" is appended to
											// whichever prefix is used.
											String prefix = Util.getPref(SettingsActivity.this).
													getString("com.brivitor.PRE_KEY_REGISTER_URL", Util.address("http://203.0.113.10:12001/reg/"));
											try {
												URL url = new URL(prefix + "deactivate");
												conn = (HttpURLConnection) url.openConnection();
												conn.setDoOutput(true);
												conn.setConnectTimeout(10000);
												conn.setReadTimeout(10000);
												String username = SettingsActivity.this.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE)
														.getString("username", null);
												String password = SettingsActivity.this.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE)
														.getString("password", null);
												
												out = conn.getOutputStream();
												// Sends a form body with the stored username as
												// mobile and the stored password as pswd, both
												// URL-encoded as UTF-8.
												out.write(("mobile=" + URLEncoder.encode(username, "UTF-8") + "&pswd=" + URLEncoder.encode(password, "UTF-8")).getBytes());
												// getResponseCode sends the request and waits for
												// the status line, bounded by the 10 second connect
												// and read timeouts set above.
												return conn.getResponseCode();	//response: 200 success
											} catch (Exception e) {
												e.printStackTrace();
											}finally{
												if(conn != null) conn.disconnect();
												IOUtils.closeQuietly(out);
											}
											return null;
										};
										
										protected void onPostExecute(Integer result) {
											Log.d("sss", "result: " + result);
											// There are three outcomes: null means no status
											// arrived, 200 means the account was deactivated, and
											// any other code restores the button and shows a
											// failure toast.
											if(result == null){
												Util.showToast(SettingsActivity.this, SettingsActivity.this.getString(R.string.network_failure));
											}else if(result.equals(200)){
												SharedPreferences pref = SettingsActivity.this.getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE);
												// The foreground service is stopped only when the
												// bar setting is on, with true assumed when the key
												// is absent, and the setting is then removed along
												// with the credentials.
												if(pref.getBoolean("showInBar", true)){
													SettingsActivity.this.stopService(new Intent(SettingsActivity.this, ForegroundService.class));
												}
												pref.edit().remove("password").remove("udid")
												.remove("showInBar").commit();
												// RESULT_OK tells the screen that started this one
												// that the account state changed, before this screen
												// closes.
												SettingsActivity.this.setResult(Activity.RESULT_OK);
												SettingsActivity.this.finish();	//结束该窗口
											}else{
												settingsFragment.button.setText(SettingsActivity.this.getString(R.string.deactivate));
												settingsFragment.button.setEnabled(true);
												Util.showToast(SettingsActivity.this, SettingsActivity.this.getString(R.string.deactivate_fail_hint));
											}
										}
									};
									task.execute();
								}else{
									Util.showToast(SettingsActivity.this, SettingsActivity.this.getString(R.string.login_auth_failed));
								}
							}
						}).show();
					}
				});
				return builder.create();
			}
		}.show(getSupportFragmentManager(), null);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling with interrupt set may abort the network call, and a cancelled AsyncTask
		// skips onPostExecute, so no result is handled once the screen has paused.
		if(task != null) task.cancel(true);
	}
	@Override
	public void onStop() {
		if(task!=null)
		{
			task.cancel(true);
			// A cancelled task never reaches onPostExecute, so the button is reset here; otherwise
			// it would stay disabled and show the in-progress label.
			settingsFragment.button.setEnabled(true);
			settingsFragment.button.setText(getString(R.string.deactivate));
		}
		super.onStop();
	}
	
}
