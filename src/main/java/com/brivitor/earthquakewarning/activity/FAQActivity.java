package com.brivitor.earthquakewarning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.fragment.FAQFragment;

/**
 * 设置里的常见问题：FAQFragment，其反馈按钮打开FeedbackActivity。
 */
public class FAQActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_old);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new FAQFragment()).commit();
		}
	}

	public void feedback(View view) {
		startActivity(new Intent(this, FeedbackActivity.class).putExtra("isFromFAQ", true));
	}
}
