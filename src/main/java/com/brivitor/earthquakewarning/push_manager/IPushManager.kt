/*
 * Declares the push-message entry point and lazily creates one PushManager from the first Context
 * given to getInstance, returning that stored instance on later calls.
 */
package com.brivitor.earthquakewarning.push_manager

import android.content.Context

interface IPushManager {

    fun onMessageReceived(content: String)

    companion object {
        @Volatile
        private var instance: PushManager? = null

        fun getInstance(context: Context): IPushManager {
            if (instance == null) {
                synchronized(PushManager::class.java) {
                    instance = PushManager(context = context)
                }
            }
            return instance!!
        }
    }
}
