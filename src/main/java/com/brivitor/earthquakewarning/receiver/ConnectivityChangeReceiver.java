/*
 * Reacts to each connectivity broadcast by passing the current connection flag to
 * ForegroundService and, when that alert is enabled, starting or stopping NetworkAlertService.
 * When connected, it also starts ReUploadDisasterDataService after a 200 ms pause.
 * PREF_KEY_LAST_STATUS stores 0 for connected and 1 for disconnected, so ACTION_NETWORK_RESUME and
 * ACTION_NETWORK_USELESS are broadcast only when the state changes between the two.
 */
package com.brivitor.earthquakewarning.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.brivitor.earthquakewarning.service.ForegroundService;
import com.brivitor.earthquakewarning.service.NetworkAlertService;
import com.brivitor.earthquakewarning.service.ReUploadDisasterDataService;
import com.brivitor.earthquakewarning.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//在接收到可用时检查是否有重传文件
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	private Logger log = LoggerFactory
			.getLogger(ConnectivityChangeReceiver.class);

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		boolean available = Util.isConnected(context);
		SharedPreferences pref = Util.getPref(context);
		// 根据设置动态控制前台服务的显示
		if (pref.getBoolean("showInBar", true)) {
			// ForegroundService is started in both states with only the isConnected extra
			// differing, and only while showInBar, which defaults to true, is on.
			if (available) {
				context.startService(new Intent(context,
						ForegroundService.class).putExtra("isConnected", true));
			} else {
				context.startService(new Intent(context,
						ForegroundService.class).putExtra("isConnected", false));
			}
		}
		// 网络状态提醒
		if (pref.getBoolean("PREF_KEY_OPEN_NETWORK_ALERT", false)) {
			if (available) {
				context.stopService(new Intent(context, NetworkAlertService.class));
			} else {
				context.startService(new Intent(context, NetworkAlertService.class));
			}
		}
		// 上次的状态信息
		int lastState = pref.getInt("PREF_KEY_LAST_STATUS", 0);
		if (available) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			String type = netInfo.getTypeName(); // 网络类型,wifi/mobile
			String subType = netInfo.getSubtypeName();// 网络子类型，从gprs->lte
			log.info(String.format("网络发生改变:可用 网络类型:%s 网络子类型:%s", type, subType));
			// 如果上次无网络
			if (lastState == 1) {
				context.sendBroadcast(new Intent("ACTION_NETWORK_RESUME"));
				pref.edit()
						.putInt("PREF_KEY_LAST_STATUS", 0)
						.commit();
			}
			// 重传离线记录文件，稍等片刻再启动
			SystemClock.sleep(200);
			// The re-upload service is started on every connected broadcast, not only after a
			// disconnection.
			context.startService(new Intent(context,
					ReUploadDisasterDataService.class));

		} else {
			log.info("网络发生改变:不可用");
			if (lastState == 0) {
				// 且刚刚收到的变化通知是不可用
				context.sendBroadcast(new Intent("ACTION_NETWORK_USELESS"));
				pref.edit()
						.putInt("PREF_KEY_LAST_STATUS", 1)
						.commit();
			}

		}
	}
}
