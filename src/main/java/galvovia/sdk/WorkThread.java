/*
 * Keeps one server connection running: each pass waits for the network, asks the Dispatcher for
 * the server address, builds a Connection and blocks in its loop, then sleeps and reconnects.
 * Other threads steer it through the notify methods: notifyNetAvailable releases the semaphore
 * that waitNetAvailable blocks on, heartbeat and close requests go to the current connection_, and
 * destroyThread interrupts the thread.
 */
package galvovia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkThread extends Thread {

	/**
	 * Static, so each new WorkThread replaces the preferences seen by all instances.
	 */
	public static SharedPreferences pref_;

	public Context context_;
    
	public Semaphore semaphore_;
	private Logger log_;

	public Connection connection_;
    public Dispatcher dispatcher_;

	//构造函数
	public WorkThread(Context context){
        pref_ = context.getSharedPreferences("galvovia.service", 0);
        
        log_ = LoggerFactory.getLogger(WorkThread.class);
		context_ = context;
		// It starts with zero permits, so the first wait blocks until notifyNetAvailable runs;
		// repeated releases add up.
		semaphore_ = new Semaphore(0);                                       // 网络可用信号量
		dispatcher_ = new Dispatcher(context_);
	}

	@Override
	public void run(){
		// 当线程未中断时，尝试创建长连接
		while(!isInterrupted()){
			// 尝试创建长连接
			try{
				// 若网络不可用，则等待网络可用
				if (!isNetAvailable(context_)) {
					waitNetAvailable();
					// waitNetAvailable restores the interrupt flag when interrupted, so this check
					// stops the thread instead of connecting.
					if (isInterrupted()) {
						break;
					}
				}
				
				// 连接服务器
                getAndroidPushServerAddress();
				connection_ = new Connection(context_);
				
				// 长连接连接纤程
				connection_.loop();
                
				// connection中断，重连间隔后重新连接
				int connectInterval = pref_.getInt("connectInterval", 5000);
				log_.info("重新连接服务器时间间隔：" + connectInterval);
				sleep(connectInterval);
                
			}catch(InterruptedException e){
				log_.error("跳出工作线程InterruptedException " + e.getMessage());
				if (connection_ != null){
					connection_.closeChannel();
				}
                e.printStackTrace();
				break;
			}catch(IOException e){
				log_.error("跳出工作线程IOException " + e.getMessage());
				if (connection_ != null){
					connection_.closeChannel();
				}
                e.printStackTrace();
				try {
					// Error retries wait at least 5000 ms: an interval of 2000 gives 5000, while
					// 8000 stays 8000.
					sleep(Math.max(5000, pref_.getInt("connectInterval", 5000)));
				} catch (InterruptedException ie) {
					break;
				}
			}catch(Exception e){
				log_.error("线程Exception " + e.getMessage());
				if (connection_ != null){
					connection_.closeChannel();
				}
                e.printStackTrace();
				try {
					sleep(Math.max(5000, pref_.getInt("connectInterval", 5000)));
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}
	
	// 通知连接线程，可重新连接
	public void notifyNetAvailable(){
		semaphore_.release();
	}

    // 通知连接线程，发送心跳消息
	public void notifyHeartbeat(){
        if (connection_ != null){
            connection_.notifyHeartbeat();
        }
	}
    
    // 通知连接线程，关闭连接
	public void notifyCloseConnection(){
        if (connection_ != null){
            // 通知connection线程，重新启动连接
            connection_.notifyCloseConnection();
		
            // Removes pending network signals so the next wait blocks until a fresh
            // notifyNetAvailable.
            if(semaphore_.availablePermits() > 0){
                semaphore_.drainPermits();
            }
		}
	}
	
	// 通知连接线程，终止
	public void destroyThread() {
		// 中断连接守护线程
		log_.info("通知停止线程");
		// The interrupt wakes a sleep or semaphore wait; closing the connection lets a blocked
		// loop return.
		this.interrupt();

        if (connection_ != null)
            connection_.notifyCloseConnection();
	}

	// 等待网络链接可用
	public void waitNetAvailable() {
		try {
			log_.info("等待网络可用中...");
			semaphore_.acquire();
		} catch (InterruptedException e) {
			log_.info("等待网络可用中异常:" + e.getMessage());
			e.printStackTrace();
			// Catching the exception clears the flag, so it is set again for run to see.
			Thread.currentThread().interrupt();
		}
	}

	// 判断网络是否可用及时性检查
	public boolean isNetAvailable(Context context) throws IOException {
		return Mathine.netAvailable(context);
	}
    
    // 获取推送服务器连接地址
	public void getAndroidPushServerAddress() {
        dispatcher_.getAndroidServerAddress();
    }
}
