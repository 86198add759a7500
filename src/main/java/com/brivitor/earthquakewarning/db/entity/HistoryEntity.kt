/*
 * Keeps the event part of an earthquake report (id, report count, position, epicenter, depth,
 * magnitude, occurrence and publication times) as a Parcelable. toEarthquake turns it back into an
 * EarthquakeEntity. The Parcel constructor must read fields in the order writeToParcel writes
 * them.
 */
package com.brivitor.earthquakewarning.db.entity

import android.os.Parcel
import android.os.Parcelable

class HistoryEntity() : Parcelable {

    var eventId: Long? = null // 编号
    var updates: Int? = null // 报次
    var longitude: Float? = null//  经度
    var latitude: Float? = null//  纬度
    var epicenter: String? = null//  震源地名
    var depth: Float? = null// 震源深度
    var magnitude: Float? = null// 震源震级
    var startAt: Long? = null //地震发生的时间
    var updateAt: Long? = null// 情报发布的时间

    constructor(parcel: Parcel) : this() {
        eventId = parcel.readValue(Long::class.java.classLoader) as? Long
        updates = parcel.readValue(Int::class.java.classLoader) as? Int
        longitude = parcel.readValue(Float::class.java.classLoader) as? Float
        latitude = parcel.readValue(Float::class.java.classLoader) as? Float
        epicenter = parcel.readString()
        depth = parcel.readValue(Float::class.java.classLoader) as? Float
        startAt = parcel.readValue(Long::class.java.classLoader) as? Long
        updateAt = parcel.readValue(Long::class.java.classLoader) as? Long
        magnitude = parcel.readValue(Float::class.java.classLoader) as? Float
    }

    /**
     * The returned entity gets only these nine fields. Its id stays 0, curDelay stays 0, typical
     * and upload stay false, and the other local and threshold fields stay null.
     */
    fun toEarthquake(): EarthquakeEntity {
        val earthquake = EarthquakeEntity()
        earthquake.eventId = eventId
        earthquake.updates = updates
        earthquake.longitude = longitude
        earthquake.latitude = latitude
        earthquake.depth = depth
        earthquake.epicenter = epicenter
        earthquake.startAt = startAt
        earthquake.updateAt = updateAt
        earthquake.magnitude = magnitude

        return earthquake
    }

    /**
     * The parcel puts startAt and updateAt before magnitude, unlike the order of the field
     * declarations. The Parcel constructor follows this same order, so the two must always be
     * changed together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(eventId)
        parcel.writeValue(updates)
        parcel.writeValue(longitude)
        parcel.writeValue(latitude)
        parcel.writeString(epicenter)
        parcel.writeValue(depth)
        parcel.writeValue(startAt)
        parcel.writeValue(updateAt)
        parcel.writeValue(magnitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HistoryEntity> {
        override fun createFromParcel(parcel: Parcel): HistoryEntity {
            return HistoryEntity(parcel)
        }

        override fun newArray(size: Int): Array<HistoryEntity?> {
            return arrayOfNulls(size)
        }
    }
}
