/*
 * Handles the positive button of the update dialog using state shared on the UpdateDialogFragment.
 * Row 0 starts UpdateService with a download URL. Any other row opens the market page in the
 * package chosen for that row. The host activity is optionally finished afterwards.
 */
package com.brivitor.earthquakewarning.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.brivitor.earthquakewarning.service.UpdateService;

class UpdateConfirmListener implements
		DialogInterface.OnClickListener {
	final UpdateDialogFragment dialogFragment;
	private final String urlString;
	private final Context context;
	private final boolean isFinish;

	UpdateConfirmListener(UpdateDialogFragment dialogFragment,
			String urlString, Context context, boolean isFinish) {
		this.dialogFragment = dialogFragment;
		this.urlString = urlString;
		this.context = context;
		this.isFinish = isFinish;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// UpdateChoiceListener clears url for row 0, and url is also null before any row is
		// tapped, so it falls back to urlString here.
		if (dialogFragment.url == null) {
			String s = urlString;
			dialogFragment.url = s;
		}

		if (dialogFragment.index == 0) {
			String s = dialogFragment.url;
			context.startService(new Intent(context, UpdateService.class)
					.putExtra("com.brivitor.earthquakewarning.UpdateService.URL", s));
		} else {
			// The fragment's single Intent is reused, and setPackage restricts it to the package
			// name stored for the chosen row.
			dialogFragment.it.setData(dialogFragment.uri);
			dialogFragment.it.setPackage(dialogFragment.url);
			context.startActivity(dialogFragment.it);
		}

		// context must be a FragmentActivity when isFinish is true, because of the cast.
		if (isFinish) {
			((FragmentActivity) context).finish();
		}
	}
}
