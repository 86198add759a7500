/*
 * Binds each EarthquakeEntity to a warning-list row for a MultiType adapter, filling magnitude,
 * epicenter, time, a status icon, an explanatory content line and a playback or details button.
 * Every bind first reloads the stored user location and the day or night alert thresholds into the
 * binder's fields, which the later calculations read. The constructor's type picks where the
 * figures come from: 0 and 2 recompute distance, intensity, strategy and countdown from the stored
 * location, while 1 shows the values saved in the record. Clicking the row opens
 * WarningDetailActivity with the entity. Clicking the button does the same, unless it shows the
 * playback label, in which case the item goes to the presenter. Tapping the icon shows the status
 * text in a dialog.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb

import android.app.AlertDialog
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.detail.WarningDetailActivity
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.WarningListPresenter
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.utils.CalcCountdown
import com.brivitor.earthquakewarning.utils.EarlyWarningStrategy
import com.brivitor.earthquakewarning.utils.EarthquakeUtils
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.library.mvp.BaseMvpView

import java.text.SimpleDateFormat
import java.util.Date

import me.drakeet.multitype.ItemViewBinder

/**
 * type is fixed per binder and is checked in both when blocks below; a value other than 0, 1 or 2
 * leaves the content line, button and icon untouched and the dialog text empty.
 */
class WarningListViewBinder(private var presenter: WarningListPresenter, private var type: Int, mView: BaseMvpView) :
    ItemViewBinder<EarthquakeEntity, WarningListViewBinder.ViewHolder>() {

    /**
     * Formats startAt epoch milliseconds for the date line, using the device's default locale and
     * time zone.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * These four fields are overwritten by initData at the start of every bind, so their initial
     * zeros are never read there.
     */
    private var longitude = 0f
    private var latitude = 0f
    private var mMagnitude = 0f
    private var mIntensity = 0f

    /**
     * 初始化地震所需的数据
     */
    private fun initData() {
        // When no location has been stored, distances are measured from these fixed default
        // coordinates.
        longitude = PreferencesHelper.getFloat("longitude", 104.075424f)
        latitude = PreferencesHelper.getFloat("latitude", 30.539532f)
        val curTime = TimeUtils.date2String(Date())
        // TimeUtils.date2String uses a "yyyy-MM-dd HH:mm:ss" pattern by default, so the part after
        // the space starts with the 24-hour hour; for example, a time part of 07:45:10 yields 7.
        val hour: String = curTime.split(" ")[1].split(":")[0]
        val curHour = Integer.parseInt(hour)
        // Hours 0 to 7 and 20 to 23 count as night, and 8 to 19 as day, so 19:59 is day and 20:00
        // is night. Only the intensity default differs between them: 3 at night and 2 by day.
        if (8 > curHour || 19 < curHour) {
            // 夜里
            mMagnitude = PreferencesHelper.getFloat("nightMagnitude", 4F)
            mIntensity = PreferencesHelper.getFloat("nightIntensity", 3F)
        } else {
            // 白天
            mMagnitude = PreferencesHelper.getFloat("dayMagnitude", 4F)
            mIntensity = PreferencesHelper.getFloat("dayIntensity", 2F)
        }
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_warning_list, parent, false)
        return ViewHolder(view)
    }

    /**
     * Caches no child views, so each bind looks every child up with findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, item: EarthquakeEntity) {
        /**
         * Reloading on every bind means a changed location or threshold setting applies to a row
         * as soon as it is rebound.
         */
        initData()
        /**
         * The entity is passed under the "entity" key. The button click below builds the same
         * intent for rows that are not in playback mode.
         */
        holder.itemView.setOnClickListener {
            val intent = Intent(holder.itemView.context, WarningDetailActivity::class.java)
            intent.putExtra("entity", item as Parcelable)
            holder.itemView.context.startActivity(intent)
        }
        /**
         * Rows are recycled, so each text is cleared before it is set; a null magnitude leaves
         * this field empty.
         */
        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvMagnitude).text = ""
        item.magnitude?.let {
            // Below 3.5 a fixed minor-quake label replaces the number: 3.4 shows the label, while
            // 3.5 shows the formatted magnitude.
            if (it < 3.5) {
                holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvMagnitude).text = "轻微地震"
            } else {
                holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvMagnitude).text =
                    "${item.formattedMagnitude}级"
            }
        }
        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvLocation).text = item.epicenter
        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvContent).text = ""
        /**
         * A null startAt sets the text to null, which a TextView shows as empty.
         */
        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvDate).text =
            item.startAt?.let { "发震时刻：${simpleDateFormat.format(Date(it))}" }
        // 记录中保存的预警策略
        var curStrategy: EarlyWarningStrategy.Strategy = when (item.curStrategy) {
            // Starts from the strategy saved with the record: 0 is red, 1 is yellow and anything
            // else is record-only. Type 0 and 2 may replace it below.
            0 -> EarlyWarningStrategy.Strategy.FloatRed // 红色
            1 -> EarlyWarningStrategy.Strategy.FloatYellow // 黄色
            else -> EarlyWarningStrategy.Strategy.Record // 记录
        }
        /**
         * The saved countdown, replaced by the recomputed one for type 0 and 2 when coordinates
         * and magnitude are present.
         */
        var curCountdown = item.curCountdown
        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).text = ""

        /**
         * This first pass sets the button label and content line; the second pass further down
         * picks the icon and dialog text.
         */
        when (type) {
            0, 2 -> {
                // 按当前位置重新计算
                if (item.latitude != null && item.longitude != null && item.magnitude != null) {
                    // One distance, from the stored user position to the epicenter, feeds the
                    // intensity, strategy and countdown calculations.
                    val distance = CalcCountdown.distance(
                        latitude,
                        longitude,
                        item.latitude!!,
                        item.longitude!!
                    )
                    val intensity = CalcCountdown.getIntensity(item.magnitude!!, distance)
                    // 获取预警规则
                    curStrategy = EarlyWarningStrategy.getStrategy(
                        intensity,
                        mIntensity,
                        item.magnitude!!,
                        mMagnitude,
                        distance
                    )
                    val theoryCountdown =
                        CalcCountdown.getCountDownSeconds(item.depth!!, distance).toInt()
                    // Adjusts the theoretical seconds using the quake's startAt and the record's
                    // updateAt. The result can be zero or negative, and the texts below show any
                    // such value as 0.
                    val realCountdown = EarthquakeUtils.getTheoryCountdown(
                        theoryCountdown,
                        time = item.startAt,
                        nodeTime = item.updateAt
                    ) //由于网络的延迟,此刻的预警时长为realCountdown
                    curCountdown = realCountdown
                    // A distance above 800 switches the row to details with a no-shaking message;
                    // exactly 800 still takes the playback branch.
                    if (distance > 800) {
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).isClickable = false
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).text =
                            "详情"
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvContent).text =
                            "由于距震中较远，当前位置无震感"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).isClickable = true
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).text =
                            "回放"
                        // Negative countdowns print as 0: -4 shows 0 seconds, while 12 shows 12.
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvContent).text =
                            "预警时间${if (realCountdown <= 0) 0 else realCountdown}秒，预估烈度${
                                Utils.formateGalvovia(
                                    intensity,
                                    1
                                )
                            }"
                    }
                }

            }
            // Displays the stored curDistance, curLocation, showCountdown and intensity as saved,
            // using the same 800 cut-off as the recomputed branch.
            1 -> {
                // 使用记录中保存的数据
                if (item.latitude == null || item.longitude == null || item.magnitude == null) {
                    // 空判断
                } else {
                    if (item.curDistance!! > 800) {
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).isClickable = false
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).text =
                            "详情"
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvContent).text =
                            "由于距震中较远，${item.curLocation} 无震感"
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).isClickable = true
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).text =
                            "回放"
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvContent).text =
                            "${item.curLocation} 预警时间${item.showCountdown}秒，预估烈度${item.intensity}"
                    }
                }
            }
        }
        // 用来显示的文字
        var showText = ""
        /**
         * Second pass: chooses the icon and dialog text from curStrategy and curCountdown as the
         * first pass left them.
         */
        when (type) {
            0, 2 -> {
                when (curStrategy) {
                    EarlyWarningStrategy.Strategy.FloatRed -> {
                        // Only FloatRed counts as triggered; FloatYellow and Record fall through
                        // to the untriggered branch.
                        showText = "达到触发条件，理论预警时间${if (curCountdown!! > 0) curCountdown else 0}秒"
                        holder.itemView.findViewById<ImageView>(R.id.itemFragmentWarningList_iv)
                            .setBackgroundResource(R.mipmap.icon_receive_trigger)
                    }
                    else -> {
                        showText = "未达到触发条件，理论预警时间${if (curCountdown!! > 0) curCountdown else 0}秒"
                        holder.itemView.findViewById<ImageView>(R.id.itemFragmentWarningList_iv)
                            .setBackgroundResource(R.mipmap.icon_receive_un_trigger)
                    }
                }
            }
            // A stored countdown above -10 counts as received in time: -9 gives 1, which is on
            // time, while -10 gives 0, which is treated as delayed.
            1 -> {
                // 接收和触发、延迟和延迟后收到
                // 先看延迟没
                if (item.curCountdown!! + 10 > 0) {
                    // 没延迟
                    when (curStrategy) {
                        // A curDelay above 0 appends the number of late seconds to the message;
                        // zero or less omits it.
                        EarlyWarningStrategy.Strategy.FloatRed -> {
                            // 收到并触发
                            showText = if (item.curDelay!! > 0) {
                                "实时收到达到触发条件。因网络延迟${item.curDelay}秒收到"
                            } else {
                                "实时收到达到触发条件。"
                            }
                            holder.itemView.findViewById<ImageView>(R.id.itemFragmentWarningList_iv)
                                .setBackgroundResource(R.mipmap.icon_receive_trigger)
                        }
                        else -> {
                            // 收到未触发
                            showText = if (item.curDelay!! > 0) {
                                "实时收到但没达到触发条件。因网络延迟${item.curDelay}秒收到"
                            } else {
                                "实时收到但没达到触发条件。"
                            }
                            holder.itemView.findViewById<ImageView>(R.id.itemFragmentWarningList_iv)
                                .setBackgroundResource(R.mipmap.icon_receive_un_trigger)
                        }
                    }
                } else {
                    // 延迟触发、延迟未触发
                    // 延迟了
                    val countdown =
                        if (item.curCountdown!! + item.curDelay!! < 0) {
                            // The countdown is curCountdown plus curDelay, clamped at 0: -15 and
                            // 20 give 5 seconds, and -30 and 10 give 0.
                            0
                        } else {
                            item.curCountdown!! + item.curDelay!!
                        }
                    showText = "延迟收到，预警时间本应${countdown}秒"
                    holder.itemView.findViewById<ImageView>(R.id.itemFragmentWarningList_iv)
                        .setBackgroundResource(R.mipmap.icon_delay)
                    // Replaces the content line set by the first pass with the delay message and
                    // the stored location.
                    if (type == 1) {
                        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_tvContent).text =
                            "延迟收到，${item.curLocation} 预警时间本应${countdown}秒"
                    }
                }
            }
        }

        // 点击图标时弹窗显示说明文字
        holder.itemView.findViewById<ImageView>(R.id.itemFragmentWarningList_iv).setOnClickListener {
            // showText is captured at bind time, so the dialog shows the state from the last bind,
            // not the state when tapped.
            AlertDialog.Builder(holder.itemView.context)
                .setMessage(showText)
                .setPositiveButton("确定", null)
                .show()
        }
        /**
         * The label read at click time decides the action. The playback label calls
         * presenter.playback, and any other label, including the empty one left when data is
         * missing, opens the detail screen like the row click does.
         */
        holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).setOnClickListener {
            // 根据文字来
            if (holder.itemView.findViewById<TextView>(R.id.itemFragmentWarningList_btn).text == "回放") {
                presenter.playback(item)
                return@setOnClickListener
            }
            val intent = Intent(holder.itemView.context, WarningDetailActivity::class.java)
            intent.putExtra("entity", item as Parcelable)
            holder.itemView.context.startActivity(intent)
        }
    }
}
