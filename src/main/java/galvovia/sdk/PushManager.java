package galvovia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送SDK入口：保存账号密码（Connection认证时读取），启动推送工作线程；再次调用则以新账号重连。
 */
public class PushManager {
	private static PushManager instance_;
	private final Context context_;
	private final SharedPreferences pref_;
	private WorkThread workThread_;

	private PushManager(Context context) {
		context_ = context.getApplicationContext();
		pref_ = context_.getSharedPreferences(Connection.tag, 0);
	}

	public static synchronized PushManager getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new PushManager(context);
		}
		return instance_;
	}

	public synchronized void startService(String guid, String password) {
		pref_.edit().putString("guid", guid).putString("password", password).commit();
		if (workThread_ != null) {
			workThread_.destroyThread();
		}
		workThread_ = new WorkThread(context_);
		workThread_.start();
	}
}
