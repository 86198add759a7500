package galvovia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 推送SDK入口：保存账号密码（Connection认证时读取），取位置，启动推送工作线程，定时通知发送心跳；
 * 再次调用则以新账号重连。
 */
public class PushManager {
	private final static long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000;

	private static PushManager instance_;
	private final Context context_;
	private final SharedPreferences pref_;
	private WorkThread workThread_;
	private Timer heartbeatTimer_;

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
		locate();
		if (workThread_ != null) {
			workThread_.destroyThread();
		}
		workThread_ = new WorkThread(context_);
		workThread_.start();
		if (heartbeatTimer_ == null) {
			heartbeatTimer_ = new Timer(true);
			heartbeatTimer_.schedule(new TimerTask() {
				@Override
				public void run() {
					workThread_.notifyHeartbeat();
				}
			}, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL);
		}
	}

	// 认证与心跳带上终端位置：取系统最近一次定位，经Geocoder得到省市县，存为Connection读取的键并广播
	private void locate() {
		LocationManager manager = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			List<Address> found = last == null ? null
					: new Geocoder(context_).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return;
			}
			Address address = found.get(0);
			pref_.edit().putFloat("latitude", (float) last.getLatitude())
					.putFloat("longitude", (float) last.getLongitude())
					.putString("province", text(address.getAdminArea()))
					.putString("city", text(address.getLocality()))
					.putString("county", text(address.getSubLocality()))
					.putString("township", text(address.getThoroughfare())).commit();
			context_.sendBroadcast(new Intent(Connection.tag + ".location")
					.putExtra("province", address.getAdminArea())
					.putExtra("city", address.getLocality())
					.putExtra("county", address.getSubLocality())
					.putExtra("latitude", (float) last.getLatitude())
					.putExtra("longitude", (float) last.getLongitude()));
		} catch (Exception e) {
			// 无定位权限或Geocoder不可用：沿用上次保存的位置
		}
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
