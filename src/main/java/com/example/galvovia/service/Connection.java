/*
 * Keeps one non-blocking TCP connection to a push server and turns each received frame into an
 * Android broadcast, saving progress markers in SharedPreferences. The constructor starts the
 * connect. loop() must then run on its own thread. There, ready keys go to handleConnectable or
 * handleReadable. A select that returns with no ready keys goes to handleChannelOverTime. That
 * happens on the 600-second timeout or on a wakeup from the synchronized need* methods. It sends
 * one pending request chosen by flag priority, or a heartbeat. handleReadable validates frames and
 * parseOneValidPacket dispatches them by type name. The stored quake, seism, notify and version
 * markers are sent back in requests once an auth1 arrives.
 */
package com.example.galvovia.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.a.a.ed;
import com.a.a.eg;
import com.a.a.g;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Adler32;

public class Connection {
	private static final String tag = "galvovia.connection ";
	
	/**
	 * Frame layout used by fillProtocolPacket and handleReadable: a 2-byte big-endian length that
	 * counts everything after itself, a 1-byte type-name length, the type name, the message body,
	 * then a 4-byte Adler-32 covering the name-length byte through the body.
	 */
	final private byte kHeadLen = 2;
	final private byte kNameLen = 1;
	final private byte kCheckLen = 4;
	
	/**
	 * Intent actions sent through context_.sendBroadcast; each handler below uses one of them, and
	 * receivers must match these strings exactly.
	 */
	private static final String quakeReiceived = "galvovia.service.quake.received";
	private static final String disasterCollect = "galvovia.service.disaster.collect";
	private static final String seismReiceived = "galvovia.service.seism.received";
	private static final String organizationReiceived = "galvovia.service.organization.received";
	private static final String mhmessage = "galvovia.service.notify.mhmessage";
	private static final String notification = "galvovia.service.notify.notification";
	private static final String authenSuccess = "galvovia.service.authen.success";
	private static final String authenFailture = "galvovia.service.authen.failture";
	private static final String connectFailture = "galvovia.service.connection.failture";
	private static final String connectEstablised = "galvovia.service.connection.established";
	private static final String connectDestroyed = "galvovia.service.connection.destroyed";
	private static final String runDump = "galvovia.service.run.dump";
	private static final String softUpgrade = "galvovia.service.soft.upgrade";
	/**
	 * Static, so every Connection shares them, and each new instance reassigns them to the same
	 * "galvovia.service" preferences file.
	 */
	private static SharedPreferences pref_;
	private static SharedPreferences.Editor prefEdit_;
	/**
	 * Holds received bytes across reads until a whole frame is present; handleReadable rejects any
	 * frame whose length exceeds this capacity, so the largest accepted frame is 5120 bytes.
	 */
	private ByteBuffer readBuf_ = ByteBuffer.allocate(5 * 1024);
	private String pushSrvIp_;
	private short pushSrvPort_;
	private SocketChannel channel_;
	private Selector selector_;
	private Timer timer_;
	
	/**
	 * These flags are read only by handleChannelOverTime on the loop thread; the need* methods set
	 * them from other threads, and the packet handlers set or clear some of them.
	 */
	private boolean needCloseChannel = false;
	private boolean needHeartResonse = false;
	private boolean needAuthentication2 = false;
	private boolean needSendLocation = false;
	private boolean needQuakeFeedback = false;
	private boolean needOrganizationQuery = false;
	
	Context context_;
	/**
	 * Set by needAuthentication and cleared by handleAuthenFeedback or AuthOvertimeTask; the timer
	 * task reports a login timeout only while it is still true.
	 */
	boolean needAuthenOvertime = false;
	
	/**
	 * connect() on a non-blocking channel normally returns before the handshake ends, so
	 * completion is left to handleConnectable when the selector reports OP_CONNECT; failures from
	 * opening or connecting propagate to the caller.
	 */
	public Connection(Context ctx, String pushSrvIp, short pushSrvPort) throws IOException {
		pref_ = ctx.getSharedPreferences("galvovia.service", Context.MODE_PRIVATE);
		prefEdit_ = pref_.edit();

		context_ = ctx;
		pushSrvIp_ = pushSrvIp;
		pushSrvPort_ = pushSrvPort;
		selector_ = Selector.open();

		channel_ = SocketChannel.open();
		channel_.configureBlocking(false);
		channel_.connect(new InetSocketAddress(pushSrvIp_, pushSrvPort_));
		channel_.register(selector_, SelectionKey.OP_CONNECT);
		
		Loger.getInstance().insertInfo("Connection constructed");
		System.out.println("连接PushServer:" + pushSrvIp_ + " " + pushSrvPort_);
	}

	/**
	 * Builds one outgoing frame. Example: type "beat" with an empty body gives nLen = 2+1+4+0+4 =
	 * 11, a length field of 9, and a checksum over the 5 bytes at offsets 2..6.
	 */
	private ByteBuffer fillProtocolPacket(eg msg) {
		byte data[] = msg.toByteArray();
		String type = msg.getDescriptorForType().c();
		int nLen = kHeadLen + kNameLen + type.length() + data.length + kCheckLen;
		ByteBuffer buf = ByteBuffer.allocate(nLen);
		buf.putShort((short) (nLen - kHeadLen));
		buf.put((byte) type.length());
		buf.put(type.getBytes());
		buf.put(data);
		
		Adler32 checker = new Adler32();
		// The checksum skips the 2-byte length and excludes the trailing 4 checksum bytes, which
		// matches the check in handleReadable.
		checker.update(buf.array(), kHeadLen, nLen - kHeadLen - kCheckLen);
		int computedValue = (int) checker.getValue();
		buf.putInt(computedValue);
		// flip() resets the position to 0 so channel_.write sends the frame from its first byte.
		buf.flip();
		return buf;
	}

	/**
	 * On success, broadcasts authenSuccess with an extra for each type entry equal to "omen" or
	 * "dely" (the extra's value is that same string); otherwise broadcasts authenFailture with the
	 * detail text. Both paths clear needAuthenOvertime. If parsing fails the flag stays set, so
	 * AuthOvertimeTask later reports a timeout.
	 */
	private void handleAuthenFeedback(byte[] data) {
		try {
			Auth3.auth3 authenFeedBack = Auth3.auth3.parseFrom(data);
			if (authenFeedBack.getVdt()) {
				Log.d(tag, "authen success");
				
				Loger.getInstance().insertInfo("auth success");
				
				Intent intent = new Intent(authenSuccess);
				for(int iIndex=0;iIndex<authenFeedBack.getTypeCount();iIndex++){
					if(authenFeedBack.getType(iIndex).compareTo("omen")==0){
						Log.d(tag, new StringBuilder("auth3  omen ").append(authenFeedBack.getType(iIndex)).toString());
						intent.putExtra("getOmen",authenFeedBack.getType(iIndex));
					}
					else if(authenFeedBack.getType(iIndex).compareTo("dely")==0){
						Log.d(tag, new StringBuilder("auth3  dely").append(authenFeedBack.getType(iIndex)).toString());
						intent.putExtra("getDely",authenFeedBack.getType(iIndex));
					}
				}
				context_.sendBroadcast(intent);
			} else {
				System.out.println("认证失败:" + authenFeedBack.getDtl());
				Log.d(tag, "authen failture");
				Loger.getInstance().insertInfo("auth failture:" + authenFeedBack.getDtl());
				Intent intent = new Intent(authenFailture);
				intent.putExtra("getDtl", authenFeedBack.getDtl());
				context_.sendBroadcast(intent);
			}
			needAuthenOvertime = false;
		} catch (ed e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void handleAuthenRequest(byte[] data) throws ed {
		Auth1.auth1 authenRequest = Auth1.auth1.parseFrom(data);

		// The random text is committed before sendAuthentication2 runs, because that method reads
		// "random" back from pref_ and uncommitted editor changes would not be visible to it.
		String randTxt = new String(authenRequest.getRand().b());
		prefEdit_.putString("random", randTxt);
		prefEdit_.commit();
		String returnPassword = pref_.getString("password", "");
		// No stored password means no auth2 is sent here; parseOneValidPacket still sends the four
		// requests that follow.
		if (returnPassword != null && !returnPassword.isEmpty()) {
			sendAuthentication2();
		}
	}

	private void handleChannelIsReady() throws IOException {
		// A connectable key finishes the connect and a readable key parses frames; a key with any
		// other readiness is only logged.
		for (SelectionKey key : selector_.selectedKeys()) {
			if (key.isConnectable()) {
				SocketChannel client = (SocketChannel) key.channel();
				handleConnectable(client);
			} else if (key.isReadable()) {
				handleReadable(key);
			} else {
				Log.d(tag, "unknown key operation");
			}
			// Selected keys stay in the set until removed, so each handled key is dropped here;
			// otherwise the next select would report it again.
			selector_.selectedKeys().remove(key);
		}
	}

	/**
	 * Handles exactly one action per call, in this priority order; lower flags wait for a later
	 * zero-key select. Example: if needAuthentication2 and needSendLocation are both set, auth2
	 * goes now and the location waits for the next wakeup or the 600-second timeout. An unanswered
	 * heartbeat comes first, so any zero-key return, including a wakeup, closes the channel while
	 * needHeartResonse is true.
	 */
	private void handleChannelOverTime() throws IOException {
		if (needCloseChannel || needHeartResonse) {
			Log.d(tag, "initactive close connection");
			closeChannel();
		} else if (needAuthentication2) {
			sendAuthentication2();
			needAuthentication2 = false;
		} else if (needOrganizationQuery) {
			Log.d(tag, "send organization query.unfinished");
			sendOrganizationQuery();
			needOrganizationQuery = false;
		} else if (needSendLocation) {
			sendLocationRequest();
			needSendLocation = false;
		} else if (needQuakeFeedback) {
			sendQuakeFeedback();
			needQuakeFeedback = false;
		} else
			sendHeartbeat();
	}

	/**
	 * Only broadcasts the collected disaster fields; nothing is persisted.
	 */
	private void handleCollect(byte [] disasterCollect)
	{
		try 
		{
			Collect.collect collect = Collect.collect.parseFrom(disasterCollect);
			Intent intent = new Intent(Connection.disasterCollect);
			intent.putExtra("getId", collect.getId());
			intent.putExtra("getIty", collect.getIty());
			intent.putExtra("getDtl", collect.getDtl());
			context_.sendBroadcast(intent);
			Log.d(tag, new StringBuilder("disasterCollect: ").append(collect.getDtl()).toString());
			
			Loger.getInstance().insertInfo("recv disaster collect");
		} 
		catch (ed e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-registering the already registered channel changes its interest from OP_CONNECT to
	 * OP_READ, so later selects report incoming data.
	 */
	private void handleConnectable(SocketChannel client) throws IOException {
		channel_ = client;
		if (channel_.isConnectionPending()) {
			channel_.finishConnect();
			channel_.socket().setTcpNoDelay(true);
			channel_.configureBlocking(false);
			channel_.register(selector_, SelectionKey.OP_READ);

			Log.d(tag, "connection establised");
			
			Loger.getInstance().insertInfo("Connection established");
			
			Intent intent = new Intent(connectEstablised);
			context_.sendBroadcast(intent);
		} else {
			Log.d(tag, "handleConnectable: !channel.isConnectionPending()");
			Loger.getInstance().insertInfo("Connection Pending");
		}
	}
	
	/**
	 * Broadcasts runDump, then dumpUpload starts a background thread, so the loop thread does not
	 * block on the HTTP upload.
	 */
	private void handleDump(byte[] data) {
		Dump.dump dump;
		try {
			dump = Dump.dump.parseFrom(data);
			Loger.getInstance().insertInfo("recv dump upload");
			Intent intent = new Intent(Connection.runDump);
			context_.sendBroadcast(intent);
			Log.d(Connection.tag, new StringBuilder("dump: ").append(dump.getId()).toString());
			dumpUpload();
		} catch (ed e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts every quake, but saves it and flags needQuakeFeedback only when its start time is
	 * newer than the stored quakeBeg. Example: stored 1000, incoming 1200 → saved and flagged; the
	 * same quake again with 1200 → neither. sendQuakeRequest later sends the stored quakeBeg.
	 */
	private void handleEarthQuake(byte[] earthquakeInfo) {
		try {
			Quake.quake quakeInfo = Quake.quake.parseFrom(earthquakeInfo);
			Intent intent = new Intent(quakeReiceived);
			intent.putExtra("getId", quakeInfo.getId());			//long 地震记录唯一ID
			intent.putExtra("getMag", quakeInfo.getMag());			//float 震级
			intent.putExtra("getBeg", quakeInfo.getBeg());			//long 地震发生时间, utc格式时间戳, 精确到秒
			intent.putExtra("getLng", quakeInfo.getLng());			//float 经度
			intent.putExtra("getLat", quakeInfo.getLat());			//float 纬度
			intent.putExtra("getEpi", quakeInfo.getEpi());			//String 地震发生地
			intent.putExtra("getDep", quakeInfo.getDep());			//float 震源深度
			intent.putExtra("getUpt", quakeInfo.getUpt());			//long 地震信息更新时间, utc时间戳
			intent.putExtra("getRep", quakeInfo.getRep());			//bool 震情上报状态
			intent.putExtra("getTst", quakeInfo.getTst());			//int 此次地震报警类型
			context_.sendBroadcast(intent);

			Log.d(
					tag,
					new StringBuilder()
							.append(quakeInfo.getId()).append(" ")
							.append(quakeInfo.getMag()).append(" ")
							.append(quakeInfo.getBeg()).append(" ")
							.append(quakeInfo.getLng()).append(" ")
							.append(quakeInfo.getLat()).append(" ")
							.append(quakeInfo.getEpi()).append(" ")
							.append(quakeInfo.getDep()).append(" ")
							.append(quakeInfo.getUpt()).append(" ")
							.append(quakeInfo.getRep()).append(" ")
							.append(quakeInfo.getTst())
							.toString());
			
			Loger.getInstance().insertInfo("地震:"+quakeInfo.getEpi()+" "+quakeInfo.getMag());
			
			long quakeIdInStorage = pref_.getLong("quakeBeg", 0);
			if (quakeIdInStorage < quakeInfo.getBeg()) {
				prefEdit_.putLong("quakeId", quakeInfo.getId());
				prefEdit_.putLong("quakeBeg", quakeInfo.getBeg());
				prefEdit_.putLong("quakeUpt", quakeInfo.getUpt());
				needQuakeFeedback = true;
				prefEdit_.commit();
			}
		} catch (ed e) {
			e.printStackTrace();
		}
	}

	/**
	 * A beat carrying an organization answers sendOrganizationQuery and does not clear
	 * needHeartResonse; only a beat without it counts as the heartbeat reply that prevents
	 * handleChannelOverTime from closing the channel.
	 */
	@SuppressLint("SimpleDateFormat")
	private void handleHearbeatResponse(byte[] data) {
		try {
			Beat.beat beatInfo = Beat.beat.parseFrom(data);

			if (beatInfo.hasOrga()) {
				Intent intent = new Intent(organizationReiceived);
				intent.putExtra("getOrga", beatInfo.getOrga());
				context_.sendBroadcast(intent);
				Loger.getInstance().insertInfo("署名:"+beatInfo.getOrga());
			} else {
				SimpleDateFormat sdf;
				sdf = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss ");
				Date currentDate = new Date(System.currentTimeMillis());
				java.lang.String time = sdf.format(currentDate);
				Log.d(tag, new StringBuilder(time).append(" heart response").toString());
				
				Loger.getInstance().insertInfo("recv heart response");
				
				needHeartResonse = false;
			}
		} catch(ed e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the message id so that sendMessageResponse, called right after this in
	 * parseOneValidPacket, echoes it back; if parsing fails, the previously saved id is echoed
	 * instead.
	 */
	private void handleMessage(byte[] data) {
		Mesage.mesage message;
		try {
			message = Mesage.mesage.parseFrom(data);
			Intent intent = new Intent(mhmessage);
			intent.putExtra("getMsg", message.getMsg());
			context_.sendBroadcast(intent);
			Log.d(tag, new StringBuilder("mhmessage: ").append(message.getMsg()).toString());
			
			Loger.getInstance().insertInfo("recv msg:" + message.getMsg());
			
			prefEdit_.putLong("msgid", message.getId());
			prefEdit_.commit();
		} catch (ed e) {
			e.printStackTrace();
		}
	}

	private void handleNotify(byte[] data) {
		Notify.notify notification;
		try {
			notification = Notify.notify.parseFrom(data);
			Intent intent = new Intent(Connection.notification);
			intent.putExtra("getId", notification.getId());
			intent.putExtra("getSig", notification.getSig());
			intent.putExtra("getDtl", notification.getDtl());
			context_.sendBroadcast(intent);
			Log.d(tag, new StringBuilder("notification: ").append(notification.getDtl()).toString());
			
			Loger.getInstance().insertInfo("recv notify:" + notification.getDtl());
			
			// Keeps the largest notify id seen; sendNotifyRequest sends it after the next auth1.
			long preNotificationId = pref_.getLong("notifyid", 0);
			if (preNotificationId < notification.getId()) {
				prefEdit_.putLong("notifyid", notification.getId());
				prefEdit_.commit();
			}
		} catch (ed e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to readBuf_, then extracts every complete frame at its start. Example: 11 bytes of
	 * one frame plus 3 bytes of the next are buffered. The first frame is handled, the 3 leftover
	 * bytes move to the front and the position becomes 3. The loop then returns to wait for more
	 * data once the header's length exceeds 3.
	 */
	private void handleReadable(SelectionKey key) throws IOException {
		channel_ = (SocketChannel) key.channel();

		// A read returning -1 means the server closed its side, so the channel is closed here and
		// the loop ends because channel_.isOpen() is false.
		if (-1 == channel_.read(readBuf_)) {
			Log.d(tag, "push server initialy close connection");
			Loger.getInstance().insertInfo("push serv initialy close connection");
			closeChannel();
			return;
		}

		int remain = readBuf_.position();
		int len = 0;
		int computedValue = 0;
		int receivedValue = 0;
		do {
			if (remain < kHeadLen) {
				Log.d(tag, "remain data not long enough to parse：" + remain);
				return;
			}
			// getShort is signed, so a header above 32767 gives a negative len, which the lower
			// bound below rejects along with frames under 7 bytes or over the buffer capacity.
			len = readBuf_.getShort(0) + kHeadLen;
			if (len < kHeadLen + kNameLen + kCheckLen || len > readBuf_.capacity()) {
				Log.d(tag, "invalid packet length, client initialy close connection");
				Loger.getInstance().insertInfo("invalid packet length");
				closeChannel();
				key.cancel();
				return;
			}
			if (len > remain) {
				Log.d(tag, "remain data not long enough to parse：" + remain);
				return;
			}

			Adler32 checker = new Adler32();
			checker.update(readBuf_.array(), kHeadLen, len - kHeadLen - kCheckLen);
			computedValue = (int) checker.getValue();
			// Absolute getShort and getInt calls leave the buffer position alone, so it keeps
			// marking the end of received data for the next read.
			receivedValue = readBuf_.getInt(len - kCheckLen);
			if (computedValue != receivedValue) {
				Log.d(tag, "adler32 check failture, client initialy close connection");
				Loger.getInstance().insertInfo("adler32 check failture");
				closeChannel();
				key.cancel();
				return;
			}

			// The copy keeps the length header, because parseOneValidPacket reads the name length
			// at offset kHeadLen.
			byte[] onePacket = new byte[len];
			System.arraycopy(readBuf_.array(), 0, onePacket, 0, len);
			parseOneValidPacket(onePacket);

			remain -= len;
			if (remain > 0) {
				System.arraycopy(readBuf_.array(), len, readBuf_.array(), 0, remain);
				readBuf_.position(remain);
			} else {
				readBuf_.clear();
			}
		} while (remain > 0);
	}
	
	/**
	 * Broadcasts the seism fields and keeps only the newest start time in "seismBeg", which
	 * sendSeismRequest sends after auth1.
	 */
	private void handleSeism(byte [] seism)
	{
		Seism.seism seismSign;
		try 
		{
			seismSign = Seism.seism.parseFrom(seism);
			Intent intent = new Intent(seismReiceived);
			intent.putExtra("getId", seismSign.getId());
			intent.putExtra("getMag", seismSign.getMag());			//float 震级
			intent.putExtra("getBeg", seismSign.getBeg());			//long 地震发生时间, utc格式时间戳, 精确到秒
			intent.putExtra("getLng", seismSign.getLng());			//float 经度
			intent.putExtra("getLat", seismSign.getLat());			//float 纬度
			intent.putExtra("getEpi", seismSign.getEpi());			//String 地震发生地
			intent.putExtra("getDep", seismSign.getDep());			//float 震源深度
			intent.putExtra("getRep", seismSign.getRep());			//bool 震情上报状态
			intent.putExtra("getUpt", seismSign.getUpt());			//long 地震信息更新时间, utc时间戳
			intent.putExtra("getGsn", seismSign.getGsn());			//string telem's guid
			intent.putExtra("getTyp", seismSign.getTyp());			//int
			intent.putExtra("getSig", seismSign.getSig());			//string 签名信息
			
			context_.sendBroadcast(intent);
			Log.d(tag, "handleSeism: " + seismSign.getEpi());
			long seismBeg = pref_.getLong("seismBeg", 0);
			if (seismBeg < seismSign.getBeg()) {
				prefEdit_.putLong("seismBeg", seismSign.getBeg());
				prefEdit_.commit();
			}
		} catch (ed e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcasts the upgrade notice, then stores the new version only when it is numerically
	 * greater, part by part. Example: "1.2.9" vs "1.3.0" → minor 3 > 2, stored; "1.2.9" vs
	 * "1.2.10" → 10 > 9, stored. An empty stored version is replaced unconditionally. Both strings
	 * need at least three dot-separated integers; other input throws a runtime exception that only
	 * loop's catch(Exception) handles, which closes the channel.
	 */
	private void handleUpgrade(byte[] upgradeByte) {
		try {
			Upgrade.upgrade upgradeInfo = Upgrade.upgrade.parseFrom(upgradeByte);
			Intent intent = new Intent(softUpgrade);
			intent.putExtra("getVer", upgradeInfo.getVer());
			intent.putExtra("getLnk", upgradeInfo.getLnk());
			intent.putExtra("getDtl", upgradeInfo.getDtl());
			context_.sendBroadcast(intent);
			String pref_version = pref_.getString("upgrade", "");
			String new_version = upgradeInfo.getVer();
			Log.d(tag, "upgrade, current version:" + pref_version + " new version:" + new_version);
			
			Loger.getInstance().insertInfo("recv upgrade,curVer:" + pref_version + " newVer:" + new_version);
			
			if (pref_version.length() == 0) {
				prefEdit_.putString("upgrade", new_version);
				prefEdit_.commit();
				return;
			}
			String[] split_version = pref_version.split("\\."); // 用., 分割当前版本
			int pref_major = Integer.parseInt(split_version[0]); // 主版本
			int pref_minor = Integer.parseInt(split_version[1]); // 次版本
			int pref_revision = Integer.parseInt(split_version[2]); // 修订版本
			
			split_version = new_version.split("\\.");
			int new_major = Integer.parseInt(split_version[0]);
			int new_minor = Integer.parseInt(split_version[1]);
			int new_revision = Integer.parseInt(split_version[2]);
			
			if (new_major > pref_major
					|| (new_major == pref_major && new_minor > pref_minor) // 次版本较大
					|| (new_major == pref_major && new_minor==pref_minor && new_revision>pref_revision)) // 修订版本较大
			{
				prefEdit_.putString("upgrade", new_version);
				prefEdit_.commit();
			}
		} catch (ed e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits a validated frame into type name and body. Example: an 11-byte frame with name length
	 * 4 gives dataLen = 11-2-1-4-4 = 0. The name-length byte is signed, so values above 127 read
	 * as negative and are rejected along with names longer than the frame.
	 */
	private void parseOneValidPacket(byte[] data) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(data);
		byte typeLen = buf.get(kHeadLen);
		int dataLen = data.length - kHeadLen - kNameLen - kCheckLen - typeLen;
		if (typeLen < 0 || dataLen < 0) {
			Log.d(tag, "invalid type length");
			return;
		}
		String typeName = new String(data, kHeadLen + kNameLen, typeLen);
		byte[] onlyData = new byte[dataLen];
		System.arraycopy(data, kHeadLen + kNameLen + typeLen, onlyData, 0, dataLen);
		
		if (typeName.equals("beat")) {
			handleHearbeatResponse(onlyData);
		} else if (typeName.equals("quake")) {
			handleEarthQuake(onlyData);
		}
		else if(typeName.equals("seism")){
			handleSeism(onlyData);
		}
		else if (typeName.equals("auth1")) {
			// On auth1, auth2 (if a password is stored) is written before the quake, seism, notify
			// and upgrade requests, which all carry the markers saved by earlier handlers.
			handleAuthenRequest(onlyData);

			sendQuakeRequest();
			sendSeismRequest();
			sendNotifyRequest();
			sendUpgradeRequest();
		} else if (typeName.equals("auth3")) {
			handleAuthenFeedback(onlyData);
		} else if (typeName.equals("notify")) {
			handleNotify(onlyData);
		} else if (typeName.equals("mesage")) {
			Log.d(tag, "数据类型：信息");
			handleMessage(onlyData);
			// The acknowledgement is sent right after handleMessage, which has just updated
			// "msgid".
			sendMessageResponse();
		} else if (typeName.equals("dump")) {
			Log.d(tag, "数据类型：dump");
			handleDump(onlyData);
		} else if (typeName.equals("collect")){
			Log.d(tag, "数据类型：灾情采集");
			handleCollect(onlyData);
		}else if (typeName.equals("upgrade")) {
			handleUpgrade(onlyData);
		} else {
			Log.d(tag, "unknown data type");
		}
	}

	/**
	 * The code is an MD5 digest over guid, random and password concatenated in that order, each
	 * defaulting to "" when absent; the digest then goes through g.a into the auth2 code field. A
	 * write failure is reported as an authenFailture broadcast with "connection error".
	 */
	private void sendAuthentication2() {
		try {
			String guid = pref_.getString("guid", "");
			String password = pref_.getString("password", "");
			String random = pref_.getString("random", "");
			Log.d(tag, "认证响应：" + guid + " " + random);

			Auth2.auth2.Builder builder = Auth2.auth2.newBuilder();

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(guid.getBytes());
			md.update(random.getBytes());
			md.update(password.getBytes());
			byte[] shaPassword = md.digest();

			builder.setGuid(guid);
			builder.setCode(g.a(shaPassword));

			ByteBuffer buf = fillProtocolPacket(builder.build());
			channel_.write(buf);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Intent intent = new Intent(authenFailture);
			intent.putExtra("getDtl", "connection error");
			context_.sendBroadcast(intent);
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void sendHeartbeat() throws IOException {
		Beat.beat.Builder builder = Beat.beat.newBuilder();
		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
		Date currentDate = new Date(System.currentTimeMillis());
		java.lang.String time = sdf.format(currentDate);
		Log.d(tag, new StringBuilder(time).append(" send heart beat").toString());

		needHeartResonse = true;
	}

	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	private void sendLocationRequest() throws IOException {
		String province = pref_.getString("province", "");
		String city = pref_.getString("city", "");
		String country = pref_.getString("country", "");
		if (country == null || country.isEmpty())
			return;

		Beat.beat.Builder builder = Beat.beat.newBuilder();
		builder.setProv(province);
		builder.setCity(city);
		builder.setCoun(country);
		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
		Date currentDate = new Date(System.currentTimeMillis());
		java.lang.String time = sdf.format(currentDate);
		Log.d(tag, new StringBuilder(time).append(" send heart beat with location:").append(province).append(" ")
				.append(city).append(" ").append(country).toString());
		Loger.getInstance().insertInfo("upload location:"+province+" "+city+" "+country);
	}

	/**
	 * Echoes the saved message id, 0 if none has been saved.
	 */
	private void sendMessageResponse() throws IOException {
		long msgid = pref_.getLong("msgid", 0);
		Mesage.mesage.Builder builder = Mesage.mesage.newBuilder();
		builder.setId(msgid);

		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		Log.d(tag, new StringBuilder("send message response: ").append(msgid).toString());
	}
	
	/**
	 * Sends the largest saved notify id, 0 before any notify has been stored.
	 */
	private void sendNotifyRequest() throws IOException {
		long nifyId = pref_.getLong("notifyid", 0);
		Notify.notify.Builder builder = Notify.notify.newBuilder();
		builder.setId(nifyId);

		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		Log.d(tag, new StringBuilder("send notification request: ").append(nifyId).toString());
	}

	@SuppressLint("NewApi")
	private void sendOrganizationQuery() throws IOException {
		String province = pref_.getString("province", "");
		String city = pref_.getString("city", "");
		String country = pref_.getString("country", "");

		if (country == null || country.isEmpty()) {
			Log.d(tag, "sendOrganizationQuery: no country ");
			return;
		}

		Beat.beat.Builder builder = Beat.beat.newBuilder();
		builder.setProv(province);
		builder.setCity(city);
		builder.setCoun(country);
		builder.setOrga("organization");

		ByteBuffer buf = fillProtocolPacket(builder.build());
		if (channel_.isConnected()) {
			channel_.write(buf);
		}
		
		Loger.getInstance().insertInfo("organization query:"+province+" "+city+" "+country);
	}
	
	private void sendQuakeFeedback() throws IOException {
		// The gap is this time in seconds minus the stored quakeUpt. Example: now 5000, quakeUpt
		// 4880 → gap 120.
		long now = System.currentTimeMillis() / 1000;
		long quakeId = pref_.getLong("quakeId", 0);
		long quakeUpdateTime = pref_.getLong("quakeUpt", 0);
		long gaptime = now - quakeUpdateTime; // 单位为秒
		Qkack.qkack.Builder builder = Qkack.qkack.newBuilder();
		builder.setId(quakeId);
		builder.setGap(gaptime);

		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		Log.d(tag, new StringBuilder("sendQuakeFeedback gaptime：").append(gaptime).toString());
	}
	
	private void sendQuakeRequest() throws IOException {
		// Sends the stored quakeBeg start time under this local name; it is 0 until
		// handleEarthQuake saves one.
		long quakeId = pref_.getLong("quakeBeg", 0);
		Qkask.qkask.Builder builder = Qkask.qkask.newBuilder();
		builder.setBeg(quakeId);

		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		Log.d(tag, new StringBuilder("send quake request: ").append(quakeId).toString());
	}
	
	private void sendSeismRequest() throws IOException {
		// Sends the newest stored seism start time, or 0 before any seism is saved.
		long seismId = pref_.getLong("seismBeg", 0);
		Seism.seism.Builder builder = Seism.seism.newBuilder();
		builder.setBeg(seismId);

		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
		Log.d(tag, new StringBuilder("send seism request: ").append(seismId).toString());
	}
	
	private void sendUpgradeRequest() throws IOException {
		// 传入本地保存的版本
		String local_version = pref_.getString("upgrade", "");
		Log.d(tag, "send upgrade request：" + local_version);
		Loger.getInstance();
		Upgrade.upgrade.Builder builder = Upgrade.upgrade.newBuilder();
		builder.setVer(local_version);

		ByteBuffer buf = fillProtocolPacket(builder.build());
		channel_.write(buf);
	}

	@SuppressLint("SimpleDateFormat")
	private String unixTimeToLocalTime(long unixTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(new Date(unixTime * 1000));
	}
	
	/**
	 * Ignores null and only prints an IOException, so the finally block in dumpUpload can close
	 * every stream even if one close fails.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only requests the close: the flag makes the next zero-key select on the loop thread call
	 * closeChannel. If keys are ready at that moment, the close waits for a later zero return.
	 */
	public synchronized void CloseConnection() {
		needCloseChannel = true;
		if (selector_ != null) {
			selector_.wakeup();
		}
	}

	/**
	 * The destroyed broadcast is sent only when close() succeeds; either way loop() exits once
	 * channel_.isOpen() is false.
	 */
	public void closeChannel() {
		try {
			channel_.close();
			Intent intent = new Intent(Connection.connectDestroyed);
			context_.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the log.db file under the external storage's ICL folder as multipart form field
	 * "file1" on a new thread. The response body is read and discarded; any failure is only
	 * logged.
	 */
	public synchronized void dumpUpload()
	{
		new Thread(new Runnable()
		{
			@SuppressLint("SdCardPath")
			public void run()
			{
				String end = "\r\n";
				String twoHyphens = "--"; // 分割线，不能省去
				String boundary = "*****";
				int bufferSize = 1024; 

				String connectUrl = "http://203.0.113.10:4000/other/file/upload";
				
				String sd_String = Environment.getExternalStorageDirectory()+ "/ICL/";
				String dir = sd_String + "log.db";
				HttpURLConnection conn = null;
				DataOutputStream outBuffer = null;
				FileInputStream fIn = null;
				InputStream inStream = null;
				try
				{
					URL uploadUrl = new URL(connectUrl);
					conn = (HttpURLConnection) uploadUrl.openConnection();
					conn.setDoInput(true); 
					conn.setDoOutput(true); 
					conn.setUseCaches(false);
					conn.setRequestMethod("POST"); 
					conn.setRequestProperty("Connection", "Keep-Alive"); 
					conn.setRequestProperty("Charset","UTF-8");

					// 请求体为 multipart 表单
					conn.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + boundary);
					outBuffer = new DataOutputStream(conn.getOutputStream());	
					// The body is the boundary line "--*****", the part headers, a blank line, the
					// raw file bytes, a CRLF and the closing "--*****--" line.
					outBuffer.writeBytes(twoHyphens + boundary + end); 
					outBuffer.writeBytes("Content-Disposition: form-data; " + "name=\"file1\";filename=\"" + "log.db" + "\"" + end);
					outBuffer.writeBytes(end);
					fIn = new FileInputStream(dir);
					byte[] buffer = new byte[bufferSize];
					int length = -1;
					System.out.println("从文件读取数据至缓冲区");
					while ((length = fIn.read(buffer)) != -1)
					{
						outBuffer.write(buffer, 0, length);
					}
					outBuffer.writeBytes(end); 
					outBuffer.writeBytes(twoHyphens + boundary + twoHyphens + end);
					fIn.close();
					outBuffer.flush();
					System.out.println(" 取得Response内容 ");
					inStream = conn.getInputStream();
					StringBuffer sb1 = new StringBuffer();
					int ss;
					while ((ss = inStream.read()) != -1)
					{
						sb1.append((char) ss);
					}
					Log.d(tag, "上传dump成功");
					outBuffer.close();
				}
				catch (Exception e)
				{
					System.out.println("上传失败" + e.getLocalizedMessage());
					Log.d(tag, "上传失败" + e.getLocalizedMessage());
				}
				finally
				{
					closeQuietly(fIn);
					closeQuietly(outBuffer);
					closeQuietly(inStream);
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	@SuppressLint("NewApi")
	public void loop() {
		boolean isRunning = true;
		while (isRunning && channel_.isOpen()) {
			try {
				int SelectNum = selector_.select(600 * 1000);
				if (SelectNum > 0) {
					handleChannelIsReady();
				} else if (SelectNum == 0) {
					if (channel_.isConnected()) {
						handleChannelOverTime();
					} else {
						Loger.getInstance().insertInfo("conn to push srv over time");
						Log.d(tag, "network available:connect to server over time ");
						Intent intent = new Intent(connectFailture);
						context_.sendBroadcast(intent);
						channel_.close();
						isRunning = false;
					}
				} else {
					Log.d(tag, "select返回值<0");
				}
			} catch (IOException e) {
				Log.d(tag, "Connection.IOException: " + e.getMessage());
				Loger.getInstance().insertInfo("Connection.IOException: "+ e.getLocalizedMessage());
				closeChannel();
				isRunning = false;
			} catch (Exception e) {
				Log.d(tag, "Connection.Exception: " + e.getMessage());
				Loger.getInstance().insertInfo("Connection.Exception: " + e.getLocalizedMessage());
				closeChannel();
				isRunning = false;
			}
		}
		try {
			selector_.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the 10-second login timer on a daemon thread, then flags auth2 and wakes the
	 * selector so the loop thread sends it. Example: auth3 arrives 3 s later and clears
	 * needAuthenOvertime, so the task at 10 s does nothing; without auth3, authenFailture is
	 * broadcast at 10 s.
	 */
	public synchronized void needAuthentication() {
		needAuthenOvertime = true;
		if (timer_ != null) {
			timer_.cancel();
		}
		timer_ = new Timer(true);
		TimerTask task = new AuthOvertimeTask();
		timer_.schedule(task, 1000 * 10);

		needAuthentication2 = true;
		if (selector_ != null) {
			selector_.wakeup();
		}
	}

	public synchronized void needSendLocation() {
		needSendLocation = true;
		if (selector_ != null) {
			selector_.wakeup();
		}
	}

	public synchronized void needSendOrganizationQuery() {
		needOrganizationQuery = true;
		if (selector_ != null) {
			selector_.wakeup();
		}
	}

	/**
	 * Only wakes the selector; with no flag set, the zero-key return sends a heartbeat, or closes
	 * the channel if one is still unanswered.
	 */
	public synchronized void needSendPacket() {
		if (selector_ != null) {
			selector_.wakeup();
		}
	}

	// 认证超时后广播认证失败
	public class AuthOvertimeTask extends TimerTask {
		/**
		 * Runs on the Timer thread, firing 10 s after needAuthentication; it broadcasts the
		 * login-timeout failure only if no auth3 has cleared needAuthenOvertime, and clears the
		 * flag so it fires once.
		 */
		@Override
		public void run() {
			try {
				if (needAuthenOvertime == false) {
					Log.d(tag, "authen have finshed, do nothing");
					return;
				} else {
					Log.d(tag, "authen over time function failture");
					Intent intent = new Intent(authenFailture);
					intent.putExtra("getDtl", "登录超时，请检查网络连接");
					context_.sendBroadcast(intent);
					needAuthenOvertime = false;
				}
			} catch (Exception e) {
				System.out.println("认证定时器异常");
				e.printStackTrace();
			}
		}
	}
}
