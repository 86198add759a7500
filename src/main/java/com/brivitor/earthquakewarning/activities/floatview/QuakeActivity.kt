/*
 * Shows a full-screen earthquake warning for an EarthquakeEntity passed in the intent. It ticks a
 * per-second countdown to shear-wave arrival, and PlaySound speaks announcements and periodic
 * recalibrations while it runs. When the countdown ends, or if the warning arrived more than 10 s
 * late, the screen switches to a static summary. That summary is loaded from the server or from
 * the local database, and after 60 s the activity closes and opens HomeActivity. Later intents
 * come through onNewIntent, which sets isSameQuake before calling init again. That flag decides
 * whether sound, correction and timer state carry over as a repeat report or are reset for a new
 * quake.
 */
package com.brivitor.earthquakewarning.activities.floatview

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.home.HomeActivity
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.event.ChangeTabEvent
import com.brivitor.earthquakewarning.event.StrategyEvent
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.receiver.AlarmReceiver
import com.brivitor.earthquakewarning.utils.EarlyWarningStrategy
import com.brivitor.earthquakewarning.utils.EarthquakeUtils
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PlaySound
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.library.mvp.base.BaseMvpActivity
import com.brivitor.library.utils.RxBus
import com.brivitor.library.utils.StatusBarUtil

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The back key is swallowed, so the screen ends only through the close button or the static-view
 * timer.
 */
class QuakeActivity : BaseMvpActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_quake
    }

    /**
     * This is a shared PlaySound instance taken in onCreate; it keeps queued or playing
     * announcements across calls to init.
     */
    private var playSound: PlaySound? = null

    /**
     * This is the countdown subscription; every init disposes it first, so each new intent
     * restarts the countdown from its own entity.
     */
    private var observer: DisposableObserver<Long>? = null
    /**
     * Ticks counted since the last announcement reset this to 0; only the exact value 20 triggers
     * a recalibration announcement.
     */
    private var timeSync: Int = 0
    /**
     * This becomes true once a red-level announcement has played. After that, repeat reports under
     * other strategies and the 20-tick recalibrations may also speak.
     */
    private var isCanCorrect: Boolean = false
    var entity: EarthquakeEntity = EarthquakeEntity()
    var strategy: EarlyWarningStrategy.Strategy?=null
    /**
     * This is the volume returned by Utils.configVolume on the first red warning, kept so it can
     * be restored when the sound stops. It is never set back to null, so later warnings keep the
     * first value.
     */
    private var currentVolume: Int? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        playSound = PlaySound.getInstance(applicationContext)
        isCanCorrect = false
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTransparent(this)
    }

    /**
     * Close-button presses for the current warning, reset on every init; it decides between muting
     * and closing, and the value 1 silences further announcements.
     */
    private var clickCloseTime: Int = 0
    override fun init() {
        // Playback views skip the low-level filter below, the vibration and the survey alarm.
        var isPlayback = intent.getBooleanExtra("isPlayback", false)
        // 不弹出新地震的低等级预警
        if (intent.getIntExtra("strategy", 0) == 2 && !isSameQuake && !isPlayback)
            return
        clickCloseTime = 0
        observer?.dispose()
        // A different quake discards queued speech, the correction state and any pending
        // static-view auto-close; a repeat report keeps them so its timing continues.
        if (!isSameQuake) {
            playSound?.clear()
            isCanCorrect = false
            timeSync = 0
            observerStaticView?.dispose()
        }
        entity = intent.getParcelableExtra("entity")
        // A missing "strategy" extra defaults to 0 and is treated as a red warning.
        strategy = when (intent.getIntExtra("strategy", 0)) {
            0 -> EarlyWarningStrategy.Strategy.FloatRed
            1 -> EarlyWarningStrategy.Strategy.FloatYellow
            else -> EarlyWarningStrategy.Strategy.Record
        }
        updateInfo(entity)
        // This vibrates for 3000 ms at most once per quake, because onNewIntent clears isVibrate
        // only when the event id changes.
        if(strategy==EarlyWarningStrategy.Strategy.FloatRed&&!isPlayback&&!isVibrate){
            isVibrate=true
            Logger.d("震动")
            EarthquakeUtils.vibrate(this, 3 * 1000)
        }
        findViewById<ImageView>(R.id.quake_btnClose)?.setOnClickListener {
            // 红色预警第一次点击只关闭声音
            when (strategy) {
                EarlyWarningStrategy.Strategy.FloatRed -> {
                    clickCloseTime += 1
                    // If nothing is playing, the extra increment makes the first press count as 2,
                    // so it closes at once. While sound plays, the first press gives 1 and only
                    // mutes; the second press gives 2 and closes.
                    if (!playSound!!.isPlaying) {
                        clickCloseTime += 1
                    }
                    if (clickCloseTime == 1) {
                        showToast("已关闭预警声音")
                        playSound?.stop()
                        // This puts back the volume saved before the red warning raised it.
                        Utils.setVolume(context(), currentVolume)
                    } else {
                        showToast("已关闭预警弹窗")
                        observer?.dispose()
                        observerStaticView?.dispose()
                        // RxBus subscribers are notified before finish, in the same way as in the
                        // non-red branch.
                        RxBus.getInstance().post(StrategyEvent())
                        finish()
                    }
                }
                else -> {
                    showToast("已关闭预警弹窗")
                    observerStaticView?.dispose()
                    playSound?.stop()
                    Utils.setVolume(context(), currentVolume)
                    observer?.dispose()
                    RxBus.getInstance().post(StrategyEvent())
                    finish()
                }
            }
        }
        // Intensity 5 and above hides the close button during the countdown; showStaticView makes
        // it visible again.
        if (entity.curIntensity!! > 4) {
            findViewById<ImageView>(R.id.quake_btnClose).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.quake_btnClose).visibility = View.VISIBLE
        }

        // 设置音量
        if (strategy == EarlyWarningStrategy.Strategy.FloatRed) {
            // Only the first red warning stores the returned volume, because later calls find
            // currentVolume already set.
            val volume: Int? = Utils.configVolume(context()!!)
            if (currentVolume == null) {
                currentVolume = volume
            }
            findViewById<LinearLayout>(R.id.quake_container).setBackgroundResource(R.mipmap.background_red)
        } else {
            findViewById<LinearLayout>(R.id.quake_container).setBackgroundResource(R.mipmap.background_yellow)
        }
        // The survey alarm is scheduled only for live warnings with an intensity of at least 1. It
        // is scheduled before the countdown is clamped, so it uses the raw value.
        if(!isPlayback&&entity.curIntensity!=null&&entity.curIntensity!!>=1)
            startSurveyAlarm(entity)
        // A countdown below -10 goes straight to the static view. From -10 to -1 it is clamped to
        // 0; for example, -5 shows 0 and still runs 10 ticks of post-arrival display.
        if (entity.curCountdown!! < 0 && entity.curCountdown!! < -10) {
            showStaticView()
            return
        } else if (entity.curCountdown!! < 0) {
            entity.curCountdown = 0
        }
        findViewById<TextView>(R.id.quake_tvCountdown).text = "${entity.curCountdown}"
        // The map turns ticks 0, 1, 2, … into remaining seconds, and take(curCountdown + 10) ends
        // 10 ticks after arrival. For example, curCountdown 8 emits 8 down to -9 (18 values) and
        // then completes.
        observer = Observable.interval(0, 1, TimeUnit.SECONDS).map {
            entity.curCountdown!! - it
        }
            .take(entity.curCountdown!! + 10L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<Long>() {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    Logger.e("ee:${e.cause}")
                }

                // The first tick always carries t equal to curCountdown, which is where the
                // first-report or repeat-report announcement is chosen.
                override fun onNext(t: Long) {
                    Logger.d("onNext:${t}")
                    // 同步计数
                    timeSync += 1
                    if (t > 0)
                        findViewById<TextView>(R.id.quake_tvCountdown).text = "$t"
                    else {
                        findViewById<TextView>(R.id.quake_tvCountdown).text = "地震横波已到达"
                        findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.GONE
                        findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.GONE
                    }
                    // Once muted by the first close press, each tick clears any queued speech and
                    // skips announcements, while the countdown text keeps updating.
                    if (clickCloseTime == 1) {
                        playSound?.clear()
                        return
                    }
                    playSound?.let { sound ->
                        if (isSameQuake) {
                            //重复报
                            if (entity.curCountdown != null && entity.curCountdown == t.toInt()) {
                                Logger.d("多报")
                                if (entity.curCountdown != 0) {
                                    when (strategy) {
                                        EarlyWarningStrategy.Strategy.FloatRed -> {
                                            isCanCorrect = true
                                            timeSync = 0
                                            sound.playWithoutDingdong(t.toInt(), entity.curIntensity!!)
                                        }
                                        else -> {
                                            if (isCanCorrect) {
                                                Logger.d("校准")
                                                sound.playWithoutDingdong(t.toInt(), entity.curIntensity!!)
                                            }
                                        }
                                    }
                                } else {
                                    when (strategy) {
                                        EarlyWarningStrategy.Strategy.FloatRed -> {
                                            isCanCorrect = true
                                            sound.playWuwuWithoutDingdong()
                                        }
                                        else -> {
                                            if (isCanCorrect) {
                                                Logger.d("校准")
                                                sound.playWuwuWithoutDingdong()
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Between reports, every 20 ticks after a reset the remaining
                                // seconds are spoken again, but only while t is positive and
                                // correction is enabled.
                                if (timeSync == 20 && isCanCorrect && t.toInt() > 0) {
                                    Logger.d("校准播放")
                                    timeSync = 0
                                    sound.playWithoutDingdong(t.toInt(), entity.curIntensity!!)
                                }
                            }
                        } else {
                            // On a first report only FloatRed speaks, with the chime (play rather
                            // than playWithoutDingdong); yellow and record first reports stay
                            // silent.
                            if (entity.curCountdown != null && entity.curCountdown == t.toInt()) {
                                Logger.d("首报")
                                if (entity.curCountdown != 0) {
                                    when (strategy) {
                                        EarlyWarningStrategy.Strategy.FloatRed -> {
                                            isCanCorrect = true
                                            timeSync = 0
                                            sound.play(t.toInt(), entity.curIntensity!!)
                                        }
                                    }
                                } else {
                                    when (strategy) {
                                        EarlyWarningStrategy.Strategy.FloatRed -> {
                                            isCanCorrect = true
                                            sound.playWuwu()
                                        }
                                    }
                                }
                            } else {
                                //时间同步
                                if (timeSync == 20 && isCanCorrect && t.toInt() > 0) {
                                    Logger.d("校准播放")
                                    timeSync = 0
                                    sound.playWithoutDingdong(t.toInt(), entity.curIntensity!!)
                                }
                            }
                        }
                    }
                }

                // This runs after the 10 post-arrival ticks. It stops the sound, restores the
                // volume and switches to the summary.
                override fun onComplete() {
                    playSound?.let {
                        it.stop()
                        Utils.setVolume(context(), currentVolume)
                    }
                    observer?.dispose()
                    showStaticView()
                }
            })
    }

    /**
     * This is the 60-second auto-close timer of the static view, disposed on a new quake, on
     * close, and before it is restarted.
     */
    internal var observerStaticView: Disposable? = null
    /**
     * This loads the event's report list on the io scheduler: from the server when the extra
     * "type" is 3, otherwise from the local database by eventId. The first element then drives the
     * countdown area.
     */
    private fun showStaticView() {
        findViewById<ImageView>(R.id.quake_btnClose).visibility = View.VISIBLE
        Logger.d("显示静态界面")
        observerStaticView?.dispose()
        Observable.create(ObservableOnSubscribe<List<EarthquakeEntity>> { emitter ->
            if (intent.getIntExtra("type", 1) == 3) {
                HttpClient.getInstance().api().getEarthquakeListById(entity.eventId!!)
                    .compose(bindLifecycleAndThreadWithLoading())
                    .subscribe(object : NetworkSubscriber<Response<List<EarthquakeEntity>>>(context()) {
                        override fun onSuccess(t: Response<List<EarthquakeEntity>>) {
                            t.data?.let { list ->
                                if (list.isNotEmpty()) {
                                    emitter.onNext(list)
                                }
                            }
                        }
                    })
            } else {
                val db = MhDatebase.getInstance(context())
                val get = db.earthquakeDao().getAllById(entity.eventId!!)
                emitter.onNext(get)
            }
        }).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                // The header text is built from the intent's entity, while the countdown area uses
                // the first fetched record.
                if (it != null && it.isNotEmpty()) {
                    val data = it[0]
                    findViewById<TextView>(R.id.quake_tvDes).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.quake_icon_qr).visibility = View.VISIBLE
                    findViewById<Space>(R.id.quake_icon_qr_padding).visibility = View.VISIBLE
                    val format = SimpleDateFormat("MM月dd日 HH:mm")
                    findViewById<TextView>(R.id.quake_tvLocation).text = "${format.format(
                        Date(entity.startAt!!)
                    )}\n${entity.epicenter}附近${entity.formattedMagnitude}级左右地震\n${entity.curLocation}预估烈度${entity.intensity}度"
                    // A record without its own countdown gets one computed from the epicenter
                    // position and depth and its start and update times; only a positive result is
                    // shown as seconds.
                    if (data.curCountdown == null) {
                        val localCountdown = Utils.getLocalCountdown(data.latitude, data.longitude, data.depth)
                        val countdown = EarthquakeUtils.getTheoryCountdown(
                            localCountdown,
                            data.startAt,
                            data.updateAt
                        )
                        if (countdown > 0) {
                            Logger.d("显示大于0静态界面")
                            findViewById<TextView>(R.id.quake_tvCountdownTop).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.quake_tvCountdown).text =
                                "$countdown" + "秒"

                            findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.GONE
                            findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.GONE
                        } else {
                            Logger.d("显示小于0静态界面")
                            findViewById<TextView>(R.id.quake_tvCountdownTop).visibility = View.GONE
                            findViewById<TextView>(R.id.quake_tvCountdown).visibility = View.GONE

                            findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.GONE
                            findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.GONE
                        }
                    } else if (data.curCountdown!! > 0) {
                        findViewById<TextView>(R.id.quake_tvCountdownTop).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.quake_tvCountdown).text =
                            data.curCountdown.toString() + "秒"

                        findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.GONE
                        findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.GONE
                        Logger.d("显示大于0静态界面")
                    } else if (data.curCountdown!! < -300) {
                        findViewById<TextView>(R.id.quake_tvCountdownTop).visibility = View.GONE
                        findViewById<TextView>(R.id.quake_tvCountdown).visibility = View.GONE

                        findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.GONE
                        findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.GONE

                        val localCountdown = Utils.getLocalCountdown(
                            data.curLongitude,
                            data.curLatitude,
                            data.latitude,
                            data.longitude,
                            data.depth
                        )

                        findViewById<TextView>(R.id.quake_tvPlaybackDelay).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.quake_tvPlaybackDelay).text =
                            "延迟收到\n您的预警时间本应" + localCountdown + "秒"

                    } else {
                        // This covers countdowns from -300 to 0, which hide all countdown text.
                        Logger.d("显示小于0静态界面")
                        findViewById<TextView>(R.id.quake_tvCountdownTop).visibility = View.GONE
                        findViewById<TextView>(R.id.quake_tvCountdown).visibility = View.GONE

                        findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.GONE
                        findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.GONE
                    }
                    // Sixty one-second ticks follow; completion closes this screen, asks for tab
                    // 1, posts StrategyEvent and opens HomeActivity.
                    observerStaticView = Observable.interval(1, TimeUnit.SECONDS)
                        .take(60)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<Long>() {
                            override fun onNext(t: Long) {
                                Logger.d("静态界面:$t")
                            }

                            override fun onError(e: Throwable) {
                            }

                            override fun onComplete() {
                                Logger.d("静态界面:onComplete")
                                finish()
                                val intent = Intent(context(), HomeActivity::class.java)
                                RxBus.getInstance().post(ChangeTabEvent(1))
                                RxBus.getInstance().post(StrategyEvent())
                                context().startActivity(intent)
                            }
                        })
                }
            }
    }

    /**
     * This is set only in onNewIntent, so the first launch counts as a new quake.
     */
    private var isSameQuake: Boolean = false
    /**
     * This makes the red-warning vibration happen once per event id; it is reset only when a
     * different quake arrives.
     */
    private var isVibrate: Boolean = false


    /**
     * The comparison must happen before setIntent and init, while entity still holds the previous
     * quake. An intent without an entity counts as a different quake.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val e = intent?.getParcelableExtra<EarthquakeEntity>("entity")
        isSameQuake = e != null && (entity.eventId == e.eventId)
        if (!isSameQuake) {
            isVibrate=false
        }
        setIntent(intent)
        init()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // 拦截back
        if (event != null)
            // Consuming KEYCODE_BACK keeps the warning from being dismissed by the back key.
            return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                true
            } else {
                super.dispatchKeyEvent(event)
            }
        return super.dispatchKeyEvent(event)
    }

    /**
     * This restores the countdown layout, because showStaticView may have hidden or shown the same
     * views earlier when the activity is reused.
     */
    private fun updateInfo(entity: EarthquakeEntity) {
        findViewById<TextView>(R.id.quake_tvCountdownTop).visibility = View.GONE
        findViewById<TextView>(R.id.quake_tvPlaybackDelay).visibility = View.GONE
        findViewById<TextView>(R.id.quake_tvCountdownTail).visibility = View.VISIBLE
        findViewById<TextView>(R.id.quake_tvCountdownHead).visibility = View.VISIBLE
        findViewById<TextView>(R.id.quake_tvDes).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.quake_icon_qr).visibility = View.GONE
        findViewById<Space>(R.id.quake_icon_qr_padding).visibility = View.GONE
        // 信息来源
        findViewById<TextView>(R.id.quake_tvSignature).text = entity.curSignature
        // 震度
        if (entity.curIntensity!! > 4) {
            findViewById<ImageView>(R.id.quake_btnClose).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(R.id.quake_btnClose).visibility = View.VISIBLE
        }
        // 距离
        findViewById<TextView>(R.id.quake_tvDistance).text =
            "震中距您" + "${Utils.formateGalvovia(entity.curDistance, 0)}公里"
        // The text holds the report number with its update time, the quake start time, the
        // epicenter and magnitude, and the estimated intensity at the user's location.
        findViewById<TextView>(R.id.quake_tvDes).text =
            "预警第${entity.updates}报（${SimpleDateFormat("HH:mm:ss").format(Date(entity.updateAt!!))}）\n${SimpleDateFormat(
                "HH:mm:ss"
            ).format(Date(entity.startAt!!))} ${entity.epicenter}正发生${entity.formattedMagnitude}级地震\n${entity.curLocation}预估烈度为${entity.intensity}度"
        findViewById<TextView>(R.id.quake_tvLocation).text = "${entity.epicenter}附近${entity.formattedMagnitude}级左右地震\n${entity.curLocation}预估烈度${entity.intensity}度"
    }
    /**
     * This sends a broadcast with action "com.brivitor.survey" to AlarmReceiver carrying the event
     * id and entity. It fires at now + 5 min + curCountdown seconds; for example, countdown 8
     * gives 308 s and -5 gives 295 s.
     */
    private fun startSurveyAlarm(entity: EarthquakeEntity) {
        val intent = Intent(this, AlarmReceiver::class.java)
            .setAction("com.brivitor.survey")

        val bundle = Bundle()
        bundle.putLong("id", entity.eventId!!)
        bundle.putParcelable("entity", entity)
        intent.putExtra("bundle", bundle)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later warning
        // replaces the extras and the earlier alarm.
        val pIntent: PendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmMgr: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        //设置报警闹钟
        alarmMgr.set(
            AlarmManager.RTC_WAKEUP,
            Date().time + 5 * 60 * 1000 + entity.curCountdown!! * 1000,
            pIntent
        )
    }
}
