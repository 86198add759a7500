/*
 * Exposes the service to same-process clients through a binder whose property returns the running
 * service instance.
 */
package com.brivitor.earthquakewarning.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class AssistService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        val service: AssistService
            get() = this@AssistService
    }
}
