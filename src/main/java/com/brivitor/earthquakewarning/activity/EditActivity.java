/*
 * Shows the text passed in the "content" extra in an editable field and replaces the system
 * text-selection menu with its own dialog. The dialog offers copy, plus paste when the clipboard
 * holds text. On API 14 and up, starting a selection action mode opens that dialog instead; the
 * back button finishes with a slide animation.
 */
package com.brivitor.earthquakewarning.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivitor.earthquakewarning.R;

public class EditActivity extends SherlockFragmentActivity {
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		changeActionBarStyle();
		initEditText();
	}

	private void initEditText() {
		String content = getIntent().getStringExtra("content");
		editText = (EditText) findViewById(R.id.content);
		editText.setText(content);
		
		// Places the cursor after the last character of the passed text.
		editText.setSelection( content.length());
		// Android 4.0 and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

				@Override
				public void onDestroyActionMode(ActionMode mode) {

				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Returning false from onCreateActionMode cancels the system action mode, so
					// only the dialog opened by setCustomEditor appears.
					setCustomEditor();
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
			});
		}
	}

	/**
	 * Item order matters: onClick treats index 0 as copy and index 1 as paste, and items2 leaves
	 * paste out.
	 */
	private CharSequence[] items1 = { "复制信息", "粘贴" };
	private CharSequence[] items2 = { "复制信息" };

	private void setCustomEditor() {
		final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence[] temp;
		if (cm.hasText()) {
			temp = items1;
		} else {
			temp = items2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.editor).setItems(temp,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Copy takes the whole field's text, not just the selection; paste
								// inserts the clipboard text at the selection start without
								// replacing any selected text.
								switch (which) {
								case 0:
									cm.setText(editText.getText().toString());
									break;
								case 1:
									int index = editText.getSelectionStart();
									editText.getText().insert(index,cm.getText());
									break;
								}
							}
						}).show();
	}
	
	private void changeActionBarStyle() {
		getSupportActionBar().setCustomView(LayoutInflater.from(this).inflate(R.layout.title, null));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.editor);
	}

	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
