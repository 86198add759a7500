/*
 * Posts a casualty report once files are uploaded. The report carries the event taken from
 * presenter.listEarthquake at eventPos, the type, the parsed dead count, the note and the file
 * paths. The stored coordinates must be positive. When an event is chosen, a preferences counter
 * keyed people_<eventId> allows at most two reports for that event.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.upload.FileUploadManager

/**
 *人员伤亡上传
 */
class PeopleSubmitListener(
    private val presenter: UploadPresenter,
    private val eventPos: Any?,
    private val type: Any?,
    private val deadNumber: String,
    private val note: String
) : FileUploadManager.OnUploadFileListener {

    override fun onProgress(currentCount: Int, maxCount: Int, progress: Long, maxProgress: Long, isFinish: Boolean) {

    }

    override fun onSuccess(paths: List<String>?) {
        // Unlike the other listeners there is no empty-path check: null paths throw at the request
        // below, while an empty list is sent as it is.
        presenter.mView.dismissLoading()
        var eventId: Long = 0
        if (eventPos != null) {
            eventId = presenter.listEarthquake?.get(eventPos as Int)?.eventId!!
        }
        val longitude = PreferencesHelper.getFloat("longitude")
        val latitude = PreferencesHelper.getFloat("latitude")
        if (longitude > 0 && latitude > 0) {
            var count = PreferencesHelper.getInt("people_$eventId", 0)
            // deadNumber must be a decimal integer string, or Integer.parseInt throws
            // NumberFormatException before any request is made.
            if (eventPos == null || count < 2) {
                HttpClient.getInstance().api()
                    .uploadPeopleDie(eventId, type as Int, Integer.parseInt(deadNumber), note, paths!!)
                    .compose(presenter.mView.bindLifecycleAndThreadWithLoading())
                    .subscribe(object : NetworkSubscriber<Response<String>>(presenter.mView.context()) {
                        override fun onSuccess(t: Response<String>) {
                            presenter.mView.showToast("上传成功")
                            // The callback captures count, so the stored value is the one read
                            // before the request plus one.
                            ++count
                            PreferencesHelper.putInt("people_$eventId", count)
                            presenter.mView.finishActivity()
                        }
                    })
            } else {
                presenter.mView.showToast("已经上传过")
            }
        } else {
            presenter.mView.showToast("获取经纬度失败")
        }
    }

    override fun onCancel() {
        presenter.mView.dismissLoading()
    }

}
