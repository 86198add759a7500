/*
 * Presenter for one earthquake list screen that shows one of three lists chosen by an integer
 * type: 0 for history synced from the server and paged from the local database, 1 for the user's
 * own simulated earthquakes, and 2 for typical earthquakes. initListener must run first, because
 * it builds the MultiTypeAdapter over the shared items list and subscribes to bus events. getData,
 * onRefresh and onLoadMore then change items and call notifyDataSetChanged. The type and page
 * fields are shared state, and page decides whether history is synced and replaced or appended.
 * playback hands the chosen earthquake to WorkService with a mode code that matches the list type.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb.FooterPrompt
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb.FooterPromptViewBinder
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb.WarningListViewBinder
import com.brivitor.earthquakewarning.db.MhDatebase
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity
import com.brivitor.earthquakewarning.db.entity.HistoryEntity
import com.brivitor.earthquakewarning.event.LocationEvent
import com.brivitor.earthquakewarning.event.RefreshEvent
import com.brivitor.earthquakewarning.event.StrategyEvent
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.DefaultNetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.services.WorkService
import com.brivitor.earthquakewarning.utils.Logger
import com.brivitor.earthquakewarning.utils.Utils
import com.brivitor.library.mvp.BaseMvpView
import com.brivitor.library.mvp.BasePresenter
import com.brivitor.library.utils.RxBus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Collections

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

/**
 * Every getData branch works on the same items instance that the adapter wraps, so changes only
 * show after notifyDataSetChanged.
 */
class WarningListPresenter : BasePresenter<WarningListView>() {
    // 当前列表
    private var type = 0
    /**
     * Created in initListener and null until then, so the adapter?. calls do nothing before it
     * runs.
     */
    var adapter: MultiTypeAdapter? = null
    /**
     * Never reassigned, only cleared and refilled, because the adapter keeps a reference to this
     * exact list.
     */
    private var items = Items()
    /**
     * Lets an empty custom list jump to tab 0 only once for this presenter.
     */
    private var isFirstload = true

    /**
     * 1-based page of history; 1 means sync and replace, and higher values append from the
     * database.
     */
    private var page = 1
    /**
     * Rows per history page; page 3 reads offset (3 - 1) * 10 = 20, which is rows 20 to 29.
     */
    private var pageSize = 10

    /**
     * Stores the type as a side effect; only the history list (type 0) allows pull to refresh.
     */
    fun canRefresh(type: Int): Boolean {
        this.type = type
        return type == 0
    }

    fun getData(type: Int) {
        this.type = type
        mView?.showNormal()
        when (type) {
            0 -> {
                // Later pages read only the local database and rely on the sync done when page 1
                // loaded.
                if (page > 1) {
                    Observable.create<List<EarthquakeEntity>> {
                        val offset = (page - 1) * pageSize
                        val earthquakeEntities = MhDatebase.getInstance(mView.context()).historyDao()
                                .getHistory(offset, pageSize)
                        val rows: MutableList<EarthquakeEntity> = ArrayList()
                        for (earthquakeEntity in earthquakeEntities) {
                            Logger.e("eventId:" + earthquakeEntity.eventId)
                            val entity = earthquakeEntity.toEarthquake()
                            rows.add(entity)
                        }
                        it.onNext(rows)
                    }.compose(mView!!.bindLifecycleAndThread())
                            .subscribe {
                                // An empty page leaves items unchanged but still ends the refresh
                                // indicator.
                                if (it.isNotEmpty()) {
                                    items.addAll(it)
                                }
                                mView?.refreshComplete()
                                adapter?.notifyDataSetChanged()
                            }
                    return
                }
                //首次加载取第一页历史记录
                val loaded = ArrayList<EarthquakeEntity>()
                var observable =
                    Observable.create<List<HistoryEntity>> {
                        it.onNext(
                            MhDatebase.getInstance(mView.context()).historyDao()
                                .getHistory(0, 1)
                        )
                    }.compose(mView!!.bindLifecycle())
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .flatMap {
                            // With an empty table both values stay 0, so the request is
                            // getEarthquakeList(0, 0).
                            var serialNo = 0L
                            var updates = 0
                            if (it.isNotEmpty()) {
                                serialNo = it[0].startAt!!
                                updates = it[0].updates!!
                            }
                            Logger.d("第一个地震startAt：${serialNo}")
                            HttpClient.getInstance().api().getEarthquakeList(serialNo, updates)
                        }
                        .map {
                            // New server rows are converted and inserted before the reload, so the
                            // first page includes them.
                            if (it.data != null && it.data.isNotEmpty()) {
                                val list = ArrayList<HistoryEntity>()
                                for (history in it.data!!) {
                                    list.add(history.toHistory())
                                }
                                MhDatebase.getInstance(mView.context()).historyDao().insertAll(*list.toTypedArray())
                            }
                            // Whether or not new data arrived, the first page is reread from the
                            // database; the empty string signals success.
                            loaded.clear()
                            val initList: MutableList<EarthquakeEntity> = ArrayList()
                            val dbList = MhDatebase.getInstance(mView.context()).historyDao()
                                .getHistory(0, pageSize)
                            for (entity in dbList) {
                                initList.add(entity.toEarthquake())
                            }
                            loaded.addAll(initList)
                            ""
                        }
                        .onErrorReturn { it ->
                            it.printStackTrace()
                            loaded.clear()
                            val initList: MutableList<EarthquakeEntity> = ArrayList()
                            val dbList = MhDatebase.getInstance(mView.context()).historyDao()
                                .getHistory(0, pageSize)
                            for (entity in dbList) {
                                initList.add(entity.toEarthquake())
                            }
                            loaded.addAll(initList)
                            "加载失败"
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                observable.subscribe(object : DefaultNetworkSubscriber<String>(mView.context()) {
                    override fun onNext(t: String) {
                        // Replaces instead of appending, since page 1 always restarts the list.
                        items.clear()
                        items.addAll(loaded)
                        mView?.refreshComplete()
                        adapter?.notifyDataSetChanged()
                        // A blank result means success; only the failure text is shown.
                        if (t.isNotBlank()) {
                            Toast.makeText(mContext, t, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                        mView?.refreshComplete()
                    }
                })
            }
            //自定义
            1 -> {
                // Cleared at once, but the adapter is only told when the stream completes or
                // fails.
                items.clear()
                Observable.create<EarthquakeEntity> {
                    val list =
                        MhDatebase.getInstance(mView.context()).earthquakeDao().getMyEarthquake(false)
                    for (earthquakeEntity in list) {
                        it.onNext(earthquakeEntity)
                    }
                    it.onComplete()
                }.subscribeOn(Schedulers.io())
                    .map {
                        // An event may have several stored records; the last one is shown, but it
                        // takes its countdown and delay from the first. An event with no records
                        // throws here and ends the stream through onError.
                        val allById =
                            MhDatebase.getInstance(mView.context()).earthquakeDao()
                                .getAllById(it.eventId!!)
                        allById[allById.size - 1].curCountdown =
                            allById[0].curCountdown
                        allById[allById.size - 1].curDelay =
                            allById[0].curDelay
                        allById[allById.size - 1]
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object :
                        DisposableObserver<EarthquakeEntity>() {
                        override fun onNext(t: EarthquakeEntity) {
                            items.add(t)
                        }

                        override fun onError(e: Throwable) {
                            mView?.refreshComplete()
                            // The footer keeps the custom list ending with its prompt even after a
                            // failure.
                            items.add(FooterPrompt())
                            adapter?.notifyDataSetChanged()
                        }

                        override fun onComplete() {
                            mView?.refreshComplete()
                            // A first load that finds no custom earthquakes switches to the
                            // history tab; isFirstload stops this from happening again.
                            if (items.size == 0 && isFirstload) {
                                isFirstload = false
                                (mView as WarningListFragment).setChangeTab(0)
                            }
                            items.add(FooterPrompt())
                            adapter?.notifyDataSetChanged()
                        }
                    })
            }
            //典型地震
            2 -> {
                items.clear()
                Observable.create<EarthquakeEntity> {
                    val list =
                        MhDatebase.getInstance(mView.context()).earthquakeDao().getTypicalEarthquake(true)
                    // Reversed so that items are emitted in the opposite order to the query
                    // result.
                    Collections.reverse(list)
                    for (earthquakeEntity in list) {
                        it.onNext(earthquakeEntity)
                    }
                    it.onComplete()
                }.subscribeOn(Schedulers.io())
                    .map {
                        // Same merge as in the custom list, but only updateAt is copied from the
                        // first record to the last.
                        val allById =
                            MhDatebase.getInstance(mView.context()).earthquakeDao()
                                .getAllById(it.eventId!!)
                        allById[allById.size - 1].updateAt =
                            allById[0].updateAt
                        allById[allById.size - 1]
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object :
                        DisposableObserver<EarthquakeEntity>() {
                        override fun onNext(t: EarthquakeEntity) {
                            items.add(t)
                        }

                        // Typical earthquakes get no footer, whether the load fails or succeeds.
                        override fun onError(e: Throwable) {
                            mView?.refreshComplete()
                            adapter?.notifyDataSetChanged()
                        }

                        override fun onComplete() {
                            mView?.refreshComplete()
                            adapter?.notifyDataSetChanged()
                        }
                    })
            }
        }
    }

    fun onRefresh() {
        // Resets paging so getData takes the sync-and-replace path for history.
        page = 1
        getData(type)
    }


    fun onLoadMore() {
        // Only history paging uses page; for types 1 and 2, getData reloads the whole list each
        // time.
        page++
        getData(type)
    }

    fun initListener(type: Int) {
        this.type = type

        items.clear()
        // The adapter holds items directly, so later changes only need notifyDataSetChanged.
        adapter = MultiTypeAdapter(items)
        adapter?.register(
            EarthquakeEntity::class.java,
            WarningListViewBinder(this, type, mView as BaseMvpView)
        )
        adapter?.register(FooterPrompt::class.java, FooterPromptViewBinder())
        // The custom list starts with its footer so it is not blank before data arrives.
        if (type == 1) {
            items.add(FooterPrompt())
        }
        // Location and strategy changes only redraw the existing rows; no data is reloaded.
        RxBus.getInstance().toObservable(LocationEvent::class.java)
            .compose(mView.bindLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d("地址改变刷新...")
                adapter?.notifyDataSetChanged()
            }
        // A RefreshEvent reloads the current type from page 1.
        RxBus.getInstance().toObservable(RefreshEvent::class.java)
            .compose(mView.bindLifecycle())
            .subscribe {
                Logger.d("刷新列表...")
                onRefresh()
            }
        RxBus.getInstance().toObservable(StrategyEvent::class.java)
            .compose(mView.bindLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d("刷新列表...")
                adapter?.notifyDataSetChanged()
            }
    }


    fun playback(item: EarthquakeEntity) {
        // Drops repeated taps so the service is not started twice for one tap.
        if (Utils.isFastClick()) {
            return
        }
        val context = mView.context()
        val intent = Intent(context, WorkService::class.java)
        // All three modes share this action; the playbacktype extra tells WorkService which
        // payload to read.
        intent.action = WorkService.Playback
        when (type) {
            // History playback fetches every record of the event from the server and sends them as
            // the "list" extra with mode 3.
            0 -> {
                //历史地震
                HttpClient.getInstance().api()
                    .getEarthquakeListById(item.eventId!!)
                    .compose(mView.bindLifecycleAndThreadWithLoading())
                    .subscribe(object :
                        NetworkSubscriber<Response<List<EarthquakeEntity>>>(context) {
                        override fun onSuccess(t: Response<List<EarthquakeEntity>>) {
                            // Nothing is started if the server returns no records.
                            if (t.data != null && t.data!!.isNotEmpty()) {
                                intent.putParcelableArrayListExtra("list", t.data as ArrayList<EarthquakeEntity>)
                                intent.putExtra("playbacktype",3)
                                // From Android 8.0 a service started in the background must use
                                // startForegroundService, and the service then has to call
                                // startForeground.
                                if (Build.VERSION.SDK_INT >=
                                    Build.VERSION_CODES.O
                                ) {
                                    context.startForegroundService(intent)
                                } else {
                                    context.startService(intent)
                                }
                            }
                        }
                    })
            }
            // Custom playback passes only the event id, with mode 1.
            1 -> {
                //自定义地震模拟
                intent.putExtra("id", item.eventId)
                intent.putExtra("playbacktype",1)//自定义地震模拟
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O
                ) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
            // Typical playback reads all stored records of the event synchronously on the calling
            // thread and sends them with mode 2.
            2 -> {
                //服务典型地震模拟
                val allById =
                    MhDatebase.getInstance(mView.context()).earthquakeDao()
                        .getAllById(item.eventId!!)
                intent.putParcelableArrayListExtra("list", allById as ArrayList<EarthquakeEntity>)
                intent.putExtra("playbacktype",2)
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O
                ) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }
    }

}
