/*
 * Starts picture capture when an empty Pic arrives, but first makes sure storage and camera
 * permissions are held. It finds the activity behind the view's context and drops the permissions
 * already granted. If none are missing it calls gotoCaptureRaw directly; otherwise it requests
 * them through PermissionHelper. A denial shows a dialog that either opens the app settings or
 * asks again, so this can repeat until the user grants or cancels.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.brivitor.earthquakewarning.activities.upload.vb.Pic
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PermissionUtil
import com.brivitor.earthquakewarning.utils.findActivity
import com.leeiidesu.permission.PermissionHelper
import com.leeiidesu.permission.callback.OnPermissionResultListener
import io.reactivex.functions.Consumer

/**
 * 图片路径为空时申请存储和相机权限，获得后拍照
 */
internal class CaptureRequestConsumer<T>(private val presenter: UploadPresenter): Consumer<Pic> {
    override fun accept(t: Pic) {
        // Only a Pic with a null or blank path triggers capture; a Pic that already has a path
        // does nothing here.
        if (t.path.isNullOrBlank()) {
            val ctx = presenter.mView.context()
            val permissions = listOf<String>(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ).toTypedArray()
            // The permission checks and the dialogs both need an activity, so without one the
            // event is logged and dropped.
            val activity = ctx.findActivity()
            if (activity == null) {
                Logger.e("activity = null")
                return
            }

            // Example: if camera is granted and storage is not, the array holds only
            // WRITE_EXTERNAL_STORAGE, so the user is asked just for that.
            val permissionsNeedRequest: Array<String> = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()

            if (permissionsNeedRequest.isEmpty()) {
                presenter.gotoCaptureRaw()
            } else {

                // This is a local function so the retry dialog below can call it again with the
                // same permission array.
                fun mixAction() {
                    PermissionHelper.with(activity)
                        .permissions(*permissionsNeedRequest)
                        .listener(object : OnPermissionResultListener {
                            override fun onFailed(deniedPermissions: java.util.ArrayList<String>) {
                                // The label names only the first denied permission in the order
                                // camera, audio, storage. If camera and storage are both denied,
                                // the message mentions only camera.
                                val permissionTip =
                                    if (deniedPermissions.contains(Manifest.permission.CAMERA))
                                        "摄像"
                                    else if (deniedPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
                                        "录音"

                                    } else if (deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        "存储"

                                    } else "";

                                // On API 23 and above, a denial with no rationale to show means
                                // the system will not prompt again, so only the settings screen
                                // can grant it. Below 23 this test is always false.
                                if (deniedPermissions.any {
                                        Build.VERSION.SDK_INT >= 23 && !activity.shouldShowRequestPermissionRationale(
                                            it
                                        )
                                    }) {
                                    AlertDialog.Builder(activity)
                                        .setMessage("你已禁止授予${permissionTip}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                        .setPositiveButton("前往设置", { dialog, which ->
                                            dialog.dismiss()
                                            PermissionUtil.openAppSetting(activity)
                                        })
                                        .setNegativeButton("取消", { dialog, _ -> dialog.dismiss() })
                                        .show()
                                } else {
                                    AlertDialog.Builder(activity)
                                        .setMessage("你已禁止授予${permissionTip}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                        .setPositiveButton("确定", { dialog, which ->
                                            dialog.dismiss()
                                            // Asks again. Each further denial brings up one of
                                            // these dialogs again.
                                            mixAction()
                                        })
                                        .setNegativeButton("取消", { dialog, _ -> dialog.dismiss() })
                                        .show()
                                }
                            }

                            override fun onGranted() {
                                presenter.gotoCaptureRaw()
                            }
                        })
                        .request()
                }

                mixAction()
            }
        }
    }
}
