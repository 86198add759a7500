/*
 * Base activity in which the action-bar home item finishes the screen; any other item goes to the
 * default handling.
 */
package com.brivitor.earthquakewarning.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class BaseFragmentActivity extends SherlockFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
}
