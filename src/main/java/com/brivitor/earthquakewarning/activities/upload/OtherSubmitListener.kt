/*
 * Called when the file upload manager finishes, it posts the note and the resulting file paths as
 * an uncategorised report, with no event ID and no per-event limit, then closes the screen on
 * success.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.upload.FileUploadManager

/**
 * 其它类型的文件回传
 */
class OtherSubmitListener(private val presenter: UploadPresenter, private val note: String) :
    FileUploadManager.OnUploadFileListener {

    override fun onSuccess(paths: List<String>?) {
        presenter.mView.dismissLoading()
        // A null or empty path list means the file upload failed, so nothing is posted.
        if (!paths.isNullOrEmpty()) {
            val longitude = PreferencesHelper.getFloat("longitude")
            val latitude = PreferencesHelper.getFloat("latitude")
            // The stored coordinates must be strictly positive, but they are not included in the
            // request.
            if (longitude > 0 && latitude > 0) {
                HttpClient.getInstance().api()
                    .uploadOthers(note, paths)
                    .compose(presenter.mView.bindLifecycleAndThreadWithLoading())
                    .subscribe(object : NetworkSubscriber<Response<String>>(presenter.mView.context()) {
                        override fun onSuccess(t: Response<String>) {
                            presenter.mView.showToast("上传成功")
                            presenter.mView.finishActivity()
                        }
                    })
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
     * Cancelling the file upload only hides the loading indicator; no request is made.
     */
    override fun onCancel() {
        presenter.mView.dismissLoading()
    }

}
