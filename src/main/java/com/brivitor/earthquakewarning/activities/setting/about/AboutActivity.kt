/*
 * Shows the installed version name and, when the button is pressed, asks the server for version
 * info. The response's numeric code is compared with the installed version code, which decides
 * between an update dialog that can open the app market and a "latest version" toast.
 */
package com.brivitor.earthquakewarning.activities.setting.about

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.event.VersionInfo
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.library.mvp.base.BaseMvpActivity

class AboutActivity : BaseMvpActivity() {

    override fun init() {
        title?.text = "关于我们"
        val tvVersion = findViewById<TextView>(R.id.about_tvVersion)
        tvVersion.text = "当前版本号：${AppUtils.getAppVersionName()}"

        val btnView = findViewById<Button>(R.id.about_btn)
        btnView.setOnClickListener {
            // The safe calls mean that if checkVersion() returns null, no request is made and the
            // tap does nothing.
            HttpClient.getInstance().api().checkVersion()
                ?.compose(bindLifecycleAndThreadWithLoading())
                ?.subscribe(object : NetworkSubscriber<Response<VersionInfo>>(context()) {
                    override fun onSuccess(t: Response<VersionInfo>) {
                        // A response without data ends here, with neither a dialog nor a toast.
                        if (t.data == null) return
                        // For example, with installed code 11, a remote code of 12 opens the
                        // dialog, while 11 or 10 shows the toast.
                        if (t.data.code > AppUtils.getAppVersionCode()) {
                            with(AlertDialog.Builder(context())) {
                                setMessage("检查到最新版本：${t.data.version}，是否前去应用市场下载？")
                                setPositiveButton("确定") { _, _ ->
                                    Utils.navigateToMarket(context())
                                }
                                // A null listener means "取消" only dismisses the dialog.
                                setNegativeButton("取消", null)
                                show()
                            }
                        } else {
                            showToast("当前是最新版本")
                        }
                    }
                })
        }


    }

    override fun getContentView(): Int = R.layout.activity_about

}
