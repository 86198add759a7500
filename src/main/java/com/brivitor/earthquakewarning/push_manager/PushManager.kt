/*
 * Turns a JSON push payload into an EarthquakeEntity and passes it to FloatManager to show a
 * warning view.
 */
package com.brivitor.earthquakewarning.push_manager

import android.content.Context
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.views.floatDialog.FloatManager
import org.json.JSONObject

 class PushManager(private val context: Context) : IPushManager {


     override fun onMessageReceived(content: String) {
         Logger.d("onMessageReceived:$content")
         // Blank payloads are dropped before parsing, so no entity is built and no view is shown.
         if (content.isBlank()) {
             return
         }
         val entity = EarthquakeEntity()
         // The JSONObject constructor and the getX calls throw JSONException on malformed text or
         // a missing key, and nothing here catches it.
         val jsonObject = JSONObject(content)
         entity.eventId = jsonObject.getLong("eventId")
         entity.updates = jsonObject.getInt("updates")
         // Coordinates, depth and magnitude are read as Double and narrowed to Float to fit the
         // entity fields.
         entity.longitude = jsonObject.getDouble("longitude").toFloat()
         entity.latitude = jsonObject.getDouble("latitude").toFloat()
         entity.epicenter = jsonObject.getString("epicenter")
         entity.depth = jsonObject.getDouble("depth").toFloat()
         entity.magnitude = jsonObject.getDouble("magnitude").toFloat()
         entity.startAt = jsonObject.getLong("startAt")
         entity.updateAt = jsonObject.getLong("updateAt")
         FloatManager.createWarningView(context, entity, null)
     }
}
