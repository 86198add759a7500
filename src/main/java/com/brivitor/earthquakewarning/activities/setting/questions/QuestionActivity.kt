/*
 * Builds a fixed list of ten question titles, each paired with a bundled HTML asset URL, and shows
 * them in a RecyclerView with thin divider lines. The activity's questions list is filled by
 * getData and then handed by reference to the inner Adapter. Tapping a row starts WebActivity with
 * that row's title and URL as extras. Items are shown in the order getData adds them.
 */
package com.brivitor.earthquakewarning.activities.setting.questions

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.web.WebActivity
import com.brivitor.earthquakewarning.views.DividerDecoration
import com.brivitor.earthquakewarning.views.dialog.adapter.SimpleItemAdapter
import com.brivitor.library.mvp.base.BaseMvpActivity

class QuestionActivity : BaseMvpActivity() {

    /**
     * This list is shared with the adapter. getData appends to it, so each extra call to getData
     * would duplicate all ten entries.
     */
    private val questions = mutableListOf<Question>()

    override fun init() {
        title?.text = "常见问题"
        // This fills the list before the adapter is attached, because nothing later tells the
        // adapter that items have changed.
        getData()
        with(findViewById<RecyclerView>(R.id.question_recyclerView)) {
            layoutManager = LinearLayoutManager(context())
            val dec = DividerDecoration.Builder(context()).setColor(Color.parseColor("#EDEDF7"))
                .setPadding(R.dimen.dp_10)
                .setHeight(R.dimen.dp_1)
                .build()
            // This looks up the same RecyclerView again by id, so the divider goes on the list
            // being set up.
            this@QuestionActivity.findViewById<RecyclerView>(R.id.question_recyclerView)
                .addItemDecoration(dec)

            adapter = Adapter(questions)
        }
    }

    fun getData() {
        questions.add(
            Question(
                "软件的系统设置（重要）",
                "file:///android_asset/issue/h1.html"
            )
        )

        questions.add(
            Question(
                "软件的主要功能是什么？",
                "file:///android_asset/issue/h2.html"
            )
        )

        questions.add(
            Question(
                "触发地震预警的条件？",
                "file:///android_asset/issue/h3.html"
            )
        )

        questions.add(
            Question(
                "软件会被后台自动关闭怎么办？",
                "file:///android_asset/issue/h4.html"
            )
        )

        questions.add(
            Question(
                "为什么会出现未实时收到预警的状况？",
                "file:///android_asset/issue/h5.html"
            )
        )

        questions.add(
            Question(
                "预警信息列表和我收到的预警的内容可能不同？",
                "file:///android_asset/issue/h6.html"
            )
        )

        questions.add(
            Question(
                "为什么小地震未收到预警？",
                "file:///android_asset/issue/h7.html"
            )
        )

        questions.add(
            Question(
                "处在地震盲区内有预警时间吗？",
                "file:///android_asset/issue/h8.html"
            )
        )

        questions.add(
            Question(
                "不注册是否影响预警接收？",
                "file:///android_asset/issue/h9.html"
            )
        )

        questions.add(
            Question(
                "如何进行注册和登录？",
                "file:///android_asset/issue/h10.html"
            )
        )
    }

    override fun getContentView(): Int = R.layout.activity_question

    /**
     * Being an inner class lets the adapter call the activity's context() both to start
     * WebActivity and for the intent.
     */
    inner class Adapter(val labels: List<Question>) :
        SimpleItemAdapter(R.layout.item_question) {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tvTitle = holder.itemView.findViewById<TextView>(R.id.questionItem_tvTitle)
            tvTitle.text = labels[position].title
            // The click handler uses the position captured when this row was bound to pick the
            // question it sends.
            holder.itemView.setOnClickListener {
                val intent = Intent(context(), WebActivity::class.java)
                intent.putExtra("title", labels[position].title)
                // The question's content, which is the asset URL, is passed under the "url" key.
                intent.putExtra("url", labels[position].content)
                context().startActivity(intent)
            }
        }

        override fun getItemCount(): Int = labels.size
    }

    /**
     * Here title is the text shown in the row and used as the web page title, while content holds
     * the page URL.
     */
    data class Question(var title: String, var content: String)
}
