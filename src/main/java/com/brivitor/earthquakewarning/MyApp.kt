package com.brivitor.earthquakewarning

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import com.blankj.utilcode.util.ServiceUtils
import com.brivitor.earthquakewarning.services.WorkService

/**
 * The application. Its companion starts and stops the resident WorkService.
 */
class MyApp : Application() {

    companion object {
        /**
         * Starts WorkService with the Background action, which puts it in the foreground, unless
         * it is running already.
         */
        fun startServiceIfNeed(context: Context) {
            if (ServiceUtils.isServiceRunning(WorkService::class.java)) return
            val intent = Intent(context, WorkService::class.java).setAction(WorkService.Background)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Sends STOP to a running WorkService, so it leaves the foreground and stops without
         * restarting itself. A service that is not running is not started just to be stopped.
         */
        fun stopService(context: Context) {
            if (!ServiceUtils.isServiceRunning(WorkService::class.java)) return
            context.startService(Intent(context, WorkService::class.java).setAction(WorkService.STOP))
        }
    }
}
