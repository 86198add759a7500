/*
 * Restores any saved username and password into the shared LoginStore, then either goes straight
 * to MainTabActivity when the launch-page flag is set or shows a first-run sequence of fragments
 * in R.id.container. The public View handlers next, agree, disagree and enter move through that
 * sequence, and each page is added on top of the previous one rather than replacing it. The enter
 * path shows two dialogs in turn. Acknowledging the second one records the flag, seeds default
 * alert items if the store is empty, stores a first-start time and adds the login fragment. A
 * RESULT_OK from a started activity also moves on to MainTabActivity.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.fragment.LaunchPageOne;
import com.brivitor.earthquakewarning.fragment.LaunchPageThree;
import com.brivitor.earthquakewarning.fragment.LaunchPageTwo;
import com.brivitor.earthquakewarning.fragment.LoginLaunchFragment;
import com.brivitor.earthquakewarning.util.PackageData;
import com.brivitor.earthquakewarning.util.Util;

import java.util.List;

public class LaunchActivity extends SherlockFragmentActivity
{
	/**
	 * Time in milliseconds of the last enter tap. It starts at 0, so the first tap always passes
	 * the one-second check.
	 */
	long lastClick;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Credentials come from the Util.getPref preferences, while the launch-page flag below is
		// read from a named preferences file.
		SharedPreferences pref = Util.getPref(this);
		/**获取之前已登录信息*/
		String userName = pref.getString("username", null);
		String userPwd = pref.getString("password", null);
		LoginStore loginstore = LoginStore.sharedInstance(this);
		// Both values must be present, so a username without a password counts as logged out.
		if (userName != null && userPwd != null)
		{
			loginstore.setUserInfo(userName, userPwd);
			loginstore.setStatus("已登录");
		}
		else
		{
			loginstore.setStatus("未登录");
		}
		
		// Defaults to false, so a fresh install with no stored flag shows the launch pages.
		boolean isShowedLaunchPage = getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", MODE_PRIVATE).getBoolean("PREF_KEY_SHOW_LAUNCH_PAGE", false);
		if (isShowedLaunchPage)
		{
			startActivity(new Intent(this, MainTabActivity.class));
			finish();
			// The return stops the rest of onCreate from running on an activity that is already
			// finishing.
			return;
		} else {//首次启动
			setContentView(R.layout.activity_launch);
			getSupportActionBar().hide();
			Fragment fragment = new LaunchPageOne();
			// On recreation the fragment manager restores the fragments it already holds, so
			// adding again would stack a duplicate first page.
			if (savedInstanceState == null)
			{
				getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
			}
		}
	}

	
	/**进入功能之一*/
	public void agree(View v)
	{
		Fragment fragment = new LaunchPageThree();
		// The fragment is added, not replaced, so earlier pages remain in the container beneath
		// it.
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
	}

	/**进入功能之二*/
	public void enter(View v)
	{
		// Taps are debounced. Taps at 1500 ms and 2200 ms are 700 ms apart, so the second is
		// ignored. lastClick is still updated on ignored taps, so steady rapid tapping keeps being
		// ignored until there is a one-second pause.
		if ((System.currentTimeMillis() - lastClick) > 1000)
		{
			showTrustHint();
		}
		lastClick = System.currentTimeMillis();
	}
	
	private void showTrustHint()
	{
		// Its positive button chains into showPrompt, so the two hints always appear in this
		// order.
		final SherlockDialogFragment df = new SherlockDialogFragment()
		{
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The string is passed through Html.fromHtml, so markup in the resource is
				// rendered rather than shown literally.
				String hint = getResources().getString(R.string.trust_hint_one);
				
				builder.setTitle(R.string.mention).setMessage(Html.fromHtml(hint))
					.setPositiveButton(R.string.i_knew, new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showPrompt();
						}
					});
				return builder.create();
			}

		};
		df.show(getSupportFragmentManager(), null);
	}

	private void showPrompt()
	{
		SherlockDialogFragment df = new SherlockDialogFragment()
		{
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle(R.string.mention).setMessage(R.string.trust_hint_two)
					.setPositiveButton(R.string.i_knew, new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Setting the flag here, and not earlier, means a user who leaves
							// before acknowledging this dialog sees the launch pages again.
							Util.getPref(LaunchActivity.this)
								.edit().putBoolean("PREF_KEY_SHOW_LAUNCH_PAGE", true).commit();
							/**设置默认数据*/
							List<AlertItem> items = AlertItemStore.sharedInstance(getActivity()).getItems();
							// Default data is only written into an empty store, so any alert items
							// already stored are left as they are.
							if(items.isEmpty())
							{
								new PackageData(LaunchActivity.this).setDefaultData();
							}
							// The first-start time comes from Util.getCalibratedTime rather than
							// directly from the system clock.
							Util.getPref(LaunchActivity.this).edit().putLong("PREF_KEY_FIRST_START_TIME",
									Util.getCalibratedTime(LaunchActivity.this)).commit();
							
							LoginLaunchFragment f1 = new LoginLaunchFragment();
							getSupportFragmentManager().beginTransaction().add(R.id.container, f1).commit();
						}
					});
				return builder.create();
			}

		};
		df.show(getSupportFragmentManager(), null);
	}
	
	/**不同意免责条款*/
	public void disagree(View v)
	{
		SherlockDialogFragment diag = new SherlockDialogFragment(){
			
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The cancel button has a null listener and only dismisses the dialog. The OK
				// button finishes the activity.
				builder.setTitle("免责条款").setMessage("您未同意免责条款，程序将退出。您确定退出吗？")
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
				AlertDialog alert = builder.create();
				return alert;
			}
		};
		diag.show(getSupportFragmentManager(), null);
	}


	public void next(View v)
	{
		Fragment fragment = new LaunchPageTwo();
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any started activity that returns RESULT_OK leads to
		// MainTabActivity.
		if(resultCode == RESULT_OK)
		{
			startActivity(new Intent(this,MainTabActivity.class));
			finish();
		}
	}

}
