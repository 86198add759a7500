/*
 * Runs a push-client session over one non-blocking TCP socket whose server address comes from
 * SharedPreferences. The constructor starts the connect, and loop() drives a Selector: connect
 * completion enables reading, readable bytes are split into frames, and each frame is routed by
 * its protobuf type name to a handler. Frames carry a 2-byte length, a 1-byte name length, the
 * name, the protobuf bytes and a 4-byte Adler-32 checksum. Handlers broadcast Intents and keep
 * progress markers in the shared preferences. Replies (authentication, heartbeat, quake feedback)
 * go through fillProtocolPacket. Other threads steer the loop through flags plus selector wakeups.
 */
package galvovia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.zip.Adler32;

import galvovia.push.PushService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection {
	private Logger log_;
	/**
	 * Fully qualified protobuf type names. handlePacketType compares the name carried in each
	 * incoming frame against these to pick a handler.
	 */
	public static final String nameAuthChallenge = PushService.auth_challenge.getDescriptor().getFullName();
	public static final String nameAuthResult = PushService.auth_result.getDescriptor().getFullName();;
	public static final String nameHeartbeat = PushService.heartbeat.getDescriptor().getFullName();;
	public static final String nameQuake = PushService.quake.getDescriptor().getFullName();;
	public static final String nameSeism = PushService.seism.getDescriptor().getFullName();;
	public static final String nameNotice = PushService.notice.getDescriptor().getFullName();;
	public static final String nameGather = PushService.gather_disaster.getDescriptor().getFullName();
	public static final String nameAdvice = PushService.advice_resp.getDescriptor().getFullName();;
	public static final String nameUpgrade = PushService.upgrade.getDescriptor().getFullName();;
	public static final String nameLog = PushService.upload_log.getDescriptor().getFullName();
	public static final String nameAddress = PushService.addr_change.getDescriptor().getFullName();
	public static final String nameSignature = PushService.signature.getDescriptor().getFullName();

	/**
	 * Also the SharedPreferences file name used by the constructor. Every broadcast action below
	 * is this prefix plus a suffix, so receivers must filter on the full string.
	 */
	public static final String tag = "galvovia.service";
	public static final String quakeAction = tag + ".quake";
	public static final String seismAction = tag + ".seism";
	public static final String noticeAction = tag + ".notice";
	public static final String authen = tag + ".authen";
	public static final String upgradeAction = tag + ".upgrade";
	public static final String address = tag + ".address";
	public static final String gather = tag + ".gather";
	public static final String organization = tag + ".organization";
	public static final String connection = tag + ".connection";
	public static final String advice = tag + ".advice";
	/**
	 * kHeadLen, kNameLen and kCheckLen are added together to size outgoing frames and to set the
	 * smallest acceptable incoming frame of 7 bytes.
	 */
	public final byte kHeadLen = (byte) 2;    //缓冲区头部2字节，存放包的长度
	public final byte kNameLen = (byte) 1;    //protobuf数据名字长度暂用1个字节来保存
	public final byte kCheckLen = (byte) 4;   //缓冲区校验4个字节,位于包的末尾

	/**
	 * Selector and channel are shared by every method. handleSocketConnected and
	 * handleReadableData reassign channel_ from the selection key, but it is the same socket
	 * registered in the constructor.
	 */
	public Selector selector_;
	public SocketChannel channel_;
	
	//将要连接的推送服务器ip与端口
	public String remoteIp_;  //远端服务器IP
	/**
	 * Read from preferences key "androidPort", paired with remoteIp_ from "androidIp". Both are
	 * cleared when a connect fails or no auth challenge arrives, so the next session starts
	 * without a stored address.
	 */
	public int remotePort_;
	
	/**
	 * Accumulates raw socket bytes across reads until at least one whole frame is present. Its
	 * 5120-byte capacity is also the largest frame handleReadableData accepts.
	 */
	public ByteBuffer readBuf_  = ByteBuffer.allocate(5120);
	
	//是否收到过认证请求
	public boolean recvAuthen_ = false;
	/**
	 * needHeartbeat_ and needCloseSocket_ are set by notifyHeartbeat and notifyCloseConnection.
	 * They are read only in handleSelectOverTime, after select returns 0.
	 */
	public boolean needHeartbeat_ = false;
	public boolean needCloseSocket_ = false;
	/**
	 * pref_ holds both configuration (address, location, credentials) and state written during the
	 * session (time offsets, latest ids). prefEdit_ is re-created with edit() before every group
	 * of writes.
	 */
	public Context context_ ;
	//使用SharedPreferences保存广播信息，方便Activity等直接读取
	public SharedPreferences pref_;
	public SharedPreferences.Editor prefEdit_;
	
	//在提出心跳请求前设为true, 收到心跳响应设为false, 超时不收回应主动关闭连接
	public boolean notRecvHeartbeatResp = false;

	
	
	/**
	 * Starts a non-blocking connect and registers for OP_CONNECT only. Completion is handled later
	 * by loop() through handleSocketConnected. On IOException the channel is closed, so loop()
	 * exits at once because isOpen() is false.
	 */
	public Connection(Context context){
		try {
			log_ = LoggerFactory.getLogger(Connection.class);
			context_ = context;
			pref_ = context_.getSharedPreferences(tag, 0);
			remoteIp_ = pref_.getString("androidIp", "");
			remotePort_ = pref_.getInt("androidPort", 0);

			// With configureBlocking(false), connect normally returns before the TCP handshake
			// ends. The selector then reports the key as connectable when the outcome is known.
			selector_ = Selector.open();
			channel_ = SocketChannel.open();
			channel_.configureBlocking(false);
			channel_.connect(new InetSocketAddress(remoteIp_, remotePort_));
			channel_.register(selector_, SelectionKey.OP_CONNECT);
			String network = pref_.getString("network", "");
			log_.info("开始连接... " + network + " " + remoteIp_ + ":" + remotePort_);
		} catch (IOException e) {
			closeChannel();
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks in select until the channel closes. Any exception ends the session after closing the
	 * socket. Callers are expected to build a new Connection to reconnect.
	 */
	public void loop(){
		while(channel_.isOpen()) {
			try {
				//select最多等待10分钟
				int ret = selector_.select(10 * 60000);
				if (ret > 0) {
					/***分别处理注册的key**/
					channelNeedProcess();
				}else if(0 == ret){
					/***select时间超时或没有通道可读写**/
					//发送心跳 或者断开连接
					handleSelectOverTime();
				}else{
					log_.info("推送连接select返回值<0");
				}
			} catch (IOException e) {
				// Also reached when a handler's parseFrom throws InvalidProtocolBufferException,
				// since that is an IOException. A malformed auth challenge or signature message
				// therefore ends the session through this branch.
				log_.info("推送连接IOException: " + e.getMessage());
				//重连间隔每次增加5秒，达到1小时后不再增加
				int connectInterval = pref_.getInt("connectInterval", 0);
				// The stored back-off grows by 5000 ms per failure while below 3600000. From
				// 3595000 it becomes 3600000 and then stays there. handleSocketConnected resets it
				// to 0 after a successful connect.
				if(connectInterval < 3600000) {
					connectInterval += 5000;
				}
				prefEdit_ = pref_.edit();
				prefEdit_.putInt("connectInterval", connectInterval);
				prefEdit_.commit();

				//向多媒欢发送连接中断广播
				sendConnectionBroadcast(false);
				closeChannel();
				break;
			} catch (Exception e) {
				log_.info("推送连接Exception: " + e.getMessage());
				closeChannel();
				break;
			}
		}
		try {
			selector_.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// recvAuthen_ is set only by handleAuthenRequest. A session that ends before any auth
		// challenge clears the stored push address, so the next attempt cannot reuse it.
		if(recvAuthen_ == false){
			//清空推送连接地址，下次放后台连分配服务器
			prefEdit_ = pref_.edit();
			prefEdit_.putString("androidIp", "");
			prefEdit_.putInt("androidPort", 0);
			prefEdit_.commit();
			log_.error("无认证请求，推送地址清空");
		}
	}
	
	//外部通知需要发送心跳
	public void notifyHeartbeat(){
		// Sets the flag, then wakes the selector so that select returns 0 and handleSelectOverTime
		// sends the heartbeat. The null check covers a constructor that failed before
		// Selector.open().
		needHeartbeat_ = true;
		if(selector_ != null) {
			selector_.wakeup();
		}
	}
	public void notifyCloseConnection(){
		// Same wakeup pattern as notifyHeartbeat. handleSelectOverTime checks needCloseSocket_
		// before the heartbeat flags, so a close request wins over a pending heartbeat.
		needCloseSocket_ = true;
		if(selector_ != null) {
			selector_.wakeup();
		}
	}

	/*****关闭长连接*****/
	public void closeChannel(){
		// Closing the channel is enough to stop loop(), because its while condition tests
		// channel_.isOpen().
		try {
			log_.error("关闭网络连接");
			channel_.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	// Tells the app whether the push connection is up (NewPushReceiver records it).
	private void sendConnectionBroadcast(boolean connected){
		// The boolean extra "connection" carries the state. It is sent with false on read errors,
		// framing errors, missing heartbeat replies and IOException in loop(), and with true after
		// a connect completes.
		Intent it = new Intent(connection);
		it.putExtra("connection", connected);
		context_.sendBroadcast(it);
	}
	/**
	 * Checks run in priority order, and only the first match acts. An unfinished connect is closed
	 * first, then an external close request, then a heartbeat sent earlier with no reply yet. Only
	 * when none applies and needHeartbeat_ is set does a new heartbeat go out.
	 */
	public void handleSelectOverTime() throws IOException {
		if(!channel_.isConnected()){
			log_.error("推送连接超时");
			channel_.close();
		} else	if(needCloseSocket_) {
			log_.info("主动关闭推送连接");
			channel_.close();
		} else if(notRecvHeartbeatResp){
			log_.info("没有收到心跳响应,主动关闭推送连接");
			sendConnectionBroadcast(false);
			channel_.close();
		} else if(needHeartbeat_){
			sendHeartbeat();
		}
	}

	/*****实时位置信息 也表示终端此时是正常的*****/
	public void sendHeartbeat() throws IOException{
 		// Location comes from preferences, with 0 and empty strings when nothing is stored. The
 		// same keys feed sendQuakeResponse and sendAuthenResponse.
 		float longitude = pref_.getFloat("longitude", 0);
 		float latitude = pref_.getFloat("latitude", 0);
 		String province = pref_.getString("province", "");
 		String city = pref_.getString("city", "");
 		String county = pref_.getString("county", "");
 		String township = pref_.getString("township", "");

		PushService.heartbeat.Builder builder =PushService.heartbeat.newBuilder();
		builder.setTimestamp(Mathine.getCurrentMillitm());
        builder.getLocBuilder().setLongitude(longitude);
        builder.getLocBuilder().setLatitude(latitude);
        builder.getLocBuilder().setProvince(province);
        builder.getLocBuilder().setCity(city);
        builder.getLocBuilder().setCounty(county);
        builder.getLocBuilder().setTown(township);
        PushService.heartbeat msg = builder.build();
		
		// fillProtocolPacket returns a flipped buffer, so write() sends it from position 0 to the
		// frame end.
		ByteBuffer buffer  = fillProtocolPacket(msg);
		//记录心跳发送时间
		prefEdit_ = pref_.edit();
		prefEdit_.putLong("heartSendTime", Mathine.getCurrentMillitm());
		prefEdit_.commit();

		channel_.write(buffer);
		log_.info("发送心跳 " + province + city + county + township + "(" + longitude + "," + latitude + ")");
		
		//设置没有收到心跳回应标识
		notRecvHeartbeatResp = true;
	}
	
	/*****填充protobuffer协议包方法，参数:protobuffer对象，返回:协议包 *****/
	public ByteBuffer fillProtocolPacket(Message msg){
		// Builds one frame. Example: a 20-character type name and 30 protobuf bytes give totalLen
		// 2+1+20+30+4 = 57. The leading short holds 55, the checksum covers offsets 2 through 52
		// (57−6 = 51 bytes), and the int is written at offset 53.
		byte [] proto = msg.toByteArray();
		String typeName = msg.getDescriptorForType().getFullName();
		int totalLen = kHeadLen + kNameLen + typeName.length() + proto.length + kCheckLen;

		ByteBuffer writeBuf = ByteBuffer.allocate(totalLen);
		// The length field excludes its own 2 bytes. The reader reverses this by adding 2 in
		// handleReadableData.
		writeBuf.putShort((short)(totalLen - kHeadLen));
		// The name length is stored in one byte. The reader treats it as signed, so names up to
		// 127 units are accepted on the receiving side.
		writeBuf.put((byte) typeName.length());
		writeBuf.put(typeName.getBytes());
		writeBuf.put(proto);
		
		//生成检验码 int Adler32.getValue()
		Adler32 adler32 = new Adler32();
		// The checksum starts after the length field and stops before the checksum slot, matching
		// the range handleReadableData verifies.
		adler32.update(writeBuf.array(), 2, totalLen - 2 - 4);
	    writeBuf.putInt((int)adler32.getValue());
	        
	    // flip() sets the limit to the bytes written and the position back to 0. Without it,
	    // write() would send nothing from this buffer.
	    writeBuf.flip(); //发送前先要翻转缓冲区
	    return writeBuf;
	}

	/*****解析protobuffer包数据，供外部调用  参数:protobuffer对象 **************/
	public void channelNeedProcess() throws IOException{
    	//获取所有key集合
        Iterator<SelectionKey> keyIter = selector_.selectedKeys().iterator();
        // Each ready key is handled as either a completed connect or readable data. A key that is
        // both connectable and readable is treated as connectable in that pass.
        while (keyIter.hasNext()) {
        	SelectionKey sk  = (SelectionKey) keyIter.next();
        	if (sk.isConnectable()) {
                //连接完成 异步IO
        		handleSocketConnected((SocketChannel) sk.channel());
            } else if (sk.isReadable()) {
            	//有可读消息
            	handleReadableData(sk);
            } else {
            	log_.info("收到未知key operation");
            }
        	// Removing the key from the selected set is required. Otherwise the same key would
        	// stay selected and be processed again after the next select.
        	keyIter.remove();
        }
	}
	
	/*****连接完成，正常工作，打印连接信息 ***************************************************/
	public void handleSocketConnected(SocketChannel channel) throws IOException{
		// The channel_ field is overwritten with the key's channel. Every later write in the
		// handlers goes through this reference.
		channel_ = channel;
		//由于是异步IO，在数据处理之前需要调用finishConnect()方法。
		if (channel_.isConnectionPending()){
			// For a non-blocking connect, finishConnect reports the outcome. A refused or
			// unreachable server throws IOException here, which loop() turns into back-off and
			// shutdown.
			channel_.finishConnect();
			channel_.socket().setTcpNoDelay(true);//单次数据量小，禁用Nagle算法
			channel_.configureBlocking(false);
			// Registering again with the same selector changes the existing key's interest set
			// from OP_CONNECT to OP_READ, so only readable events follow.
			channel_.register(selector_, SelectionKey.OP_READ);
			
			prefEdit_ = pref_.edit();
			// A successful connect resets the reconnect back-off that loop() grows on each
			// IOException.
			prefEdit_.putInt("connectInterval", 0);
			prefEdit_.commit();
			log_.info("推送连接建立成功 " + remoteIp_ + ":" + remotePort_);

			//向多媒欢发送连接建成广播
			sendConnectionBroadcast(true);
		}else{
			//清空推送连接地址
			prefEdit_ = pref_.edit();
			// A key that is connectable but has no pending connection is treated as a failed
			// attempt. The address is cleared, yet the channel stays open and loop() keeps
			// selecting.
			prefEdit_.putString("androidIp", "");
			prefEdit_.putInt("androidPort", 0);
			prefEdit_.commit();
			log_.error("推送连接建立失败,清空推送地址");
		}
	}
	
	/*****有数据可读,和服务器交互，获取推送数据主方法**********************************************/
	public void handleReadableData(SelectionKey key) throws IOException{
		// Appends the new bytes to readBuf_ after earlier partial data, then handles as many
		// complete frames as the buffer holds. A trailing partial frame stays at the front for the
		// next read.
		int readLength = 0;
		channel_ = (SocketChannel) key.channel();
		// read returns -1 only when the server has closed its side. Zero or positive counts fall
		// through to frame parsing.
		readLength = channel_.read(readBuf_);
		if(-1 != readLength){
			// readBuf_ stays in fill mode (position = bytes held). All frame access uses absolute
			// indexes from 0, so no flip is needed.
			int remainLength = readBuf_.position(); // 此时的读取的位置
			do{
				/*****判断Buffer中的数据是否够一条消息,不够继续接收********/
				if (remainLength < kHeadLen) {
					return;
				}
				// getShort is big-endian and signed. A stored 55 gives a frame of 57 bytes, while
				// a value above 32767 reads as negative and is rejected by the minimum check
				// below.
				int packetLength = readBuf_.getShort(0) + 2;
				// A frame shorter than 7 bytes, or one larger than the 5120-byte buffer, can never
				// be parsed. The whole connection is dropped rather than trying to resynchronise
				// the stream.
				if (packetLength < kHeadLen + kNameLen + kCheckLen || packetLength > readBuf_.capacity()) {
					log_.error("数据包长度错误：" + packetLength);
					sendConnectionBroadcast(false);
					closeChannel();
					key.cancel();
					return;
				}
				// Only part of the frame has arrived. The loop returns with the bytes kept in
				// place, and the next readable event appends the rest.
				if (packetLength > remainLength){// "未收到全部数据"
					Log.d(tag, "android服务器连接继续接收长度："+remainLength);
					return;
				}
				/****** 校验** Adler32校验，保证数据一致性 ********/
				Adler32 adler = new Adler32();
				adler.update(readBuf_.array(), 2, packetLength - 2 - 4);// 取名字长度+名字+数据的内容，不包括长度位和校验位
				/****** 获取校验码进行*******/
				int checkCarry = readBuf_.getInt(packetLength - 4);
				int checkCalc = (int) adler.getValue();// 根据内容算出的校验码
				if (checkCalc != checkCarry) {
					log_.error("adler32 校验错误");
					sendConnectionBroadcast(false);
					closeChannel();
					key.cancel();
					return;
				}
				byte[] packet = new byte[packetLength];
				// The frame is copied out before dispatch because the buffer is compacted right
				// after the handler returns.
				System.arraycopy(readBuf_.array(), 0, packet, 0, packetLength);
				//根据protoidentify来解析出不同的消息类型
				handlePacketType(packet);
				/*** 把剩余的数据拷贝到缓冲区前面**/
				remainLength = remainLength - packetLength;// 获取剩余
				// Example: 100 bytes held, first frame 57 bytes, so remainLength becomes 43. Those
				// 43 bytes move to offset 0, position is set to 43, and the loop parses again from
				// the start.
				if (remainLength > 0) {
					System.arraycopy(readBuf_.array(), packetLength, readBuf_.array(), 0, remainLength);
					readBuf_.position(remainLength);
				} else {
					// clear() resets position to 0 when the frame used up every held byte, so the
					// next read starts at the buffer front.
					readBuf_.clear();
				}
			} while (remainLength > 0);
		}else{
			log_.error("服务器主动关闭推送连接");
			sendConnectionBroadcast(false);
			closeChannel();
		}
	}
	
	/*****根据protoidentify来解析出不同的消息类型***************************************************/
	public void handlePacketType(byte [] bytePacket) throws IOException{
		// Reads offset 2 (the byte after the length field) as a signed byte. Example: a 57-byte
		// frame with name length 20 leaves 57−2−1−4−20 = 30 protobuf bytes starting at offset 23.
		int packetNameLength = ByteBuffer.wrap(bytePacket).get(2);
		int protobufLen = bytePacket.length - 2 - kNameLen - kCheckLen - packetNameLength;
		// A negative name length, or one too long for the frame, skips the frame. The connection
		// stays up.
		if (packetNameLength < 0 || protobufLen < 0) {
			log_.error("数据包名字长度错误：" + packetNameLength);
			return;
		}
		// The name is decoded with the platform default charset. It must match one of the name
		// constants exactly, otherwise the frame falls to the unknown-type branch.
		String packetName = new String(bytePacket, 3, packetNameLength);
		
		byte [] protoByte = new byte[protobufLen];
		System.arraycopy(bytePacket, packetNameLength + kHeadLen + kNameLen, protoByte, 0, protobufLen);
		/*****心跳响应*******************/
		if(packetName.equals(nameHeartbeat)){
			handleHearbeatResponse(protoByte);
		}else if(packetName.equals(nameQuake)){			//地震预警
			handleQuake(protoByte);
		}else if(packetName.equals(nameSeism)){			//地震目录
			handleSeism(protoByte);
		}else if(packetName.equals(nameAuthChallenge)){  //认证请求
			handleAuthenRequest(protoByte);
		}else if(packetName.equals(nameAuthResult)){	 //认证结果
			handleAuthenResult(protoByte);
		}else if(packetName.equals(nameNotice)){		//地震通告
			handleNotice(protoByte);
		}else if(packetName.equals(nameAdvice)){		//信息反馈
			handleAdvice(protoByte);
		}else if(packetName.equals(nameLog)){			//上传日志
			handleUploadLog(protoByte);
		}else if(packetName.equals(nameGather)){		//应急采集
			handleGather(protoByte);
		}else if(packetName.equals(nameUpgrade)){		//软件升级
			handleUpgrade(protoByte);
		}else if(packetName.equals(nameAddress)){		//连接地址改变
			handleAddressChange(protoByte);
		}else if(packetName.equals(nameSignature)){	//改变服务器默认签名
			handleSignature(protoByte);
		}else{
			log_.error("收到未知类型请求：" + packetName);
		}		
	}


	/*****处理地震心跳响应 ********************************************************************/
	public void handleHearbeatResponse(byte [] protoByte) throws IOException{
		try {
			// Parsing comes first, so a malformed reply leaves notRecvHeartbeatResp set. The next
			// idle timeout then closes the connection.
			PushService.heartbeat bt = PushService.heartbeat.parseFrom(protoByte);
			//没有收到心跳回应标识庶位
			notRecvHeartbeatResp = false;

			//计算心跳详细时间
			long heartSendTime = pref_.getLong("heartSendTime", 0);
			long heartRecvTime= Mathine.getCurrentMillitm();
			// Assumes equal up and down delays. Example: sent at 1000, received at 1400, server
			// stamp 1150 gives a one-way time of 200 and timeDifference 1400−1150−200 = 50,
			// meaning the phone clock runs 50 ms ahead of the server.
			long netTransTime = (heartRecvTime - heartSendTime) / 2;
			long timeDifference = heartRecvTime - bt.getTimestamp() - netTransTime;

			prefEdit_ = pref_.edit();
			// Both values are read back by handleQuake to turn server timestamps into local
			// countdowns. They replace the rougher offset stored by handleAuthenRequest.
			prefEdit_.putLong("timeDifference", timeDifference);//用于判定客户端不同步时间,对实时预警处理进行校准
			prefEdit_.putLong("netTransTime", netTransTime);//用于判定客户端不同步时间,对实时预警处理进行校准
			prefEdit_.commit();
			log_.info("收到心跳响应 单向网络传输用时(毫秒):" + netTransTime + " 手机比服务器快(毫秒):" + timeDifference);			
		} catch (InvalidProtocolBufferException e) {
			log_.error("解析心跳Protobuf错误：" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs when the server's auth challenge arrives. It stores the challenge and the server's
	 * latest ids, marks recvAuthen_, and answers at once through sendAuthenResponse. parseFrom is
	 * not caught here, so a bad challenge ends the session in loop().
	 */
	public void handleAuthenRequest(byte [] protoByte) throws IOException{
		PushService.auth_challenge challenge = PushService.auth_challenge.parseFrom(protoByte);
		long localeTime = Mathine.getCurrentMillitm();
		long curSrvTime = challenge.getTimestamp();
		long quakeNew = challenge.getLastQuake();
		long seismNew = challenge.getLastSeism();
		long noticeNew = challenge.getLastNotice();
		// A first clock offset without transit correction, such as local 5000 against server 4800
		// giving 200. handleHearbeatResponse later overwrites it with a delay-corrected value.
		long timeDifference = localeTime - curSrvTime;

		// The challenge bytes are kept as a String under "random". sendAuthenResponse reads them
		// back as part of the MD5 input.
		String random = new String(challenge.getChallenge().toByteArray());
		prefEdit_ = pref_.edit();
		prefEdit_.putLong("quakeNew", quakeNew);
		prefEdit_.putLong("seismNew", seismNew);
		prefEdit_.putLong("noticeNew", noticeNew);
		prefEdit_.putString("random", random);
		prefEdit_.putLong("timeDifference", timeDifference);//用于判定客户端不同步时间
		prefEdit_.commit();

		log_.info("收到认证请求 手机比服务器快(毫秒):" + timeDifference);
		recvAuthen_ = true;
		sendAuthenResponse();

	}	
	
	/*****处理认证响应   ******************************************************************/
	public void handleAuthenResult(byte [] protoByte) throws IOException{
		try {
			PushService.auth_result result = PushService.auth_result.parseFrom(protoByte);
		    PushService.auth_result.auth_status authResult = result.getStatus();
		    String signature = result.getSignature();
		    // A signature in the auth result is saved and broadcast only when no "organization"
		    // value exists yet. handleSignature, by contrast, overwrites it every time.
		    if(!signature.isEmpty()) {  //记录默认签名
		    	log_.info("认证结果 收到署名：" + signature);
		    	String savedSign = pref_.getString("organization", "");
				if (savedSign.isEmpty()){  	//如果没有收到过默认签名,保存签名
					log_.info("没有收到过默认署名,保存署名:" + signature);
					prefEdit_ = pref_.edit();
					prefEdit_.putString("organization", signature);
					prefEdit_.commit();
					
					//向多媒欢发送签名广播
					Intent it = new Intent(organization);
					it.putExtra("organization", signature);
					context_.sendBroadcast(it);
				}
		    }
		    
			// ANONYMOUS and SUCCESS both count as success. Every other status is broadcast as a
			// failure with the server's message.
			if((PushService.auth_result.auth_status.ANONYMOUS == authResult)
				|| (PushService.auth_result.auth_status.SUCCESS == authResult)) {
				String special = "认证结果 认证通过 ";
				Intent it = new Intent(authen);
				it.putExtra("result", true);
				for(int i = 0; i < result.getSpecialCount(); i++) {
					String type = result.getSpecial(i);
					// Each special entry becomes an extra whose key and value are the same string,
					// so receivers test for a type with hasExtra.
					it.putExtra(type, type);
					special += type;
				}
				context_.sendBroadcast(it);
				log_.info(special);
			} else {
				String detail = result.getMsg();
				log_.error("认证结果：认证失败：" + detail);
				//向多媒欢发送推送连接认证失败广播
				Intent it = new Intent(authen);
				it.putExtra("result", false);
				it.putExtra("description", detail);
				context_.sendBroadcast(it);
			}
		} catch (InvalidProtocolBufferException e) {
			log_.error("认证信息解析失败：" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/*****处理实时地震预警********/
	public void handleQuake(byte [] protoByte) throws IOException{
		try {
	        //解析反序列化
			PushService.quake qk = PushService.quake.parseFrom(protoByte);
			PushService.quake_type quakeType = qk.getType();
	        long srvTimestamp = qk.getTimestamp();			// 服务器发送时间
	        long eventId = qk.getEventId();					// 预警事件编号
	        int updates = qk.getCount();					// 预警报数
			float magnitude = qk.getMagnitude();			// 估计震级
			// Rounds to one decimal place, for example 5.46 → 54.6 → 55 → 5.5. Depth below is
			// rounded to a whole number.
			magnitude = (float) Math.round(magnitude * 10) / 10;
			float depth = (float) Math.round(qk.getDepth());// 估计震源深度
	        float longitude = qk.getLoc().getLongitude();	// 估计震中经度
	        float latitude = qk.getLoc().getLatitude();		// 估计震中纬度
	        long startTime = qk.getStartTime();				// 地震发生实际时间 
	        long updateTime = qk.getUpdateTime();			// 历史记录更新时间
	        String epicenter = qk.getLoc().getAddress();

	        //包含地震预警信息的广播
			Intent it = new Intent(quakeAction);
			it.putExtra("quakeType", quakeType.getNumber());
			it.putExtra("eventId", eventId);
			it.putExtra("updates", updates);
			it.putExtra("magnitude", magnitude);
			it.putExtra("depth", depth);
			it.putExtra("longitude", longitude);
			it.putExtra("latitude", latitude);
			it.putExtra("startTime", startTime);
			it.putExtra("updateTime", updateTime);
			it.putExtra("epicenter", epicenter);
			context_.sendBroadcast(it);

			float localeLat = pref_.getFloat("latitude", 0);
			float localeLng = pref_.getFloat("longitude", 0);
			// Clock offset and one-way delay come from the last auth challenge or heartbeat reply.
			// Both are 0 if neither has been stored yet.
			long timeDifference = pref_.getLong("timeDifference", 0);//用于判定客户端不同步时间
			long netTransTime = pref_.getLong("netTransTime", 0);//用于判定客户端不同步时间
			long localTimestamp = Mathine.getCurrentMillitm();
			float distance = Trendtable.getDistance(localeLat, localeLng, latitude, longitude);
			// The countdown is cast to long before multiplying, so any fraction of a second is
			// dropped before conversion to milliseconds.
			long swaveTime = (long)Trendtable.getCountDown(depth, distance) * 1000;
			float intensity = Trendtable.getIntensity(magnitude, distance);
		
			//实时预警 震中列表 收到地震前兆
			if (PushService.quake_type.EARLYWARNIGN == quakeType){ 		
				long sysReactTime = srvTimestamp - startTime;// 系统反应时间
				//S波时间-(服务器发送时间-发震时间)-网络传输用时=应该倒计时
				long shouldCountDown = swaveTime - srvTimestamp + startTime - netTransTime;
				//本地收到时间-手机相对服务器时间差-服务器发送时间-网络传输用时=延迟
				long delay = localTimestamp - timeDifference - srvTimestamp - netTransTime;
				long actualCountDown = shouldCountDown - delay;
				// Another estimate of the remaining time, measured from the event start in server
				// time. It is only logged.
				long a = swaveTime - (localTimestamp - timeDifference - startTime);
				log_.info("实时预警 id: " + eventId + " 本地时间:" + localTimestamp + " 服务器时间:" + srvTimestamp + " 本次时间差:" + (localTimestamp - srvTimestamp - netTransTime) + " 以前时间差:" + timeDifference + " 以前传输用时:" + netTransTime);
				log_.info("实时预警 eventid: " + eventId + " a:" + a + " shouldCountDown:" + shouldCountDown + " sysReactTime:" + sysReactTime + " actualCountDown:" + actualCountDown);
				log_.info("实时预警 eventid: " + eventId + " 系统反应时间:" + sysReactTime +" S波总倒计时:" + swaveTime + " 网络传输用时:" + netTransTime + " 手机比服务器快:" + timeDifference);
				// Negative values are clamped to 0 before conversion. Integer division then
				// truncates, so 16600 ms becomes 16 s and a 200 ms delay becomes 0 s.
				if(shouldCountDown < 0){
					shouldCountDown = 0;
				}
				if(actualCountDown < 0){
					actualCountDown = 0;
				}
				if(delay < 0){
					delay = 0;
				}
				shouldCountDown /= 1000;
				actualCountDown /= 1000;
				delay /= 1000;
				log_.info("收到实时预警 eventid:" + eventId + "  震级:" + magnitude + " 震中:" + epicenter + " 应该倒计时:" + shouldCountDown + " 实际倒计时:" + actualCountDown + " 延迟(秒):" + delay);
				sendQuakeResponse(PushService.quake_type.EARLYWARNIGN, eventId,updates,distance,intensity,delay,shouldCountDown,actualCountDown);
			}else if(PushService.quake_type.EW_HISTORY == quakeType){	
				//历史记录 报 震中列表
				long sysReactTime = updateTime - startTime;// 系统反应时间
				// History records measure reaction time up to updateTime, not the server send
				// time. They are also the only quake type that advances "quakeCurrent".
				long shouldCountDown = swaveTime -  sysReactTime - netTransTime;
				long delay = localTimestamp - updateTime - netTransTime - timeDifference;
				long actualCountDown = shouldCountDown - delay;
				if(shouldCountDown < 0){
					shouldCountDown = 0;
				}
				if(actualCountDown < 0){
					actualCountDown = 0;
				}
				if(delay < 0){
					delay = 0;
				}
				shouldCountDown /= 1000;
				actualCountDown /= 1000;
				delay /= 1000;
				log_.info("收到预警历史记录 eventid:" + eventId + "  震级:" + magnitude + " 震中:" + epicenter + " 应该倒计时:" + shouldCountDown + " 实际倒计时:" + actualCountDown + " 延迟(秒):" + delay);
				sendQuakeResponse(PushService.quake_type.EW_HISTORY, eventId,updates,distance,intensity,delay,shouldCountDown,actualCountDown);

				// "quakeCurrent" only moves forward. sendAuthenResponse compares it with the
				// server's latest id to request what was missed.
				long quakeCurrent = pref_.getLong("quakeCurrent", 0);
				long quakeHisUpdateTime = updateTime ;
				if (quakeCurrent < quakeHisUpdateTime) {// 对比之前的预警历史记录记时
					prefEdit_ = pref_.edit();
					prefEdit_.putLong("quakeCurrent", quakeHisUpdateTime);
				    prefEdit_.commit();
				}

			} else if (PushService.quake_type.EXERCISE == quakeType) {
				// Exercise and test messages use the same formula as early warnings, written as
				// swaveTime minus reaction time minus transit. They only differ in the log text
				// and in the type echoed back.
				long sysReactTime = srvTimestamp - startTime;// 系统反应时间
				long shouldCountDown = swaveTime -  sysReactTime - netTransTime;
				long delay = localTimestamp - srvTimestamp - netTransTime - timeDifference;
				long actualCountDown = shouldCountDown - delay;
				if(shouldCountDown < 0){
					shouldCountDown = 0;
				}
				if(actualCountDown < 0){
					actualCountDown = 0;
				}
				if(delay < 0){
					delay = 0;
				}
				shouldCountDown /= 1000;
				actualCountDown /= 1000;
				delay /= 1000;
				log_.info("收到预警演习 eventid:" + eventId + "  震级:" + magnitude + " 震中:" + epicenter + " 应该倒计时:" + shouldCountDown + " 实际倒计时:" + actualCountDown + " 延迟(秒):" + delay);
				sendQuakeResponse(PushService.quake_type.EXERCISE, eventId, updates, distance, intensity, delay,shouldCountDown, actualCountDown);
			} else if (PushService.quake_type.TEST == quakeType) {
				long sysReactTime = srvTimestamp - startTime;// 系统反应时间
				long shouldCountDown = swaveTime -  sysReactTime - netTransTime;
				long delay = localTimestamp - srvTimestamp - netTransTime - timeDifference;
				long actualCountDown = shouldCountDown - delay;
				if(shouldCountDown < 0){
					shouldCountDown = 0;
				}
				if(actualCountDown < 0){
					actualCountDown = 0;
				}
				if(delay < 0){
					delay = 0;
				}
				shouldCountDown /= 1000;
				actualCountDown /= 1000;
				delay /= 1000;
				log_.info("收到预警响应测试 eventid:" + eventId + " 震级:" + magnitude + " 震中:" + epicenter + " 应该倒计时:" + shouldCountDown + " 实际倒计时:" + actualCountDown + " 延迟(秒):" + delay);
				sendQuakeResponse(PushService.quake_type.TEST, eventId, updates, distance, intensity, delay, shouldCountDown, actualCountDown);
			} else{
				log_.info("收到未知类型预警: " + quakeType);
			}
		} catch (InvalidProtocolBufferException e) {
			log_.info("解析预警protobuf失败：" + e.getMessage());
			e.printStackTrace();
		}
	}

	/*****发送实时预警反馈  ***********************************************************/
	public void sendQuakeResponse(PushService.quake_type type, long eventid,
			int count, float distance, float intensity, long delay,
			long shouldCountdown, long actualCountDown) throws IOException {
		float longitude = pref_.getFloat("longitude", 0);
		float latitude = pref_.getFloat("latitude", 0);
		String province = pref_.getString("province", "");
		String city = pref_.getString("city", "");
		String county = pref_.getString("county", "");
		String township = pref_.getString("township", "");

		PushService.quake_feedback.Builder builder = PushService.quake_feedback.newBuilder();
		builder.setTimestamp(Mathine.getCurrentMillitm());
		builder.getLocBuilder().setLongitude(longitude);
		builder.getLocBuilder().setLatitude(latitude);
		builder.getLocBuilder().setProvince(province);
		builder.getLocBuilder().setCity(city);
		builder.getLocBuilder().setCounty(county);
		builder.getLocBuilder().setTown(township);
		builder.setType(type);
		builder.setEventId(eventid);
		builder.setCount(count);
		builder.setDistance(distance);
		builder.setIntensity(intensity);
		builder.setShouldCountdown(shouldCountdown);
		builder.setActualCountdown(actualCountDown);
		PushService.quake_feedback msg = builder.build();

		ByteBuffer buffer = fillProtocolPacket(msg);
		channel_.write(buffer);
		log_.info("发送预警反馈完毕 类型:" + type + " eventid:" + eventid
				+ " 报数:" + count + " 距离:" + distance + " 烈度:" + intensity
				+ " 应该倒计时:" + shouldCountdown + " 实际倒计时:" + actualCountDown
				+ " 延迟(秒):" + delay);
	}

	/*****处理地震速报  *****************************************************************/
	public void handleSeism(byte [] protoByte) throws IOException{		
		try {
			// Broadcasts each parsed seism report. It then raises "seismCurrent" to the report's
			// updateTime if newer, and that value feeds the lastSeism request in
			// sendAuthenResponse.
			PushService.seism sm = PushService.seism.parseFrom(protoByte);
	        String seismType = sm.getSeismType();  //地震类型   
	        long eventId = sm.getEventId();  	   //事件编号
			float magnitude = sm.getMagnitude();   //震级
			magnitude = (float) Math.round(magnitude * 10) / 10;
			float depth = (float) Math.round(sm.getDepth());//震源深度
	        float longitude = sm.getLoc().getLongitude();//震源经度
	        float latitude = sm.getLoc().getLatitude();  //震源纬度
	        long startTime = sm.getStartTime();    //发震时间
	        long updateTime = sm.getUpdateTime();  //报更新时间，表示此次报数更新的时间
	        String epicenter = sm.getLoc().getAddress(); 
	        String network = sm.getNetworkName(); //统计单位
	        String signature = sm.getSignature(); //署名
	        
			Intent it = new Intent(seismAction);
			it.putExtra("seismType", seismType);
			it.putExtra("eventId", eventId);
			it.putExtra("magnitude", magnitude);
			it.putExtra("depth", depth);
			it.putExtra("longitude", longitude);
			it.putExtra("latitude", latitude);
			it.putExtra("startTime", startTime);
			it.putExtra("updateTime", updateTime);
			it.putExtra("epicenter", epicenter);
			it.putExtra("network", network);
			it.putExtra("signature", signature);
			context_.sendBroadcast(it);
			log_.info("收到速报: " + epicenter + " 级:" + magnitude + " 类型:" + seismType);
			
			long seismUpdateMoment = pref_.getLong("seismCurrent", 0);
			if(seismUpdateMoment < updateTime){
				prefEdit_ = pref_.edit();
				prefEdit_.putLong("seismCurrent", updateTime);
				prefEdit_.commit();
			}
		} catch (InvalidProtocolBufferException e) {
			log_.error("解析速报protobuf异常:" + e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/*****处理地震通告：目标人群   *******************************************************/
	public void handleNotice(byte [] protoByte) throws IOException{
		try {
			PushService.notice ne = PushService.notice.parseFrom(protoByte);
			// The notice timestamp serves as its id. It advances "noticeCurrent" only when larger
			// than the stored value.
			long noticeId = ne.getTimestamp();
			String description = ne.getContent();
			String signature = ne.getSignature();
			String showMode = ne.getDisplayMode();
			
			Intent it = new Intent(noticeAction);
			// Receivers must read the signature under the extra key "signatue", as written here.
			it.putExtra("signatue", signature);
			it.putExtra("description", description);
			it.putExtra("showMode", showMode);
			context_.sendBroadcast(it);
			log_.info("收到通告: " + description);

			long localId = pref_.getLong("noticeCurrent", 0);
			if(localId < noticeId){
				prefEdit_ = pref_.edit();
				prefEdit_.putLong("noticeCurrent", noticeId);
				prefEdit_.commit();
			}
		} catch (InvalidProtocolBufferException e) {
			log_.error("解析通告异常:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/*****处理应急采集：（破坏性地震）  **************************************************/
	public void handleGather(byte [] protoByte) throws IOException {
		try {
			PushService.gather_disaster ag = PushService.gather_disaster.parseFrom(protoByte);
			// Gather messages share the "noticeCurrent" marker with notices. Either kind can raise
			// it.
			long noticeId = ag.getTimestamp();		   //触发推送的时间
			PushService.gather_disaster.gather_type type = ag.getType();		   //采集类型
			long eventId = ag.getEventId();			   //事件编号
			float magnitude = ag.getMagnitude();       //地震震级
			float distance = ag.getDistance();         //距离
	        String description = ag.getDescription();  //平台显示的简单介绍
	        String showMode = ag.getDisplayMode();	   //显示效果
	        float longitude = ag.getLoc().getLongitude();//震源经度
	        float latitude = ag.getLoc().getLatitude();  //震源纬度
	        String epicenter = ag.getLoc().getAddress();//震源
			
			Intent it = new Intent(gather);
			it.putExtra("gatherType", type.getNumber());
			it.putExtra("description", description);
			it.putExtra("showMode", showMode);
			it.putExtra("eventId", eventId);
			it.putExtra("epicenter", epicenter);
			it.putExtra("longitude", longitude);
			it.putExtra("latitude", latitude);
			it.putExtra("distance", distance);
			it.putExtra("magnitude", magnitude);
			context_.sendBroadcast(it);
			log_.info("收到采集 类型:" + type + " 内容:" + description);

			long localId = pref_.getLong("noticeCurrent", 0);
			if(localId < noticeId){
				prefEdit_ = pref_.edit();
				prefEdit_.putLong("noticeCurrent", noticeId);
				prefEdit_.commit();
			}
		} catch (InvalidProtocolBufferException e) {
			log_.error("解析采集异常:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/*****处理软件升级  ***********************/
	public void handleUpgrade(byte [] protoByte) throws IOException{
		try {
			PushService.upgrade version = PushService.upgrade.parseFrom(protoByte);
			long versionNumber = version.getVersionNumber();
			String versionString = version.getVersionString();
			String description = version.getDescription();
			String link = version.getHttpLink();
			String showMode = version.getDisplayMode();
			
			Intent it = new Intent(upgradeAction);
			it.putExtra("upgradeLink", link);
			it.putExtra("description", description);
			it.putExtra("showMode", showMode);
			it.putExtra("versionString", versionString);
			it.putExtra("versionNumber", versionNumber);
			context_.sendBroadcast(it);
			log_.info("收到升级:" + versionString + " " + description);

			// The upgrade broadcast always goes out. The stored "versionNumber" only grows, and
			// sendAuthenResponse reports it to the server as the client's version number.
			long localVerNum = pref_.getLong("versionNumber", 0);
			if(localVerNum < versionNumber){
				prefEdit_ = pref_.edit();
				prefEdit_.putLong("versionNumber", versionNumber);
				prefEdit_.commit();
			}
		} catch (InvalidProtocolBufferException e) {
			log_.info("解析升级异常:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/*****服务器通知应答日志信息  *******************************************************/
	public void handleUploadLog(byte [] protoByte) throws IOException{
		log_.info("收到上传日志请求");
		// The payload is not parsed. Any frame with the upload-log type name triggers
		// UploadLog.upload.
		UploadLog.upload(context_);
	}
	
	/*****处理地址变更请求  ******************************************************/
	public void handleAddressChange(byte [] protoByte) throws IOException{
		try {
			PushService.addr_change addr = PushService.addr_change.parseFrom(protoByte);
			//分配服务器IP
			String dispatchIp = addr.getDispatchIp();
			// An empty IP, a port of 0 or an empty URL leaves the stored value unchanged. Each
			// field is checked and saved on its own.
			if(!dispatchIp.isEmpty()){
				//保存当前分配服务器地址
				String DispatchIp2 = pref_.getString("DispatchIp1", "203.0.113.10");
				
				prefEdit_ = pref_.edit();
				prefEdit_.putString("DispatchIp1", dispatchIp);
				prefEdit_.putString("DispatchIp2", DispatchIp2);
				prefEdit_.commit();
				log_.info("修改分配服务器IP：" + dispatchIp);
			}
			//分配服务器端口
			int dispatchPort = addr.getDispatchPort();
			if(dispatchPort > 0){
				//保存当前分配服务器端口
				int DispatchPort2 =pref_.getInt("DispatchPort1", 3012);
				
				prefEdit_ = pref_.edit();
				prefEdit_.putInt("DispatchPort1", dispatchPort);
				prefEdit_.putInt("DispatchPort2", DispatchPort2);
				prefEdit_.commit();
				log_.info("修改分配服务器端口：" + dispatchPort);
			}
			
			//多媒欢注册服务器地址
			String registerAddress = addr.getRegisterAddress();
			if(!registerAddress.isEmpty()) {
				prefEdit_ = pref_.edit();
				prefEdit_.putString("registerAddress", registerAddress);
				prefEdit_.commit();
				log_.info("修改注册服务器地址：" + registerAddress);
				
				// Register and gather address changes use the same action, so receivers tell them
				// apart by the extra key: "registerAddress" or "uploadLink".
				Intent it = new Intent(address);
				it.putExtra("registerAddress", registerAddress);
				context_.sendBroadcast(it);
			}
			
			//多媒欢采集接口
			String gatherAddress = addr.getGatherAddress();
			if(!gatherAddress.isEmpty()) {
				prefEdit_ = pref_.edit();
				prefEdit_.putString("gatherAddress", gatherAddress);
				prefEdit_.commit();
				log_.info("修改采集服务器地址：" + gatherAddress);
				
				Intent it = new Intent(address);
				it.putExtra("uploadLink", gatherAddress);
				context_.sendBroadcast(it);
			}
			//多媒欢日志记录接口
			String loggingAddress = addr.getLoggingAddress();
			if(!loggingAddress.isEmpty()) {
				prefEdit_ = pref_.edit();
				prefEdit_.putString("LoggingAddress", loggingAddress);
				prefEdit_.commit();
				log_.info("修改日志服务器地址：" + loggingAddress);
			}
		} catch (InvalidProtocolBufferException e) {
			log_.error("解析修改服务器地址异常:" + e.getMessage());
			e.printStackTrace();
		}
	}
	//收到Signature
	public void handleSignature(byte [] protoByte) throws IOException{
		// parseFrom is not caught here, so a malformed signature message ends the session through
		// loop()'s IOException branch.
		PushService.signature sign = PushService.signature.parseFrom(protoByte);
		String signature = sign.getSign();
		//向多媒欢发送签名广播
		Intent it = new Intent(organization);
		it.putExtra("organization", signature);
		context_.sendBroadcast(it);
		log_.info("收到署名：" + signature);
		
		//保存当前默认签名
		prefEdit_ = pref_.edit();
		prefEdit_.putString("organization", signature);
		prefEdit_.commit();
	}
	
	/*********处理信息反馈**************************************************/
	public void handleAdvice(byte []protoByte)throws IOException{
		try {
			PushService.advice_resp ad = PushService.advice_resp.parseFrom(protoByte);
			long noticeId = ad.getTimestamp();
			String description = ad.getContent();
			String showMode = ad.getDisplayMode();
			
			Intent it = new Intent(advice);
			it.putExtra("description", description);
			it.putExtra("showMode", showMode);
			context_.sendBroadcast(it);
			log_.info("收到意见反馈: " + description);

			// "adviceCurrent" is sent back as lastAdvice in every auth response.
			long localId = pref_.getLong("adviceCurrent", 0);
			if(localId < noticeId){
				prefEdit_ = pref_.edit();
				prefEdit_.putLong("adviceCurrent", noticeId);
				prefEdit_.commit();
			}
		} catch (InvalidProtocolBufferException e) {
			log_.error("解析意见反馈异常:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/***** 网络连接后发送认证响应  **********************************************************************************/
	public void sendAuthenResponse(){
		try {
			// The default of -200 is outside the valid longitude range, so a longitude below -180
			// means no location has been saved yet. An empty province has the same meaning.
			float longitude = pref_.getFloat("longitude", -200);
			float latitude = pref_.getFloat("latitude", -200);
			String province = pref_.getString("province", "");
			String city = pref_.getString("city", "");
			String county = pref_.getString("county", "");
			String township = pref_.getString("township", "");

			//第一次接收没有经纬度
			if(province.isEmpty() || (longitude < -180)){
				log_.error("尚未定位成功，不回复认证");
				//设置定位通告标识
				prefEdit_ = pref_.edit();
				// No reply goes out while this flag is set. The code shown has no retry, so the
				// session stays unauthenticated until something else acts on "waitForLocation".
				prefEdit_.putBoolean("waitForLocation", true);
				prefEdit_.commit();
				return;
			}
			prefEdit_ = pref_.edit();
			prefEdit_.putBoolean("waitForLocation", false);
			prefEdit_.commit();

			//收到过登录请求才发送认证包 -->初始值：guid 手机型号 系统类型 软件版本 认证码等 
			String guid = pref_.getString("guid", "");
			String passwd = pref_.getString("password", "");
			String random = pref_.getString("random", "");
			String appVersion = pref_.getString("versionString", "");
			String hard_version = pref_.getString("hardVersion", "");
			String android_version = pref_.getString("osVersion", "");
			String network = pref_.getString("network", "");
			long quakeCurrent = pref_.getLong("quakeCurrent", 0);
			long seismCurrent = pref_.getLong("seismCurrent", 0);
			long noticeCurrent = pref_.getLong("noticeCurrent", 0);
			long adviceCurrent = pref_.getLong("adviceCurrent", 0);
			long versionCurrent = pref_.getLong("versionNumber", 0);
			long quakeNew = pref_.getLong("quakeNew", 0);
			long seismNew = pref_.getLong("seismNew", 0);
			long noticeNew = pref_.getLong("noticeNew", 0);

			PushService.auth_resp.Builder builder = PushService.auth_resp.newBuilder();
			builder.setTimestamp(Mathine.getCurrentMillitm());
			builder.getClientBuilder().setToken(guid);
			builder.setLastAdvice(adviceCurrent);
			// The MD5 response is built only when a password is stored. It hashes the bytes of
			// guid, then the challenge string, then the password, in that order, so the server
			// must hash the same sequence.
			if((passwd != null) && (!passwd.isEmpty())) {
				//构造response字段
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(guid.getBytes());
				md5.update(random.getBytes());
				md5.update(passwd.getBytes());
				byte [] digest = md5.digest();
				ByteString hashValue = ByteString.copyFrom(digest);

				builder.getClientBuilder().setUserAccount(guid);
				builder.setResponse(hashValue);
			}
			builder.getClientBuilder().setClientVersion(appVersion);		//客户端版本
			builder.getClientBuilder().setPaltform(hard_version);  //手机型号
			builder.getClientBuilder().setOsVersion(android_version);  //系统版本
			builder.getClientBuilder().setVersionNumber(versionCurrent); 
			builder.getClientBuilder().setNetworkType(network);
			builder.getLocBuilder()
					.setLongitude(longitude)
					.setLatitude(latitude);
			builder.getLocBuilder()
					.setProvince(province)
					.setCity(city)
					.setCounty(county)
					.setTown(township);
			// Each last-id field is set only when the server's newest id from the challenge
			// exceeds the local marker. Example: quakeNew 120 against quakeCurrent 100 sends
			// lastQuake 100, while equal values leave the field unset.
			if(quakeNew > quakeCurrent) {
				builder.setLastQuake(quakeCurrent);
			} 
			if(seismNew > seismCurrent) {
				builder.setLastSeism(seismCurrent);
			}
			if(noticeNew > noticeCurrent) {
				builder.setLastNotice(noticeCurrent);
			}
			log_.info("认证中, 手机型号:" + hard_version + " 系统版本:" + android_version + " 客户端版本:" + appVersion);
			log_.info("发送认证响应 账号:" + guid + " 地点:" + province + city + county + " 预警差:" + (quakeNew-quakeCurrent));
			
			//消息打包
			PushService.auth_resp resp = builder.build();
			ByteBuffer buffer = fillProtocolPacket(resp);
			channel_.write(buffer);
		} catch (NoSuchAlgorithmException e) {
			log_.error("回复认证响应NoSuchAlgorithmException:" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log_.error("回复认证响应IOException:" + e.getMessage());
			e.printStackTrace();
		}
	}
}
