/*
 * Network callback for a field observation submission: on success it shows a toast, bumps the
 * shared counter, saves it under survey_<eventId> and closes the screen.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.content.Context
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import kotlin.jvm.internal.Ref

/**
 * 实地观测上传成功后的回调
 */
class SurveySubmitSubscriber(
    private val presenter: UploadPresenter,
    private val count: Ref.IntRef,
    private val eventId: Long,
    context: Context
) : NetworkSubscriber<Response<String>>(context) {

    override fun onSuccess(t: Response<String>) {
        presenter.mView.showToast("上传成功")
        // count is a Ref.IntRef, so whoever created it sees the increment.
        count.element += 1
        PreferencesHelper.putInt("survey_$eventId", count.element)
        presenter.mView.finishActivity()
    }

}
