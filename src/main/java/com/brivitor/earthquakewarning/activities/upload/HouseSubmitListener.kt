/*
 * Reacts to the end of a file upload by posting a building report with the resulting file paths,
 * the chosen type, the building value and the note. When an earthquake position is given, the
 * event ID comes from presenter.listEarthquake and a per-event counter in preferences limits
 * submissions. Without one, eventId stays 0 and no limit applies.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.upload.FileUploadManager

class HouseSubmitListener(
    private val presenter: UploadPresenter,
    private val eventPos: Any?,
    private val type: Any?,
    private val building: Int,
    private val note: String
) : FileUploadManager.OnUploadFileListener {

    override fun onSuccess(paths: List<String>?) {
        presenter.mView.dismissLoading()
        if (!paths.isNullOrEmpty()) {
            var eventId: Long = 0
            // eventPos must be an Int index into presenter.listEarthquake; a null list or a null
            // eventId throws here.
            if (eventPos != null) {
                eventId = presenter.listEarthquake?.get(eventPos as Int)?.eventId!!
            }
            val longitude = PreferencesHelper.getFloat("longitude")
            val latitude = PreferencesHelper.getFloat("latitude")
            // The coordinates are only checked, not sent; a zero or negative stored value blocks
            // the report.
            if (longitude > 0 && latitude > 0) {
                var count = PreferencesHelper.getInt("house_$eventId", 0)
                // Example: a stored count of 0 or 1 lets the report go and saves 1 or 2
                // afterwards; at 2 the already-uploaded toast appears instead.
                if (eventPos == null || count < 2) {
                    HttpClient.getInstance().api()
                        .uploadBuilding(eventId, type as Int, building, note, paths)
                        .compose(presenter.mView.bindLifecycleAndThreadWithLoading())
                        .subscribe(object : NetworkSubscriber<Response<String>>(presenter.mView.context()) {
                            override fun onSuccess(t: Response<String>) {
                                presenter.mView.showToast("上传成功")
                                ++count
                                PreferencesHelper.putInt("house_$eventId", count)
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
        // do nothing
    }

    /**
     * Cancelling the file upload only hides the loading indicator; no report is posted.
     */
    override fun onCancel() {
        presenter.mView.dismissLoading()
    }

}
