/*
 * Earthquake helpers for the remaining warning time and for device vibration.
 */
package com.brivitor.earthquakewarning.utils

import android.content.Context
import android.os.Vibrator

import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.TimeUtils

object EarthquakeUtils {
    fun getTheoryCountdown(theoryCountDown:Number,time:Long?,nodeTime:Long?):Int{
        return if (time==null||nodeTime==null){
            0
        }else{
            // The span in seconds between nodeTime and time is subtracted from the theoretical
            // countdown, e.g. 20 with a 3 s span gives 17 before formatting; missing times return
            // 0.
            val responseTime = TimeUtils.getTimeSpan(nodeTime,time, TimeConstants.SEC)
            val theoryTime = Utils.formateGalvoviaInt(theoryCountDown.toFloat() - responseTime,0)
            Logger.d("系统响应时间：$responseTime    $theoryCountDown   理论预警时间：$theoryTime")
            theoryTime
        }
    }

    fun vibrate(context: Context,milliseconds:Long){
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE)as Vibrator
        // Single-duration vibration through the Vibrator system service.
        vibrator.vibrate(milliseconds)
    }

}
