/*
 * Loads saved credentials from the named preferences file into LoginStore, marking the status as
 * logged in only when both are present. It then shows a LoginFragment under a custom action bar
 * that has a visible back button. A RESULT_OK from any started activity closes this screen.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.LoginStore;
import com.brivitor.earthquakewarning.fragment.LoginFragment;

public class LoginActivity extends SherlockFragmentActivity
{
	static Runnable runnable;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike LaunchActivity, credentials are read here from the named preferences file rather
		// than through Util.getPref.
		String userName = getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", MODE_PRIVATE).getString("username", null);
		String userPwd = getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", MODE_PRIVATE).getString("password", null);
		LoginStore loginstore = LoginStore.sharedInstance(this);
		if (userName != null && userPwd != null)
		{
			loginstore.setUserInfo(userName, userPwd);
			loginstore.setStatus("已登录");
		}
		else
		{
			loginstore.setStatus("未登录");
		}
		setContentView(R.layout.activity_login_old);
		changeActionBarStyle();
		LoginFragment fragment = new LoginFragment();
		Bundle bundle = new Bundle();
		// The argument is set to false here, while the launch flow adds LoginLaunchFragment
		// instead.
		bundle.putBoolean("isFromLaunch", false);
		fragment.setArguments(bundle);
		// After recreation the restored fragment is reused. The new instance built above is simply
		// discarded.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}
	/**
	 * btn_back and actionbar_title are found through findViewById, so setCustomView must run first
	 * for those lookups to succeed.
	 */
	private void changeActionBarStyle()
	{
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.login);
	}
	

	public void back(View v)
	{
		finish();
		// Applies the slide-right animations to this exit. It must follow finish to affect the
		// closing transition.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. Only RESULT_OK closes the screen, and other results leave
		// it open.
		if(resultCode == RESULT_OK)
		{
			finish();
		}
	}
	
	
}
