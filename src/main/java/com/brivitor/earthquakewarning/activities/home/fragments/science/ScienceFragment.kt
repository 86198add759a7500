/*
 * Hosts three child pages behind a tab bar. initData fills the fragments list in tab order, and
 * init binds the tab layout to the pager, installs an adapter over that list and labels the tabs.
 * refresh forwards to the third page, and sound from the shared PlaySound instance stops when this
 * fragment is hidden or paused.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.science

import androidx.fragment.app.Fragment
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.WarningListFragment
import com.brivitor.earthquakewarning.activities.home.fragments.science.warning_science.WarningScienceFragment
import com.brivitor.earthquakewarning.activities.home.fragments.science.warning_voice.WarningVoiceFragment
import com.brivitor.earthquakewarning.utils.PlaySound
import com.brivitor.earthquakewarning.views.TabFragmentPagerAdapter
import com.brivitor.library.mvp.base.BaseMvpFragment
import kotlinx.android.synthetic.main.fragment_science.*

/**
 * 预警科普碎片
 */
class ScienceFragment : BaseMvpFragment() {
    /**
     *  子碎片
     */
    val fragments = mutableListOf<Fragment>()

    override fun getLayoutId(): Int = R.layout.fragment_science

    override fun initData() {
        // 添加3个子碎片，顺序决定页签顺序
        fragments.add(WarningVoiceFragment.newInstance())
        fragments.add(WarningScienceFragment.newInstance())
        // refresh casts index 2 to WarningListFragment, so this must stay the third entry.
        fragments.add(WarningListFragment.newInstance(2))
    }


    override fun init() {
        // 设置关联
        fragment_science_tab.setupWithViewPager(fragment_science_viewPager)
        // 设置适配器
        fragment_science_viewPager.adapter = TabFragmentPagerAdapter(childFragmentManager!!, fragments)
        // Tabs exist only once the pager has an adapter, so the titles are set after it; for a
        // missing index getTabAt returns null and ?. skips the assignment.
        fragment_science_tab.getTabAt(0)?.text = "预警声音"
        fragment_science_tab.getTabAt(1)?.text = "预警科普"
        fragment_science_tab.getTabAt(2)?.text = "预警案例"
    }

    fun refresh() {
        // The list stays empty until initData runs, so this guard skips refresh before the pages
        // exist.
        if (fragments.size > 0) {
            (fragments[2] as WarningListFragment).refresh()
        }
    }

    // 是否可见
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only hiding stops sound, and context() is checked because the hint can be set while the
        // fragment is not attached.
        if (!isVisibleToUser && context() != null) {
            // 停止播放声音
            if (PlaySound.getInstance(context().applicationContext).isPlaying) PlaySound.getInstance(
                context().applicationContext
            ).clear()
        }
    }

    // Pausing stops the same shared PlaySound instance as hiding does.
    override fun onPause() {
        super.onPause()
        // 停止播放声音
        if (PlaySound.getInstance(context().applicationContext).isPlaying) PlaySound.getInstance(
            context().applicationContext
        ).clear()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ScienceFragment = ScienceFragment().apply { }
    }

}
