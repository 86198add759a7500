/*
 * Builds a report form where the user picks a type, optionally picks an earthquake event, types
 * text and submits, with the work delegated to the injected presenter. One click listener serves
 * the type, event and submit buttons. Each picker stores the chosen position in its TextView's
 * tag. On submit, the raw tags and the text go to the presenter. Activity results are forwarded to
 * the presenter too.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.views.dialog.AlertRectDialog
import com.brivitor.earthquakewarning.views.dialog.adapter.OnItemSelectedCallback
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity
import java.text.SimpleDateFormat
import java.util.Date

@CreatePresenter(presenter = [UploadPresenter::class])
class TrafficActivity : BaseMvpActivity(), UploadView {
  @JvmField
  @PresenterVariable
  var mPresenter: UploadPresenter? = null

  private val onClickListener: View.OnClickListener = object : View.OnClickListener {
    override fun onClick(v: View) {
      // The when branches match the clicked view by comparing it with views looked up again on
      // every click.
      when (v) {
        findViewById<LinearLayout>(R.id.traffic_btnType) -> {
          // The presenter's types array is spread into the dialog as its options, in array order.
          AlertRectDialog(context(), *mPresenter?.types!!).apply {
            setOnItemSelectedCallback(object : OnItemSelectedCallback {
              override fun onItemSelected(position: Int, item: String) {
                this@TrafficActivity.findViewById<TextView>(R.id.traffic_tvType).apply {
                  text = item
                  tag = position
                }

                // Only position 0 keeps the event picker; any other type clears the event text and
                // tag so a previously chosen event is not submitted, then hides the picker.
                if (position == 0) this@TrafficActivity.findViewById<LinearLayout>(R.id.traffic_btnEvent).visibility = View.VISIBLE
                else {
                  this@TrafficActivity.findViewById<TextView>(R.id.traffic_tvEvent).apply {
                    text = ""
                    tag = null
                  }

                  this@TrafficActivity.findViewById<LinearLayout>(R.id.traffic_btnEvent).visibility = View.GONE
                }
              }
            })
          }.show()
        }
        findViewById<LinearLayout>(R.id.traffic_btnEvent) -> {
          // If no earthquake data is available, a toast is shown and the whole onClick returns.
          val data = mPresenter?.getEarthquakeData() ?: run { showToast("未获取到地震事件，请稍后重试"); return }
          val format = SimpleDateFormat("MM月dd日 HH:mm")
          val datas = ArrayList<String>().apply {
            data.forEach {
              // Each label is start time, epicenter and magnitude concatenated, e.g. "03月05日
              // 14:20" followed by epicenter and magnitude, built in data order so the chosen
              // position indexes the same list.
              add("${format.format(Date(it.startAt!!))}${it.epicenter}${it.formattedMagnitude}级左右地震")
            }
          }
          AlertRectDialog(context(), *datas.toTypedArray()).apply {
            setOnItemSelectedCallback(object : OnItemSelectedCallback {
              override fun onItemSelected(position: Int, item: String) {
                this@TrafficActivity.findViewById<TextView>(R.id.traffic_tvEvent).apply {
                  text = item
                  tag = position
                }
              }
            })
          }.show()
        }
        findViewById<Button>(R.id.traffic_btnSubmit) -> mPresenter?.let {
          // Either tag may still be null if nothing was picked; the presenter receives it
          // unchanged.
          val eventTag = findViewById<TextView>(R.id.traffic_tvEvent).tag
          val typeTag = findViewById<TextView>(R.id.traffic_tvType).tag
          val editText = findViewById<EditText>(R.id.traffic_et)
          it.trafficSubmit(eventTag, typeTag, editText.text.toString())
        }
        else -> { }
      }
    }
  }

  override fun getContentView() = R.layout.activity_traffic

  override fun init() {
    title?.text = "交通破坏"

    findViewById<RecyclerView>(R.id.traffic_recyclerView).run {
      // The presenter's adapter is shown in a three-column grid.
      layoutManager = GridLayoutManager(context(), 3)
      adapter = mPresenter?.adapter
    }

    mPresenter?.config()

    findViewById<LinearLayout>(R.id.traffic_btnType).setOnClickListener(onClickListener)
    findViewById<LinearLayout>(R.id.traffic_btnEvent).setOnClickListener(onClickListener)
    findViewById<Button>(R.id.traffic_btnSubmit).setOnClickListener(onClickListener)
    // The return value is ignored here; the event button fetches the data again when clicked.
    mPresenter?.getEarthquakeData()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results reach the presenter after the base class has handled them.
    mPresenter?.onActivityResult(requestCode, resultCode, data)
  }
}
