/*
 * Before the presenter's gotoSafRequest runs, this makes sure write-storage permission is held.
 * The incoming event is not read; it only serves as the trigger. The consumer resolves the
 * activity from the view's context and requests the permission if it is missing. On denial it
 * either sends the user to the app settings or offers to ask again.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.brivitor.earthquakewarning.activities.upload.vb.EventSAFRequest
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.PermissionUtil
import com.brivitor.earthquakewarning.utils.findActivity
import com.leeiidesu.permission.PermissionHelper
import com.leeiidesu.permission.callback.OnPermissionResultListener
import io.reactivex.functions.Consumer

internal class SafRequestConsumer(private val presenter: UploadPresenter): Consumer<EventSAFRequest>{
    /**
     * The argument is nullable and unused, so an event with or without data leads to the same
     * flow.
     */
    override fun accept(t: EventSAFRequest?) {
        val ctx = presenter.mView.context()
        val permissions = listOf<String>(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).toTypedArray()
        // No activity means neither a permission check nor a dialog is possible, so the request is
        // logged and abandoned.
        val activity = ctx.findActivity()
        if (activity == null) {
            Logger.e("activity = null")
            return
        }

        // This holds either an empty array or just WRITE_EXTERNAL_STORAGE, depending on the
        // current grant state.
        val permissionsNeedRequest: Array<String> = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        // If the permission is already granted, no prompt appears and the SAF request proceeds
        // immediately.
        if (permissionsNeedRequest.isEmpty()) {
            presenter.gotoSafRequest()
        } else {

            // This is a local function so the "确定" button can re-run the identical request after a
            // denial.
            fun mixAction() {
                PermissionHelper.with(activity)
                    .permissions(*permissionsNeedRequest)
                    .listener(object : OnPermissionResultListener {
                        override fun onFailed(deniedPermissions: java.util.ArrayList<String>) {
                            // Because only storage is requested here, this normally resolves to
                            // the storage label.
                            val permissionTip =
                                if (deniedPermissions.contains(Manifest.permission.CAMERA))
                                        "摄像"
                                else if (deniedPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
                                "录音"

                            } else if (deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                "存储"

                            } else "";

                            // On API 23 and above, a false rationale result after a denial means
                            // the system will not ask again. In that case the dialog points to
                            // settings instead of retrying.
                            if (deniedPermissions.any { Build.VERSION.SDK_INT>=23 && !activity.shouldShowRequestPermissionRationale(it) }) {
                                AlertDialog.Builder(activity)
                                    .setMessage("你已禁止授予${permissionTip}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                    .setPositiveButton("前往设置", {dialog,which ->
                                        dialog.dismiss()
                                        // The dialog only opens the settings screen. Nothing
                                        // re-checks the permission when the user returns, so the
                                        // user must trigger the request again.
                                        PermissionUtil.openAppSetting(activity)
                                    })
                                    .setNegativeButton("取消", { dialog, _ -> dialog.dismiss() })
                                    .show()
                            } else {
                                AlertDialog.Builder(activity)
                                    .setMessage("你已禁止授予${permissionTip}权限，导致部分功能不可用，如需使用请在设置中授予权限")
                                    .setPositiveButton("确定", {dialog, which ->
                                        dialog.dismiss()
                                        mixAction()
                                    })
                                    .setNegativeButton("取消", { dialog, _ -> dialog.dismiss() })
                                    .show()
                            }
                        }

                        // This is the same outcome as the already-granted branch above.
                        override fun onGranted() {
                            presenter.gotoSafRequest()
                        }
                    })
                    .request()
            }

            mixAction()
        }
    }
}
