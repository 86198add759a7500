/*
 * Builds the fixed rows of the settings list once, at construction, and exposes the adapter for
 * the activity to attach. The strategy row shows magnitude and intensity thresholds read from
 * preferences, using day keys from hour 8 through 19 and night keys otherwise. updateStrategy
 * repeats that choice and rewrites the same row object in place.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.setting.vb.SelectItem
import com.brivitor.earthquakewarning.activities.setting.vb.SelectItemViewBinder
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.library.mvp.BasePresenter
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import java.util.Date

class SettingPresenter : BasePresenter<SettingView>() {

    private val items = Items()
    private val strategy: SelectItem
    val adapter: MultiTypeAdapter

    init {
        val currentDate = TimeUtils.date2String(Date())
        // Takes the hour from the part after the space. For example, a time part of 20:15:00 gives
        // 20, which falls in the night branch.
        val currentHour = currentDate.split(" ")[1].split(":")[0].toInt()
        var minMagnitude: Float
        var minIntensity: Float
        // The bounds are inclusive, so 08:00 through 19:59 counts as day. The day default
        // intensity is 2.0, and the night default is 3.0.
        if (8 <= currentHour && currentHour <= 19) {
            minMagnitude = PreferencesHelper.getFloat("dayMagnitude", 4.0f)
            minIntensity = PreferencesHelper.getFloat("dayIntensity", 2.0f)
        } else {
            minMagnitude = PreferencesHelper.getFloat("nightMagnitude", 4.0f)
            minIntensity = PreferencesHelper.getFloat("nightIntensity", 3.0f)
        }
        val username = PreferencesHelper.getString("username")
        // A missing or blank name gives an empty string. The !! below relies on the second read of
        // the name being non-null.
        val text = if (username == null || username.isBlank()) "" else {
            PreferencesHelper.getString("username")
        }
        items.add(Divider(24))
        items.add(SelectItem("我的账号", text!!))
        // With the defaults 4.0f and 2.0f this gives "4.0级，2.0度", since a Float always prints a
        // decimal part. This object is kept so it can be updated later.
        strategy = SelectItem("预警策略", "$minMagnitude" + "级，$minIntensity" + "度")
        items.add(strategy)
        items.add(SelectItem("权限设置", ""))
        items.add(Divider(24))
        items.add(SelectItem("在线反馈", ""))
        items.add(SelectItem("常见问题", ""))
        items.add(SelectItem("推荐给朋友", ""))
        items.add(Divider(24))
        items.add(SelectItem("关于我们", ""))
        items.add(SelectItem("用户服务协议", ""))
        items.add(SelectItem("隐私政策", ""))
        items.add(Footer())

        adapter = MultiTypeAdapter(items)
        adapter.register(SelectItem::class.java, SelectItemViewBinder())
        adapter.register(Divider::class.java, PaddingItemViewBinder())
        // The footer row only inflates its layout and binds no data.
        adapter.register(Footer::class.java, object : ItemViewBinder<Footer, RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder {
                val root: View = inflater.inflate(R.layout.item_footer, parent, false)
                return ViewHolder(root)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Footer) {}
        })
    }

    /**
     * Must use the same hour bounds, keys and defaults as init, or the row will change text after
     * a StrategyEvent.
     */
    fun updateStrategy() {
        val currentDate = TimeUtils.date2String(Date())
        val currentHour = currentDate.split(" ")[1].split(":")[0].toInt()
        var minMagnitude: Float
        var minIntensity: Float
        if (8 <= currentHour && currentHour <= 19) {
            minMagnitude = PreferencesHelper.getFloat("dayMagnitude", 4.0f)
            minIntensity = PreferencesHelper.getFloat("dayIntensity", 2.0f)
        } else {
            minMagnitude = PreferencesHelper.getFloat("nightMagnitude", 4.0f)
            minIntensity = PreferencesHelper.getFloat("nightIntensity", 3.0f)
        }
        // Changes the item already in the list, so no row is added or replaced; the full refresh
        // then redraws it.
        strategy.content = "$minMagnitude" + "级，$minIntensity" + "度"
        adapter.notifyDataSetChanged()
    }

}
