/*
 * Shows one list of warnings; its type comes from the "type" argument that newInstance puts in the
 * bundle. The presenter held in mPresenter owns the adapter, data loading and paging. The fragment
 * sends pull-to-refresh, load-more and retry taps to the presenter's onRefresh and onLoadMore. It
 * implements refreshComplete and setRefreshing as WarningListView callbacks that stop or start the
 * refresh animation. initData reads the type before handing it to the presenter, init sets up the
 * views, and lazyLoadData triggers the first fetch with the same type.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list

import android.os.Bundle
import android.view.View

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.common.OnChangedListener
import com.brivitor.earthquakewarning.event.ChangeTabEvent
import com.brivitor.earthquakewarning.views.CustomLinearLayoutManager
import com.brivitor.earthquakewarning.views.BrivitorHeaderView
import com.brivitor.earthquakewarning.views.BrivitorHomeHeaderView
import com.brivitor.library.loading.LoadingHelper
import com.brivitor.library.loading.callback.OnRetryClickListener
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpFragment
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_warning_list.*

/**
 * A simple [Fragment] subclass.
 * Use the [WarningListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
@CreatePresenter(presenter = [WarningListPresenter::class])
class WarningListFragment : BaseMvpFragment(), WarningListView, OnRetryClickListener {

    // Bundle.getInt yields 0 when the argument is absent; 0 selects the home header and any other
    // value the other header.
    private var type: Int = 0

    @PresenterVariable
    private var mPresenter: WarningListPresenter? = null
    // Set by the host; when it is null, setChangeTab does nothing.
    var onChangedListener: OnChangedListener? = null

    override fun initData() {
        arguments?.run {
            type = getInt("type")
        }
        // The presenter is initialised only after type has been read from arguments, so these two
        // steps must stay in this order.
        mPresenter?.initListener(type)
    }

    override fun init() {
        // Restores the previous helper, if any, before wrapping the refresh layout again.
        mLoadingHelper?.restore()
        mLoadingHelper = LoadingHelper.with(fragment_warningList_refreshLayout)
        mLoadingHelper?.setOnRetryClickListener(this)
        // The non-null assertion makes init throw if no presenter is set; the result controls only
        // load-more.
        val canRefresh = mPresenter!!.canRefresh(type)
        if (type != 0) {

            fragment_warningList_refreshLayout.run {
                setHeaderView(BrivitorHeaderView(context(), null))
            }
        } else {
            fragment_warningList_refreshLayout.run {
                setHeaderView(BrivitorHomeHeaderView(context(), null))
            }
        }
        fragment_warningList_refreshLayout.run {
            setEnableLoadmore(canRefresh)
            // Both gestures only delegate to the presenter, which ends them later through
            // refreshComplete.
            setOnRefreshListener(object : RefreshListenerAdapter() {
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                    super.onRefresh(refreshLayout)
                    mPresenter?.onRefresh()
                }

                override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                    super.onLoadMore(refreshLayout)
                    mPresenter?.onLoadMore()
                }
            })
        }
        fragment_warningList_recyclerView.layoutManager = CustomLinearLayoutManager(context())
        // The adapter belongs to the presenter, so list data changes go through it.
        fragment_warningList_recyclerView.adapter = mPresenter?.adapter
    }

    override fun lazyLoadData() {
        mPresenter?.getData(type)
    }

    override fun getLayoutId() = R.layout.fragment_warning_list

    // A retry tap restarts loading from the first page through a full refresh.
    override fun onRetry(view: View) {
        mPresenter?.onRefresh()
    }

    fun refresh() {
        mPresenter?.onRefresh()
    }

    fun setChangeTab(pos: Int) {
        onChangedListener?.onChange(ChangeTabEvent(pos))
    }

    // Both animations are stopped, since the presenter may be finishing either a refresh or a
    // load-more; the safe calls skip this once the view is gone.
    override fun refreshComplete() {
        fragment_warningList_refreshLayout?.finishLoadmore()
        fragment_warningList_refreshLayout?.finishRefreshing()
    }

    override fun setRefreshing() {
        // Lets the presenter show the refreshing header without a user pull.
        fragment_warningList_refreshLayout.startRefresh()
    }

    companion object {
        @JvmStatic
        fun newInstance(type: Int) =
                WarningListFragment().apply {
                    // The type goes into the arguments bundle, where initData reads it back.
                    arguments = Bundle().apply {
                        putInt("type", type)
                    }
                }
    }
}
