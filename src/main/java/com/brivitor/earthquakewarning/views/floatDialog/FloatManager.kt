/*
 * Turns an incoming EarthquakeEntity into an alert and manages overlay windows for the prompt and
 * survey views. initQuakeData computes distance, intensity, countdown and a strategy level from
 * the stored location and the day or night thresholds, and writes them onto the entity.
 * createWarningView and createSciencePlaybackEarlyWarningView call it before reading curStrategy,
 * so that call must come first. createWarningView then subtracts the delivery delay, stores the
 * entity, schedules the survey alarm, and either starts QuakeActivity or posts RxBus events. The
 * singleton shares windowManager, lp and list across calls and, as each overlay view's
 * OnCompleteListener, removes a view when that view reports completion.
 */
package com.brivitor.earthquakewarning.views.floatDialog

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Parcelable
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.brivitor.earthquakewarning.activities.floatview.QuakeActivity
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.event.ChangeTabEvent
import com.brivitor.earthquakewarning.event.StrategyEvent
import com.brivitor.earthquakewarning.receiver.AlarmReceiver
import com.brivitor.earthquakewarning.utils.CalcCountdown
import com.brivitor.earthquakewarning.utils.EarlyWarningStrategy
import com.brivitor.earthquakewarning.utils.EarthquakeUtils
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.library.utils.RxBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Date

@Suppress("DEPRECATION")
object FloatManager : OnCompleteListener {

    private var windowManager: WindowManager? = null

    private var lp: WindowManager.LayoutParams? = null

    /**
     * Overlay views added through windowManager; onComplete removes only a view found here, so
     * each addView is paired with an add to this list.
     */
    private var list: MutableList<View> = mutableListOf()

    private var promptView: FirstInstallPromptView? = null

    private var surveyView: SurveyView? = null

    /**
     * Receives each completion before the view is removed; while null, only the removal happens.
     */
    private var onCompleteListener: OnCompleteListener? = null

    @Deprecated("提升到23之后这个方法没有用到")
    fun createFirstInstallPrompt(context: Context) {
        // A previous prompt is removed through the window manager from the earlier call, before
        // windowManager is replaced below.
        if (promptView != null) {
            if (list.contains(promptView!!)) {
                windowManager?.removeViewImmediate(promptView)
            }
        }

        windowManager = (context.getSystemService(Context.WINDOW_SERVICE)) as WindowManager?
        lp = WindowManager.LayoutParams()
        lp?.let {
            it.apply {
                // 设置flag
                flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                // 设置type
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                // The multiplication runs before the integer division, so a 1080-pixel-wide screen
                // gives 3240 / 4 = 810.
                width = ScreenUtils.getScreenWidth() * 3 / 4   //控件宽度
                format = PixelFormat.TRANSPARENT  //设置透明
            }
        }

        promptView = FirstInstallPromptView(context)
        promptView?.onCompleteListener = this
        list.add(promptView!!)
        windowManager?.addView(promptView, lp)
    }

    fun createSurvey(context: Context, entity: EarthquakeEntity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission on Android 6.0 and later, adding an overlay-type window
            // is refused, so the survey is skipped.
            if (!Settings.canDrawOverlays(context)) {
                return
            }
        }

        // The old survey is removed and dropped from list before a new one replaces it, so it is
        // not left behind the new overlay.
        if (surveyView != null) {
            if (list.contains(surveyView!!)) {
                windowManager?.removeViewImmediate(surveyView)
                list.remove(surveyView!!)
            }
        }
        windowManager = (context.getSystemService(Context.WINDOW_SERVICE)) as WindowManager?
        lp = WindowManager.LayoutParams()
        lp?.let {
            it.apply {
                // 设置flag
                flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                // 设置type
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                width = ScreenUtils.getScreenWidth() * 3 / 4   //控件宽度
                format = PixelFormat.TRANSPARENT  //设置透明
            }
        }
        surveyView = SurveyView(context, entity)

        // With this object as listener, the survey's completion reaches onComplete, which removes
        // it and clears surveyView.
        surveyView?.onCompleteListener = this
        list.add(surveyView!!)
        windowManager?.addView(surveyView, lp)
    }

    fun createWarningView(context: Context, entity: EarthquakeEntity, onCompleteListener: OnCompleteListener?) {
        Logger.d("触发真实地震")

        // Must run first: it sets curCountdown and curStrategy, which the lines below read with
        // !!.
        initQuakeData(entity, context)
        // Seconds since updateAt: an update 5000 ms old passes 5.0f to Utils.formateGalvoviaInt. A
        // negative value, from an updateAt later than the device clock, is clamped to 0 so it
        // cannot lengthen the countdown.
        var delay = Utils.formateGalvoviaInt((System.currentTimeMillis() - entity.updateAt!!) / 1000f, 0)
        if(delay < 0){
            delay = 0
        }
        // Shortens the theoretical countdown by the delay: a countdown of 20 with a delay of 5
        // passes 15f to Utils.formateGalvoviaInt.
        entity.curCountdown = Utils.formateGalvoviaInt((entity.curCountdown!! - delay).toFloat(),0)
        entity.curDelay = delay
        Logger.d("延迟时间:" + entity.curDelay + "         " + (System.currentTimeMillis() - entity.updateAt!!))

        // If the countdown ended more than 300 seconds ago, the alert is only stored and announced
        // to the main screen. No survey alarm is set and QuakeActivity does not start.
        if (entity.curCountdown!! < -300) {
            //启动广播，在主页面收
            MhDatebase.getInstance(context).earthquakeDao().insert(entity)
            // observeOn moves the RxBus posts onto the main thread, whatever thread this method is
            // called on.
            Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
                RxBus.getInstance().post(ChangeTabEvent(1))
                RxBus.getInstance().post(StrategyEvent())
            }
            return
        }

        MhDatebase.getInstance(context).earthquakeDao().insert(entity)

        startSurveyAlarm(context)

        //如果有正在显示的地震界面，则直接修改地震数据
        val isShowingEarthquake: Boolean = isShowingEarthquake(context)
        // Strategy 2 (neither FloatRed nor FloatYellow) only switches the main screen's tab,
        // unless QuakeActivity is already on top, which then receives the new data. Strategies 0
        // and 1 always start it.
        if (entity.curStrategy == 2 && !isShowingEarthquake) {
            Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
                RxBus.getInstance().post(ChangeTabEvent(1))
                RxBus.getInstance().post(StrategyEvent())
            }
        } else {
            Logger.d("触发地震界面")
            val intent = Intent(context, QuakeActivity::class.java)
            // The cast needs EarthquakeEntity to implement Parcelable; otherwise it throws
            // ClassCastException.
            intent.putExtra("entity", entity as Parcelable)
            intent.putExtra("strategy", entity.curStrategy!!)
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    private fun isShowingEarthquake(context: Context): Boolean {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Asks only for the top task; since Android 5.0 this deprecated call may return only the
        // app's own tasks.
        val runningTasks = manager.getRunningTasks(1)
        if (!runningTasks.isEmpty()) {
            val topActivity: ComponentName = runningTasks[0].topActivity!!
            // Compares the top activity's class name with QuakeActivity's fully qualified name.
            return topActivity.className.endsWith(QuakeActivity::class.java.name)
        }
        return false
    }

    /**
     * Recomputes the alert values for the present location and hour before launching, and passes
     * type to QuakeActivity as the "type" extra.
     */
    fun createSciencePlaybackEarlyWarningView(context: Context, entity: EarthquakeEntity, delay: Long, type: Int) {
        initQuakeData(entity, context)
        Logger.d("触发科普或者拉取地震回放 curStrategy:${entity.curStrategy}")
        val intent = Intent(context, QuakeActivity::class.java)
        intent.putExtra("entity", entity as Parcelable)
        intent.putExtra("isPlayback", true)
        intent.putExtra("type", type)
        intent.putExtra("strategy", entity.curStrategy!!)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * initQuakeData is not called, so the entity's stored cur fields are shown unchanged;
     * curStrategy must already be set or the !! throws.
     */
    fun createMyPlaybackEarlyWarningView(context: Context, entity: EarthquakeEntity) {
        Logger.d("触发我的地震回放")
        val intent = Intent(context, QuakeActivity::class.java)
        intent.putExtra("entity", entity as Parcelable)
        intent.putExtra("isPlayback", true)
        intent.putExtra("strategy", entity.curStrategy!!)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Reads the stored coordinates, falling back to fixed defaults when none are saved, and picks
     * thresholds by the current hour.
     */
    private fun initQuakeData(entity: EarthquakeEntity, context: Context) {
        /**
         * 计算预警指标
         */
        val longitude: Float = PreferencesHelper.getFloat("longitude", 104.075424f)
        val latitude: Float = PreferencesHelper.getFloat("latitude", 30.539532f)
        val location = PreferencesHelper.getString("location")
        //获取当前时间
        val nowTime = TimeUtils.date2String(Date())

        // Takes the hour as the text after the first space up to the first colon, so a time part
        // of "14:05:00" yields 14.
        var nowHour = nowTime.split(" ")[1].split(":")[0].toInt()

        val thresholdMagnitude: Float
        val thresholdIntensity: Float

        // Hours 8 through 19 use the day thresholds; 20 through 7 use the night ones, whose
        // default intensity threshold is 3 rather than 2.
        if (8 <= nowHour && 19 >= nowHour) {
            //白天
            thresholdMagnitude = PreferencesHelper.getFloat("dayMagnitude", 4.0f)
            thresholdIntensity = PreferencesHelper.getFloat("dayIntensity", 2f)
        } else {
            //晚上
            thresholdMagnitude = PreferencesHelper.getFloat("nightMagnitude", 4.0f)
            thresholdIntensity = PreferencesHelper.getFloat("nightIntensity", 3f)
        }


        /**
         * 预警判定
         */
        val distance = CalcCountdown.distance(latitude, longitude, entity.latitude!!, entity.longitude!!)

        // Intensity comes from the magnitude and the distance between the stored location and the
        // epicentre.
        val intensity = CalcCountdown.getIntensity(entity.magnitude!!, distance)
        Logger.d("震级烈度：" + entity.magnitude + "     " + intensity)

        val countDownSeconds = CalcCountdown.getCountDownSeconds(entity.depth!!, distance)
        // Derived from countDownSeconds with startAt and updateAt; createWarningView later
        // subtracts the delivery delay from it.
        val theoryCountdown =
            EarthquakeUtils.getTheoryCountdown(countDownSeconds, entity.startAt, entity.updateAt)

        var userStrategy = PreferencesHelper.getString("signature_result")
        // Below intensity 1, the user's stored signature is replaced with a fixed attribution
        // text.
        if (intensity < 1) {
            userStrategy = "信息来源：样例信息平台 样例数据中心\n技术支持：样例技术团队"
        }

        val strategy =
            EarlyWarningStrategy.getStrategy(intensity, thresholdIntensity, entity.magnitude!!, thresholdMagnitude, distance)

        // The results are written onto the entity, which callers store and pass to QuakeActivity.
        entity.realTime = Date().time
        entity.curCountdown = theoryCountdown
        entity.curDistance = distance
        entity.curIntensity = intensity
        entity.curLocation = location
        entity.curLatitude = latitude
        entity.curSignature = userStrategy
        entity.curLongitude = longitude

        entity.thresholdIntensity = thresholdIntensity
        entity.thresholdMagnitude = thresholdMagnitude

        // FloatRed maps to 0, FloatYellow to 1 and any other strategy to 2, the value
        // createWarningView tests.
        entity.curStrategy = when (strategy) {
            EarlyWarningStrategy.Strategy.FloatRed -> 0
            EarlyWarningStrategy.Strategy.FloatYellow -> 1
            else -> 2
        }

    }

    override fun onComplete(view: View) {
        // The listener runs before removal, so it still sees the view attached.
        try {
            onCompleteListener?.onComplete(view)
            // Only views added here are removed. surveyView is cleared so the next createSurvey
            // does not try to remove it again.
            if (list.contains(view)) {
                windowManager?.removeView(view)
                list.remove(view)
            }
            if (surveyView == view) {
                surveyView = null
            }
        } catch (e: Exception) {
        }
    }


    /**
     * 将问卷设为延时任务
     */
    private fun startSurveyAlarm(context: Context) {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("com.brivitor.auto_upload")
        // Request code 0 with this action yields an equal PendingIntent each time, so scheduling
        // again replaces any pending survey alarm instead of adding another.
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // 延时3-8分钟再问
        val delay = (180*1000..480*1000).random()
        // The random range includes both ends, 180000 and 480000 ms. RTC_WAKEUP wakes the device
        // at that wall-clock time.
        am.set(AlarmManager.RTC_WAKEUP, (Date().time + delay), pi)
    }

}
