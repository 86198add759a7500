/*
 * Gathers app-wide helpers: media volume control, JPEG compression to a size or pixel cap, a click
 * debounce, earthquake countdown from stored coordinates, timestamp parsing, half-up decimal
 * formatting, and building the attribution text from region signature records. The only shared
 * state is the last click time used by isFastClick, which is kept in a single object instance.
 * configVolume and setVolume are meant to be used as a pair: the value returned by the first is
 * later handed to the second to restore the volume. The countdown methods call formateGalvoviaInt,
 * which relies on the string rounding in formateGalvovia.
 */
package com.brivitor.earthquakewarning.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.SignatureEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.HashMap

object Utils {

    private var lastClickTime: Long = 0L //上次点击时间
    private var minClickDelayTime = 1000 //连击时间间隔（毫秒）

    //跳转应用市场
    fun navigateToMarket(context: Context) {
        // If no installed app handles the market scheme, startActivity throws
        // ActivityNotFoundException, and it is not caught here.
        val uri = Uri.parse("market://details?id=com.brivitor.earthquakewarning")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        context.startActivity(intent)
    }

    //未连接有线耳机和蓝牙耳机时把媒体音量调到最大，返回调整前的音量；否则返回null
    fun configVolume(context: Context): Int?
    {
        // The volume is forced to maximum only when neither wired nor Bluetooth headset audio is
        // connected, so the alert does not blast into earphones.
        val mAudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        //先判断是否插入了耳机
        val b = mAudioManager.isWiredHeadsetOn
        if (!b) {
            //再判断是否连接了蓝牙
            val blueadapter = BluetoothAdapter.getDefaultAdapter()
            val isBlueHeadsetConnect = blueadapter != null && blueadapter.isEnabled
                    && blueadapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothAdapter.STATE_CONNECTED
            // The result stays null when a Bluetooth headset is connected, and setVolume(null)
            // does nothing. This lets callers restore the volume without checking which branch
            // ran.
            var lastVolume:Int? = null
            //拔出
            if (!isBlueHeadsetConnect) {
                lastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                setVolume(context,mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            }
            return lastVolume
        }
        return null
    }

    //设置媒体音量
    fun setVolume(context: Context, volume: Int?) {
        // A null volume comes from configVolume when it left the volume unchanged, so there is
        // nothing to restore.
        if(volume == null)
        {
            return
        }
        val mAudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The flag value 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears on
        // each change.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 1 )
    }

    //根据图片路径获取图片Bitmap
    fun getBitmap(imgPath: String): Bitmap {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = false
        opts.inPurgeable = true

        opts.inInputShareable = true

        opts.inSampleSize = 1
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. That suits the JPEG output
        // below.
        opts.inPreferredConfig = Bitmap.Config.RGB_565

        return BitmapFactory.decodeFile(imgPath, opts)
    }


    //压缩图片 大小不变，会明显失真
    //需要多次测试，会比较耗时，需要在子线程中进行
    @Throws(IOException::class)
    fun compressAndGenImage(image: Bitmap, outPath: String, maxSize: Int) {
        // 压缩大小
        var options = 100

        val os = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, options, os)

        // 循环压缩，直到数据小于maxSize（KB）
        while (os.toByteArray().size / 1024 > maxSize) {
            Logger.d("max:$maxSize,size:${os.toByteArray().size},option:$options")
            os.reset()// 清空os
            options -= 10// 每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, os)// 这里压缩options%，把压缩后的数据存放到os中
        }

        val file = File(outPath)
        if (!file.exists()) {
            // Only the parent folders are created; FileOutputStream creates the file itself and
            // overwrites any existing content.
            file.parentFile.mkdirs()
        }

        val fos = FileOutputStream(outPath)
        fos.write(os.toByteArray())
        fos.flush()
        fos.close()
    }

    @Throws(IOException::class)
    fun compressAndGenImage(imgPath: String, outPath: String, maxSize: Int, needsDelete: Boolean) {

        // The source is decoded at full size with getBitmap, so the compression reduces quality,
        // not pixel dimensions.
        compressAndGenImage(getBitmap(imgPath), outPath, maxSize)

        if (needsDelete) {
            val file = File(imgPath)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun compressPicture(srcPath: String, desPath: String) {
        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true
        // The first pass only fills outWidth and outHeight without allocating pixels.
        // inJustDecodeBounds is then reset so the second decode returns real pixels.
        BitmapFactory.decodeFile(srcPath, newOpts)//此时返回bm为空
        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth.toFloat()
        val h = newOpts.outHeight.toFloat()
        var ww = 1024f//这里设置宽度为1024f
        var hh = 1024f//这里设置高度为1024f

//缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        var be = 1f //be=1表示不缩放

        // The longer side decides the scale factor, and images whose longer side is at most 1024
        // keep be = 1.
        if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = w / ww
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = h / hh
        }

        if (be <= 0) be = 1f

        //比例压缩
        newOpts.inSampleSize = be.toInt()
        var bitmap = BitmapFactory.decodeFile(srcPath, newOpts)
        bitmap = Bitmap.createScaledBitmap(bitmap!!, (w / be).toInt(), (h / be).toInt(), true)

        try {

            // use closes the stream even if compress fails. Only FileNotFoundException is caught,
            // so other IO errors propagate.
            FileOutputStream(desPath).use { outputStream ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    fun isFastClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        // lastClickTime is updated even when the click counts as fast. Taps every 500 ms therefore
        // all stay fast, because each one resets the window.
        val flag = currentTime - lastClickTime >= minClickDelayTime //允许点击
        lastClickTime = currentTime
        return !flag //当前是否是快点
    }

    fun getLocalCountdown(latitude: Float?, longitude: Float?, depth: Float?): Int {
        // The stored user position is used; the literal values are only read when no preference
        // has been saved.
        val locallongitude = PreferencesHelper.getFloat("longitude",104.075424f).toFloat()
        val locallatitude = PreferencesHelper.getFloat("latitude",30.539532f).toFloat()
        return getLocalCountdown(locallongitude, locallatitude, latitude,longitude, depth)
    }

    fun getLocalCountdown(locallongitude: Float?, locallatitude: Float?,latitude: Float?, longitude: Float?, depth: Float?): Int {
        // A null local latitude gives a countdown of 0. The other nullable arguments are forced
        // with !!, so null event coordinates or depth throw.
        if(locallatitude == null) return 0
        val distance = CalcCountdown.distance(
            locallatitude,
            locallongitude!!,
            latitude!!,
            longitude!!
        )
        // Seconds are rounded half-up to a whole number through formateGalvoviaInt with scale 0.
        return formateGalvoviaInt(
            CalcCountdown.getCountDownSeconds(
                depth!!,
                distance
            ),
            0
        )
    }

    fun getTimeMills(time: String): Long {
        if (time.isBlank()) {
            return 0L
        }
        // The pattern has no zone, so the time is read in the device's default time zone. Text
        // that does not match throws ParseException.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(time).time
    }


    //四舍五入
    fun formateGalvovia(f1: Float?, scale: Int): String {
        if (f1 == null) return 0.toString()

        // The small offset pushes values stored slightly below a .5 boundary over it, so that a
        // value like 2.345f rounds up.
        var f1l = f1 + 0.000001f
        var toString =
            BigDecimal(f1l.toString()).setScale(scale + 3, BigDecimal.ROUND_DOWN).toString()

        // Truncating to scale+3 digits always leaves a fractional part. s therefore has scale+3
        // digits, and the substring takes the two digits right after the kept ones.
        var s = toString.split(".")[1]
        var s2 = s.substring(scale, s.length - 1)

        // Two digits at 50 or above round away from zero by one unit in the last place. For 2.345f
        // at scale 2, s is "34500" and the digits are "50", so 0.01 is added and the result is
        // truncated to "2.35". For 12.6f at scale 0, the digits are "60", so the result is "13".
        if (s2.toInt() >= 50) {
            toString =
                BigDecimal(f1l + Math.signum(f1l.toDouble()) * Math.pow(10.0, -scale.toDouble())).setScale(scale, BigDecimal.ROUND_DOWN).toString()
        } else {
            toString = BigDecimal(f1l.toString()).setScale(scale, BigDecimal.ROUND_DOWN).toString()
        }
        return toString
    }

    fun formateGalvoviaInt(f: Float?, scale: Int): Int {
        // With scale 0, the formatted string has no decimal point, so toInt parses it directly.
        return formateGalvovia(f, scale).toInt()
    }


    fun querySignatures(context: Context): List<SignatureEntity> {
        return MhDatebase.getInstance(context).signatureDao().getSignatures()
    }

    //按省、市、区逐级匹配署名，匹配不到时使用上一级的默认署名
    fun findSignaturesV2(
        signatures: List<SignatureEntity>,
        province: String?,
        city: String?,
        district: String?
    ): String {
        val formatFunc: (String) -> String = {
            "信息来源：${it}\n技术支持：星河技术实验室"
        }
        // The lookup is a three-level tree: root, then province nodes, then city nodes, then
        // county entities. Each node's fallback starts as the default signature and is replaced by
        // a record that has no lower level.
        return SignatureNode<SignatureNode<SignatureNode<SignatureEntity?>>?>(
            SignatureEntity().apply {
                signature = "青岚信息平台 青岚服务站"
            }
        ).apply {
            signatures.forEach {
                // Records without a province cannot be placed in the tree and are skipped.
                if (it.province.isNullOrBlank()) return@forEach
                var provinceNode = get(it.province!!) ?: SignatureNode(SignatureEntity().apply {
                    signature = "青岚信息平台 青岚服务站"
                })
                // The node is stored back every time, so the first record for a province creates
                // it and later ones reuse it.
                this[it.province!!] = provinceNode

                if (it.city.isNullOrBlank()) {
                    provinceNode.fallback = it
                    return@forEach
                }
                var cityNode = provinceNode[it.city!!] ?: SignatureNode(SignatureEntity().apply {
                    signature = "青岚信息平台 青岚服务站"
                })
                provinceNode[it.city!!] = cityNode

                if (it.county.isNullOrBlank()) {
                    cityNode.fallback = it
                    return@forEach
                }

                // When two records name the same county, the later one in list order wins.
                if (cityNode[it.county!!] != null) Logger.e("署名数据重复， 覆盖")

                cityNode[it.county!!] = it
            }
        }
            .run {
                // A blank query becomes the literal key "fallback", which usually matches nothing.
                // The lookup then drops to the fallback signature of the deepest node reached. For
                // example, if the province and city are found but the district is not, the city
                // node's fallback is used.
                getLike(province.takeIf { province.isNullOrBlank() == false } ?: "fallback")?.run {
                    getLike(city.takeIf { city.isNullOrBlank() == false } ?: "fallback")?.run {
                        getLike(district.takeIf { district.isNullOrBlank() == false } ?: "fallback")
                            ?.run {
                                // A county match is used directly, and the result is always
                                // wrapped in the two-line source and support text.
                                formatFunc(this!!.signature)
                            } ?: formatFunc(this!!.fallback.signature)
                    } ?: formatFunc(this.fallback.signature)
                } ?: formatFunc(this.fallback.signature)
            }
    }

    /**
     * Keys are region names from the records, and values are the next level down: nested nodes, or
     * entities at the county level.
     */
    private class SignatureNode<T>(var fallback: SignatureEntity) : HashMap<String, T?>() {

        //返回第一个包含v的键对应的值
        fun getLike(v: String): T? {
            // A stored key matches if it contains the query, for example a full region name
            // containing a shorter query. HashMap order is unspecified, so when several keys
            // match, which one wins is not fixed.
            keys.forEach {
                if (it.contains(v)) {
                    return super.get(it)
                }
            }
            return null
        }
    }

    fun findSignatures(
        context: Context,
        province: String,
        city: String,
        district: String
    ): String {
        var signatures = MhDatebase.getInstance(context).signatureDao().getSignatures()
        var result = StringBuilder()
        // Unlike findSignaturesV2, every matching record is appended as its own line. A record
        // matches when its stored names contain the query names at each level that both sides
        // have.
        signatures.forEach {
            if (province.isNullOrBlank().not() && city.isNullOrBlank().not() &&
                district.isNullOrBlank().not()
            ) {
                //省和市和区都存在的情况
                if (it.province.isNullOrBlank() == false && it.city.isNullOrBlank() == false &&
                    it.county.isNullOrBlank() == false
                ) {
                    if (it.province!!.contains(province).not()) return@forEach
                    if (it.city!!.contains(city).not()) return@forEach
                    if (it.county!!.contains(district).not()) return@forEach

                    result.append("信息来源：" + it.signature)
                    result.append("\n")
                } else if (it.province.isNullOrBlank() == false && it.city.isNullOrBlank() == false &&
                    it.county.isNullOrBlank()
                ) {
                    if (it.province!!.contains(province).not()) return@forEach
                    if (it.city!!.contains(city).not()) return@forEach
                    result.append("信息来源：" + it.signature)
                    result.append("\n")
                } else if (it.province.isNullOrBlank() == false && it.city.isNullOrBlank() &&
                    it.county.isNullOrBlank() == false
                ) {
                    if (it.province!!.contains(province).not()) return@forEach
                    if (it.county!!.contains(district).not()) return@forEach

                    result.append("信息来源：" + it.signature)
                    result.append("\n")
                } else if (it.province.isNullOrBlank() == false && it.city.isNullOrBlank() &&
                    it.county.isNullOrBlank()
                ) {
                    if (it.province!!.contains(province)) {
                        result.append("信息来源：" + it.signature)
                        result.append("\n")
                    }
                }

            } else if (province.isNullOrBlank().not() && city.isNullOrBlank().not()
                && district.isNullOrBlank()
            ) {
                //省和市存在、区不存在的情况
                if (it.province.isNullOrBlank() == false && it.city.isNullOrBlank() == false) {
                    if (it.province!!.contains(province).not()) return@forEach
                    if (it.city!!.contains(city).not()) return@forEach
                    result.append("信息来源：" + it.signature)
                    result.append("\n")
                } else if (it.province.isNullOrBlank() == false && it.city.isNullOrBlank()) {
                    if (it.province!!.contains(province)) {
                        result.append("信息来源：" + it.signature)
                        result.append("\n")
                    }
                }

            } else if (province.isNullOrBlank().not() && city.isNullOrBlank() &&
                district.isNullOrBlank()
            ) {
                // With only a province given, any record in that province matches, whatever its
                // city or county.
                if (it.province.isNullOrBlank().not()) {
                    if (it.province!!.contains(province).not()) return@forEach
                    result.append("信息来源：" + it.signature)
                    result.append("\n")
                }
            }
        }
        // This covers both no matches and a blank province query, since neither appends anything.
        if (result.isEmpty()) {
            result.append("信息来源：青岚信息平台 青岚服务站")
            result.append("\n")
        }
        result.append("技术支持：星河技术实验室")
        return result.toString()
    }

    fun wakeUpAndUnlock(context: Context) {
        try {
            Logger.d("test screen1")

            //判断是否锁屏
            if (isScreenOn(context)) {
                return
            }

            Logger.d("test screen2")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isScreenOn(context: Context): Boolean {
        val powerMgr = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = powerMgr.isScreenOn
        return isScreenOn
    }


}
