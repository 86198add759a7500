/*
 * Lets the user edit a message and share it to a service picked by the integer extra
 * bundle_key_open. submit reads the text and adds the stored latitude and longitude. Type 1 runs a
 * Sina runnable on a new thread, type 2 calls Tencent's shareToQQ from a worker thread, and types
 * 6 and 8 go through initWX to send a WeChat text request. Results come back by three routes: the
 * com.open.share.send broadcast (its receiver is registered in onCreate and unregistered in
 * onDestroy), the onResp callback for WeChat, and response(), which dismisses the progress dialog.
 */
package com.brivitor.earthquakewarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.fragment.ProgressFragment;
import com.brivitor.earthquakewarning.util.Util;
import com.open.share.ContextMgr;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.sina.SinaShareImpl;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareMessageActivity extends SherlockFragmentActivity implements TextWatcher, IOpenResponse,
		IWXAPIEventHandler {

	/**
	 * The button's label comes from the SHARE_TO_TYPE extra and the editable text from
	 * share_message_content.
	 */
	private Button shareBtn;
	private EditText shareView;
	private Tencent mTencent;

	/**
	 * Created lazily by showProgressFragment and reused on later shares; submit dismisses it right
	 * away for types 2, 6 and 8, and response() dismisses it otherwise.
	 */
	private ProgressFragment progressFragment;

	/**
	 * Null until the first initWX call, which creates and registers a new instance every time.
	 */
	private IWXAPI api;
	/**
	 * initWX compares getWXAppSupportAPI with this value, and only for type 8; a lower value gets
	 * a toast instead of a send.
	 */
	static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Built during field setup on the thread that creates the activity, so runnables that
	 * showResult posts run on that thread's looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Hands the QQ parameters from submit to shareThread; it must be set before the worker starts.
	 */
	Bundle shareParams = null;

	Handler shareHandler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Runs on a new Thread started by submit: it shares to QQ with shareParams, then sends an
	 * empty message to shareHandler.
	 */
	Runnable shareThread = new Runnable() {
		@Override
		public void run() {
			doShareToQQ(shareParams);
			Message msg = shareHandler.obtainMessage();
			shareHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_share);

		changeActionBarStyle();

		shareBtn = (Button) findViewById(R.id.button_share);
		// getExtras() returns null when the intent has no extras, so this activity must be
		// launched with them.
		shareBtn.setText(getIntent().getExtras().getString("SHARE_TO_TYPE"));
		shareView = (EditText) findViewById(R.id.share_message);
		shareView.setText(getIntent().getExtras().getString("share_message_content"));

		ContextMgr.setContext(this);

		// doShareToQQ uses this instance.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

		// Must run after onCreate's setup, because onDestroy unregisters the receiver it
		// registers.
		initData();

	}

	/**
	 * Swaps in the custom title layout, shows its back button and sets the share_content title.
	 */
	private void changeActionBarStyle() {
		View view = LayoutInflater.from(this).inflate(R.layout.title, null);
		getSupportActionBar().setCustomView(view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setText(R.string.share_content);
	}

	public void back(View v) {
		finish();
		// Called after finish() so the slide-right transition applies to this exit.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	private void initData() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.open.share.send");
		// onDestroy unregisters this receiver.
		registerReceiver(sendResultReceiver, intentFilter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item finishes without back's slide animation.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(sendResultReceiver);
		super.onDestroy();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Empty text only shows the invalid-share toast. For example, text "hi" with type 6 goes
	 * through initWX("hi", 6), which sends to a WeChat session and then finishes.
	 */
	public void submit(View view) {
		String text = shareView.getText().toString();
		if (text.length() > 0) {
			showProgressFragment();

			// A value other than 1, 2, 6 or 8 matches no case, and nothing is sent.
			final int type = getIntent().getExtras().getInt("bundle_key_open");

			Bundle data = new Bundle();
			data.putString("bundle_key_text", text);
			// Both coordinates are stored as floats and passed on as strings; if the keys are
			// missing, each becomes "0.0".
			data.putString("bundle_key_latitude",
					String.valueOf(getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE)
							.getFloat("lat", 0.0f)));
			data.putString("bundle_key_longitude",
					String.valueOf(getSharedPreferences("com.brivitor.earthquakewarning.sharedPreferences", Context.MODE_PRIVATE)
							.getFloat("long", 0.0f)));
			// 1: Sina Weibo, 2: QQ, 6: WeChat session, 8: WeChat timeline
			switch (type) {
			case 1: {
				SinaShareImpl sinaShareImpl = new SinaShareImpl();
				// shareStatus's return value is passed to new Thread, so the share runs off the UI
				// thread.
				new Thread(sinaShareImpl.shareStatus(data, this, null)).start();
			}
				break;
			case 2: {
				Bundle params = getShareBundle();
				if (params != null) {
					// Assigned before start() because the runnable reads the field, not a
					// parameter.
					shareParams = params;
					Thread shareThread = new Thread(this.shareThread);
					shareThread.start();
				}
				progressFragment.dismissAllowingStateLoss();
			}
				break;
			case 6:
				initWX(text, 6);
				progressFragment.dismissAllowingStateLoss();
				break;
			case 8:
				initWX(text, 8);
				progressFragment.dismissAllowingStateLoss();
				break;
			}
		} else {
			Util.showToast(this, getString(R.string.share_invalid_hint));
		}
	}

	private Bundle getShareBundle() {
		Bundle params = new Bundle();
		params.putInt("req_type", 0);
		params.putString("title", "地震预警");
		// Rereads the text from the view instead of using submit's data bundle.
		params.putString("summary", shareView.getText().toString());
		params.putString("targetUrl", "http://www.quakealert.example/download");
		return params;
	}

	/**
	 * Each callback of the anonymous listener goes to showResult with a tag that names the
	 * outcome.
	 */
	private void doShareToQQ(final Bundle params) {
		mTencent.shareToQQ(ShareMessageActivity.this, params, new BaseUiListener() {
			@Override
			protected void doComplete(Object values) {
				showResult("shareToQQ:", "onComplete");
			}

			@Override
			public void onError(UiError e) {
				showResult("shareToQQ:", "onError code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:"
						+ e.errorDetail);
			}

			@Override
			public void onCancel() {
				showResult("shareToQQ", "onCancel");
			}
		});
	}

	private void showResult(final String base, final String msg) {
		// Posts to mHandler so that any UI work in the runnable runs on the activity's looper
		// thread, not on the caller's thread.
		ShareMessageActivity.this.mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * onComplete hands off to the overridable doComplete hook; onError and onCancel give default
	 * showResult messages, which doShareToQQ overrides.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete(response);
		}

		protected void doComplete(Object values) {

		}

		@Override
		public void onError(UiError e) {
			showResult("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			showResult("onCancel", "");

		}

	}

	/**
	 * Checks in order: registration, then that WeChat is installed, then (for num 8 only) the
	 * supported API version. Each failure shows a toast and leaves the activity open.
	 */
	public void initWX(String text, int num) {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

		if (!api.registerApp("YOUR_WX_APP_ID"))
			Toast.makeText(this, "注册失败", Toast.LENGTH_LONG).show();
		else if (!api.isWXAppInstalled())
			Toast.makeText(this, "未安装微信", Toast.LENGTH_LONG).show();
		else {

			// Hands the launching intent to the API with this activity as handler, so onReq and
			// onResp can receive callbacks.
			api.handleIntent(getIntent(), this);
			if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION && num == 8) {
				Toast.makeText(this, "当前微信版本不支持分享到朋友圈", Toast.LENGTH_LONG).show();
			} else
				sendToWX(text, num);
		}
	}

	/**
	 * num 6 targets a chat session and any other value targets the timeline. The activity finishes
	 * whether or not sendReq succeeded.
	 */
	private void sendToWX(String text, int num) {
		WXTextObject wxObj = new WXTextObject();
		wxObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = wxObj;
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Builds a transaction ID from the prefix "text" plus the calibrated time.
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = num == 6 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		boolean isSent = api.sendReq(req);
		if (!isSent) {
			Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
		}
		finish();
	}

	private String buildTransaction(String str_text) {
		// A null prefix gives the time alone.
		if (str_text == null) {
			return String.valueOf(Util.getCalibratedTime(this));
		}
		return str_text + Util.getCalibratedTime(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls see this intent; handleIntent then sends any
		// WeChat callback to onReq or onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			break;
		}
	}

	private BroadcastReceiver sendResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.open.share.send".equals(action)) {
				Bundle data = intent.getExtras();
				// Result 0 means success: a toast, then finish. Any other value shows the failure
				// text with bundle_key_err (or -1 if that key is absent) and keeps the screen
				// open.
				if (data.getInt("bundle_key_ret") == 0) {
					// 分享成功
					Util.showToast(ShareMessageActivity.this, getString(R.string.share_success));
					finish();
				} else {
					// 分享失败
					Util.showToast(ShareMessageActivity.this, String.format("%s，errcode：%d",
							getString(R.string.share_fail), data.getInt("bundle_key_err", -1)));
				}
			}

		}
	};

	private void showProgressFragment() {
		// Built once with the sharing message and made non-cancelable; every call shows the same
		// instance again.
		if (progressFragment == null) {
			Bundle bundle = new Bundle();
			bundle.putString("message", getString(R.string.sharing));
			progressFragment = new ProgressFragment();
			progressFragment.setArguments(bundle);
			progressFragment.setCancelable(false);
		}
		progressFragment.show(getSupportFragmentManager(), null);
	}

	@Override
	public void onResp(BaseResp resp) {
		int result = 0;

		// Maps the WeChat error code to a string resource; codes not listed here fall to
		// errcode_unknown.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean response(int token, Object obj) {
		// Returns false after dismissing the progress dialog.
		progressFragment.dismissAllowingStateLoss();
		return false;
	}
}
