/*
 * Debug-gated wrapper over android.util.Log; each level writes under one tag with the current date
 * string prefixed.
 */
package com.brivitor.earthquakewarning.utils

import android.util.Log

import com.blankj.utilcode.util.TimeUtils

import java.util.Date

object Logger {
    private const val TAG = "brivitor"
    /**
     * False by default, so all four methods stay silent until something sets it to true.
     */
    var debug = false
    fun e(text:String){
        if (debug){
            Log.e(TAG, TimeUtils.date2String(Date())+"----------"+text)
        }
    }

    fun i(text:String){
        if (debug){
            Log.i(TAG, TimeUtils.date2String(Date())+"----------"+text)
        }
    }

    fun d(text:String){
        if (debug){
            Log.d(TAG, TimeUtils.date2String(Date())+"----------"+text)
        }
    }

    fun v(text:String){
        if (debug){
            Log.v(TAG, TimeUtils.date2String(Date())+"----------"+text)
        }
    }
}
