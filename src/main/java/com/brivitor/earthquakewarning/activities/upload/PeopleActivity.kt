/*
 * Builds a report from a chosen type, an optional earthquake event, a count and free text, then
 * hands all four to peopleSubmit. Choices are kept as list indices in the tag fields of
 * people_tvType and people_tvEvent. Picking type index 0 shows the event button, and any other
 * type hides it and clears the event. One shared click listener routes the three buttons, and
 * activity results are passed on to the presenter.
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

import kotlinx.android.synthetic.main.activity_people.*

import java.text.SimpleDateFormat
import java.util.Date

@CreatePresenter(presenter = [ UploadPresenter::class ])
class PeopleActivity: BaseMvpActivity(), UploadView {

    @PresenterVariable
    var mPresenter: UploadPresenter? = null

    override fun getContentView(): Int = R.layout.activity_people

    override fun init() {
        title?.text = "人员死亡"

        people_recyclerView.layoutManager = GridLayoutManager(context(), 3)
        people_recyclerView.adapter = mPresenter?.adapter

        mPresenter?.config()

        people_btnType.setOnClickListener(onClickListener)
        people_btnEvent.setOnClickListener(onClickListener)
        people_btnSubmit.setOnClickListener(onClickListener)

        mPresenter?.getEarthquakeData()
    }

    /**
     * Matches the clicked view by identity against each button, and a view that matches none of
     * them falls through with no action.
     */
    private val onClickListener = View.OnClickListener { view ->
        when {
            view == people_btnType -> {
                // The presenter's types array is spread as the dialog's items, so the selected
                // index lines up with that array's positions.
                val dialog = AlertRectDialog(context(), *mPresenter?.types!!)
                dialog.setOnItemSelectedCallback(object : OnItemSelectedCallback{
                    override fun onItemSelected(index: Int, item: String) {
                        people_tvType.text = item
                        people_tvType.tag = index

                        // Only the first type is tied to an earthquake event
                        if (index == 0) {
                            people_btnEvent.visibility = View.VISIBLE
                        } else {
                            // Clearing the tag as well as the text means a later submit sends null
                            // for the event, not a stale index.
                            people_tvEvent.text = ""
                            people_tvEvent.tag = null
                            people_btnEvent.visibility = View.GONE
                        }
                    }
                })
                dialog.show()
            }
            view == people_btnEvent -> {
                val earthquakeData = mPresenter?.getEarthquakeData()
                // A null list stops here with a toast, while an empty list still opens a dialog
                // with no entries.
                if (earthquakeData == null) {
                    showToast("未获取到地震事件，请稍后重试")
                    return@OnClickListener
                }

                // Month and day are padded to two digits, followed by the time on a 24-hour clock.
                val sdf = SimpleDateFormat("MM月dd日 HH:mm")

                val types = ArrayList<String>()
                earthquakeData.forEach {
                    types.add("${sdf.format(Date(it.startAt!!))}${it.epicenter}${it.formattedMagnitude}级左右地震")
                }

                val dialog = AlertRectDialog(context(), *types.toTypedArray())
                dialog.setOnItemSelectedCallback(object : OnItemSelectedCallback{
                    override fun onItemSelected(index: Int, item: String) {
                        people_tvEvent.text = item
                        // The stored index is the item's position in the list fetched during this
                        // click.
                        people_tvEvent.tag = index
                    }
                })
                dialog.show()
            }
            view == people_btnSubmit -> {
                // Both tags are passed as they are: null when nothing was chosen, otherwise an Int
                // index. The count and text go as strings without any check here.
                mPresenter?.peopleSubmit(
                        people_tvType.tag,
                        people_tvEvent.tag,
                        people_etCount.text.toString(),
                        people_et.text.toString()
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter?.onActivityResult(requestCode, resultCode, data)
    }
}
