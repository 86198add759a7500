/*
 * Writes encoded packets to a stream on the thread whose looper created this handler; a message
 * whose obj is null quits that looper instead of writing anything.
 */
package com.brivitor.earthquakewarning.transport;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;

public class Encoder extends Handler {

	private OutputStream out;

	public Encoder(OutputStream out) {
		super();
		this.out = out;
	}

	@Override
	public void handleMessage(Message msg) {
		Packet packet = (Packet) msg.obj;
		if (packet == null) {
			Looper.myLooper().quit();
		} else {
			try {
				out.write(packet.encode());
			} catch (IOException e) {
			}
		}
	}
}
