package com.brivitor.earthquakewarning.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * 进度对话框，显示参数"message"的文字。
 */
public class ProgressFragment extends SherlockDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getArguments() == null ? null : getArguments().getString("message"));
		return dialog;
	}
}
