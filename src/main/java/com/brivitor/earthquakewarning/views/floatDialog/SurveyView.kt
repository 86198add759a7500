/*
 * Builds a vertical floating view showing an earthquake's time, epicenter and magnitude with a
 * request to upload a survey. Its confirm button first notifies the listener with this view, then
 * opens SurveyActivity with the event id.
 */
package com.brivitor.earthquakewarning.views.floatDialog

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.upload.SurveyActivity
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 悬浮调查问卷窗口，提示用户上传情况调查问卷
 */
class SurveyView : LinearLayout {
    /**
     * Called before the survey screen starts; when null, only the activity launch happens.
     */
    var onCompleteListener: OnCompleteListener? = null

    init {
        orientation = VERTICAL
    }

    /**
     * entity.startAt must be non-null, because the !! throws otherwise; it is shown as HH:mm:ss.
     */
    constructor(context: Context?, entity: EarthquakeEntity) : super(context) {

        //载入布局
        LayoutInflater.from(context).inflate(R.layout.layout_float_warning, this, true).apply {
            //设置内容
            findViewById<TextView>(R.id.floatSurvey_tvContent).text =
                "    ${SimpleDateFormat("HH:mm:ss").format(Date(entity.startAt!!))}  ${entity.epicenter}" +
                        "  ${entity.formattedMagnitude}级地震。\n" + "请将您的避险措施上传至地震预警中心，以便我们了解地震预警应用情况。\n" + "感谢您的支持，谢谢！"

            //确定按钮的点击事件
            findViewById<TextView>(R.id.floatSurvey_btnConfirm)?.setOnClickListener {
                onCompleteListener?.onComplete(this@SurveyView)
                val intent = Intent(context, SurveyActivity::class.java)
                intent.putExtra("id", entity.eventId)
                // Starting an activity from a non-Activity context requires this flag.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(intent)
            }
        }
    }
}
