/*
 * Performs one login per incoming intent, on the IntentService worker thread. If a network is
 * active it connects to the server and hands the socket to PacketProcessor; every failure is
 * reported as an ACTION_LOGIN_RESULT broadcast with no responseCode extra.
 */
package com.brivitor.earthquakewarning.transport;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;

import com.brivitor.earthquakewarning.util.Util;

import org.apache.commons.io.IOUtils;

public class TransportService extends IntentService {

    private static final int PORT = 12002;

    private static final String HOST = "203.0.113.10";
    public static final String ACTION_LOGIN_RESULT = "com.brivitor.earthquakewarning.ACTION_LOGIN_RESULT";
    public static final int LOGIN_RESPONSE_CODE_SUCCESS = 1;
    public static final int LOGIN_RESPONSE_CODE_FAIL = 2;
    public static final int LOGIN_RESPONSE_CODE_AUTH_FAIL = 3;
    public static final int LOGIN_RESPONSE_CODE_USER_DOES_NOT_EXIST = 4;

    public TransportService() {
        super("com.brivitor.earthquakewarning.transport.TransportService");
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // With no active or connecting network, no socket is opened and the plain failure
        // broadcast is sent at once.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            Socket socket = null;
            try {
                socket = new Socket();
                // The host:port string passes through Util.address and is split back on ':' into a
                // host and a port.
                String[] address = Util.address(HOST + ":" + PORT).split(":");
                socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
                // The connect and each later read wait at most 5000 ms; a read timeout surfaces in
                // PacketProcessor.decode().
                socket.setSoTimeout(5000);
                // start() blocks until the login exchange ends, so the finally block closes the
                // socket only after that.
                new PacketProcessor(this, socket, username, password).start();
            } catch (Exception e) {
                sendBroadcast(new Intent(TransportService.ACTION_LOGIN_RESULT));
            } finally {
                if (socket != null) {
                    IOUtils.closeQuietly(socket);
                }
            }
        } else {
            sendBroadcast(new Intent(TransportService.ACTION_LOGIN_RESULT));
        }
    }
}
