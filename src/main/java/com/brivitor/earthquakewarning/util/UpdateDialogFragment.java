/*
 * Builds a single-choice dialog of update sources, with OK and cancel buttons. Its package-private
 * fields url, it, uri and index are shared state: UpdateChoiceListener writes index and url when a
 * row is tapped, and UpdateConfirmListener reads them on OK. Row 0 means direct download. Any
 * other row maps by the same index into packageNames, so that list must line up with items.
 */
package com.brivitor.earthquakewarning.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivitor.earthquakewarning.R;

import java.util.List;

class UpdateDialogFragment extends SherlockDialogFragment {
	private final Context context;
	private final CharSequence[] items;
	private final List packageNames;
	private final String urlString;
	private final boolean isFinish;
	String url = null;
	/**
	 * One view Intent is created per fragment and reused by the confirm listener for every click.
	 */
	Intent it = new Intent(Intent.ACTION_VIEW);
	/**
	 * Market details URI for this app's package, attached only when a store row is chosen.
	 */
	Uri uri = Uri
			.parse("market://details?id=com.brivitor.earthquakewarning");
	/**
	 * Passed as the checked row when the dialog is built, so row 0 starts selected and a later
	 * rebuild keeps the last tapped row.
	 */
	int index = 0;
	
	UpdateDialogFragment(Context context, CharSequence[] items,
			List packageNames, String urlString, boolean isFinish) {
		this.context = context;
		this.items = items;
		this.packageNames = packageNames;
		this.urlString = urlString;
		this.isFinish = isFinish;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.choice_update))
				.setSingleChoiceItems(items, index,
						new UpdateChoiceListener(this, packageNames))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(
						R.string.ok,
						new UpdateConfirmListener(this, urlString, context,
								isFinish));
		return builder.create();
	}
}
