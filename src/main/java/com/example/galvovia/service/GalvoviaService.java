/*
 * Runs an Android service that owns one WorkerThread and a repeating wakeup alarm, and routes each
 * intent action it receives to a matching call on that thread. onCreate starts the thread and the
 * alarm, onStartCommand dispatches by action, and onDestroy cancels the alarm and quits the
 * thread. The alarm delivers the heartbeat action back to this same service, so the thread is
 * prodded every interval while the service lives. Binding is not supported; clients such as MhPush
 * talk to it only through startService intents.
 */
package com.example.galvovia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class GalvoviaService extends Service {

    /**
     * Interval in milliseconds, 5 * 60 * 1000 = 300000, used both as the delay before the first
     * alarm and as the repeat period.
     */
    private final static long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000;

    /**
     * These strings must equal the ones MhPush and the alarm send; an action matching none of them
     * is ignored by onStartCommand.
     */
    private final static String ACTION_START = "galvovia.start";
    private final static String ACTION_HEART = "galvovia.heart";
    private final static String ACTION_CLOSE = "galvovia.socket.close";
    private final static String ACTION_LOCATION = "galvovia.location";
    private final static String ACTION_AUTHENTICATION = "galvovia.authentication";
    private final static String ACTION_ORGANIZATION = "galvovia.organization";
    private final static String ACTION_NET_AVAILABLE = "galvovia.net.available";
    private final static String ACTION_DUMP = "galvovia.dump.upload";

    /**
     * Created once in onCreate and shared by every later onStartCommand call; the null checks
     * there skip dispatch if it was never set.
     */
    private WorkerThread thread_;

    private static String tag = "galvovia.service";

    public GalvoviaService() {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d(tag, "on Create");

        // Creates the thread only if none exists yet for this instance, so a second creation path
        // cannot start two workers.
        if ( thread_ == null)
        {
            thread_ = new WorkerThread(getBaseContext());
            thread_.start();
        }

        // The alarm uses the same PendingIntent each time, so scheduling it again replaces the
        // earlier alarm rather than adding one.
        startAlarm();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "on Destroy");

        // The alarm must be cancelled first: a later heartbeat intent would otherwise start the
        // service again and create a new instance and thread.
        stopAlarm();
        // Relies on onCreate having set thread_; there is no null check here.
        thread_.QuitWorkerThread();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // A null intent carries no action, so nothing is dispatched.
        if (intent != null){
            action = intent.getAction();

            Log.d(tag, "on Start Command: " + action);

            // The start action needs no work here, since onCreate has already started the thread
            // and alarm before the first command arrives.
            if (ACTION_START.equals(action)){
            }else if (ACTION_HEART.equals(action)){
                if ( thread_ != null)
                    thread_.notifySendHeartbeat();
            }else if (ACTION_CLOSE.equals(action)){
                if ( thread_ != null)
                    thread_.CloseConnection();
            }else if (ACTION_LOCATION.equals(action)){
                if ( thread_ != null)
                    thread_.notifyLocation();
            }else if (ACTION_AUTHENTICATION.equals(action)){
                if ( thread_ != null)
                    thread_.notifyAuthenticaion();
            }else if (ACTION_ORGANIZATION.equals(action)){
                if ( thread_ != null)
                    thread_.notifySendOrganizationQuery();
            }else if (ACTION_NET_AVAILABLE.equals(action)){
                if ( thread_ != null)
                    thread_.notifyNetAvailable();
            }else if (ACTION_DUMP.equals(action)){
                if ( thread_ != null)
                    thread_.needDumpUpload();
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    private void startAlarm(){
        Log.d(tag , "start alarm");

        Intent intent = new Intent(this, GalvoviaService.class);
        intent.setAction(ACTION_HEART);
        // Request code 0 and flags 0 with this intent give a PendingIntent that stopAlarm can
        // rebuild and match.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager  alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; for example, started at 1,000,000
        // ms it fires at 1,300,000, then every 300,000 ms.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + KEEP_ALIVE_INTERVAL , KEEP_ALIVE_INTERVAL, pendingIntent);
    }

    private void stopAlarm(){
        Log.d(tag , "stop alarm");

        // Must build an intent equal to startAlarm's (same class, action and request code) or
        // cancel will not match the scheduled alarm.
        Intent intent = new Intent(this, GalvoviaService.class);
        intent.setAction(ACTION_HEART);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager  alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }
}
