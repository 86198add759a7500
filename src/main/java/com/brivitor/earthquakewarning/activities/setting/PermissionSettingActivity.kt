/*
 * Shows a list of permissions split into two groups, each opened by a spacer and a header string,
 * and closed by a footer. The adapter picks a binder for each row by the row's class. Each pause
 * sets a flag, and the next resume uses that flag to bind every row again.
 */
package com.brivitor.earthquakewarning.activities.setting

import androidx.recyclerview.widget.LinearLayoutManager
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.utils.Permission
import com.brivitor.earthquakewarning.utils.obtainPrimaryPermissions
import com.brivitor.earthquakewarning.utils.obtainSubPermission
import com.brivitor.library.mvp.base.BaseMvpActivity
import kotlinx.android.synthetic.main.activity_permission_setting.*
import me.drakeet.multitype.MultiTypeAdapter
import java.util.concurrent.atomic.AtomicBoolean

class PermissionSettingActivity : BaseMvpActivity(), SettingView {
    private lateinit var adapter: MultiTypeAdapter

    /**
     * Set on every pause and cleared on the next resume, so the first resume after init does no
     * extra refresh.
     */
    private val refreshOnResume = AtomicBoolean(false)

    override fun init() {

        // 标题
        title?.text = "权限设置"

        setting_recyclerView.layoutManager = LinearLayoutManager(context())
        // The list order is the screen order; the spread operator flattens each permission list in
        // place, and a plain String becomes a group header.
        val items: List<Any> = listOf(
            Divider(24),"保障基于用户定位预警的权限", *obtainPrimaryPermissions().toTypedArray(), // 主要权限
            Divider(24), "保障程序稳定运行的权限", *obtainSubPermission().toTypedArray(), // 次要权限
            Footer()
        )
        adapter = MultiTypeAdapter(items)
        // Every class put in items needs a binder registered here before the adapter is attached.
        adapter.register(Permission::class.java, PermissionItemViewBinder())
        adapter.register(String::class.java, GroupHeaderItemViewBinder())
        adapter.register(Divider::class.java, PaddingItemViewBinder())
        adapter.register(Footer::class.java, FooterItemViewBinder())
        setting_recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // getAndSet reads and clears the flag in one step, so one pause gives at most one refresh.
        if (refreshOnResume.getAndSet(false)) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        refreshOnResume.set(true)
    }

    override fun getContentView(): Int = R.layout.activity_permission_setting
}
