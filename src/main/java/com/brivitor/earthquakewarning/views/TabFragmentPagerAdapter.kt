/*
 * Backs a ViewPager with the caller's fragment list, one page per entry.
 */
package com.brivitor.earthquakewarning.views

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

// FragmentPagerAdapter  绑定ViewPager的适配器
class TabFragmentPagerAdapter : FragmentPagerAdapter {
    private var mfragmentManager: FragmentManager? = null
    private val mlist: MutableList<Fragment>


    constructor(fm: FragmentManager, mlist: MutableList<Fragment>) : super(fm) {
        this.mlist = mlist
    }

    // 得到每个选项对应的Fragment对象
    override fun getItem(position: Int): Fragment {
        return mlist[position]
    }

    // 返回有多少个选项
    override fun getCount(): Int {
        return mlist.size
    }

    /**
     * The manager may return a restored or already added fragment instead of the list's entry.
     * Writing it back means the list, which is the caller's own reference, holds the fragments
     * actually shown.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        mlist[position] = fragment
        return fragment
    }

}
