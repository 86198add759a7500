package com.brivitor.earthquakewarning.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * What warnings for the user's position need: location (and from Android Q background location,
 * since the service locates from the background) and the overlay the warning window uses.
 */
fun obtainPrimaryPermissions(): List<Permission> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        listOf(LOCATION, BACKGROUND_LOCATION, OverlayPermission)
    } else {
        listOf(LOCATION, OverlayPermission)
    }

/**
 * What keeps the app running and its reports working: storage for photos and shares, the
 * service's notification, and auto-start, which the system gives no way to check.
 */
fun obtainSubPermission(): List<Permission> = listOf(STORAGE, NotificationPermission, AutoStartPermission)

private val LOCATION = RuntimePermission("定位", Manifest.permission.ACCESS_FINE_LOCATION)
private val BACKGROUND_LOCATION = RuntimePermission("后台定位", Manifest.permission.ACCESS_BACKGROUND_LOCATION)
private val STORAGE = RuntimePermission("存储", Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** A runtime permission; it is set on the app's settings page. */
private class RuntimePermission(private val label: String, private val name: String) : Permission {
    override fun label() = label
    override fun checkGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED
    override fun canBeCheck() = true
    override fun gotoSetting(context: Context) = PermissionUtil.openAppSetting(context)
}

private object OverlayPermission : Permission {
    override fun label() = "悬浮窗"
    override fun checkGranted(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    override fun canBeCheck() = true
    override fun gotoSetting(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return PermissionUtil.openAppSetting(context)
        PermissionUtil.start(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")))
    }
}

private object NotificationPermission : Permission {
    override fun label() = "通知"
    override fun checkGranted(context: Context) =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    override fun canBeCheck() = true
    override fun gotoSetting(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return PermissionUtil.openAppSetting(context)
        PermissionUtil.start(context, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }
}

/** Vendor systems keep auto-start in their own screens, so only the app's settings are opened. */
private object AutoStartPermission : Permission {
    override fun label() = "自启动"
    override fun checkGranted(context: Context) = false
    override fun canBeCheck() = false
    override fun gotoSetting(context: Context) = PermissionUtil.openAppSetting(context)
}
