/*
 * Shows the app's version label and company details, and lets the user check for an update against
 * values kept in the shared preferences from Util.getPref. onCreate fills the screen and replaces
 * the action bar with a custom title bar. checkForUpdates compares the installed version name with
 * the stored received one. When they differ, it shows a dialog whose upgrade button passes the
 * stored upgrade link to Util.showUpdateMethods, but only if a link exists and the device is
 * connected. back() and the action-bar home item both close the screen.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

public class AboutActivity extends SherlockFragmentActivity {

	public static final int RESULT_CODE_UPDATE_FOUND = 1;
	public static final int RESULT_CODE_NO_UPDATE_FOUND = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_old);
		changeActionBarStyle();

		SharedPreferences pref = Util.getPref(this);
		boolean isOmen = pref.getBoolean("PREF_KEY_IS_OPEN_OMEN", false);
		boolean isDelay = pref.getBoolean("PREF_KEY_IS_OPEN_DELAY", false);

		// The prefix depends on two switches: with omen and delay both off it is
		// version_number_one, and with either one on it is version_number_two.
		String verson;
		if (! isOmen && !isDelay) {
			verson = getString(R.string.version_number_one);
		}
		else {
			verson = getString(R.string.version_number_two);
		}
		// The label is the prefix joined directly to the installed versionName; if the package
		// lookup throws, the label keeps its layout text.
		try {
			((TextView)findViewById(R.id.version)).setText( verson + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		TextView company = (TextView)findViewById(R.id.company_info);
		// The company text is parsed as HTML, and LinkMovementMethod makes the links inside it
		// tappable.
		company.setText(Html.fromHtml(getString(R.string.company_info)));
		company.setMovementMethod(LinkMovementMethod.getInstance());
		
		Util.getPref(AboutActivity.this).getString("signature", null);
	}

	/**
	 * Swaps in the shared title layout and hides the home icon and default title, so the layout's
	 * own back button and title view stand in for them.
	 */
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.actionbar_title)).setText(R.string.about_earthquake_warning);
	}

	/**
	 * Takes a View so it fits a layout click handler; the slide-right animation is set after
	 * finish() so it applies to this exit.
	 */
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void checkForUpdates(View view) {
		try {
			String localVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// With no received version stored, this falls back to the local name, so
			// versionCompared is given two equal names.
			String recvVersionName = Util.getPref(this).getString("PREF_KEY_RECV_VERSION", localVersionName);

			// A true result only shows the no-update toast; any other result opens the upgrade
			// dialog.
			if (Util.versionCompared(recvVersionName, localVersionName)) {
				Util.showToast(this, getString(R.string.no_update_found));
			}
			else {
				DialogFragment dialog = new DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.app_name))
						.setMessage(Html.fromHtml(getString(R.string.update_found_ask_update_now)))
						.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismiss();
							}
						})
						.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The link is read when the button is tapped, not when the dialog
								// is built; without a link or a connection, the network-failure
								// toast is shown instead.
								String recvUpgradeLink = Util.getPref(getActivity()).getString("PREF_KEY_UPGRADE_LINK", null);
								
								if (recvUpgradeLink != null && Util.isConnected(getActivity())) {
									Util.showUpdateMethods(getActivity(), recvUpgradeLink, false);
								}
								else {
									Util.showToast(getActivity(), getString(R.string.network_failure_retry_later), 0);
								}
								dismiss();
							}
						});
						return builder.create();
					}

				};
				dialog.show(getSupportFragmentManager(), null);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
