/*
 * Holds one earthquake warning: the source event (id, report count, position, epicenter, depth,
 * magnitude, times), the reading for the device's own location (intensity, countdown, distance,
 * location, strategy, delay, signature) and magnitude and intensity thresholds. It moves between
 * Android components as a Parcelable, so the Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. Display getters pass magnitude, local intensity and countdown
 * through Utils. toHistory copies only the nine event fields into a HistoryEntity, whose
 * toEarthquake rebuilds an entity with the local, threshold and flag fields at their defaults.
 */
package com.brivitor.earthquakewarning.db.entity

import android.os.Parcel
import android.os.Parcelable

import com.brivitor.earthquakewarning.utils.Utils

/**
 * 地震事件数据实体
 *
 * 包含地震基本信息、震级阈值和当前实时播报信息
 *
 */
class EarthquakeEntity() : Parcelable {
    var id: Long = 0 // 数据库ID

    var eventId: Long? = null // 编号
    var updates: Int? = null // 报次
    var longitude: Float? = null//  经度
    var latitude: Float? = null//  纬度
    var epicenter: String? = null//  震源地名
    var depth: Float? = null// 震源深度
    var startAt: Long? = null //地震发生的时间
    var updateAt: Long? = null// 情报发布的时间
    var magnitude: Float? = null// 震源震级

    var typical: Boolean = false

    var realTime : Long? = null

    var curIntensity: Float? = null//当地烈度
    var curCountdown: Int? = null//当地倒计时
    var curLocation: String? = null//当地地点
    var curDistance: Float? = null//当地距离
    var curLongitude: Float? = null//经度
    var curLatitude: Float? = null//纬度
    var curStrategy: Int? = null
    /**
     * Unlike the other local fields, this one starts at 0, so an entity built by the no-arg
     * constructor or by HistoryEntity.toEarthquake has a delay of 0 rather than null.
     */
    var curDelay: Int? = 0//延迟时间
    var curSignature: String? = null

    var upload: Boolean = false //是否已经上传
    var thresholdMagnitude: Float? = null
    var thresholdIntensity: Float? = null

    /**
     * Reads fields in the same sequence writeToParcel writes them, so adding, removing or
     * reordering a field on only one side shifts every later read onto the wrong value. Nullable
     * numbers use readValue, which restores a null written by writeValue, and the safe cast turns
     * a value of any other type into null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        eventId = parcel.readValue(Long::class.java.classLoader) as? Long
        updates = parcel.readValue(Int::class.java.classLoader) as? Int
        longitude = parcel.readValue(Float::class.java.classLoader) as? Float
        latitude = parcel.readValue(Float::class.java.classLoader) as? Float
        epicenter = parcel.readString()
        depth = parcel.readValue(Float::class.java.classLoader) as? Float
        startAt = parcel.readValue(Long::class.java.classLoader) as? Long
        updateAt = parcel.readValue(Long::class.java.classLoader) as? Long
        magnitude = parcel.readValue(Float::class.java.classLoader) as? Float
        // Booleans are stored as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        typical = parcel.readByte() != 0.toByte()
        realTime = parcel.readValue(Long::class.java.classLoader) as? Long
        curIntensity = parcel.readValue(Float::class.java.classLoader) as? Float
        curCountdown = parcel.readValue(Int::class.java.classLoader) as? Int
        curLocation = parcel.readString()
        curDistance = parcel.readValue(Float::class.java.classLoader) as? Float
        curLongitude = parcel.readValue(Float::class.java.classLoader) as? Float
        curLatitude = parcel.readValue(Float::class.java.classLoader) as? Float
        curStrategy = parcel.readValue(Int::class.java.classLoader) as? Int
        curDelay = parcel.readValue(Int::class.java.classLoader) as? Int
        curSignature = parcel.readString()
        upload = parcel.readByte() != 0.toByte()
        thresholdMagnitude = parcel.readValue(Float::class.java.classLoader) as? Float
        thresholdIntensity = parcel.readValue(Float::class.java.classLoader) as? Float
    }

    /**
     * 获取格式化的震级
     *
     * @return  格式化后的震级
     */
    val formattedMagnitude get() = Utils.formateGalvovia(magnitude, 1)


    val intensity: String? get() {
        return Utils.formateGalvovia(curIntensity, 1)
    }

    /**
     * 显示用的倒计时，为空或小于 0 时为 0
     */
    val showCountdown: Int get() {
        // A null or negative countdown shows as 0, so curCountdown = -3 gives 0. A value of 0 or
        // more is converted to Float and passed to Utils.formateGalvoviaInt with 0 as the second
        // argument.
        return if (curCountdown != null && curCountdown!! >= 0) {
            Utils.formateGalvoviaInt(curCountdown!!.toFloat(), 0)
        } else 0
    }

    /**
     * Only the event fields are copied: id, typical, realTime, upload, every cur field and both
     * thresholds are dropped, so a round trip through toEarthquake does not bring them back.
     */
    fun toHistory(): HistoryEntity {
        val history = HistoryEntity()
        history.eventId = eventId
        history.updates = updates
        history.longitude = longitude
        history.latitude = latitude
        history.depth = depth
        history.epicenter = epicenter
        history.startAt = startAt
        history.updateAt = updateAt
        history.magnitude = magnitude

        return history
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeValue(eventId)
        parcel.writeValue(updates)
        parcel.writeValue(longitude)
        parcel.writeValue(latitude)
        parcel.writeString(epicenter)
        parcel.writeValue(depth)
        parcel.writeValue(startAt)
        parcel.writeValue(updateAt)
        parcel.writeValue(magnitude)
        parcel.writeByte(if (typical) 1 else 0)
        parcel.writeValue(realTime)
        parcel.writeValue(curIntensity)
        parcel.writeValue(curCountdown)
        parcel.writeString(curLocation)
        parcel.writeValue(curDistance)
        parcel.writeValue(curLongitude)
        parcel.writeValue(curLatitude)
        parcel.writeValue(curStrategy)
        parcel.writeValue(curDelay)
        parcel.writeString(curSignature)
        parcel.writeByte(if (upload) 1 else 0)
        parcel.writeValue(thresholdMagnitude)
        parcel.writeValue(thresholdIntensity)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that it compiles to the static CREATOR field that
     * Android's Parcel looks up when it unparcels this class.
     */
    companion object CREATOR : Parcelable.Creator<EarthquakeEntity> {
        override fun createFromParcel(parcel: Parcel): EarthquakeEntity {
            val earthquakeEntity = EarthquakeEntity(parcel)

            return earthquakeEntity
        }

        override fun newArray(size: Int): Array<EarthquakeEntity?> {
            return arrayOfNulls(size)
        }
    }
}
