/*
 * Runs the client side of a login handshake over a connected socket. The constructor takes the
 * socket streams and starts a writer thread whose Encoder handler sends outgoing packets. start()
 * sends the login request, then reads packets on the calling thread and hands each to the current
 * State until process returns false. StateUnLoggedIn answers the server's challenge and switches
 * to StateFirstResponseSent, which reports the result by broadcast and stores account data in
 * preferences.
 */
package com.brivitor.earthquakewarning.transport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;

public class PacketProcessor {

    /**
     * Handles the reply to the challenge response and always returns false, so the read loop in
     * start() ends after this packet.
     */
    private class StateFirstResponseSent implements State {
        StateFirstResponseSent() {
            super();
        }

        @Override
		public boolean process(Packet packet) {
            if (packet == null || packet.getType() != Packet.PACKET_TYPE_AUTH)
                return false;
            ByteBuffer buffer = ByteBuffer.wrap(packet.getPayload());
            final short responseCode = buffer.getShort();
            switch (responseCode) {
                case 7: {
                    PacketProcessor.this.context.sendBroadcast(
                            new Intent(TransportService.ACTION_LOGIN_RESULT)
                                    .putExtra("responseCode", TransportService.LOGIN_RESPONSE_CODE_AUTH_FAIL));
                    break;
                }
                case 0: {
					// On success the payload holds, after the code, a short flag (1 clears
					// PREF_KEY_MOBILE_NOT_VERIFIED, anything else sets it), a 64-byte signature
					// and a 128-byte tag field, so it needs at least 196 bytes.
					if (buffer.getShort() == 1)
						Util.getPref(context).edit().putBoolean("PREF_KEY_MOBILE_NOT_VERIFIED", false).commit();
					else
						Util.getPref(context).edit().putBoolean("PREF_KEY_MOBILE_NOT_VERIFIED", true).commit();
                    PacketProcessor.this.context.sendBroadcast(
                            new Intent(TransportService.ACTION_LOGIN_RESULT)
                                    .putExtra("responseCode", TransportService.LOGIN_RESPONSE_CODE_SUCCESS));
                    Util.getPref(PacketProcessor.this.context).edit().putString("udid", PacketProcessor.this.udid).commit();
                    byte[] signatureBytes = new byte[64];
                    buffer.get(signatureBytes);
                    int i;
                    // Stops at the first zero byte; a signature filling all 64 bytes leaves i at
                    // 64.
                    for (i = 0; i < 64 && signatureBytes[i] != 0; i++);
                    try {
                        String signature = new String(signatureBytes, 0, i, "UTF-8");
                        Util.getPref(PacketProcessor.this.context).edit().putString("signature", signature).commit();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    byte[] tagBytes = new byte[128];
                    buffer.get(tagBytes);
                    for (i = 0; i < 128 && tagBytes[i] != 0; i++);
                    // An empty tag field leaves the stored tags and push registration untouched;
                    // otherwise the comma-separated list becomes a set, so duplicates collapse,
                    // and it is registered with JPush with the udid as alias.
                    if (i > 0) {
                        try {
                            String tagString = new String(tagBytes, 0, i, "UTF-8");
                            Util.getPref(PacketProcessor.this.context).edit().putString("PREF_KEY_TAGS", tagString).commit();
                            String[] tags = tagString.split(",");
                            HashSet<String> tagSet = new HashSet<String>();
                            for (String tag : tags)
                                tagSet.add(tag);
                            JPushInterface.setAliasAndTags(PacketProcessor.this.context, PacketProcessor.this.udid, tagSet);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    PacketProcessor.this.context.sendBroadcast(new Intent(
                            TransportService.ACTION_LOGIN_RESULT));
            }
            return false;
        }
    }

    /**
     * Initial state, which expects the server's challenge: an AUTH packet whose payload starts
     * with a short code.
     */
    private class StateUnLoggedIn implements State {
        StateUnLoggedIn() {
            super();
        }

        @Override
		public boolean process(Packet packet) {
            if (packet == null || packet.getType() != Packet.PACKET_TYPE_AUTH)
                return false;
            ByteBuffer dataBuffer = ByteBuffer.wrap(packet.getPayload(), 0, 2);
            switch (dataBuffer.getShort()) {
                case 0: {
                    try {
                        MessageDigest digest = MessageDigest
                                .getInstance("MD5");
                        // The digest covers payload bytes 2 to 33, followed by the password bytes
                        // passed through fillArrayToSize with 16.
                        digest.update(packet.getPayload(), 2, 32);
                        digest.update(Util.fillArrayToSize(PacketProcessor.this.password.getBytes("UTF-8"), 16));
                        // The received packet is reused, so its type and packet ID carry over into
                        // the response.
                        packet.setHeader(Packet.HEADER_RESPONSE);
                        packet.setProtocolVersion(Packet.PROTOCOL_VERSION);
                        SharedPreferences pref = Util.getPref(PacketProcessor.this.context);
                        // The 208 bytes are two ints, longitude and latitude floats (defaults
                        // 104.1 and 30.5), 16 payload bytes from offset 2, the 16-byte digest,
                        // then city, version and platform at 32 bytes each and the udid at 64:
                        // 4+4+4+4+16+16+32+32+32+64 = 208.
                        packet.setPayload(toArray(ByteBuffer.allocate(208).
						putInt(1).putInt(1).
						putFloat(pref.getFloat("long", 104.1f)).
						putFloat(pref.getFloat("lat", 30.5f)).
						put(packet.getPayload(), 2, 16).
						put(digest.digest()).
						put(Util.fillArrayToSize(pref.getString("city", context.getString(R.string.local)).getBytes(), 32)).
						put(Util.fillArrayToSize(Util.getVersionString(PacketProcessor.this.context).getBytes(), 32)).
						put(Util.fillArrayToSize(Util.getPlatform().getBytes(), 32)).
						put(Util.fillArrayToSize(PacketProcessor.this.udid.getBytes(), 64))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning false here ends the read loop without any login broadcast.
                        return false;
                    }
                    // Length becomes 208 + 17 = 225 and must be set before the checksum, which
                    // sums it.
                    packet.setLength();
                    packet.setChecksum();
                    Message msg = new Message();
                    msg.obj = packet;
                    mHandler.sendMessage(msg);
                    // The state changes before returning true, so the next decoded packet goes to
                    // StateFirstResponseSent.
                    PacketProcessor.this.setState(new StateFirstResponseSent());
                    return true;
                }
                // Code 5 is reported as LOGIN_RESPONSE_CODE_USER_DOES_NOT_EXIST; it and any other
                // nonzero code end the loop.
                case 5: {
                    PacketProcessor.this.context.sendBroadcast(new Intent(
                            TransportService.ACTION_LOGIN_RESULT)
                            .putExtra("responseCode", TransportService.LOGIN_RESPONSE_CODE_USER_DOES_NOT_EXIST));
                    break;
                }
                default: {
                    PacketProcessor.this.context.sendBroadcast(new Intent(
                            TransportService.ACTION_LOGIN_RESULT));
                    break;
                }
            }
            return false;
        }
    }

    interface State {
        boolean process(Packet packet);
    }

    private Context context;
    private Socket socket;
	private String username;
	private String password;
	private String udid;
    private InputStream in;
    private OutputStream out;

    /**
     * Set by WriterThread and read by start() on another thread; volatile makes the assignment
     * visible to the spin loop there.
     */
    private volatile Handler mHandler;

    private State state;

    private class WriterThread extends Thread {
        private Handler handler;
        @Override
		public void run() {
            // prepare must come before the Encoder is created, because its no-argument Handler
            // constructor binds to this thread's looper.
            Looper.prepare();
            handler = new Encoder(out);
            mHandler = handler;
            Looper.loop();
        }
    }

    public PacketProcessor(Context context, Socket socket, String username, String password) {
        this.socket = socket;
        this.context = context;
        try {
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            this.username = username;
	        this.password = password;
            this.state = new StateUnLoggedIn();
            (new WriterThread()).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setState(State state) {
        this.state = state;
    }

    public void start() {
        Packet loginpacket = new Packet();
        loginpacket.setHeader(Packet.HEADER_REQEUST);
        loginpacket.setProtocolVersion(Packet.PROTOCOL_VERSION);
        loginpacket.setType(Packet.PACKET_TYPE_AUTH);
        loginpacket.setPacketID(0x55);
        // The payload is a 16-byte username field and then a 64-byte udid field, which exactly
        // fill 80 bytes, so the packet length is 97.
        ByteBuffer buffer = ByteBuffer.allocate(80);
	    // The udid joins the username and the device IMEI with an underscore; it is reused in the
	    // challenge response and stored on success.
	    udid = username + "_" + Util.getIMEI(context);
	    try {
		    buffer.put(Util.fillArrayToSize(username.getBytes(), 16)).put(Util.fillArrayToSize(udid.getBytes("UTF-8"), 64));
	    } catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
	    }
	    loginpacket.setPayload(toArray(buffer));
        loginpacket.setLength();
        loginpacket.setChecksum();

        Message msg = new Message();
        msg.obj = loginpacket;
        // The writer thread may not have published its handler yet.
        while (mHandler == null)
            Thread.yield();
        mHandler.sendMessage(msg);

        // When decode() returns null at end of stream or on error, each state returns false and
        // the loop ends.
        while (state.process(PacketProcessor.this.decode()))
            ;
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(socket);
        // An empty message has a null obj, which makes Encoder quit the writer thread's looper.
        mHandler.sendEmptyMessage(-1); // tell the WriterThread to quit
    }

    /**
     * Reads the 16 header bytes, then length - 17 payload bytes, then the checksum byte, and
     * returns null if the stream ends at any point. The payload is read only when length - 17 is
     * between 1 and 1023; otherwise it stays null and the next byte is taken as the checksum.
     */
    private Packet decode() {
        Packet loginPacket = null;
        try {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            int i;
            int tmp;
            for (i = 0; i < 16; i++) {
                tmp = in.read();
                if (tmp == -1) {
                    return null;
                }
                buffer.put((byte) tmp);
            }
            loginPacket = new Packet();
            buffer.rewind();
            loginPacket.setHeader(buffer.getInt());
            loginPacket.setProtocolVersion(buffer.getShort());
            loginPacket.setLength(buffer.getInt());
            loginPacket.setType(buffer.getShort());
            loginPacket.setPacketID(buffer.getInt());
            int payloadLength = loginPacket.getLength() - 17;
            if (payloadLength > 0 && payloadLength < 1024) {
                buffer = ByteBuffer.allocate(payloadLength);
                for (i = 0; i < payloadLength; i++) {
                    tmp = in.read(); // blocking mode
                    if (tmp == -1) {
                        return null;
                    }
                    buffer.put((byte) tmp);
                }
                loginPacket.setPayload(toArray(buffer));
            }
            tmp = in.read(); // blocking mode
            if (tmp == -1) {
                return null;
            }
            loginPacket.setChecksum((byte) tmp);
        } catch (IOException e) {
            e.printStackTrace();
            loginPacket = null;
            context.sendBroadcast(new Intent(
                    TransportService.ACTION_LOGIN_RESULT));
        }
        return loginPacket;
    }

	/**
	 * Returns the whole backing array and ignores position and limit, so the callers' buffers are
	 * sized exactly to their content; the 208-byte response buffer yields all 208 bytes.
	 */
	private byte[] toArray(ByteBuffer buffer) {
		byte[] tmp;
		if (buffer.hasArray()) {
			tmp = buffer.array();
		} else {
			tmp = new byte[buffer.capacity()];
			buffer.rewind();
			buffer.get(tmp);
		}
		return tmp;
	}
}
