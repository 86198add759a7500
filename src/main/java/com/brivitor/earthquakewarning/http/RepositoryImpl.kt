/*
 * Turns method arguments and values stored in PreferencesHelper into JSON request bodies and hands
 * them to ApiService, returning each call's Observable without subscribing to it. The upload
 * methods all follow the same path: fill a JSONObject, serialise it, wrap it as an
 * application/json RequestBody, then call one service endpoint. Most report uploads also attach a
 * shared block of stored phone, coordinates, region names and device manufacturer. The query
 * methods do no building and pass their arguments straight to the service. The service reference
 * is the only state, and every call reads it.
 */
package com.brivitor.earthquakewarning.http

import com.blankj.utilcode.util.DeviceUtils
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.NoticeEntity
import com.brivitor.earthquakewarning.db.entity.RecordEntity
import com.brivitor.earthquakewarning.db.entity.SignatureEntity
import com.brivitor.earthquakewarning.event.VersionInfo
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps a single ApiService and owns no other state, so any number of callers can share one
 * instance as long as the service stays set.
 */
class RepositoryImpl(apiService: ApiService) {

    /**
     * Set only by the constructor and never reassigned here. Every method reads it with ?. and
     * then !!, so a null value or a null return from the service throws NullPointerException when
     * the method is called, not when the Observable is subscribed.
     */
    private var apiService: ApiService? = apiService

    /**
     * Sends phone and password, plus the stored device id under "identification" only when one is
     * saved and not blank. Otherwise the key is left out.
     */
    public fun login(username: String, password: String): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", username)
        jsonObject.put("password", password)
        PreferencesHelper.getString("deviceId")?.let {
            if (it.isNotBlank()) jsonObject.put("identification", it)
        }
        val jsonString: String = jsonObject.toString()
        // The body is the serialised JSON text; "application/json" always parses, so the media
        // type passed here is not null.
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.login(requestBody)!!
    }

    /**
     * Builds exactly the same body as login, including the optional device id, and only the
     * endpoint differs.
     */
    public fun register(username: String, password: String): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", username)
        jsonObject.put("password", password)
        PreferencesHelper.getString("deviceId")?.let {
            if (it.isNotBlank()) jsonObject.put("identification", it)
        }
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.register(requestBody)!!
    }

    /**
     * No JSON body here: the phone string goes straight to the service method.
     */
    public fun verifyCode(phone: String): Observable<Response<String>> {
        return apiService?.verifyCode(phone)!!
    }

    /**
     * Unlike login and register, this body never carries the device id, only phone, verification
     * code and new password.
     */
    public fun changePassword(
        username: String,
        password: String,
        verificationCode: String
    ): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", username)
        jsonObject.put("verificationCode", verificationCode)
        jsonObject.put("password", password)
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.changePassword(requestBody)!!
    }

    public fun uploadPushId(id: String): Observable<Response<String>> {
        // 最后一次位置 日 夜 信息
        val jsonObject = JSONObject()
        jsonObject.put("pushID", id)
        PreferencesHelper.getString("deviceId")?.let {
            if (it.isNotBlank()) jsonObject.put("identification", it)
        }
        // The alert thresholds fall back to fixed defaults when the user never saved them. A fresh
        // install therefore uploads magDay 4.0, intsDay 2.0, magNig 4.0 and intsNig 3.0.
        val magnitudeDaily = PreferencesHelper.getFloat("dayMagnitude", 4f)
        val intensityDaily = PreferencesHelper.getFloat("dayIntensity", 2f)
        val magnitudeNightly = PreferencesHelper.getFloat("nightMagnitude", 4f)
        val intensityNightly = PreferencesHelper.getFloat("nightIntensity", 3f)
        val phone = PreferencesHelper.getString("username")
        // Phone is added only when a non-blank username is stored, so an anonymous device
        // registers its push id without a phone key.
        phone?.let { if (it.isNotBlank()) jsonObject.put("phone", it) }
        val lon = PreferencesHelper.getFloat("longitude")
        val lat = PreferencesHelper.getFloat("latitude")
        // The region names are read with an explicit empty default, unlike the report uploads
        // below, which read them without one.
        val province = PreferencesHelper.getString("provinceUpload", "")
        val city = PreferencesHelper.getString("cityUpload", "")
        val county = PreferencesHelper.getString("countyUpload", "")
        jsonObject.put("longitude", lon)
        jsonObject.put("latitude", lat)
        jsonObject.put("magDay", magnitudeDaily)
        jsonObject.put("intsDay", intensityDaily)
        jsonObject.put("magNig", magnitudeNightly)
        jsonObject.put("intsNig", intensityNightly)
        // Manufacturer comes from the device at call time, not from preferences, so it is never
        // stale.
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        jsonObject.put("province", province)
        jsonObject.put("city", city)
        jsonObject.put("county", county)
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.uploadPushId(requestBody)!!
    }

    /**
     * The caller supplies the complete JSON text. It is not parsed or checked here, so malformed
     * JSON only fails on the server side.
     */
    public fun uploadEarthquake(json: String): Observable<Response<String>> {
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            json
        )
        return apiService?.uploadEarthquake(requestBody)!!
    }

    /**
     * Combines the stored location and device block with the caller's survey answers. The integers
     * are sent as given, with no range check.
     */
    public fun uploadEarlywarnings(
        eventId: Long,
        floor: Int,
        alarm: Int,
        safetyMeasures: Int,
        seisesthesia: Int,
        note: String
    ):
            Observable<Response<String>> {
        val jsonObject = JSONObject()
        // If PreferencesHelper returns null for any of these strings, org.json's put removes the
        // key instead of writing null, so the field is simply missing from the body.
        jsonObject.put("phone", PreferencesHelper.getString("username"))
        jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
        jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
        jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
        jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
        jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        jsonObject.put("eventId", eventId)
        jsonObject.put("floor", floor)
        jsonObject.put("alarm", alarm)
        jsonObject.put("safetyMeasures", safetyMeasures)
        jsonObject.put("seisesthesia", seisesthesia)
        jsonObject.put("note", note)
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.earlywarnings(requestBody)!!
    }

    /**
     * Reports building damage. The type argument decides whether the report is tied to an
     * earthquake event.
     */
    public fun uploadBuilding(
        eventId: Long,
        type: Int,
        degree: Int,
        note: String,
        paths: List<String>
    ): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", PreferencesHelper.getString("username"))
        // Coordinates here name an explicit 0f fallback. The other report methods rely on
        // PreferencesHelper's own default.
        jsonObject.put("latitude", PreferencesHelper.getFloat("latitude", 0f))
        jsonObject.put("longitude", PreferencesHelper.getFloat("longitude", 0f))
        jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
        jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
        jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        jsonObject.put("type", type)
        // The event id is sent only for type 0. For example, type 1 with eventId 42 produces a
        // body with no eventId key at all.
        if (type == 0) jsonObject.put("eventId", eventId)
        jsonObject.put("degree", degree)
        jsonObject.put("note", note)
        // An empty list produces no "pictures" key rather than an empty array. Each path is added
        // as a plain string, in list order.
        if (paths.isNotEmpty()) {
            val array = JSONArray()
            for (path in paths) array.put(path)
            jsonObject.put("pictures", array)
        }
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.buildings(requestBody)!!
    }

    /**
     * Unlike the other reports, phone comes from the argument rather than from the stored
     * username.
     */
    public fun uploadFeedback(
        type: Int,
        phone: String,
        content: String,
        pic: List<String>
    ): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", phone)
        // Maps the numeric category to the server's label: 1 gives "function", 2 gives "product",
        // and anything else, such as 0 or 3, falls to "other".
        val stringType = when (type) {
            1 -> "function"
            2 -> "product"
            else -> "other"
        }
        jsonObject.put("type", stringType)
        if (pic.isNotEmpty()) {
            val array = JSONArray()
            for (path in pic) array.put(path)
            jsonObject.put("pictures", array)
        }
        jsonObject.put("note", content)
        jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
        jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
        jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
        jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
        jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.feedbackUsage(requestBody)!!
    }

    /**
     * Same shape as uploadBuilding, with a casualty count in place of the damage degree. It keeps
     * the same rule that eventId is included only when type is 0.
     */
    public fun uploadPeopleDie(
        eventId: Long,
        type: Int,
        quantity: Int,
        note: String,
        paths: List<String>
    ): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", PreferencesHelper.getString("username"))
        jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
        jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
        jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
        jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
        jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        jsonObject.put("type", type)
        if (type == 0) jsonObject.put("eventId", eventId)
        // Quantity is sent as given, so zero or negative counts reach the server unchanged.
        jsonObject.put("quantity", quantity)
        jsonObject.put("note", note)
        if (paths.isNotEmpty()) {
            val array = JSONArray()
            for (path in paths) array.put(path)
            jsonObject.put("pictures", array)
        }
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.casualties(requestBody)!!
    }

    /**
     * Traffic reports carry no count or degree: only type, the optional event id, the note and
     * pictures.
     */
    public fun uploadTraffic(
        eventId: Long,
        type: Int,
        note: String,
        paths: List<String>
    ): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", PreferencesHelper.getString("username"))
        jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
        jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
        jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
        jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
        jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        jsonObject.put("type", type)
        if (type == 0) jsonObject.put("eventId", eventId)
        jsonObject.put("note", note)
        if (paths.isNotEmpty()) {
            val array = JSONArray()
            for (path in paths) array.put(path)
            jsonObject.put("pictures", array)
        }
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.traffic(requestBody)!!
    }

    /**
     * The most general report: it has no type and no event id, so it is never linked to an
     * earthquake.
     */
    public fun uploadOthers(
        note: String,
        paths: List<String>
    ): Observable<Response<String>> {
        val jsonObject = JSONObject()
        jsonObject.put("phone", PreferencesHelper.getString("username"))
        jsonObject.put("latitude", PreferencesHelper.getFloat("latitude"))
        jsonObject.put("longitude", PreferencesHelper.getFloat("longitude"))
        jsonObject.put("province", PreferencesHelper.getString("provinceUpload"))
        jsonObject.put("city", PreferencesHelper.getString("cityUpload"))
        jsonObject.put("county", PreferencesHelper.getString("countyUpload"))
        jsonObject.put("brand", DeviceUtils.getManufacturer())
        jsonObject.put("note", note)
        if (paths.isNotEmpty()) {
            val array = JSONArray()
            for (path in paths) array.put(path)
            jsonObject.put("pictures", array)
        }
        val jsonString: String = jsonObject.toString()
        val requestBody: RequestBody = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            jsonString
        )
        return apiService?.others(requestBody)!!
    }

    public fun getRecordList(id: Int): Observable<Response<List<RecordEntity>>> {
        // Fetches the records for the stored username. The !! throws if PreferencesHelper returns
        // null in spite of the empty default, and an empty username is forwarded as it is.
        val username: String = PreferencesHelper.getString("username", "")!!
        return apiService?.feedback(username, id)!!
    }

    public fun getNotice(id: Int): Observable<Response<List<NoticeEntity>>> {
        // The id is forwarded unchanged, with no paging or filtering done here.
        return apiService?.announcements(id)!!
    }

    /**
     * Takes no arguments, so the request depends only on how ApiService builds it.
     */
    public fun checkVersion(): Observable<Response<VersionInfo>> {
        return apiService?.checkVersion()!!
    }

    /**
     * Like getNotice, this passes the id straight through and returns the service's list response.
     */
    public fun getSigniature(id: Int): Observable<Response<List<SignatureEntity>>> {
        return apiService?.signature(id)!!
    }

    /**
     * Both the start time and the update count go to the service unchanged. Their units and
     * meaning are set by the endpoint, not here.
     */
    public fun getEarthquakeList(
        startAt: Long,
        updates: Int
    ): Observable<Response<List<EarthquakeEntity>>> {
        return apiService?.earlywarns(startAt, updates)!!
    }

    /**
     * Returns a list even for a single event id, matching the response type of getEarthquakeList
     * so callers can handle both the same way.
     */
    public fun getEarthquakeListById(eventId: Long): Observable<Response<List<EarthquakeEntity>>> {
        return apiService?.earlywarnsById(eventId)!!
    }
}
