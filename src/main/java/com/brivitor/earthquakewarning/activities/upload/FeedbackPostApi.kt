/*
 * Function object that takes the paths of already uploaded files and posts a feedback entry with
 * its type, number and note through the API. The call is bound to the view's lifecycle and loading
 * state. On success it hides loading, shows a toast and returns the view to its normal state.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response

//建议反馈
internal class FeedbackPostApi(
    private val presenter: UploadPresenter,
    private val type: Int,
    private val number: String,
    private val note: String
) : (List<String>) -> Unit {

    override fun invoke(it: List<String>) {
        HttpClient.getInstance()
            .api()
            .uploadFeedback(type, number, note, it)
            .compose(presenter.mView.bindLifecycleAndThreadWithLoading())
            .subscribe(object : NetworkSubscriber<Response<String>>(presenter.mView.context()) {
                override fun onSuccess(t: Response<String>) {
                    presenter.mView.dismissLoading()
                    presenter.mView.showToast("上传成功")
                    presenter.mView.showNormal()
                }
            })
    }

}
