/*
 * Hosts the app's main screen: a four-page ViewPager kept in step with a bottom navigation bar,
 * plus a startup chain of a first-run guide overlay, permission prompts and overlay and GPS
 * dialogs, after which location, push, device id, pending uploads and signature sync start. init
 * builds that chain from callbacks: setGuide runs first, then the first-time permission dialog,
 * then ensureBasicPermission, whose success lambda starts the work and whose failure opens a
 * blocking dialog. checkPermissionAtResume is set in onStop and before sending the user to app
 * settings, so onResume reruns the fine-location check. MyLocationListener stores the first usable
 * fix in preferences, matches it against signatures from Utils.querySignatures and posts a
 * LocationEvent. upload later reads those stored values to build its reports.
 */
package com.brivitor.earthquakewarning.activities.home

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.blankj.utilcode.util.DeviceUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.brivitor.earthquakewarning.MyApp
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.home.fragments.home.HomeFragment
import com.brivitor.earthquakewarning.activities.home.fragments.notice.NoticeFragment
import com.brivitor.earthquakewarning.activities.home.fragments.science.ScienceFragment
import com.brivitor.earthquakewarning.activities.home.fragments.upload.UploadFragment
import com.brivitor.earthquakewarning.activities.setting.SettingActivity
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.SignatureEntity
import com.brivitor.earthquakewarning.event.ChangeTabEvent
import com.brivitor.earthquakewarning.event.LocationEvent
import com.brivitor.earthquakewarning.event.StrategyEvent
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.EarlyWarningStrategy
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PermissionUtil
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.library.mvp.base.BaseMvpActivity
import com.brivitor.library.utils.RxBus
import com.leeiidesu.permission.PermissionHelper
import com.leeiidesu.permission.callback.OnPermissionResultListener
import com.xiaomi.mipush.sdk.MiPushClient
import com.zhl.userguideview.MeasureUtil
import com.zhl.userguideview.UserGuideView

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.android.synthetic.main.activity_home.*

import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : BaseMvpActivity() {
    /**
     * Created anew by each initLocationOption call and unset until fine-location access is
     * confirmed, so stopLocating checks isInitialized before touching it.
     */
    private lateinit var locationClient: LocationClient
    private lateinit var myLocationListener: MyLocationListener
    /**
     * Holds the four pages in tab order: home, notice, upload, science. The casts to HomeFragment
     * at index 0 and ScienceFragment at index 3 elsewhere in this class depend on that order.
     */
    val mFragments: MutableList<Fragment> = ArrayList()
    /**
     * Maps each bottom navigation item to its page index and returns true so the bar marks the
     * item selected. Any other id returns false and leaves the selection as it was.
     */
    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    home_viewPager.setCurrentItem(0, true)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_notice -> {
                    home_viewPager.setCurrentItem(1, true)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_upload -> {
                    home_viewPager.setCurrentItem(2, true)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_science -> {
                    home_viewPager.setCurrentItem(3, true)
                    return@OnNavigationItemSelectedListener true
                }
            }
            false
        }

    private val adapter = object : FragmentPagerAdapter(supportFragmentManager) {
        override fun getItem(p0: Int): Fragment = mFragments[p0]
        override fun getCount(): Int = mFragments.size

        // The fragment manager can hand back an existing fragment instead of calling getItem.
        // Writing the returned instance into mFragments keeps later calls such as
        // HomeFragment.onChange aimed at the fragment actually attached.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            mFragments[position] = fragment
            return fragment
        }


    }

    override fun getContentView(): Int = R.layout.activity_home

    /**
     * The toolbar and pages are set up before any dialog can appear. The permission flow is built
     * from lambdas so the same steps can be reached from the guide, from the permission listeners
     * and from onResume.
     */
    override fun init() {
        initToolbar()
        initFragment()
        // Runs once fine location is granted. It shows the overlay prompt only on API 23 and up,
        // when overlay drawing is not allowed and the user has not chosen never ask again. Cancel
        // and the no-prompt case lead to the GPS check; never ask only stores the flag. The dialog
        // does not block, so location, push, device id, upload, signature sync and the service
        // start while it is still open.
        val basicPermissionGrantedAction = {
            if (DeviceUtils.getSDKVersionCode() >= 23 && !Settings.canDrawOverlays(this)
                && !PreferencesHelper.getBoolean("dontAskOverlay", false)
            ) {
                AlertDialog.Builder(context())
                    .setMessage("需要悬浮窗权限才能正常预警，是否前去获取悬浮窗权限？")
                    .setCancelable(false)
                    .setPositiveButton(
                        "确定"
                    ) { _, _ ->

                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                        if (intent.resolveActivity(packageManager) != null) {//如果有页面处理intent就跳转
                            startActivityForResult(intent, 0)
                        } else {//没有匹配的页面处理就提示用户手动开启
                            showToast("请到相应界面开启悬浮窗权限")
                        }
                    }
                    .setNeutralButton(
                        "不再询问"
                    ) { _, _ ->
                        PreferencesHelper.putBoolean("dontAskOverlay", true)
                    }
                    .setNegativeButton("取消"
                    ) { dialog, which ->
                        openGPSSEtting()
                    }
                    .show()
            } else {
                openGPSSEtting()
            }



            initLocationOption()
            initPushSdk()
            initDeviceId()
            upload()
            getSignature()
            MyApp.startServiceIfNeed(applicationContext)
        }
        // Declared as a nullable var first so the lambda assigned below can call itself again from
        // inside the permission listener.
        var basicPermissionNotGranted: (() -> Unit)? = null

        // Shows a dialog while fine location is missing. Reject stops the service and closes the
        // activity. Resolve either asks again through the system dialog, or opens the app settings
        // page and flags checkPermissionAtResume so the check reruns on return.
        basicPermissionNotGranted = {
            val view = layoutInflater.inflate(R.layout.dialog_basic_permission_not_granted, null)
            val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()
            view.findViewById<TextView>(R.id.reject).setOnClickListener {
                dialog.dismiss()
                MyApp.stopService(applicationContext)
                finishActivity()
            }
            view.findViewById<TextView>(R.id.resolve).setOnClickListener {
                // shouldShowRequestPermissionRationale returns false after a permanent denial, and
                // in that case only the settings page can grant access.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    dialog.dismiss()
                    PermissionHelper.with(this)
                        .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                        .listener(object : OnPermissionResultListener {
                            // Both outcomes recheck the permission directly. A grant runs the
                            // startup work and a refusal reopens this dialog, so the flow cannot
                            // move on without fine location.
                            override fun onGranted() {
                                if (!ensureBasicPermission { basicPermissionGrantedAction() }) {
                                    basicPermissionNotGranted?.invoke()
                                }
                            }

                            override fun onFailed(deniedPermissions: ArrayList<String>) {
                                if (!ensureBasicPermission { basicPermissionGrantedAction() }) {
                                    basicPermissionNotGranted?.invoke()
                                }
                            }
                        })
                        .request()
                } else {
                    // Set before leaving, so onResume decides what happens when the user comes
                    // back from settings.
                    checkPermissionAtResume.set(true)
                    dialog.dismiss()
                    PermissionUtil.openAppSetting(this)
                }
            }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        // Kept for onResume. It repeats the same step: check the permission, then either start the
        // work or prompt again.
        checkPermissionAtResumeAction = {
            if (!ensureBasicPermission { basicPermissionGrantedAction() }) {
                basicPermissionNotGranted?.invoke()
            }
        }

        // The guide overlay comes first. Only its dismissal, or a stored guide=false, continues to
        // the permission steps.
        setGuide {
            // On first run an explanatory dialog is shown, then every required permission is
            // requested together, and only after that is fine location checked. Later launches go
            // straight to the check.
            if (PreferencesHelper.getBoolean("firstPermission", true)) {
                showFirstPermissionRequest {
                    performPermissionRequest {
                        if (!ensureBasicPermission { basicPermissionGrantedAction() }) {
                            basicPermissionNotGranted?.invoke()
                        }
                    }
                }
            } else {
                if (!ensureBasicPermission { basicPermissionGrantedAction() }) {
                    basicPermissionNotGranted?.invoke()
                }
            }
        }

        // Switches to the first page and forwards the event. The cast relies on index 0 holding a
        // HomeFragment.
        RxBus.getInstance().toObservable(ChangeTabEvent::class.java)
            .compose(bindLifecycle<ChangeTabEvent>())
            .subscribe { element ->
                home_viewPager.setCurrentItem(0)
                (mFragments[0] as HomeFragment).onChange(element)
            }

        // A strategy change refreshes the home and science pages, which sit at indexes 0 and 3.
        RxBus.getInstance().toObservable(StrategyEvent::class.java)
            .compose(bindLifecycle<StrategyEvent>())
            .subscribe { t ->
               (mFragments[0] as HomeFragment).refresh()
                (mFragments[3] as ScienceFragment).refresh()
            }
    }

    private var checkPermissionAtResumeAction: (() -> Unit)? = null
    /**
     * A one-shot flag. getAndSet(false) in onResume reads and clears it in one step, so each set
     * leads to at most one recheck.
     */
    val checkPermissionAtResume = AtomicBoolean(false)

    override fun onResume() {
        super.onResume()
        // On the first resume after init the flag is still false, so init's own flow is not run a
        // second time.
        if (checkPermissionAtResume.getAndSet(false)) {
            checkPermissionAtResumeAction?.invoke()
        }
    }

    /**
     * onStop also fires when the overlay, GPS or app settings screens open. Returning from any of
     * them therefore reruns the check and, when granted, the whole startup action, including a
     * fresh location client.
     */
    override fun onStop() {
        super.onStop()
        //保证离开Home界面后再回来时重新检查定位权限
        checkPermissionAtResume.set(true)
    }

    /**
     * Stops location updates before the base teardown. It does nothing if location was never
     * started.
     */
    override fun onDestroy() {
        stopLocating()
        super.onDestroy()
    }


    /**
     * Creates a random UUID once and keeps it from then on. upload sends it as identification when
     * it is not blank.
     */
    fun initDeviceId() {
        if (PreferencesHelper.getString("deviceId").isNullOrBlank()) {
            PreferencesHelper.putString("deviceId", UUID.randomUUID().toString())
        }
    }


    /**
     * Logs the manufacturer, then registers for push only when shouldInit confirms this is the
     * main process.
     */
    fun initPushSdk() {
        var brand = DeviceUtils.getManufacturer()
        var msg = "手机型号:$brand"
        Logger.d(msg)
        if (shouldInit()) {
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
    }

    /**
     * Returns true only if a running process entry has both this process's pid and the
     * application's main process name. A secondary process of the app, or an empty list, gives
     * false.
     */
    private fun shouldInit(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        val mainProcessName = applicationInfo?.processName
        val myPid = Process.myPid()
        for (info in processInfos) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }

    /**
     * The listener returns false for every item, but the settings item still starts
     * SettingActivity.
     */
    private fun initToolbar() {
        home_toolbar.inflateMenu(R.menu.home_menu)
        home_toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.home_navigation_setting) {
                startActivity(Intent(context(), SettingActivity::class.java))
            }
            false
        }
    }

    /**
     * Wires both directions of the tab sync. Nav selection moves the pager, and onPageSelected
     * sets the nav item and the title.
     */
    private fun initFragment() {
        mFragments.add(HomeFragment.newInstance())
        mFragments.add(NoticeFragment.newInstance())
        mFragments.add(UploadFragment.newInstance())
        mFragments.add(ScienceFragment.newInstance())

        home_navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        home_viewPager.adapter = adapter

        home_viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            // Setting selectedItemId fires the navigation listener, which then asks the pager for
            // the page it is already on.
            override fun onPageSelected(p0: Int) {
                when (p0) {
                    0 -> {
                        home_navView.selectedItemId = R.id.navigation_home
                        home_tvTitle.text = "预警记录"
                    }
                    1 -> {
                        home_navView.selectedItemId = R.id.navigation_notice
                        home_tvTitle.text = "公告"
                    }
                    2 -> {
                        home_navView.selectedItemId = R.id.navigation_upload
                        home_tvTitle.text = "灾情上传"
                    }
                    3 -> {
                        home_navView.selectedItemId = R.id.navigation_science
                        home_tvTitle.text = "科普"
                    }
                }
            }

        })
    }

    /**
     * Shows the highlight guide once. With the guide preference false, afterWork runs at once;
     * otherwise the overlay is set up in a task posted on guideView 300 ms later.
     */
    private fun setGuide(afterWork: () -> Unit) {
        if (!PreferencesHelper.getBoolean("guide", true)) {
            afterWork()
            return
        }
        guideView.postDelayed({
            // LinkedHashMap keeps insertion order, so the prompts follow the order added: three
            // home guide targets, then the toolbar's settings item.
            val views: MutableMap<View, Int> = LinkedHashMap()
            views[findViewById(R.id.home_guide1)] = R.mipmap.icon_prompt1
            views[findViewById(R.id.home_guide2)] = R.mipmap.icon_prompt2
            views[findViewById(R.id.home_guide3)] = R.mipmap.icon_prompt3
            views[home_toolbar.findViewById(R.id.home_navigation_setting)] = R.mipmap.icon_prompt4
            guideView.setStatusBarHeight(MeasureUtil.getStatuBarHeight(this))
            guideView.setTouchOutsideDismiss(false)
            guideView.setHighLightView(views)
            guideView.setOnDismissListener(object : UserGuideView.OnDismissListener {
                override fun onDismiss(view: UserGuideView) {
                    // Stored before the calls below, so the guide stays dismissed on later
                    // launches.
                    PreferencesHelper.putBoolean("guide", false)
                    // Any exception from HomeFragment.checkPrimaryPermission, including a failed
                    // cast, is printed and swallowed so afterWork still runs.
                    try {
                        (mFragments[0] as HomeFragment).checkPrimaryPermission()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    afterWork()
                }
            })
        }, 300)
    }

    /**
     * Outside taps do not close this dialog. The confirm button clears firstPermission, so the
     * prompt appears on the first run only.
     */
    fun showFirstPermissionRequest(afterWork: () -> Unit) {
        val view = layoutInflater.inflate(R.layout.dialog_first_install_prompt, null)
        val dialog = AlertDialog.Builder(context())
            .setView(view)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        view.findViewById<Button>(R.id.floatPrompt_btnConfirm).setOnClickListener {
            dialog.dismiss()
            PreferencesHelper.putBoolean("firstPermission", false)
            afterWork()
        }
        dialog.show()
    }

    /**
     * On Android 10 (Q) and later, background location is requested along with the others.
     * afterWork runs whether the request succeeds or fails; callers check the result themselves
     * through ensureBasicPermission.
     */
    fun performPermissionRequest(afterWork: () -> Unit) {
        val arr =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            else arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

        PermissionHelper.with(this)
            .permissions(*arr)
            .listener(object : OnPermissionResultListener {
                override fun onGranted() {
                    afterWork()
                }

                override fun onFailed(deniedPermissions: ArrayList<String>) {
                    afterWork()
                }
            })
            .request()
    }

    /**
     * 用来保证具有定位权限
     */
    fun ensureBasicPermission(afterWork: (() -> Unit)?): Boolean {
        //没有定位权限就返回false，有的话执行afterWork
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Callers treat false as the cue to show the not-granted dialog, and afterWork is
            // skipped in that case.
            return false
        }
        afterWork?.invoke()
        return true
    }

    /**
     * Unregisters the current listener and stops the client. initLocationOption calls it first, so
     * a repeat start does not leave an earlier client running.
     */
    private fun stopLocating() {
        if (::locationClient.isInitialized) {
            locationClient.unRegisterLocationListener(myLocationListener)
            locationClient.stop()
        }
    }

    /**
     * Each call builds a fresh client and listener: high-accuracy mode, gcj02 coordinates, a 10
     * 000 ms scan span, with address, description and POI data. The listener stops the client
     * after the first fix it accepts.
     */
    fun initLocationOption() {
        stopLocating()
        locationClient = LocationClient(applicationContext)
        val locationOption = LocationClientOption()
        myLocationListener = MyLocationListener()

        //注册监听函数
        locationClient.registerLocationListener(myLocationListener)
        //设置定位模式为高精度
        locationOption.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        //设置返回经纬度坐标类型为gcj02
        locationOption.setCoorType("gcj02")
        //设置发起定位请求的间隔，单位ms
        locationOption.setScanSpan(10 * 1000)

        locationOption.setIsNeedAddress(true)
        locationOption.setIsNeedLocationDescribe(true)
        locationOption.setNeedDeviceDirect(false)
        locationOption.setLocationNotify(false)
        locationOption.setIgnoreKillProcess(true)
        locationOption.setIsNeedLocationDescribe(true) //需要位置描述信息
        locationOption.setIsNeedLocationPoiList(true) //需要POI结果
        locationOption.SetIgnoreCacheException(false)
        locationOption.isOpenGps = true
        locationOption.setIsNeedAltitude(false)
        locationClient.locOption = locationOption
        locationClient.start()
    }

    /**
     * Selects entities with getMyEarthquakeUpload(false, false) and emits each on an io thread.
     * Each one is expanded to all records with its eventId via getAllByIdDesc, turned into one
     * JSON report and posted. Only a successful post marks the event through update(true,
     * eventId).
     */
    fun upload() {
        Observable.create<EarthquakeEntity> { sub ->
            val entities =
                MhDatebase.getInstance(this@HomeActivity).earthquakeDao()
                    .getMyEarthquakeUpload(false, false)
            Logger.d("上传个数" + entities.size)
            for (entity in entities) {
                sub.onNext(entity)
            }
        }
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .map { entity ->
                MhDatebase.getInstance(this@HomeActivity).earthquakeDao().getAllByIdDesc(entity.eventId!!)
            }
            .map {

                // An event with no records produces no report.
                if (it.isEmpty()) {
                    return@map
                }
                // Defaults for a report where no record reached a warning strategy: trigger 0,
                // result 1 and no level field.
                var trigger = 0
                var result = 1
                var level: Int? = null
                var jsonObject = JSONObject()
                var deviceId = PreferencesHelper.getString("deviceId")
                if (!deviceId.isNullOrBlank()) {
                    jsonObject.put("identification", deviceId)
                }

                // Location fields come from the values MyLocationListener last stored, not from
                // the record itself.
                jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
                jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
                jsonObject.put("phone", PreferencesHelper.getString("username"))
                jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
                jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
                jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
                jsonObject.put("brand", DeviceUtils.getManufacturer())
                // Event-wide fields are taken from the first record in the list returned by
                // getAllByIdDesc.
                jsonObject.put("eventId", it!![0].eventId)
                jsonObject.put("thresholdMagnitude", it[0].thresholdMagnitude)
                jsonObject.put("thresholdIntensity", it[0].thresholdIntensity)
                var statistics: JSONArray = JSONArray()
                for (entity in it) {
                    var item = JSONObject()
                    item.put("updates", entity.updates)
                    item.put("intensity", entity.curIntensity)
                    item.put("distance", entity.curDistance)
                    // Delay is sent in whole seconds, only when both timestamps are present.
                    if (entity.realTime != null && entity.updateAt != null) {
                        item.put(
                            "delay",
                            Utils.formateGalvoviaInt(
                                ((entity.realTime!! - entity.updateAt!!) / 1000).toFloat(),
                                0
                            )
                        )
                    }
                    item.put("countdown", entity.curCountdown)
                    // Only the first record in list order whose strategy is not Record sets
                    // trigger, result and level. Later records are still added to statistics.
                    if (trigger == 0) {
                        var strategyLevel = EarlyWarningStrategy.getStrategy(
                            entity.curIntensity!!,
                            entity.thresholdIntensity,
                            entity.magnitude,
                            entity.thresholdMagnitude,
                            entity.curDistance
                        )
                        if (strategyLevel != EarlyWarningStrategy.Strategy.Record) {
                            // If that record's updates value is 0, trigger stays 0, so a later
                            // non-Record record can still overwrite all three fields.
                            trigger = entity.updates!!
                            val curCountdown = entity.curCountdown!!;
                            // 2 when the countdown is -10 or more, 3 from -300 up to just below
                            // -10, 1 below -300. For example, -5 gives 2, -60 gives 3 and -400
                            // gives 1.
                            result = if (curCountdown >= -10) 2 else if (curCountdown >= -300) 3 else 1
                            // FloatRed maps to level 2; every other non-Record strategy maps to
                            // level 1.
                            level = if (strategyLevel == EarlyWarningStrategy.Strategy.FloatRed) {
                                2
                            } else {
                                1
                            }

                        }
                    }


                    statistics.put(item)
                }
                jsonObject.put("statistics", statistics)
                jsonObject.put("trigger", trigger)
                jsonObject.put("result", result)
                if (level != null) {
                    jsonObject.put("level", level)
                }


                Logger.d("上传服务器   "+it[0].eventId+"   "+jsonObject)

                // The post is subscribed inside map. Only onSuccess writes to the database; other
                // outcomes leave the event's stored state as it was.
                HttpClient.getInstance().api()
                    .uploadEarthquake(jsonObject.toString())
                    .subscribe(object : NetworkSubscriber<Response<String>>() {
                        override fun onSuccess(t: Response<String>) {
                            MhDatebase.getInstance(this@HomeActivity)
                                .earthquakeDao()
                                .update(true, jsonObject.getLong("eventId"))
                        }
                    })
            }
            .subscribe()
    }

    /**
     * Checks only the GPS provider; network-based location being on does not count.
     */
    private fun checkGpsIsOpen(): Boolean {
        val locationManager =
            this.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * When GPS is off, a non-cancelable dialog offers the location settings. On cancel it closes
     * the activity unless an earlier fix has been stored.
     */
    fun openGPSSEtting() {
        if (checkGpsIsOpen()) {
            Logger.d("GPS open")
        } else {
            AlertDialog.Builder(this)
                .setMessage("没有打开GPS，是否前去开启GPS？")
                .setNegativeButton(
                    "取消"
                ) { dialog, which ->
                    var lat = PreferencesHelper.getFloat("latitude")
                    var lng = PreferencesHelper.getFloat("longitude")
                    // A zero latitude or longitude is taken to mean no earlier fix, and the
                    // activity then finishes.
                    if (lat != 0f && lng != 0f) {
                        dialog.dismiss()
                        return@setNegativeButton
                    }
                    showToast("拒绝开启GPS，地震预警服务不能正常使用")
                    finishActivity()
                    dialog.dismiss()
                }
                .setPositiveButton(
                    "确定"
                ) { dialog, which ->
                    // 转到手机设置界面，用户设置GPS
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivityForResult(intent, 291) // 设置完成后返回到原来的界面
                    dialog.dismiss()
                }.setCancelable(false)
                .show()
        }
    }

    /**
     * Accepts one usable fix per started client and writes it to the shared preferences that
     * upload, openGPSSEtting and the signature lookup read.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            // Fixes with latitude or longitude at or below zero are dropped, and the client keeps
            // scanning at its 10-second span.
            if (location.latitude.toFloat() <= 0f || location.longitude.toFloat() <= 0f) {
                return
            }

            // After the first accepted fix the listener unregisters and stops the client, so new
            // positions arrive only when initLocationOption runs again.
            if (locationClient != null) {
                locationClient?.unRegisterLocationListener(myLocationListener)
            }
            if (locationClient != null) {
                locationClient?.stop()
            }


            val latitude = location.latitude
            val longitude = location.longitude
            val buildingName = location.buildingName
            val adCode = location.adCode
            val addrStr = location.addrStr


            val street = location.street
            val describe = location.locationDescribe
            val where = location.locationWhere
            var address = location.address
            var city = location.city
            Logger.d(
                "latitude:" + latitude + ",longitude:" + longitude + ",adCode:" + adCode + ","
                        + "addrStr:" + addrStr + ",address:" + address + ",city:" + city + " " + location.cityCode + "" + buildingName + "," + street + "," + describe + "," + where
            )

            // The display name prefers district, then city, then province, and falls back to an
            // empty string.
            val strLocation =
                if (!location.district.isNullOrBlank()) location.district else if (!location.city.isNullOrBlank()) location.city else if (!location.province.isNullOrBlank()) location.province else ""
            PreferencesHelper.putString("location", strLocation)

            // Each region name is cut to its first two characters, kept whole if shorter, or left
            // empty when null, before matching. A five-character name keeps only characters 1 and
            // 2.
            var province2 = ""
            if (location.province != null) {
                province2 =
                    if (location.province.length > 2) location.province.substring(
                        0,
                        2
                    ) else location.province
            }

            var city2 = ""
            if (location.city != null) {
                city2 = if (location.city.length > 2) location.city.substring(0, 2) else location.city
            }

            var district2 = ""
            if (location.district != null) {
                district2 =
                    if (location.district.length > 2) location.district.substring(
                        0,
                        2
                    ) else location.district
            }

            // Matches the shortened names against the signatures returned by Utils.querySignatures
            // and stores the result under signature_result.
            val signatures = Utils.querySignatures(this@HomeActivity)
            val result = Utils.findSignaturesV2(signatures, province2, city2, district2)
            PreferencesHelper.putString("signature_result", result)

            // The full, untruncated names are stored, and upload sends them as province, city and
            // county.
            PreferencesHelper.putString("provinceUpload", location.province)
            PreferencesHelper.putString("cityUpload", location.city)
            PreferencesHelper.putString("countyUpload", location.district)
            PreferencesHelper.putFloat("latitude", location.latitude.toFloat())
            PreferencesHelper.putFloat("longitude", location.longitude.toFloat())

            // Posted with no arguments only after every value is stored, so anything reacting to
            // it sees the new preferences.
            RxBus.getInstance().post(LocationEvent())

            // The label update is posted to the view's thread, and the ?. call skips it when
            // home_tvLocation is null.
            home_tvLocation?.post {
                home_tvLocation?.setText(strLocation)
            }
        }
    }

    /**
     * Sends the largest signature key stored so far, 0 when none is stored. A non-empty answer
     * stores its own largest key, deletes every cached signature row and inserts the returned
     * ones, so the cache holds only the latest response. A null or empty data list leaves both
     * unchanged.
     */
    fun getSignature() {
        val signatureId = PreferencesHelper.getInt("signatureId", 0)

        HttpClient.getInstance().api().getSigniature(signatureId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : NetworkSubscriber<Response<List<SignatureEntity>>>() {
                override fun onSuccess(t: Response<List<SignatureEntity>>) {
                    if (t.data != null) {
                        val data = t.data
                        if (data.isEmpty()) return

                        var maxId = 0
                        for (signature in data) {
                            val key = signature.key
                            // Null keys are skipped. If every key is null, 0 is stored and the
                            // next request sends 0 again.
                            if (key != null) if (key > maxId) maxId = key
                        }
                        PreferencesHelper.putInt("signatureId", maxId)

                        MhDatebase.getInstance(applicationContext).signatureDao().delete()
                        MhDatebase.getInstance(applicationContext).signatureDao()
                            .insertAll(*data.toTypedArray())
                    }
                }
            })
    }

}
