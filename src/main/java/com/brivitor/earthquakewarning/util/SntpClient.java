package com.brivitor.earthquakewarning.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP客户端（RFC 4330）：向服务器的123端口（地址经Util.address）发一个客户端请求，按往返的四个时间戳算出服务器时间。
 * getNtpTime()为收到应答时的服务器时间，getNtpTimeReference()为那时的elapsedRealtime。
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final long SECONDS_1900_TO_1970 = 2208988800L;
	private long ntpTime;
	private long ntpTimeReference;

	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			byte[] buffer = new byte[48];
			buffer[0] = 0x1b; // 版本3，客户端模式
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTime(buffer, 40, requestTime);
			String[] address = Util.address(host + ":" + NTP_PORT).split(":");
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(address[0]),
					Integer.parseInt(address[1])));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);
			if ((buffer[0] & 0x7) != 4 || buffer[1] == 0) { // 须为服务器模式且已同步
				return false;
			}
			long originateTime = readTime(buffer, 24);
			long receiveTime = readTime(buffer, 32);
			long transmitTime = readTime(buffer, 40);
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	private static long readTime(byte[] buffer, int offset) {
		long seconds = readUnsigned32(buffer, offset);
		long fraction = readUnsigned32(buffer, offset + 4);
		return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
	}

	private static long readUnsigned32(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
				| ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
	}

	private static void writeTime(byte[] buffer, int offset, long time) {
		long seconds = time / 1000 + SECONDS_1900_TO_1970;
		long fraction = (time % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) (seconds & 0xff);
			buffer[offset + 4 + i] = (byte) (fraction & 0xff);
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
