/*
 * Shows the upload history as a list kept in the local database and refreshed from the server. A
 * pull-to-refresh gesture runs getData, which reads a value from the local record table, passes it
 * to getRecordList, stores any returned rows and then reloads every stored row. Any failure along
 * that chain falls back to the stored rows, so the list still fills offline. The rows land in
 * listRecord, which the inner Adapter reads directly, so onNext must refill that same list before
 * notifying the adapter.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.RecordEntity
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.DefaultNetworkSubscriber
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.earthquakewarning.views.DividerDecoration
import com.brivitor.earthquakewarning.views.BrivitorHeaderView
import com.brivitor.earthquakewarning.views.dialog.adapter.SimpleItemAdapter
import com.brivitor.library.loading.LoadingHelper
import com.brivitor.library.loading.callback.OnRetryClickListener
import com.brivitor.library.mvp.base.BaseMvpActivity
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 上传记录
 */
class RecordActivity : BaseMvpActivity(), UploadView, OnRetryClickListener {

    /**
     * Shared with the Adapter built in init: the adapter holds this exact instance, so it is
     * cleared and refilled in place rather than replaced.
     */
    private val listRecord = ArrayList<RecordEntity>()
    override fun init() {
        title?.text = "上传记录"
        // The loading helper wraps the refresh layout, and its retry button comes back to onRetry
        // through the listener set on the next line.
        mLoadingHelper = LoadingHelper.with(findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout))
        mLoadingHelper?.setOnRetryClickListener(this)
        findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).setHeaderView(BrivitorHeaderView(this, null))
        // Only pull-down refresh is used, and each refresh reloads the whole list.
        findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).setEnableLoadmore(false)
        findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout)
            .setOnRefreshListener(object : RefreshListenerAdapter() {
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    super.onRefresh(refreshLayout)
                    getData()
                }
            })

        // The divider is drawn by the decoration, so the row layout needs no separator of its own.
        val decoration = DividerDecoration.Builder(context()).setColor(Color.parseColor("#EDEDF7"))
            .setPadding(R.dimen.dp_10)
            .setHeight(R.dimen.dp_1).build()
        findViewById<RecyclerView>(R.id.record_recyclerView).addItemDecoration(decoration)
        findViewById<RecyclerView>(R.id.record_recyclerView).layoutManager = LinearLayoutManager(context())
        findViewById<RecyclerView>(R.id.record_recyclerView).adapter = Adapter(listRecord)
        // The refresh listener set above is what calls getData, so this call is what fills the
        // list on first open.
        findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).startRefresh()
    }

    private fun getData() {

        // The DAO read runs on the io scheduler through subscribeOn, so the database is never
        // touched on the main thread.
        Observable.create<Int> {
            it.onNext(MhDatebase.getInstance(context()).recordDao().getMaxRecords())
        }
            .compose(this.bindLifecycle())
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .flatMap {
                Logger.d("最大记录ID：${it}")
                // The logged value is passed unchanged as the single argument of getRecordList.
                HttpClient.getInstance().api().getRecordList(it)
            }
            .map {
                // Three outcomes: non-empty data is inserted, empty data with a blank msg does
                // nothing, and empty data with a message shows it as a toast.
                if (it.data?.isNotEmpty() == true) {
                    MhDatebase.getInstance(context()).recordDao().insertAll(*it.data!!.toTypedArray())
                } else if (it?.msg.isNullOrBlank()) {
                } else {
                    showToast(it.msg)
                }
                // The list is always rebuilt from the database, never from the response, so stored
                // rows stay visible.
                // The rows are emitted here and copied into the list by onNext on the main thread.
                MhDatebase.getInstance(context()).recordDao().getRecords()
            }.onErrorReturn {
                // Catches errors from the DAO read, the network call and the insert alike, so the
                // subscriber's onError runs only if this fallback query itself fails.
                MhDatebase.getInstance(context()).recordDao().getRecords()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DefaultNetworkSubscriber<List<RecordEntity>>(context()) {
                // Runs on the main thread because of the observeOn just above, so the adapter is
                // notified safely.
                override fun onNext(t: List<RecordEntity>) {
                    listRecord.clear()
                    listRecord.addAll(t)
                    findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).finishLoadmore()
                    findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).finishRefreshing()
                    findViewById<RecyclerView>(R.id.record_recyclerView).adapter?.notifyDataSetChanged()
                }

                // Leaves listRecord as it was and only stops the refresh animation.
                override fun onError(e: Throwable) {
                    findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).finishLoadmore()
                    findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).finishRefreshing()
                }
            })
    }

    override fun onRetry(view: View) {
        findViewById<TwinklingRefreshLayout>(R.id.record_refreshLayout).startRefresh()
        getData()
    }

    override fun getContentView(): Int {
        return R.layout.activity_record
    }

    /**
     * An inner class, so it shares the activity; labels is the same list that getData refills.
     */
    private inner class Adapter(private val labels: List<RecordEntity>) : SimpleItemAdapter(R.layout.item_upload_record) {
        private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

        override fun onBindViewHolder(holder: SimpleItemAdapter.ViewHolder, position: Int) {
            // Codes 0 to 3 have their own labels; any other value, including negatives, shows the
            // generic "其他灾害" label.
            val text = when (labels[position].type) {
                0 -> "避险调查"
                1 -> "房屋破坏"
                2 -> "人员死亡"
                3 -> "交通破坏"
                else -> "其他灾害"
            }
            // The row reads as the upload time in yyyy-MM-dd HH:mm, four spaces, then 上传了 and the
            // label, so type 2 ends with "上传了人员死亡".
            val timeMills = Utils.getTimeMills(labels[position].uploadAt)
            holder.itemView.findViewById<TextView>(R.id.itemUploadRecord_tv)
                .text = "${simpleDateFormat.format(Date(timeMills))}    上传了$text"
        }


        override fun getItemCount(): Int {
            return labels.size
        }
    }

}
