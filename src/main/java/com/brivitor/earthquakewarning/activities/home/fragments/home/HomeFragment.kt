/*
 * Hosts two warning-list tabs in a view pager, and shows a bar that opens permission settings.
 * initData fills the fragments list, and init then hands that list to the pager adapter. The
 * type-1 list gets this fragment as its change listener, so that list can switch tabs through
 * onChange with a ChangeTabEvent. Both the starting tab and the permission check depend on the
 * "guide" preference, which defaults to true. While it is true, the pager opens on tab 0 and the
 * bar's visibility is left untouched.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home

import android.content.Intent
import android.view.View

import androidx.fragment.app.Fragment

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.WarningListFragment
import com.brivitor.earthquakewarning.activities.setting.PermissionSettingActivity
import com.brivitor.earthquakewarning.common.OnChangedListener
import com.brivitor.earthquakewarning.event.ChangeTabEvent
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.utils.obtainPrimaryPermissions
import com.brivitor.earthquakewarning.views.TabFragmentPagerAdapter
import com.brivitor.library.mvp.base.BaseMvpFragment

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_home.*

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : BaseMvpFragment(), OnChangedListener {

    // Child lists in tab order: index 0 is the type-0 list and index 1 the type-1 list, which
    // refresh relies on.
    val fragments = mutableListOf<Fragment>()

    override fun initData() {
        fragments.add(WarningListFragment.newInstance(0))
        val fragment = WarningListFragment.newInstance(1)
        // Only the type-1 list can ask this fragment to change tabs.
        fragment.onChangedListener = this
        fragments.add(fragment)
    }

    override fun init() {
        fragment_home_tab.setupWithViewPager(fragment_home_viewPager)
        fragment_home_viewPager.adapter = TabFragmentPagerAdapter(childFragmentManager, fragments)
        // Titles are set after the adapter is attached, so the tabs exist; the safe calls leave a
        // title unset if its tab is missing.
        fragment_home_tab.getTabAt(0)?.text = "预警信息列表"
        fragment_home_tab.getTabAt(1)?.text = "我收到的预警"
        // An unset preference counts as true, so tab 1 is chosen only when "guide" was stored as
        // false.
        if (PreferencesHelper.getBoolean("guide", true)){
            fragment_home_viewPager.currentItem = 0
        }else{
            fragment_home_viewPager.currentItem = 1
        }
        permissionWarning?.setOnClickListener {
            startActivity(Intent(requireContext(),PermissionSettingActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.fragment_home

    // Any object other than a ChangeTabEvent is ignored, and the safe call skips the switch when
    // the pager view is null.
    override fun onChange(obj: Any?) {
        if (obj is ChangeTabEvent){
            fragment_home_viewPager?.run {
                this.currentItem = obj.position
            }
        }
    }

    // Checking on every resume lets the bar follow permission changes made while the fragment was
    // paused.
    override fun onResume() {
        super.onResume()
        checkPrimaryPermission()
    }

    fun checkPrimaryPermission(){
        // While "guide" is true, the check is skipped and the bar keeps its current visibility.
        if (!PreferencesHelper.getBoolean("guide", true)){
            // Show the warning bar when any checkable primary permission is not granted
            val showDialog = obtainPrimaryPermissions().any {
                it.canBeCheck() && !it.checkGranted(requireContext())
            }
            if (showDialog){
                permissionWarning?.run {
                    visibility = View.VISIBLE
                }
            }else{
                permissionWarning?.run {
                    visibility = View.GONE
                }
            }
        }
    }
    fun refresh(){
        // This size guard skips the refresh until initData has added both lists.
        if (fragments.size > 1){
            (fragments[0] as WarningListFragment).refresh()
            (fragments[1] as WarningListFragment).refresh()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }


}
