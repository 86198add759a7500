/*
 * Abstract AsyncTask base that shows a non-cancelable progress dialog before the subclass's
 * doInBackground runs. When the work completes, it dismisses the dialog and finishes the given
 * ActionMode. context must be a FragmentActivity because of the cast, and mode must be non-null.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.ActionMode;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.fragment.ProgressFragment;

public abstract class ProgressTask extends AsyncTask<Void, Void, String> {
	private Context context = null;
	private ProgressFragment progressFragment;
	private ActionMode mode;

	public ProgressTask(Context context, ActionMode mode) {
		this.context = context;
		this.mode = mode;
	}

	@Override
	protected void onPreExecute() {
		// The fragment is built once per task and reused if onPreExecute runs again.
		if (progressFragment == null) {
			Bundle args = new Bundle();
			args.putString("message", context.getString(R.string.processing));
			progressFragment = new ProgressFragment();
			progressFragment.setArguments(args);
			// Non-cancelable, so back or an outside tap cannot close it before the work completes.
			progressFragment.setCancelable(false);
		}
		progressFragment.show(((FragmentActivity) context)
				.getSupportFragmentManager(), null);
	}

	@Override
	protected void onPostExecute(String result) {
		// Dismissing while allowing state loss avoids an IllegalStateException if the activity
		// saved its state during the background work.
		progressFragment.dismissAllowingStateLoss();
		mode.finish();
	}

}
