/*
 * A house-damage report form. The user picks a damage type from the presenter's types in a dialog,
 * an earthquake event only when the first type is chosen, a severity from a radio group, and free
 * text. The TextViews' tag fields hold the chosen dialog positions and are the form's state;
 * houseSubmit receives them as given, null if never picked. init requests earthquake data once,
 * and the event button requests it again and uses the result.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.views.dialog.AlertRectDialog
import com.brivitor.earthquakewarning.views.dialog.adapter.OnItemSelectedCallback
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity

import kotlinx.android.synthetic.main.activity_house.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

@CreatePresenter(presenter = UploadPresenter::class)
class HouseActivity : BaseMvpActivity(), UploadView {
    @PresenterVariable
    private var mPresenter: UploadPresenter? = null

    private val onClickListener = View.OnClickListener { v ->
        when (v) {
            house_btnType -> {
                // The double-bang throws if the presenter or its types is null; the array is
                // spread as vararg dialog items.
                AlertRectDialog(context(), *mPresenter?.types!!).also {
                    it.onItemSelectedCallback = OnItemSelectedCallback { pos, item ->
                        house_tvType.text = item
                        house_tvType.tag = pos
                        // Only the first type is tied to an earthquake event
                        if (pos == 0) {
                            house_btnEvent.visibility = View.VISIBLE
                        } else {
                            // Clearing the event text and tag stops an event picked earlier from
                            // being submitted with a type that is not the first.
                            house_tvEvent.text = ""
                            house_tvEvent.tag = null
                            house_btnEvent.visibility = View.GONE
                        }
                    }
                }.show()
            }
            house_btnEvent -> {
                val earthquakeData = mPresenter?.getEarthquakeData()
                // When no data is available, a toast is shown and the labelled return leaves only
                // the listener, so no dialog opens.
                if (earthquakeData == null) {
                    showToast("未获取到地震事件，请稍后重试")
                    return@OnClickListener
                }
                // Each line is the start time as month-day and hour:minute, then epicenter and
                // magnitude; startAt!! throws if an entry lacks a start time.
                SimpleDateFormat("MM月dd日 HH:mm").also { format ->
                    ArrayList<String>().let { arr ->
                        earthquakeData.forEach { earthquakeEntity ->
                            arr.add("${format.format(Date(earthquakeEntity.startAt!!))}${earthquakeEntity.epicenter}${earthquakeEntity.formattedMagnitude}级左右地震")
                        }

                        AlertRectDialog(context(), *arr.toTypedArray()).also {
                            it.onItemSelectedCallback = OnItemSelectedCallback { pos, item ->
                                house_tvEvent.text = item
                                // The stored position matches the index in earthquakeData, because
                                // arr is built in the same order.
                                house_tvEvent.tag = pos
                            }
                        }.show()
                    }
                }
            }
            house_btnSubmit -> {
                mPresenter?.houseSubmit(
                        house_tvType.tag,
                        house_tvEvent.tag,
                        when(house_rg.checkedRadioButtonId) {
                            R.id.house_cb1 -> {
                                0
                            }
                            R.id.house_cb2 -> {
                                1
                            }
                            R.id.house_cb3 -> {
                                2
                            }
                            else -> {
                                3
                            }
                        },
                        house_et.text.toString()
                )
            }
        }
    }

    override fun getContentView(): Int {
        return R.layout.activity_house
    }

    override fun init() {
        title?.text = "房屋破坏"
        house_recyclerView.layoutManager = GridLayoutManager(context(), 3)
        house_recyclerView.adapter = mPresenter?.adapter
        mPresenter?.config()
        house_btnType.setOnClickListener(onClickListener)
        house_btnEvent.setOnClickListener(onClickListener)
        house_btnSubmit.setOnClickListener(onClickListener)

        // The returned list is ignored here; the event button calls this again when tapped.
        mPresenter?.getEarthquakeData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter?.onActivityResult(requestCode, resultCode, data)
    }
}
