package com.brivitor.earthquakewarning.utils

import com.blankj.utilcode.util.SPUtils

/**
 * The app's settings, all in the default SharedPreferences file of SPUtils.
 */
object PreferencesHelper {
    private val sp: SPUtils
        get() = SPUtils.getInstance()

    @JvmOverloads
    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)

    fun putString(key: String, value: String?) = sp.put(key, value)

    fun getFloat(key: String, default: Float = 0f): Float = sp.getFloat(key, default)

    fun putFloat(key: String, value: Float) = sp.put(key, value)

    fun getInt(key: String, default: Int = 0): Int = sp.getInt(key, default)

    fun putInt(key: String, value: Int) = sp.put(key, value)

    fun getBoolean(key: String, default: Boolean = false): Boolean = sp.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = sp.put(key, value)
}
