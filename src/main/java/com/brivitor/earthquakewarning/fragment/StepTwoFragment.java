/*
 * Runs the registration step where the user types the 4-digit SMS code. Setup wires the views and
 * starts a one-second RepeateTask countdown, which posts messages to a main-thread Handler that
 * rewrites the get-code button. Submitting posts the code to the register URL plus "sms", using
 * the session cookie from RegisterActivity; a 200 replaces this screen with StepThreeFragment.
 * Get-code posts the phone number, device id, captcha and action to the register URL plus
 * "captcha", then restarts the countdown. The interval and timer fields are shared by the timer
 * thread and the UI thread, and onDestroy stops both tasks and the timer.
 */
package com.brivitor.earthquakewarning.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.RegisterActivity;
import com.brivitor.earthquakewarning.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册过程的第二个界面，输入验证码
 * 
 */
public class StepTwoFragment extends SherlockFragment implements View.OnClickListener {
	/**请求发送的时间间隔*/
	private final int SECONDS = 60;
	/**验证码输入框*/
	private EditText input;
	/**提示文字*/
	private TextView hint;
	/**下一步*/
	private Button button;
	private Button btnGetCode;
	/**倒计时剩余秒数*/
	private int interval;
	/**上一步传入的参数*/
	private Bundle bundle;
	private AsyncTask<Void, Void, Integer> task;
	private AsyncTask<Void, Void, Integer> codeTask;
	/**是否由于输入错误太多次而导致失败*/
	private boolean failedTooManyTimes;
	private Handler handler;
	private Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register_step_two, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		changeActionBarStyle();
		//设置验证码输入文本框及软键盘的样式
		input = (EditText) getView().findViewById(R.id.verification_code);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		//设置提示文字
		hint = (TextView) getView().findViewById(R.id.tv_hint);
		hint.setText(getString(R.string.get_code_hint_one) 
				+ ((RegisterActivity)getActivity()).getUsername() 
				+ getString(R.string.get_code_hint_two));
		//下一步
		button = (Button) getView().findViewById(R.id.button_submit);
		button.setOnClickListener(this);
		//获取验证码
		btnGetCode = (Button) getView().findViewById(R.id.get_code);
		btnGetCode.setOnClickListener(this);
		//跳过验证码
		if("fpw".equals(getActivity().getIntent()
				.getStringExtra("com.brivitor.earthquakewarning.RegisterActivity.action"))){
			getView().findViewById(R.id.button_skip).setVisibility(View.GONE);
			getView().findViewById(R.id.skip_verification_hint).setVisibility(View.GONE);
		}else{
			getView().findViewById(R.id.button_skip).setOnClickListener(this);
		}
		
		// The countdown starts at SECONDS (60); the first tick runs at once and drops it to 59.
		interval = SECONDS;
		
		// The Handler is built on the main thread, so handleMessage runs there; the timer thread
		// only sends message codes and never touches views itself. Code 1 shows the seconds left,
		// and code 2 restores the enabled look.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//更新剩余时间
				case 1:
					btnGetCode.setText(getString(R.string.get_code)+"("+interval+")");
					break;
				//剩余时间为0
				case 2:
					btnGetCode.setBackgroundResource(R.drawable.btn_bg);
					btnGetCode.setTextColor(getResources().getColor(R.color.White));
					btnGetCode.setText(R.string.get_code);
					btnGetCode.setEnabled(true);
					break;
				default:
					break;
				}
			}
		};
		timer = new Timer();
		// Zero delay and a 1000 ms period, so the label shows 59 at once and then counts down once
		// a second.
		timer.schedule(new RepeateTask(), 0, 1000);
		// Holds the "captcha" and "isRegister" values that reSendCodeRequest puts into its request
		// body.
		bundle = getArguments();
	}

	/**
	 * 设置ActionBar的样式
	 */
	private void changeActionBarStyle() {
		getSherlockActivity().getSupportActionBar().setCustomView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.title, null));
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSherlockActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView)getSherlockActivity().findViewById(R.id.actionbar_title)).setText(R.string.verify_mobile);
		
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			getSherlockActivity().getSupportActionBar().setTitle(R.string.verify_mobile);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//提交验证码
		case R.id.button_submit:
			// Only exactly 4 characters goes on to the server; any other length just shows the
			// validation hint.
			if(input.getText().length() == 4){
				// Once the server has answered 432, every later submit stops here and sends
				// nothing.
				if(failedTooManyTimes){
					Util.showToast(getActivity(), getString(R.string.sms_verification_fail_too_many));
					return;
				}
				// Disabled until onPostExecute turns it back on, so one tap sends only one
				// request.
				v.setEnabled(false);
				button.setText(getString(R.string.submiting));
				task = new AsyncTask<Void, Void, Integer>(){
					@Override
					protected Integer doInBackground(Void... params) {
						HttpURLConnection conn = null;
						// The base URL comes from preferences, falling back to Util.address(...);
						// "sms" is appended directly, so a stored value must end with a slash.
						String urlString = Util.getPref(getActivity()).getString("com.brivitor.PRE_KEY_REGISTER_URL", Util.address("http://203.0.113.10:12001/reg/"));
						try {
							URL url = new URL(urlString+"sms");
							conn = (HttpURLConnection) url.openConnection();
							conn.setDoOutput(true);
							conn.setConnectTimeout(10000);
							conn.setReadTimeout(10000);
							String cookie = ((RegisterActivity)getActivity()).getCookie();
							// Only the text before the first ';' is sent. A cookie with no ';'
							// makes substring throw, and the catch turns that into a null result
							// and the network-failure toast.
							conn.addRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(";")));
							String verificationCode = input.getText().toString();
							// The body is the raw form "code=NNNN", with no URL encoding.
							conn.getOutputStream().write(("code="+verificationCode).getBytes("UTF-8"));
							// getResponseCode sends the request and waits for the answer; error
							// statuses such as 431 come back as plain numbers, not exceptions.
							return conn.getResponseCode();
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							if(conn != null)
								conn.disconnect();
						}
						// Null stands for any exception, including a timeout after 10 s.
						return null;
					}
					protected void onPostExecute(Integer result) {
						button.setEnabled(true);
						button.setText(getString(R.string.submit));
						// Null is checked first because the switch below unboxes the Integer.
						if(result == null){
							Util.showToast(getActivity(), getString(R.string.network_failure));
						}else{
							switch(result){
							case 200:
								//跳转到第三个界面
								FragmentTransaction trx = getSherlockActivity().getSupportFragmentManager().beginTransaction();
								// Add and remove happen in one transaction with no back stack, so
								// Back does not return to this step.
								trx.add(R.id.container, new StepThreeFragment());
								trx.remove(StepTwoFragment.this);
								trx.commit();
								break;
							case 420:
								Util.showToast(getActivity(), getString(R.string.session_expired));
								break;
							case 431:
								Util.showToast(getActivity(), getString(R.string.sms_verification_fail));
								break;
							case 432:
								failedTooManyTimes = true;
								Util.showToast(getActivity(), getString(R.string.sms_verification_fail_too_many));
								break;
							default:
								Util.showToast(getActivity(), getString(R.string.unknown_error));
								break;
							}
						}
					};
				}.execute();
			}else{
				//验证码长度不正确
				Util.showToast(getActivity(), getString(R.string.verification_code_validation_hint));
			}
			break;
		//获取验证码
		case R.id.get_code:
			reSendCodeRequest();
			break;
		// This is reached only by the skip button, the one other view given this listener, and
		// only when the action extra is not "fpw". Hiding this fragment and using the back stack
		// lets Back bring it back with the typed code kept.
		default:
			//跳过验证码直接进入第三个界面
			getSherlockActivity().getSupportFragmentManager()
				.beginTransaction()
				.hide(StepTwoFragment.this)
				.add(R.id.container, new StepThreeFragment())
				.addToBackStack(null)
				.commit();
			break;
		}
	}
	
	/**
	 * 发送获取验证码的请求
	 */
	private void reSendCodeRequest(){
		codeTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				HttpURLConnection conn = null;
				String urlString = Util.getPref(getActivity())
						.getString("com.brivitor.PRE_KEY_REGISTER_URL",
								Util.address("http://203.0.113.10:12001/reg/"));
				try {
					URL url = new URL(urlString + "captcha");
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					String cookie = ((RegisterActivity) getActivity()).getCookie();
					conn.addRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(";")));
					// 设置要传的参数
					StringBuilder sb = new StringBuilder();
					// Only the device id is URL-encoded; the phone number and captcha go in as
					// given. Example body:
					// mobile=…&udid=…&captcha=…&action=reg&version=<versionCode>.
					sb.append("mobile=")
							.append(((RegisterActivity) getActivity())
									.getUsername())
							.append("&udid=")
							.append(URLEncoder.encode(
									Util.getIMEI(getActivity()), "UTF-8"))
							.append("&captcha=")
							.append(bundle.getString("captcha"))
							.append("&action=");
					// A true "isRegister" sends action "reg"; anything else, including a missing
					// key, sends "fpwd".
					if(bundle.getBoolean("isRegister")){
						sb.append("reg").append("&version=");
					}else{
						sb.append("fpwd").append("&version=");
					}
					sb.append(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
					Log.d("sss", sb.toString());
					conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
					return conn.getResponseCode();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}
				return null;
			}

			protected void onPostExecute(Integer result) {
				if (result == null) {
					Util.showToast(getActivity(), getString(R.string.network_failure));
				} else {
					switch (result) {
					case 200:
						// 获取验证码成功
						Util.showToast(getActivity(), getString(R.string.message_sent));
						// Greys out and disables the button and shows the current interval. That
						// value is 60 here, because RepeateTask resets it whenever a countdown
						// ends.
						btnGetCode.setBackgroundResource(R.drawable.btn_bg_pressed);
						btnGetCode.setTextColor(getResources().getColor(R.color.grayWhite));
						btnGetCode.setText(getString(R.string.get_code)+"("+interval+")");
						btnGetCode.setEnabled(false);
						// A new Timer is needed because RepeateTask cancels the old one and sets
						// the field to null at zero.
						timer = new Timer();
						timer.schedule(new RepeateTask(), 0, 1000);
						break;
					case 420:
						Util.showToast(getActivity(),
								getString(R.string.session_expired));
						break;
					case 422:
						Util.showToast(getActivity(),
								getString(R.string.invalid_mobile));
						break;
					case 423:
						// 版本过旧需要升级
						Util.showToast(getActivity(), getString(R.string.version_obsolete_hint),Toast.LENGTH_LONG);
						break;
					case 426:
						Util.showToast(getActivity(), getString(R.string.captcha_fail));
						break;
					case 427:
						Util.showToast(getActivity(), getString(R.string.user_already_exists));
						break;
					case 428:
						Util.showToast(getActivity(), getString(R.string.no_such_user));
						break;
					case 429:
						Util.showToast(getActivity(), R.string.sms_error);
						break;
					case 437:
						Util.showToast(getActivity(), getString(R.string.code_request_hint));
						break;
					default:
						Util.showToast(getActivity(), getString(R.string.unknown_error));
						break;
					}
				}
			};
		}.execute();
		
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the background request, and a cancelled AsyncTask skips
		// onPostExecute, so no toast or transaction runs after the fragment is gone.
		if(task != null){
			task.cancel(true);
		}
		if(codeTask != null){
			codeTask.cancel(true);
		}
		// The field is copied first because the timer thread may set it to null between the null
		// check and cancel().
		Timer t = timer;
		if(t != null){
			t.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * 倒计时计时器
	 */
	private class RepeateTask extends TimerTask{

		@Override
		public void run() {
			
			// Trace: 2 drops to 1 and the label shows (1). On the next tick 1 is not above 1, so
			// interval resets to 60, message 2 re-enables the button, and the timer stops itself.
			if(interval > 1){
				interval -= 1;
				handler.sendEmptyMessage(1);
			}else{
				interval = SECONDS;
				handler.sendEmptyMessage(2);
				timer.cancel();
				// Cleared so onDestroy does not cancel a timer that has already stopped.
				timer = null;
			}
		}
	}
}
