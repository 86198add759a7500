/*
 * Shows the details of one earthquake warning, handed in as an Intent extra, on a Baidu map, and
 * lets the user share a screenshot of it. init() reads the entity, fills the text views, wires the
 * share menu, map and buttons, and starts the location client. The first location fix in
 * MyLocationListener fixes mLocation and calls setData(), which draws the epicenter and user
 * markers and circles. Sharing first checks the storage permission, then joins a map snapshot with
 * the detail container's image, saves it as a JPEG and opens the OnekeyShare panel. Lifecycle
 * callbacks pass resume, pause and destroy on to the map view and stop the location client.
 */
package com.brivitor.earthquakewarning.activities.detail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.onekeyshare.OnekeyShare
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.upload.SurveyActivity
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.utils.BitmapUtils
import com.brivitor.earthquakewarning.utils.CalcCountdown
import com.brivitor.earthquakewarning.utils.EarthquakeUtils
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PermissionUtil
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.earthquakewarning.utils.findActivity
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity
import com.leeiidesu.permission.PermissionHelper
import com.leeiidesu.permission.callback.OnPermissionResultListener
import com.mob.MobSDK

import kotlinx.android.synthetic.main.activity_warning_detail.*

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The markers and circles depend on mLocation, so this file calls setData() only after the first
 * location fix has set it. The map view has to receive the activity's resume, pause and destroy
 * calls below.
 */
@CreatePresenter(presenter = WarningDetailPresenter::class)
class WarningDetailActivity : BaseMvpActivity(), WarningDetailView {


    @PresenterVariable
    private lateinit var mWarningDetailPresenter: WarningDetailPresenter

    private var mBaiduMap: BaiduMap? = null
    /**
     * Every field this non-null entity reads with !! must be present: latitude, longitude,
     * startAt, magnitude and depth. When the device location is used, curLongitude must also be
     * set whenever curLatitude is set.
     */
    private var earthquakeEntity: EarthquakeEntity? = null

    /**
     * Both navigateTo() and the first location fix animate to this zoom level after moving the map
     * center.
     */
    private val ZOOM_STATUS = 9f
    /**
     * Only the first location fix draws the overlays; later fixes just move the my-location dot.
     */
    private var isFirstLocate = true
    /**
     * This default center is replaced in init() by the entity's epicenter before any button or
     * marker uses it.
     */
    private var mCenterLocation = LatLng(39.963175, 116.400244)
    private var mLocationClient: LocationClient? = null
    private var mInfoWindow: InfoWindow? = null

    /**
     * This stays null until the first location fix, so navigateTo(mLocation) does nothing until
     * then.
     */
    private var mLocation: LatLng? = null

    /**
     * Called from the base class and again from onNewIntent(). When the extra is missing, it
     * finishes the activity and returns before any map or menu setup.
     */
    override fun init() {

        title?.text = "预警详情"
        // The entity arrives as a Parcelable under the key "entity", which must match the key the
        // sender uses.
        earthquakeEntity = intent.getParcelableExtra("entity")
        if (earthquakeEntity == null) {
            showToast("获取信息失败")
            finish()
            return
        } else {
            earthquakeEntity?.let {

                mCenterLocation = LatLng(it.latitude!!.toDouble(), it.longitude!!.toDouble())
                val earthquakeTitle = SpannableString(it.epicenter + "附近" + it.formattedMagnitude + "级左右地震")
                val earthquakeMessage = SpannableString("预警震级：${it.formattedMagnitude}级\n" +
                        "发震时刻：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(it.startAt!!))}\n" +
                        "震中经纬度：E${Utils.formateGalvovia(it.longitude, 1)}，N${Utils.formateGalvovia(it.latitude, 1)}\n" +
                        "震源深度：${Utils.formateGalvovia(it.depth, 0)}公里")
                // The span starts after the five-character prefix and ends after the "级"
                // character. For a formattedMagnitude of "5.2" it covers characters 5 to 8, which
                // is "5.2级", drawn at 18dp.
                earthquakeMessage.setSpan(AbsoluteSizeSpan(18, true), "预警震级：".length, "预警震级：${it.formattedMagnitude}级".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The bands are checked in order. For example, 3.5 gives the dark grey, 4.0 the
                // blue, 5.9 the orange, and 6.0 or more the coral red.
                val color = when {
                    it.magnitude!! <= 3.5 -> Color.parseColor("#323232")
                    it.magnitude!! < 4.7 -> Color.parseColor("#4569AD")
                    it.magnitude!! < 6 -> Color.parseColor("#FFA93A")
                    else -> Color.parseColor("#FF7F5C")
                }
                // Unlike the message span, this range stops before "级", so only the magnitude
                // digits take the band color.
                earthquakeTitle.setSpan(ForegroundColorSpan(color), (it.epicenter + "附近").length, (it.epicenter + "附近${it.formattedMagnitude}").length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                warningDetail_tvInfo3.text = earthquakeTitle
                warningDetail_tvInfo.text = earthquakeMessage
                // When curIntensity is set, the values the entity already carries are shown.
                // Otherwise they are computed below from the location saved in preferences.
                if (it.curIntensity != null) {
                    warningDetail_tvSignature.text = it.curSignature
                    warningDetail_tvInfo2.text = "预警时间：${it.showCountdown}秒\n预估烈度：${it.intensity}度\n震中距您：${Utils.formateGalvovia(it.curDistance, 0)}公里"
                } else {
                    // Chain: the saved position and the epicenter give the distance, the magnitude
                    // and distance give the intensity, and the depth and distance give the
                    // countdown seconds.
                    val longitude = PreferencesHelper.getFloat("longitude")
                    val latitude = PreferencesHelper.getFloat("latitude")
                    val distance = CalcCountdown.distance(latitude, longitude, it.latitude!!, it.longitude!!)
                    val intensity = CalcCountdown.getIntensity(it.magnitude!!, distance)
                    // getTheoryCountdown takes the raw countdown together with startAt and
                    // updateAt. A result of zero or less is shown as 0 seconds further down.
                    val second = EarthquakeUtils.getTheoryCountdown(CalcCountdown.getCountDownSeconds(it.depth!!, distance), it.startAt, it.updateAt)
                    val follow = PreferencesHelper.getString("signature_result")
                    // For an estimated intensity below 1, the fixed source text replaces the saved
                    // "signature_result" string.
                    warningDetail_tvSignature.text = if (intensity < 1) "信息来源：中国地震预警网 大陆地震预警中心\n技术支持：成都高新减灾研究所" else follow
                    warningDetail_tvInfo2.text = "预警时间：${if (second > 0) second else 0}秒\n预估烈度：${Utils.formateGalvovia(intensity, 1)}度\n震中距您：${Utils.formateGalvovia(distance, 0)}公里"
                }
            }
        }

        toolbar?.inflateMenu(R.menu.warning_detail_menu)
        // Every path returns false. With storage already granted it shares at once; otherwise it
        // asks only for the missing permission.
        toolbar?.setOnMenuItemClickListener {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val activity = findActivity()
            if (activity == null) {
                Logger.e("activity = null")
                return@setOnMenuItemClickListener false
            }
            //只申请尚未授予的权限
            val notGranted = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            // Nothing is missing, so the request flow is skipped and the screenshot is shared
            // directly.
            if (notGranted.isEmpty()) {
                screenShotAndShare()
                return@setOnMenuItemClickListener false
            }
            // This is declared as a nullable var first so the lambda can call itself again from
            // the denial dialog.
            var mixAction: (() -> Unit)? = null
            mixAction = {
                PermissionHelper.with(activity)
                    .permissions(*notGranted)
                    .listener(object : OnPermissionResultListener {
                        override fun onFailed(deniedPermissions: ArrayList<String>) {
                            val message =
                                if (deniedPermissions.contains(Manifest.permission.CAMERA)) {
                                    "摄像"
                                } else if (deniedPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
                                    "录音"
                                } else if (deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    "存储"
                                } else {
                                    ""
                                }
                            // On Android M and later, a denied permission whose rationale is no
                            // longer offered can only be granted from the system settings, so that
                            // case shows the settings dialog.
                            val showSettings =
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deniedPermissions.any {
                                    !activity.shouldShowRequestPermissionRationale(
                                        it
                                    )
                                }
                            if (showSettings) {
                                androidx.appcompat.app.AlertDialog.Builder(activity)
                                    .setMessage("你已禁止授予${message}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                    .setPositiveButton(
                                        "前往设置"
                                    ) { dialog, _ ->
                                        dialog.dismiss()
                                        PermissionUtil.openAppSetting(activity)
                                    }
                                    .setNegativeButton("取消") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .show()
                            } else {
                                androidx.appcompat.app.AlertDialog.Builder(activity)
                                    .setMessage("你已禁止授予${message}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                    .setPositiveButton(
                                        "确定"
                                    ) { dialog, _ ->
                                        dialog.dismiss()
                                        // Confirming runs the whole request again for the same
                                        // missing permissions.
                                        mixAction?.invoke()
                                    }
                                    .setNegativeButton("取消") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .show()
                            }
                        }

                        override fun onGranted() {
                            screenShotAndShare()
                        }
                    })
                    .request()
            }
            mixAction()
            false
        }

        mBaiduMap = warningDetail_mapView.map
        mBaiduMap?.isMyLocationEnabled = true
        mBaiduMap?.mapType = BaiduMap.MAP_TYPE_NORMAL
        // The location client starts here. The overlays wait for its first fix rather than being
        // drawn during init().
        initLocationOption()

        // The epicenter button always has a target. The my-location button does nothing until the
        // first fix has set mLocation.
        warningDetail_btnLocation.setOnClickListener { navigateTo(mCenterLocation) }
        warningDetail_btnMy.setOnClickListener { navigateTo(mLocation) }
        warningDetail_btnFeedback.setOnClickListener {
            val intent = Intent(this, SurveyActivity::class.java)
            intent.putExtra("id", earthquakeEntity?.eventId)
            startActivity(intent)
        }

        // Clicking the map or a POI closes any open info window. Returning false leaves the POI
        // click to the map's default handling.
        mBaiduMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng?) {
                mBaiduMap?.hideInfoWindow()
            }

            override fun onMapPoiClick(mapPoi: MapPoi?): Boolean {
                mBaiduMap?.hideInfoWindow()
                return false
            }
        })

        // The my-location layer uses NORMAL mode without direction and a custom icon resource.
        // setData() adds the separate user marker.
        mBaiduMap?.setMyLocationConfiguration(
            MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, false,
                BitmapDescriptorFactory.fromResource(
                    R.mipmap.icon_nothing
                )
            )
        )
    }

    /**
     * Two markers anchored at their centers and two circles go on the map, and then the view moves
     * to the epicenter. mLocation must be non-null here, which the location listener ensures
     * before calling this method.
     */
    override fun setData() {
        val centerMarker = BitmapDescriptorFactory.fromResource(R.mipmap.icon_earthquake_location)
        val myMarker = BitmapDescriptorFactory.fromResource(R.mipmap.icon_my_location)
        val centerOption =
            MarkerOptions().position(mCenterLocation).anchor(0.5f, 0.5f).icon(centerMarker)
        val myOption = MarkerOptions().position(mLocation).anchor(0.5f, 0.5f).icon(myMarker)
        mBaiduMap?.addOverlay(centerOption)
        mBaiduMap?.addOverlay(myOption)
        // The epicenter circle has a radius of 50000 and the user circle 10000, a 5:1 ratio, in
        // coral and blue styles.
        drawCircle(mCenterLocation, 50000)
        drawMyCircle(mLocation, 10000)

        navigateTo(mCenterLocation)
    }

    // 页面被复用时重新初始化
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The intent is replaced before init() runs again, so that init() reads the new "entity"
        // extra.
        setIntent(intent)
        init()
    }

    /**
     * The null check lets callers pass mLocation before the first fix. The center move and the
     * zoom are two separate animations, applied in that order.
     */
    private fun navigateTo(latLng: LatLng?) {
        if (latLng == null) return
        val update = MapStatusUpdateFactory.newLatLng(latLng)
        mBaiduMap?.animateMapStatus(update)
        val update2 = MapStatusUpdateFactory.zoomTo(ZOOM_STATUS)
        mBaiduMap?.animateMapStatus(update2)
    }

    private fun drawCircle(latLng: LatLng?, range: Int) {
        val circleOption =
            CircleOptions().center(latLng).radius(range).fillColor(Color.parseColor("#3FFF7F5C")).stroke(
                Stroke(2, Color.parseColor("#FF7F5C"))
            )
        mBaiduMap?.addOverlay(circleOption)
    }

    private fun drawMyCircle(latLng: LatLng?, range: Int) {
        val circleOption =
            CircleOptions().center(latLng).radius(range).fillColor(Color.parseColor("#3F43459D")).stroke(
                Stroke(2, Color.parseColor("#43459D"))
            )
        mBaiduMap?.addOverlay(circleOption)
    }

    /**
     * The window is inflated and filled only when mInfoWindow is null. Later calls show the same
     * cached instance again.
     */
    private fun drawOverLay() {
        if (mInfoWindow == null) {
            val view = LayoutInflater.from(context()).inflate(R.layout.map_overlay, null)
            view?.findViewById<TextView>(R.id.mapOverlay_tvDate)?.text = "06月17日 22:55:23"
            view?.findViewById<TextView>(R.id.mapOverlay_tvTitle)?.text = "四川长宁附近6.0级左右地震"
            view?.findViewById<Button>(R.id.mapOverlay_btn)?.setOnClickListener {
                showToast("点击")
            }
            // The window sits at the epicenter with a y offset of -40, above the point.
            mInfoWindow = InfoWindow(view, mCenterLocation, -40)
        }
        mBaiduMap?.showInfoWindow(mInfoWindow)
    }

    /**
     * The map snapshot arrives through a callback, so saving and sharing both run inside
     * onSnapshotReady.
     */
    fun screenShotAndShare() {
        mBaiduMap?.snapshot(object : BaiduMap.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap) {

                // The container's drawing cache is turned on and built, then copied with
                // createBitmap before it is combined with the map snapshot.
                warningDetail_container.isDrawingCacheEnabled = true
                warningDetail_container.buildDrawingCache()
                val drawingCache: Bitmap = Bitmap.createBitmap(warningDetail_container.drawingCache)
                val resultBitmap = BitmapUtils.addBitmaps(bitmap, drawingCache)

                val nowDate = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val name = "IMG_${nowDate}.jpg"
                // The name follows IMG_yyyyMMdd_HHmmss.jpg in the root of external storage. This
                // write is why the menu asks for WRITE_EXTERNAL_STORAGE first.
                val file = File("${Environment.getExternalStorageDirectory().path}/${name}")
                resultBitmap?.let { b -> FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.JPEG, 100, it) } }

                val oks = OnekeyShare()
                //关闭sso授权
                oks.disableSSOWhenAuthorize()
                // WeChat and Weibo receive the bitmap in memory, QQ and QZone receive the saved
                // file path, and other platforms keep their default parameters.
                oks.setShareContentCustomizeCallback(object : ShareContentCustomizeCallback {
                    override fun onShare(platform: Platform?, paramsToShare: Platform.ShareParams?) {
                        Logger.d("name:${platform?.name}")
                        when (platform?.name) {
                            "Wechat", "WechatMoments" -> {
                                paramsToShare?.setShareType(Platform.SHARE_IMAGE)
                                paramsToShare?.imageData = resultBitmap
                            }
                            "QQ", "QZone" -> paramsToShare?.setImagePath(file.absolutePath)
                            "SinaWeibo" -> {
                                paramsToShare?.setShareType(Platform.SHARE_IMAGE)
                                paramsToShare?.text = "@成都高新减灾研究所"
                                paramsToShare?.imageData = resultBitmap
                            }
                        }

                    }
                })
                // The share result is only logged, and an error also prints its stack trace.
                oks.callback = object : PlatformActionListener {
                    override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                        Logger.d("分享成功")
                    }

                    override fun onCancel(platform: Platform?, i: Int) {
                        Logger.d("分享取消")
                    }

                    override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                        Logger.d("分享错误")
                        throwable?.printStackTrace()
                    }
                }
                // The panel is opened with the MobSDK context, not with this activity.
                oks.show(MobSDK.getContext())
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The map view resumes after the activity does.
        warningDetail_mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        warningDetail_mapView?.onPause()
    }

    /**
     * Location updates stop and the my-location layer is turned off before the map view is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLocationClient?.stop()
        mBaiduMap?.isMyLocationEnabled = false
        warningDetail_mapView?.onDestroy()
    }

    private fun initLocationOption() {
        // A reused page's earlier client stops before the new one replaces it.
        mLocationClient?.stop()
        mLocationClient = LocationClient(context())
        val myLocationListener = MyLocationListener()
        //注册监听
        mLocationClient?.registerLocationListener(myLocationListener)

        //初始化option
        val option = LocationClientOption()
        //定位模式 高精度模式
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        // Fixes use the bd09ll latitude/longitude system, the same numbers passed to LatLng and
        // MyLocationData in the listener.
        option.setCoorType("bd09ll")

        // The client scans every 10 * 1000 ms, that is every 10 seconds.
        option.scanSpan = 10 * 1000
        //返回的定位结果包含地址信息
        option.setIsNeedAddress(true)
        option.setIsNeedLocationDescribe(true)
        option.setNeedDeviceDirect(false)
        option.setLocationNotify(false)
        option.isIgnoreKillProcess = true
        option.setIsNeedLocationDescribe(true)
        option.setIsNeedLocationPoiList(true)
        option.SetIgnoreCacheException(false)
        option.isOpenGps = true
        option.setIsNeedAltitude(false)
        option.setOpenAutoNotifyMode()
        // This call with explicit arguments comes after the no-argument call, so its values are
        // the ones set last.
        option.setOpenAutoNotifyMode(3000, 1, 1)
        mLocationClient?.locOption = option
        mLocationClient?.start()
    }

    /**
     * An inner class, so it can read and update the activity's map, entity and location fields.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            if (location == null || warningDetail_mapView == null) {
                return
            }
            if (isFirstLocate) {
                // This animation runs before mLocation is assigned below, so it uses the value
                // mLocation held before this fix.
                val update = MapStatusUpdateFactory.newLatLng(mLocation)
                mBaiduMap?.animateMapStatus(update)
                val update2 = MapStatusUpdateFactory.zoomTo(ZOOM_STATUS)
                mBaiduMap?.animateMapStatus(update2)
                isFirstLocate = false
                // A current position carried by the entity takes priority over the device fix.
                // setData() then draws both circles around these points.
                mLocation = when {
                    earthquakeEntity!!.curLatitude != null -> LatLng(
                        earthquakeEntity!!.curLatitude!!.toDouble(),
                        earthquakeEntity!!.curLongitude!!.toDouble()
                    )
                    else -> LatLng(location.latitude, location.longitude)
                }
                setData()
            }
            // Every fix, including the first, moves the my-location dot to the device's reported
            // position.
            val locationData = MyLocationData.Builder()
            locationData.latitude(location.latitude)
            locationData.longitude(location.longitude)
            val data = locationData.build()
            mBaiduMap?.setMyLocationData(data)
        }
    }


    override fun getContentView(): Int = R.layout.activity_warning_detail
}
