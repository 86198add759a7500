/*
 * Runs a long-lived foreground service driven by action strings sent through start commands. It
 * replays earthquake warnings as floating views, takes a one-off location fix, shows a survey view
 * and syncs signature records from the server into the database. Playback keeps a queue in a
 * shared list and a handler that pops one entry per message, timing each next message from the gap
 * between the first two entries. Creating the service schedules the repeating location and
 * signature alarms. Destroying it cancels queued playback, stops locating and, unless STOP was
 * received first, restarts itself with the background action.
 */
package com.brivitor.earthquakewarning.services

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.blankj.utilcode.util.TimeUtils
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.home.HomeActivity
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.SignatureEntity
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.receiver.AlarmReceiver
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.earthquakewarning.views.floatDialog.FloatManager
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * 常驻前台服务：地震回放、定位、避险调查、签名同步，并显示通知
 */
class WorkService : Service() {

    /**
     * Action strings compared against the incoming intent's action in onStartCommand; an action
     * matching none of them is ignored.
     */
    companion object {

        val Playback: String = "playback"
        val Locate: String = "locate"
        val Signature: String = "signature"
        val Survey: String = "survey"
        val Background: String = "background"
        val STOP: String = "com.brivitor.stop"
    }



    /**
     * Shared by the channel created on Android O and later and by the notification builder, so the
     * notification lands in that channel.
     */
    private val CHANNEL_ID = "galvovia"
    private val CHANNEL_NAME = "galvoviaId"

    private lateinit var locationClient: LocationClient
    private lateinit var myLocationListener: MyLocationListener

    /**
     * Playback queue shared by onStartCommand, which replaces it, and the handler, which shrinks
     * it by one entry per message.
     */
    private lateinit var list: List<EarthquakeEntity>
    /**
     * Milliseconds of replay time accumulated so far, passed to the science playback view; reset
     * to zero at the start of each playback.
     */
    private var delay: Long = 0

    /**
     * Set only by intentionallyStop; while it is false, onDestroy starts the service again.
     */
    private var suspendReborn: Boolean = false
    private val KEEP_ALIVE_INTERVAL = 10 * 1000L

    /**
     * Replays the queue one entry per message, with msg.what carrying the playback type through
     * each rescheduled message.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (list.isNullOrEmpty()) return
            var interval: Long = 0
            // With at least two entries left, the next message is scheduled before the current one
            // is shown; with one left, nothing is scheduled, so that entry is the last.
            if (list.size > 1) {

                val pointA = list[0]
                val pointB = list[1]
                if (pointA.realTime != null && pointB.realTime != null) {
                    // Example: realTime values 1000 and 4000 schedule the next message 3000 ms
                    // later; in this branch interval stays 0, so delay does not grow.
                    sendEmptyMessageDelayed(msg!!.what, pointB.realTime!! - pointA.realTime!!)
                } else {
                    // Example: updateAt values 2000 and 4500 give an interval of 2500 ms, which is
                    // also added to delay after the entry is shown.
                    interval = pointB.updateAt!! - pointA.updateAt!!
                    Logger.d("回放：$interval")
                    sendEmptyMessageDelayed(msg!!.what, interval)
                }

            }
            // Types 2 and 3 get the science view with the accumulated delay and the type; type 1
            // gets the personal view; any other value only advances the queue.
            when (msg?.what) {
                2, 3 -> {
                    FloatManager.createSciencePlaybackEarlyWarningView(applicationContext, list[0], delay, msg!!.what)
                }
                1 -> {
                    FloatManager.createMyPlaybackEarlyWarningView(applicationContext, list[0])
                }
            }

            // Dropping the shown head makes the next message read the following pair of entries.
            list = list - list[0]

            delay += interval
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Each command is dispatched on its action; a null intent, as the system passes when
     * re-creating a sticky service, does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val action = it.action
            if (action == Playback) {
                // Clearing all three message types stops any replay still running before the new
                // queue replaces the list.
                delay = 0
                handler.removeMessages(1)
                handler.removeMessages(2)
                handler.removeMessages(3)
                // A missing playbacktype extra defaults to type 1.
                when (val type = it.getIntExtra("playbacktype", 1)) {
                    2, 3 -> {
                        val event = it.getParcelableArrayListExtra<EarthquakeEntity>("list")

                        list = event!!
                        if (!list.isNullOrEmpty())
                            handler.sendEmptyMessage(type)
                    }
                    1 -> {
                        val id = it.getLongExtra("id", 0)

                        // Type 1 reads its queue from the local database by the given id, which
                        // defaults to 0 when absent.
                        list = MhDatebase.getInstance(application).earthquakeDao().getAllById(id)
                        if (!list.isNullOrEmpty())
                            handler.sendEmptyMessage(type)
                    }
                }
            } else if (action == Locate) {
                // The service becomes foreground before work starts, which a start through
                // startForegroundService requires.
                startMyForeground()
                initLocationOption()
            } else if (action == Survey) {
                startMyForeground()
                val entity = it.getParcelableExtra<EarthquakeEntity>("entity")
                Logger.d("避险调查：magnitude:${entity!!.magnitude}")
                FloatManager.createSurvey(this, entity)
            } else if (action == Signature) {
                startMyForeground()
                // The stored id, 0 before any sync, limits which signatures the server returns.
                val minId = PreferencesHelper.getInt("signatureId", 0)
                HttpClient.getInstance().api().getSigniature(minId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(object : NetworkSubscriber<Response<List<SignatureEntity>>>() {
                            override fun onSuccess(t: Response<List<SignatureEntity>>) {
                                val list = t.data
                                if (!list.isNullOrEmpty()) {
                                    // The largest key becomes the next request's starting id.
                                    val id = list.mapNotNull { it.key }.maxOrNull() ?: 0
                                    PreferencesHelper.putInt("signatureId", id)

                                    // The table is cleared before inserting, so it holds only the
                                    // latest response; an empty or missing response leaves both
                                    // table and stored id unchanged.
                                    MhDatebase.getInstance(applicationContext).signatureDao()
                                            .delete()
                                    val signatureDao = MhDatebase.getInstance(applicationContext).signatureDao()
                                    signatureDao.insertAll(*list.toTypedArray())
                                }
                            }

                        })

            } else if (action == Background) {
                startMyForeground()
            }else if(action == STOP){
                intentionallyStop()
            }
        }

        // START_STICKY asks the system to re-create the service after it is killed, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY
    }

    private fun startMyForeground() {
        // Notification id 1010 is reused, so each call updates the same notification; on Android O
        // and later the channel is created first.
        startForeground(1010, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getNotification() else getCommonNotification())
    }

    /**
     * 主动停止，WorkService将不再重生
     */
    private fun intentionallyStop(){
        // The flag must be set before stopSelf, since onDestroy reads it to decide whether to
        // restart.
        suspendReborn = true
        stopForeground(true)
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        Logger.i("WorkService启动...")

        // Both alarms are scheduled on every creation; reusing the same PendingIntent makes each
        // call replace its earlier alarm instead of adding another.
        startLocationAlarm()
        startSignatureAlarm()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.i("WorkService销毁...")
        // Dropping queued messages stops playback so the handler does not run after the service is
        // gone.
        handler.removeCallbacksAndMessages(null)
        stopLocating()
        if (!suspendReborn) {
            val i = Intent(applicationContext, WorkService::class.java)
            i.action = Background
            // The restart uses the Background action, which calls startForeground as
            // startForegroundService expects on API 26 and later.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(i)
            } else {
                startService(i)
            }
        }
    }

    private fun startLocationAlarm() {

        // 从9点起每12小时定位一次
        val calendar = Calendar.getInstance()
        val s = System.currentTimeMillis()
        calendar.timeInMillis = System.currentTimeMillis()
        // The zone is switched to GMT+8 before the fields are set, so 9:00 means 9:00 in that zone
        // regardless of the device zone.
        calendar.timeZone = TimeZone.getTimeZone("GMT+8")
        calendar.set(Calendar.HOUR_OF_DAY, 9)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Example: at 10:30 GMT+8 the target has passed, so the first alarm is tomorrow at 9:00,
        // then every 12 hours at 21:00 and 9:00.
        if (s > calendar.timeInMillis)
            calendar.add(Calendar.DAY_OF_MONTH, 1)

        Logger.d("定位时间：${TimeUtils.date2String(Date(calendar.timeInMillis))}   当前时间：${TimeUtils.date2String(Date(s))}")

        val intent = Intent(this, AlarmReceiver::class.java).setAction("com.brivitor.location")

        // Request code 0 is shared with the signature alarm, but the different actions keep the
        // two PendingIntents distinct.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, 12 * 3600 * 1000L, pendingIntent)

    }

    private fun startSignatureAlarm() {

        val intent = Intent(this, AlarmReceiver::class.java).setAction("com.brivitor.signature")

        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // First trigger is one hour from now, then it repeats hourly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Date().time + 3600 * 1000, 60 * 60 * 1000L, pendingIntent)

    }


    private @RequiresApi(Build.VERSION_CODES.O)
    fun getNotification(): Notification {

        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_MIN)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        return getCommonNotification()
    }

    private fun getCommonNotification(): Notification {
        // Tapping the notification opens HomeActivity.
        val intent = PendingIntent.getActivity(this, 0, Intent(this, HomeActivity::class.java), Intent.FLAG_ACTIVITY_NEW_TASK)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.setContentTitle("地震预警正在运行")
                .setOngoing(false)
                .setSmallIcon(R.mipmap.icon_logo)
                .setAutoCancel(true)
                .setContentIntent(intent)

        val notification = builder.build()
        // This assignment replaces all flags the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL
        return notification
    }


    private fun stopLocating() {
        // Both fields are lateinit and set only by initLocationOption, so without this check an
        // onDestroy before any Locate command would throw.
        if (::locationClient.isInitialized && ::myLocationListener.isInitialized) {
            locationClient.unRegisterLocationListener(myLocationListener)
            locationClient.stop()
        }
    }

    private fun initLocationOption() {

        // A previous client is stopped first, so repeated Locate commands leave only one client
        // running.
        stopLocating()
        locationClient = LocationClient(applicationContext)

        //声明LocationClient类实例并配置定位参数
        val locationOption = LocationClientOption()
        myLocationListener = MyLocationListener()
        //注册监听函数

        locationClient.registerLocationListener(myLocationListener)
        //可选，设置定位模式，默认高精度
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)

        //可选，设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        locationOption.setCoorType("gcj02")

        //可选，设置发起定位请求的间隔，int类型，单位ms
        //如果设置为0，则代表单次定位，即仅定位一次，默认为0
        //如果设置非0，需设置1000ms以上才有效
        locationOption.setScanSpan(10000)

        //可选，设置是否需要地址信息，默认不需要
        locationOption.setIsNeedAddress(true)
        locationOption.setIsNeedLocationDescribe(true)

        //可选，设置是否需要设备方向结果
        locationOption.setNeedDeviceDirect(false)

        //可选，设置是否当gps有效时按照1S1次频率输出GPS结果
        locationOption.setLocationNotify(false)

        //可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        locationOption.setIgnoreKillProcess(true)

        //可选，设置是否需要地址描述
        locationOption.setIsNeedLocationDescribe(true)

        //可选，设置是否需要POI结果
        locationOption.setIsNeedLocationPoiList(true)

        //可选，设置是否忽略缓存异常
        locationOption.SetIgnoreCacheException(false)

        //可选，默认false ,设置是否开启gps定位
        locationOption.setOpenGps(true)

        //可选，默认false
        //设置定位时是否需要海拔信息，默认不需要，除基础定位版本都可用
        locationOption.setIsNeedAltitude(false)

        // Options are applied before start so the first request uses them.
        locationClient.setLocOption(locationOption)

        //开始定位
        locationClient.start()
    }

    /**
     * 实现定位回调监听
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            // Only strictly positive latitude and longitude are accepted; a fix at 0,0 or in the
            // southern or western hemisphere is ignored and the client keeps requesting every 10
            // seconds.
            if (location.latitude.toFloat() <= 0 || location.longitude.toFloat() <= 0) return
            // Unregistering and stopping after the first accepted fix makes each Locate command
            // yield a single fix.
            locationClient.unRegisterLocationListener(myLocationListener)
            locationClient.stop()

            val latitude = location.latitude
            val longitude = location.longitude
            val address = location.address

            Logger.d("latitude:$latitude,longitude:$longitude,adCode:${location.adCode},addrStr:${location.addrStr}," +
                    "address:$address," +
                    "city:${location.city}" +
                    " ${location.cityCode}${location.buildingName},${location.street},${location.locationDescribe},${location.locationWhere}")


            // Picks the most specific non-blank name: district, then city, then province, else an
            // empty string.
            val str = when {
                !location.district.isNullOrBlank() -> location.district
                !location.city.isNullOrBlank() -> location.city
                !location.province.isNullOrBlank() -> location.province
                else -> ""
            }

            PreferencesHelper.putString("location", str)

            var signature_result = ""
            // Each level is cut to its first two characters, with null becoming empty; a
            // three-character name keeps two, and shorter names stay whole.
            val p = if (location.province == null) "" else if (location.province.length > 2) location.province.substring(0, 2) else location.province
            val c = if (location.city == null) "" else if (location.city.length > 2) location.city.substring(0, 2) else location.city
            val d = if (location.district == null) "" else if (location.district.length > 2) location.district.substring(0, 2) else location.district
            val signatures = Utils.querySignatures(this@WorkService)
            // The truncated names are matched against the signatures read from storage, and the
            // result is saved for later reads.
            signature_result = Utils.findSignaturesV2(signatures, p, c, d)

            PreferencesHelper.putString("signature_result", signature_result)

            // The full, untruncated names are stored for upload and may be null; the coordinates
            // below are narrowed to Float.
            PreferencesHelper.putString("provinceUpload", location.province)

            PreferencesHelper.putString("cityUpload", location.city)

            PreferencesHelper.putString("countyUpload", location.district)

            PreferencesHelper.putFloat("latitude", location.latitude.toFloat())

            PreferencesHelper.putFloat("longitude", location.longitude.toFloat())

        }
    }


}
