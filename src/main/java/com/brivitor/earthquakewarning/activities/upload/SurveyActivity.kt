/*
 * Collects an evacuation survey form and hands it to UploadPresenter. The event row opens a dialog
 * listing the earthquakes the presenter holds; the chosen label is shown and its list index is
 * kept in the view's tag. On submit, the radio groups are turned into integer codes and sent with
 * that tag and the two text fields to surveySubmit. Nothing is sent if the presenter is null, and
 * the tag stays null until an event is picked or setEvent runs.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.views.dialog.AlertRectDialog
import com.brivitor.earthquakewarning.views.dialog.adapter.OnItemSelectedCallback
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 避险调查
 */
@CreatePresenter(presenter = UploadPresenter::class)
class SurveyActivity : BaseMvpActivity(), UploadView {

    @PresenterVariable
    var mPresenter: UploadPresenter? = null

    /**
     * This same pattern builds the event label in both the dialog and setEvent, so both show
     * identical text.
     */
    val simpleDateFormat = SimpleDateFormat("MM月dd日 HH:mm")

    /**
     * One listener serves both clickable views and tells them apart by comparing view identity.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (view == findViewById<Button>(R.id.survey_btnSubmit)) {
                // True only when the first option is checked; no selection returns -1 and so sends
                // 0.
                val isAduioKnown = findViewById<RadioGroup>(R.id.survey_rgVoice)
                    .checkedRadioButtonId == R.id.survey_cbVoice1

                val isWarningKnown = findViewById<RadioGroup>(R.id.survey_rgMeasure)
                    .checkedRadioButtonId == R.id.survey_cbMeasure1

                val pet = findViewById<RadioGroup>(R.id.survey_rgSensor)
                // The three sensor options map to 0, 1 and 2; no selection, or any other id,
                // becomes 3.
                val petCode: Int = when (pet.checkedRadioButtonId) {
                    R.id.survey_cbSensor1 -> 0
                    R.id.survey_cbSensor2 -> 1
                    R.id.survey_cbSensor3 -> 2
                    else -> 3
                }
                // The tag is the dialog's list position, or null if nothing was picked, and the
                // floor field is sent as raw text without any checks.
                mPresenter?.surveySubmit(findViewById<TextView>(R.id.survey_tvEvent)?.tag,
                    findViewById<EditText>(R.id.survey_etFloor).text.toString(),
                    if (isAduioKnown) 1 else 0,
                    if (isWarningKnown) 1 else 0,
                    petCode,
                    findViewById<EditText>(R.id.survey_et).text.toString()
                )
            } else if (view == findViewById<LinearLayout>(R.id.survey_btnEvent)) {
                // A null result means no earthquake list is available, so only the toast is shown.
                val earthquakeData = mPresenter?.getEarthquakeData()
                if (earthquakeData == null) {
                    showToast("未获取到地震事件，请稍后重试")
                } else {
                    // One label per entity in list order: formatted startAt, epicenter,
                    // formattedMagnitude, then "级左右地震". A null startAt throws here.
                    AlertRectDialog(context(), *Array(earthquakeData.size)
                    { index -> simpleDateFormat.format(Date(earthquakeData[index].startAt!!)) + earthquakeData[index].epicenter + earthquakeData[index].formattedMagnitude + "级左右地震" })
                        .apply {
                            this.setOnItemSelectedCallback(object : OnItemSelectedCallback {
                                override fun onItemSelected(pos: Int, data: String?) {
                                    this@SurveyActivity.findViewById<TextView>(R.id.survey_tvEvent).text = data
                                    // Stores the position in the dialog's array, not an entity
                                    // field, so this tag matches earthquakeData only while that
                                    // list stays in the same order.
                                    this@SurveyActivity.findViewById<TextView>(R.id.survey_tvEvent).tag = pos
                                }
                            })
                        }.show()
                }
            }
        }
    }

    override fun init() {
        title?.text = "避险调查"
        findViewById<LinearLayout>(R.id.survey_btnEvent).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.survey_btnSubmit).setOnClickListener(onClickListener)
        // The returned list is discarded here.
        mPresenter?.getEarthquakeData()
    }

    /**
     * Gives the event row the same text and tag shape as picking item pos in the dialog, so a
     * later submit sends pos.
     */
    fun setEvent(entity: EarthquakeEntity, pos: Int) {
        findViewById<TextView>(R.id.survey_tvEvent).apply {
            text = "${simpleDateFormat.format(Date(entity.startAt!!))}${entity.epicenter}${entity.formattedMagnitude}级左右地震"
        }
        findViewById<TextView>(R.id.survey_tvEvent).apply {
            tag = pos
        }
    }


    override fun getContentView(): Int {
        return R.layout.activity_survey;
    }
}
