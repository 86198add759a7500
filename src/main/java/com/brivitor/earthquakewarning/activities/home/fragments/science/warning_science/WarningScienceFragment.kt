/*
 * Shows a fixed list of earthquake-warning topics, each a title paired with an HTML page in the
 * app's assets, and opens that page in WebActivity when a row is tapped. init sets up the
 * RecyclerView with an adapter that wraps the sciences list itself. lazyLoadData then only has to
 * refill that list and notify the adapter.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.science.warning_science

import android.content.Intent
import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.web.WebActivity
import com.brivitor.earthquakewarning.views.DividerDecoration
import com.brivitor.earthquakewarning.views.dialog.adapter.SimpleItemAdapter
import com.brivitor.library.mvp.base.BaseMvpFragment
import kotlinx.android.synthetic.main.fragment_warning_science.*
import kotlinx.android.synthetic.main.item_question.view.*

/**
 * 预警科普
 */
class WarningScienceFragment : BaseMvpFragment() {
    /**
     *  数据信息
     */
    private val sciences = mutableListOf<Science>()


    override fun getLayoutId(): Int {
        return R.layout.fragment_warning_science
    }

    override fun init() {
        // 初始化数据列表
        fragmentWarningScience_recyclerView.layoutManager = LinearLayoutManager(context())
        // 数据分割线
        val itemDecoration = DividerDecoration.Builder(context()).setColor(Color.parseColor("#EDEDF7")).setPadding(R.dimen.dp_10).setHeight(R.dimen.dp_1).build()
        fragmentWarningScience_recyclerView.addItemDecoration(itemDecoration)
        // The adapter holds a reference to sciences, not a copy of its items, so later edits to
        // the list appear after a notify call.
        fragmentWarningScience_recyclerView.adapter = Adapter(sciences)
    }

    override fun lazyLoadData() {
        getData()
    }

    private fun getData() {
        // 得到数据
        sciences.clear()
        sciences.add(Science("收到预警后应该怎么办？", "file:///android_asset/coupe/h1.html"))
        sciences.add(Science("软件的系统设置", "file:///android_asset/coupe/h2.html"))
        sciences.add(Science("地震预警与地震预报、地震速报", "file:///android_asset/coupe/h3.html"))
        sciences.add(Science("地震预警原理", "file:///android_asset/coupe/h4.html"))
        sciences.add(Science("地震预警的功能", "file:///android_asset/coupe/h5.html"))
        sciences.add(Science("地震预警的意义", "file:///android_asset/coupe/h6.html"))
        sciences.add(Science("地震预警五要素", "file:///android_asset/coupe/h7.html"))
        sciences.add(Science("震级与烈度", "file:///android_asset/coupe/h8.html"))
        sciences.add(Science("地震预警的特点与不足", "file:///android_asset/coupe/h9.html"))
        sciences.add(Science("预警网覆盖区域", "file:///android_asset/coupe/h10.html"))
        sciences.add(Science("触发条件设置", "file:///android_asset/coupe/h11.html"))
        // 刷新数据
        fragmentWarningScience_recyclerView.adapter?.notifyDataSetChanged()
    }

    // labels is the same sciences list, so getItemCount follows its current size.
    private inner class Adapter(val labels: List<Science>) : SimpleItemAdapter(R.layout.item_question) {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.questionItem_tvTitle.text = labels[position].title
            // A tap puts the row title in the "title" extra and the asset URL from content in the
            // "url" extra of the Intent.
            holder.itemView.setOnClickListener {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("title", labels[position].title)
                intent.putExtra("url", labels[position].content)
                context().startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            return labels.size
        }
    }

    /**
     *  科普信息
     */
    private data class Science(var title: String, var content: String)

    companion object {
        @JvmStatic
        fun newInstance(): WarningScienceFragment = WarningScienceFragment().apply { }
    }
}
