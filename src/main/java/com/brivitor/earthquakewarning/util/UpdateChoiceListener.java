package com.brivitor.earthquakewarning.util;

import android.content.DialogInterface;

import java.util.List;

class UpdateChoiceListener implements
		DialogInterface.OnClickListener {
	final UpdateDialogFragment dialogFragment;
	private final List packageNames;

	UpdateChoiceListener(UpdateDialogFragment dialogFragment,
			List packageNames) {
		this.dialogFragment = dialogFragment;
		this.packageNames = packageNames;
	}

	/**
	 * Records the chosen row. Row 0 clears url, so the confirm button falls back to the download
	 * URL and treats it as direct download.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogFragment.index = which;
		if (dialogFragment.index > 0) {
			String s = (String) packageNames.get(dialogFragment.index);
			dialogFragment.url = s;
		} else {
			dialogFragment.url = null;
		}
	}
}
