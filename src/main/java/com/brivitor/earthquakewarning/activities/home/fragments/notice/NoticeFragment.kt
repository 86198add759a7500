/*
 * Shows announcements in a pull-to-refresh list backed by the local database. getData reads the
 * largest stored notice ID, fetches notices with it through NoticeFetcher, stores a non-empty
 * result, and then reloads every stored notice into a temporary list on the io thread. On the main
 * thread that list is copied into the shared notices list and the refresh animations stop. init
 * must run first, because it attaches the adapter; a fetch then starts from lazy loading, a
 * pull-down, or a retry.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.notice

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.NoticeEntity
import com.brivitor.earthquakewarning.http.subscriber.DefaultNetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.earthquakewarning.views.BrivitorHeaderView
import com.brivitor.earthquakewarning.views.dialog.adapter.SimpleItemAdapter
import com.brivitor.library.loading.LoadingHelper
import com.brivitor.library.loading.callback.OnRetryClickListener
import com.brivitor.library.mvp.base.BaseMvpFragment
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

class NoticeFragment : BaseMvpFragment(), OnRetryClickListener {

    /**
     * The adapter receives this very list, so it is only cleared and refilled, never reassigned.
     */
    private val notices = mutableListOf<NoticeEntity>()

    override fun getLayoutId(): Int = R.layout.fragment_notice

    override fun init() {
        mLoadingHelper?.restore()
        mLoadingHelper = LoadingHelper.with(requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout))
        mLoadingHelper?.setOnRetryClickListener(this)

        // Only pull-down refresh is offered, since every fetch reloads the full stored list.
        requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.setEnableLoadmore(false)

        requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.setHeaderView(BrivitorHeaderView(context(), null))

        requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                getData()
            }
        })

        requireView().findViewById<RecyclerView>(R.id.fragmentNotice_recyclerView).layoutManager = LinearLayoutManager(context())
        // The adapter holds the notices reference itself, which is why onNext's in-place update
        // plus notifyDataSetChanged is enough.
        requireView().findViewById<RecyclerView>(R.id.fragmentNotice_recyclerView).adapter = Adapter(notices)
    }

    override fun lazyLoadData() {
        getData()
    }

    private fun getData() {
        showNormal()
        // Filled on the io thread and copied into notices only in onNext on the main thread, so
        // the adapter's list is never changed off the main thread.
        val loaded = mutableListOf<NoticeEntity>()

        // Emits the largest stored notice ID once and never calls onComplete. subscribeOn(io) runs
        // this database read off the main thread, and the later map also runs on io.
        Observable.create<Int> { emitter ->
            emitter.onNext(MhDatebase.getInstance(context()).noticeDao().getMaxNotices())
        }
            .compose(bindLifecycle())
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .flatMap(NoticeFetcher)
            .map(object : Function<Response<List<NoticeEntity>>, Int> {
                @Throws(Exception::class)
                override fun apply(response: Response<List<NoticeEntity>>): Int {
                    val entities = response.data
                    // A non-empty response is saved. A null or empty one is not, and the server
                    // message, when present and not blank, is shown as a toast.
                    if (entities != null && entities.isNotEmpty()) {
                        MhDatebase.getInstance(context()).noticeDao().insertAll(*entities.toTypedArray())
                    } else {
                        val msg = response.msg
                        if (msg != null && msg.isNotBlank()) {
                            showToast(msg)
                        }
                    }

                    // Whatever the server returned, the list is rebuilt from everything in the
                    // database, not just the new batch.
                    loaded.clear()
                    val entities1 = MhDatebase.getInstance(context()).noticeDao().getNotices()
                    loaded.addAll(entities1)
                    // The value 1 is only a signal; the data travels through loaded.
                    return 1
                }
            })
            .onErrorReturn { throwable: Throwable? ->
                loaded.clear()
                // Any failure in the read, the request or the map falls back to stored notices and
                // still emits 1, so onNext redraws from the database.
                val entities = MhDatebase.getInstance(context()).noticeDao().getNotices()
                loaded.addAll(entities)
                1
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DefaultNetworkSubscriber<Int>(context()) {
                override fun onNext(t: Int) {
                    notices.clear()
                    notices.addAll(loaded)
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.finishLoadmore()
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.finishRefreshing()
                    requireView().findViewById<RecyclerView>(R.id.fragmentNotice_recyclerView)?.adapter?.notifyDataSetChanged()
                }

                // Reached only when the fallback itself fails. The displayed list stays as it was,
                // and the animations still stop.
                override fun onError(e: Throwable) {
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.finishLoadmore()
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.fragmentNotice_refreshLayout)?.finishRefreshing()
                }
            })

    }


    /**
     * The loading helper's retry button reruns the whole fetch.
     */
    override fun onRetry(view: View) {
        getData()
    }

    private inner class Adapter(private val labels: List<NoticeEntity>) : SimpleItemAdapter(R.layout.item_fragment_notice) {

        /**
         * Uses the device's default locale and is only touched on the main thread during binding.
         */
        private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

        public override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.itemFragmentNotice_tvTitle).text = labels[position].title
            holder.itemView.findViewById<TextView>(R.id.itemFragmentNotice_tvContent).text = labels[position].body
            val timeMills = Utils.getTimeMills(labels[position].publishAt)
            // When the result is not positive, the date text is cleared.
            if (timeMills > 0)
                holder.itemView.findViewById<TextView>(R.id.itemFragmentNotice_tvDate).text = simpleDateFormat.format(Date(timeMills))
            else
                holder.itemView.findViewById<TextView>(R.id.itemFragmentNotice_tvDate).text = ""
        }

        /**
         * The count follows the shared list, so it changes once onNext replaces the notices.
         */
        override fun getItemCount(): Int = labels.size
    }


    companion object {

        /**
         * Lets Java callers use NoticeFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance(): NoticeFragment {
            return NoticeFragment()
        }
    }

}
