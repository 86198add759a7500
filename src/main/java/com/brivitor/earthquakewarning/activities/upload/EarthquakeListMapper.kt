/*
 * Maps locally stored history records to an RxJava request for the earthquake list, using the
 * first record's start time and update count as the query cursor.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.HistoryEntity
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.Logger
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * RxJava Map
 */
internal object EarthquakeListMapper : Function<List<HistoryEntity>, Observable<Response<List<EarthquakeEntity>>>> {

    override fun apply(it: List<HistoryEntity>): Observable<Response<List<EarthquakeEntity>>> {
        var timeStamp: Long = 0
        var updates = 0
        // An empty history sends 0 and 0; a first entry with a null startAt or updates throws.
        if (it.isNotEmpty()) {
            timeStamp = it[0].startAt!!
            updates = it[0].updates!!
        }
        Logger.d("第一个地震ID：$timeStamp")
        return HttpClient.getInstance().api().getEarthquakeList(timeStamp, updates)
    }

}
