/*
 * Hosts a registration flow as fragments in one container. An intent extra chooses between
 * starting at the find-password step and the first registration step. It also holds a cookie and
 * username that code in the container can read and set through its accessors.
 */
package com.brivitor.earthquakewarning.activity;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.fragment.StepOneFragment;
import com.brivitor.earthquakewarning.fragment.StepZeroFragment;

public class RegisterActivity extends SherlockFragmentActivity {

	public static final String REGISTER_BASE_URL = "http://203.0.113.10:12001/reg/";
	
	private String cookie;
	private String username;
	 
	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_old);
		
		// The restored step is already in the container.
		if(savedInstanceState != null){
			return;
		}
		// equals is called on the constant, so a missing extra or any value other than the
		// find-password action, ACTION_REGISTER included, starts StepZeroFragment.
		if(ACTION_FIND_PASSWORD.equals(getIntent().getStringExtra(EXTRA_KEY_ACTION))){
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, new StepOneFragment())
				.commit();
		}else{
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, new StepZeroFragment())
				.commit();
		}
		
	}

	public static final String EXTRA_KEY_ACTION = "com.brivitor.earthquakewarning.RegisterActivity.action";
	public static final String ACTION_REGISTER = "reg";
	public static final String ACTION_FIND_PASSWORD = "fpw";
	
	/**
	 * Delegates to onBackPressed, so a step on the back stack is popped before the activity
	 * closes.
	 */
	public void back(View v){
		onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		     case android.R.id.home:
		    	 onBackPressed();
		    	 return true;
		  }
		  return super.onOptionsItemSelected(item);
	}

}
