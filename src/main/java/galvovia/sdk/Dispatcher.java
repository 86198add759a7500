package galvovia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.brivitor.earthquakewarning.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向分配服务器（DispatchIp1/DispatchPort1，失败时DispatchIp2/DispatchPort2）请求推送服务器地址：
 * 发送一行"android"，收到一行"ip:port"，存为androidIp/androidPort供Connection连接。
 * 已有推送地址时不再请求（认证失败时Connection会清空它）。
 */
public class Dispatcher {
	private final SharedPreferences pref_;
	private final Logger log_ = LoggerFactory.getLogger(Dispatcher.class);

	public Dispatcher(Context context) {
		pref_ = context.getSharedPreferences(Connection.tag, 0);
	}

	public void getAndroidServerAddress() {
		if (!pref_.getString("androidIp", "").isEmpty() && pref_.getInt("androidPort", 0) > 0) {
			return;
		}
		if (!ask(pref_.getString("DispatchIp1", "203.0.113.10"), pref_.getInt("DispatchPort1", 3012))) {
			ask(pref_.getString("DispatchIp2", "203.0.113.10"), pref_.getInt("DispatchPort2", 3012));
		}
	}

	private boolean ask(String ip, int port) {
		Socket socket = new Socket();
		try {
			String[] address = Util.address(ip + ":" + port).split(":");
			socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 5000);
			socket.setSoTimeout(5000);
			OutputStream os = socket.getOutputStream();
			os.write("android\n".getBytes("UTF-8"));
			os.flush();
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			int colon = line == null ? -1 : line.lastIndexOf(':');
			if (colon <= 0) {
				return false;
			}
			pref_.edit().putString("androidIp", line.substring(0, colon).trim())
					.putInt("androidPort", Integer.parseInt(line.substring(colon + 1).trim())).commit();
			log_.info("分配推送服务器：" + line);
			return true;
		} catch (Exception e) {
			log_.error("分配服务器" + ip + ":" + port + "异常:" + e.getMessage());
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
