package com.example.galvovia.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.a.a.ed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;

public class WorkerThread extends Thread {
	private static SharedPreferences pref_;
	private static String guid_;
	private static Context context_;

	private static Connection connection_;
	private static final String tag = "galvovia.WorkerThread ";
	private int reconncount_ = 0;

	private static final String authIp_ = "203.0.113.10";
	private static final short authPort_ = 3017;

	private String pushSrvIp_;
	private short pushSrvPort_;

	private String backPushSrvIp_;
	private short backPushSrvPort_;

	// 认证失败广播
	private static final String authenFailture = "galvovia.service.authen.failture";
	// 接入网络错误广播
	public static final String networkaccess = "galvovia.network.access.error";

	public WorkerThread(Context c) {
		context_ = c;
		pref_ = context_.getSharedPreferences("galvovia.service",
				Context.MODE_PRIVATE);
		guid_ = pref_.getString("guid", "");

		Loger.getInstance().insertInfo("WorkerThread created");
	}

	public synchronized void QuitWorkerThread() {
		this.interrupt();
		if (connection_ != null) {
			connection_.CloseConnection();
		}
	}

	private byte[] generateAuthenRequest() {
		// 获取服务器地址request
		AddrRequ.addr_requ.Builder builder = AddrRequ.addr_requ.newBuilder();
		builder.setGuid(guid_);
		AddrRequ.addr_requ req = builder.build();
		String class_name = AddrRequ.addr_requ.getDescriptor().c();
		byte[] msg_body = req.toByteArray();

		byte[] buf = new byte[class_name.length() + 3 + msg_body.length + 4];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.putShort((short) (buf.length - 2));
		bb.put((byte) class_name.length());
		bb.put(class_name.getBytes());
		bb.put(msg_body);
		Adler32 adler32 = new Adler32();
		adler32.update(buf, 2, buf.length - 2 - 4);
		bb.putInt((int) adler32.getValue());

		return buf;
	}

	private boolean parseAuthenResponse(byte[] buf) throws ed {
		boolean bswitch = false;
		int offset = 0;
		ByteBuffer bb = ByteBuffer.wrap(buf);
		short length = bb.getShort(offset);
		length = (short) (length + 2);
		offset += 2;

		if (length != buf.length) {
			Log.d(tag, "收到推送服务器地址长度不对");
			return bswitch;
		}

		Adler32 adler32 = new Adler32();
		adler32.update(buf, 2, buf.length - 2 - 4);
		int adler = (int) adler32.getValue();
		int adler1 = bb.getInt(buf.length - 4);
		if (adler != adler1) {
			Log.d(tag, "收到推送服务器地址校验不对");
			return bswitch;
		}
		int guid_len = bb.get(offset);
		offset += 1;
		offset += guid_len;

		byte[] tmp = new byte[buf.length - 2 - 1 - guid_len - 4];
		System.arraycopy(buf, offset, tmp, 0, tmp.length);

		AddrResp.addr_resp resp = AddrResp.addr_resp.parseFrom(tmp);
		if (resp.getIp() != null) {
			pushSrvIp_ = resp.getIp();
			pushSrvPort_ = (short) resp.getPort();
			Log.d(tag, "得到推送服务器地址：" + pushSrvIp_ + ":" + pushSrvPort_);
			if (pushSrvIp_ != null && !pushSrvIp_.isEmpty()) {
				bswitch = true;
			}
		} else {
			Log.d(tag, "收到推送服务器地址为空");
		}

		return bswitch;
	}

	@SuppressLint("NewApi")
	private boolean getInfoFromAuthSrv(String ip, short port) {
		boolean bSuccess = false;
		try {
			Loger.getInstance().insertInfo("dispatch srv:" + ip + " " + port);
			if (ip != null && port != 0) {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(ip, port), 2000);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				os.write(generateAuthenRequest());
				os.flush();

				byte[] buffer = new byte[512];
				int len = is.read(buffer);
				Log.d(tag, "收到推送服务器读取长度：" + len);
				System.out.println("收到推送服务器读取长度：" + len);

				if (len != -1) {
					byte[] tmp = new byte[len];
					System.arraycopy(buffer, 0, tmp, 0, len);
					if (parseAuthenResponse(tmp)) {
						bSuccess = true;
					}
				}
			}
		} catch (IOException e) {
			Log.d(tag, "获取推送服务器地址IO异常:" + e.getMessage());
			Loger.getInstance().insertInfo(
					"dispath srv IOException:" + e.getMessage());
			if (!pref_.getString("password", "").isEmpty()) {
				Intent intent2 = new Intent(authenFailture);
				intent2.putExtra("getDtl", "认证异常 code:1001");
				context_.sendBroadcast(intent2);
			}
		} catch (Exception e) {
			Log.d(tag, "获取推送服务器地址异常:" + e.getMessage());
			Loger.getInstance()
					.insertInfo("dispatch srv Exception:" + e.getMessage());
			Intent intent2 = new Intent(authenFailture);
			intent2.putExtra("getDtl", "认证异常 code:1002");
			context_.sendBroadcast(intent2);
		}
		return bSuccess;
	}

	private boolean isNetAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) context_
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			// APN 类型 apn cmnet wap
			String apn = info.getExtraInfo();
			if (apn != null && -1 != apn.indexOf("wap")) {
				Loger.getInstance().insertInfo("net type:" + apn);
				Log.d(tag, "WorkThread广播网络 " + apn);
				Intent intent2 = new Intent(networkaccess);
				intent2.putExtra("network", apn);
				context_.sendBroadcast(intent2);
				return false;
			}
			return info.isConnectedOrConnecting();
		}

		return false;
	}

	@SuppressLint("NewApi")
	private void getPushSrvAddr() {
		if (!getInfoFromAuthSrv(authIp_, authPort_)) {
			System.out.println("连接DispatchServer:" + authIp_ + " " + authPort_);
			Log.d(tag, "认证服务器取地址都失败！");
			if (backPushSrvIp_ != null && !backPushSrvIp_.isEmpty()) {
				pushSrvIp_ = backPushSrvIp_;
				pushSrvPort_ = backPushSrvPort_;
				System.out.println("使用备用推送服务器地址:" + pushSrvIp_ + " "
						+ pushSrvPort_);
				Loger.getInstance().insertInfo(
						"last pushsrv:" + pushSrvIp_ + " " + pushSrvPort_);
			} else {
				pushSrvIp_ = "203.0.113.10";
				pushSrvPort_ = 8005;
				System.out.println("使用固定推送服务器地址:" + pushSrvIp_ + " "
						+ pushSrvPort_);
				Loger.getInstance().insertInfo(
						"fixed pushsrv:" + pushSrvIp_ + " " + pushSrvPort_);
			}
		}
	}

	public synchronized void CloseConnection() {
		if (connection_ != null) {
			Log.d(tag, "客户端主动关闭连接");
			reconncount_ = 1;
			connection_.CloseConnection();
		}
	}

	public synchronized void needDumpUpload() {
		if (connection_ != null) {
			connection_.dumpUpload();
		}
	}

	public synchronized void notifyAuthenticaion() {
		Log.d(tag, "通知认证");
		if (connection_ != null) {
			connection_.needAuthentication();
		}
	}

	public synchronized void notifyLocation() {
		if (connection_ != null) {
			connection_.needSendLocation();
		}
	}

	public synchronized void notifyNetAvailable() {
		Log.d(tag, "通知网络可用");
		Loger.getInstance().insertInfo("notifyNetAvailable");
		notify();
	}

	public synchronized void notifySendHeartbeat() {
		if (connection_ != null) {
			connection_.needSendPacket();
		}
	}

	public synchronized void notifySendOrganizationQuery() {
		if (connection_ != null) {
			connection_.needSendOrganizationQuery();
		}
	}

	private synchronized void waitNetAvailable() throws InterruptedException {
		Loger.getInstance().insertInfo("等待网络可用");
		this.wait();
	}

	private boolean needRefreshPushSrvAddr() {
		boolean bSwitch = false;
		if (reconncount_ == 0) // 为0 重新取一下地址
		{
			reconncount_++;
			Log.d(tag, "需要取取推送服务器地址");
			backPushSrvIp_ = pushSrvIp_;
			backPushSrvPort_ = pushSrvPort_;
			bSwitch = true;
		} else // 否则计数，满10次后归0，下次重新取地址
		{
			if (++reconncount_ == 10) {
				reconncount_ = 0;
			}
			Log.d(tag, "无需取推送服务器地址");
		}

		return bSwitch;
	}

	public void run() {
		while (!this.isInterrupted()) // 跳出循环，线程就结束了
		{
			try {
				if (!isNetAvailable()) {
					waitNetAvailable();
				}

				// 一开始要向认证服务器取推送服务器地址
				if (needRefreshPushSrvAddr()) {
					getPushSrvAddr();
				}

				Log.d(tag, "这里后面要删除");
				connection_ = new Connection(context_, pushSrvIp_,
						pushSrvPort_);
				connection_.loop();
				sleep(1000);
			} catch (InterruptedException e) {
				Loger.getInstance().insertInfo(
						"WorkThread InterruptedException:"
								+ e.getLocalizedMessage());
				Log.d(tag, "InterruptedException异常，跳出了工作线程 " + e.getMessage());
				e.printStackTrace();
				break;
			} catch (IOException e) {
				Log.d(tag, "IOException异常，跳出了工作线程 " + e.getMessage());
				Loger.getInstance().insertInfo(
						"WorkThread IOException" + e.getLocalizedMessage());
				e.printStackTrace();
				connection_.CloseConnection();
			}
		}
	}
}
