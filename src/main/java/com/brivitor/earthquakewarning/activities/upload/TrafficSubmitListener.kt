/*
 * Turns a finished file upload into a traffic interruption report with the event ID, type, note
 * and file paths. The event ID is read from presenter.listEarthquake at eventPos when one is
 * given; otherwise it stays 0. A preferences counter keyed traffic_<eventId> caps reports for a
 * chosen event at two. Both stored coordinates must be positive before anything is sent.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.upload.FileUploadManager

/**
 * 交通中断上传
 */
class TrafficSubmitListener(private val presenter: UploadPresenter, private val eventPos: Any?, private val type: Any?, private val note: String) :
    FileUploadManager.OnUploadFileListener {

    override fun onSuccess(paths: List<String>?) {
        presenter.mView.dismissLoading()
        // Null or empty paths mean the file upload produced nothing, so only a failure toast is
        // shown.
        if (!paths.isNullOrEmpty()) {
            var eventId: Long = 0
            if (eventPos != null) {
                eventId = presenter.listEarthquake?.get(eventPos as Int)?.eventId!!
            }
            val longitude = PreferencesHelper.getFloat("longitude")
            val latitude = PreferencesHelper.getFloat("latitude")
            if (longitude > 0 && latitude > 0) {
                var count = PreferencesHelper.getInt("traffic_$eventId", 0)
                // With no event chosen the cap is skipped, but the count under traffic_0 still
                // grows after each success.
                if (eventPos == null || count < 2) {
                    // type must hold an Int here; any other value throws ClassCastException.
                    HttpClient.getInstance().api()
                        .uploadTraffic(eventId, type as Int, note, paths)
                        .compose(presenter.mView.bindLifecycleAndThreadWithLoading())
                        .subscribe(object : NetworkSubscriber<Response<String>>(presenter.mView.context()) {
                            override fun onSuccess(t: Response<String>) {
                                presenter.mView.showToast("上传成功")
                                ++count
                                PreferencesHelper.putInt("traffic_$eventId", count)
                                presenter.mView.finishActivity()
                            }
                        })
                } else {
                    presenter.mView.showToast("已经上传过")
                }
            } else {
                presenter.mView.showToast("获取经纬度失败")
            }
        } else {
            presenter.mView.showToast("上传文件失败")
        }
    }

    override fun onProgress(currentCount: Int, maxCount: Int, progress: Long, maxProgress: Long, isFinish: Boolean) {

    }

    override fun onCancel() {
        presenter.mView.dismissLoading()
    }

}
