/*
 * Handles alarm broadcasts by action. Three actions start WorkService with a matching action, and
 * the survey action also forwards a parcelled entity. The upload action runs an RxJava pipeline on
 * the IO scheduler. It loads the rows from getMyEarthquakeUpload(false, false) and reloads each
 * row's event. It then builds one JSON report per event, posts it, and calls update(true, eventId)
 * when the post succeeds.
 */
package com.brivitor.earthquakewarning.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.TimeUtils
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.services.WorkService
import com.brivitor.earthquakewarning.utils.EarlyWarningStrategy
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // One intent is built for every branch, and each service branch sets only its action
        // before starting it.
        val serviceIntent = Intent(context, WorkService::class.java)
        Logger.d("onReceive:${intent?.action}")
        when (intent?.action) {
            "com.brivitor.auto_upload" -> upload(context)
            "com.brivitor.signature" -> {
                Logger.d("定时拉取署名" + TimeUtils.date2String(Date()))
                serviceIntent.action = WorkService.Signature
                // From API 26 a background app must use startForegroundService, and the started
                // service is then expected to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= 26) {
                    context?.startForegroundService(serviceIntent)
                } else {
                    context?.startService(serviceIntent)
                }
            }
            "com.brivitor.location" -> {
                Logger.d("定时重新定位" + TimeUtils.date2String(Date()))
                serviceIntent.action = WorkService.Locate
                if (Build.VERSION.SDK_INT >= 26) {
                    context?.startForegroundService(serviceIntent)
                } else {
                    context?.startService(serviceIntent)
                }
            }
            "com.brivitor.survey" -> {
                // The intent is non-null here because its action matched. The sender must include
                // a "bundle" extra holding an "entity" Parcelable, which is copied onto the
                // service intent.
                val bundle = intent!!.getBundleExtra("bundle")
                serviceIntent.action = WorkService.Survey
                serviceIntent.putExtra("entity", bundle.getParcelable<Parcelable>("entity"))
                if (Build.VERSION.SDK_INT >= 26) {
                    context?.startForegroundService(serviceIntent)
                } else {
                    context?.startService(serviceIntent)
                }
            }
            else -> {
                // Unknown or null actions are only logged.
                Logger.d("------------${intent?.action}")
            }
        }
    }

    /**
     * Does nothing without a Context, because the database lookups need one.
     */
    private fun upload(con: Context?) {
        if (con == null) return
        // Emits each row returned by the query as a separate item. subscribeOn(io) makes the query
        // itself run off the main thread.
        Observable.create<EarthquakeEntity> {
            val list = MhDatebase.getInstance(con).earthquakeDao().getMyEarthquakeUpload(false, false)
            Logger.d("上传个数${list.size}")

           for (l in list) {
                it.onNext(l)
            }
        }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).map {
            // Replaces each emitted row with every stored row for its eventId. The first element
            // supplies the event-level fields below.
            MhDatebase.getInstance(con).earthquakeDao().getAllByIdDesc(it.eventId!!)
        }.map {
            // When no rows exist for the event, this map produces nothing and no upload happens.
            if (it.isNotEmpty()) {
                val jsonObject = JSONObject()
                // The identification field is sent only when a non-blank deviceId is stored.
                val id = PreferencesHelper.getString("deviceId")
                if (!id.isNullOrBlank()) {
                    jsonObject.put("identification", id)
                }
                jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
                jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
                jsonObject.put("phone", PreferencesHelper.getString("username"))
                jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
                jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
                jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
                jsonObject.put("brand", DeviceUtils.getManufacturer())
                jsonObject.put("eventId", it[0].eventId)
                jsonObject.put("thresholdMagnitude", it[0].thresholdMagnitude)
                jsonObject.put("thresholdIntensity", it[0].thresholdIntensity)

                // These defaults describe a report with no triggering update: result 1, trigger 0,
                // and no level field.
                var result = 1
                var trigger = 0
                var clean: Int? = null
                var jsonArr = JSONArray()

                // Every row becomes one entry in "statistics", while only the first qualifying row
                // sets trigger, result and level.
                for (entity in it) {
                    val object10 = JSONObject()
                    object10.put("updates", entity.updates)
                    object10.put("intensity", entity.curIntensity)
                    object10.put("distance", entity.curDistance)
                    val realTime = entity.realTime
                    val updateAt = entity.updateAt
                    if (realTime != null && updateAt != null) {
                        val c = realTime - updateAt
                        // The difference is divided as a Long before conversion, so it is
                        // truncated. For example, 2500 becomes 2.0f.
                        object10.put("delay", Utils.formateGalvoviaInt((c / 1000).toFloat(), 0))
                    }
                    object10.put("countdown", entity.curCountdown)

                    // Trigger doubles as the "already found" flag. A qualifying row whose updates
                    // is 0 therefore leaves later rows still eligible.
                    if (trigger == 0) {
                        val strategy = EarlyWarningStrategy.getStrategy(
                            entity.curIntensity!!,
                            entity.thresholdIntensity,
                            entity.magnitude,
                            entity.thresholdMagnitude,
                            entity.curDistance
                        )
                        // The Record strategy never counts as a trigger. Any other strategy
                        // records this row's update number.
                        if (strategy != EarlyWarningStrategy.Strategy.Record) {
                            trigger = entity.updates!!
                            // A countdown of -5 (or any positive value) gives 2, -120 gives 3, and
                            // -400 gives 1.
                            result = when {
                                entity.curCountdown!! >= -10 -> 2
                                entity.curCountdown!! >= -300 -> 3
                                else -> 1
                            }
                            // Level is 2 for FloatRed and 1 for every other non-Record strategy.
                            if (strategy == EarlyWarningStrategy.Strategy.FloatRed) {
                                clean = 2
                            } else clean = 1
                        }
                    }

                    jsonArr.put(object10)
                }


                jsonObject.put("statistics", jsonArr)
                jsonObject.put("trigger", trigger)
                jsonObject.put("result", result)
                // Level is present only when some row triggered.
                if (clean != null) jsonObject.put("level", clean)


                Logger.d("上传服务器   " + it[0].eventId + "   " + jsonObject)

                // The POST is subscribed from inside the map on the IO thread. On success,
                // update(true, …) is called with the eventId read back from the sent JSON.
                HttpClient.getInstance().api().uploadEarthquake(jsonObject.toString())
                    .subscribe(object : NetworkSubscriber<Response<String>>() {
                        override fun onSuccess(response: Response<String>) {
                            MhDatebase.getInstance(con).earthquakeDao()
                                .update(true, jsonObject.getLong("eventId"))
                        }
                    })
            }
        }.subscribe()
    }
}
