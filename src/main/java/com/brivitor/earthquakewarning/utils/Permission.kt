/*
 * Contract for one permission: its label, grant check, checkability, and opening its settings.
 */
package com.brivitor.earthquakewarning.utils

import android.content.Context

interface Permission {
    fun label(): String
    fun checkGranted(context: Context): Boolean
    fun canBeCheck(): Boolean
    fun gotoSetting(context: Context)
}
