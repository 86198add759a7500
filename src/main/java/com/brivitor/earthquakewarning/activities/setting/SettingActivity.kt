/*
 * Hosts the settings list, whose adapter the presenter builds and owns. It subscribes to
 * StrategyEvent on RxBus and has the presenter rewrite the strategy row. The subscription is tied
 * to this activity's lifecycle. Any child activity that returns RESULT_OK closes this screen.
 */
package com.brivitor.earthquakewarning.activities.setting

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.event.StrategyEvent
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity
import com.brivitor.library.utils.RxBus
import kotlinx.android.synthetic.main.activity_setting.*

@CreatePresenter(presenter = SettingPresenter::class)
class SettingActivity : BaseMvpActivity(), SettingView {

    // Filled through the annotation; every use goes through ?. because the field may still be
    // null.
    @PresenterVariable
    private var mPresenter: SettingPresenter? = null

    override fun init() {
        // 标题
        title?.text = "设置"

        setting_recyclerView.layoutManager = LinearLayoutManager(context())
        // If the presenter is null here, no adapter is set and the list stays empty.
        setting_recyclerView.adapter = mPresenter?.adapter

        // 用于接收更新预警策略的消息
        RxBus.getInstance().toObservable(StrategyEvent::class.java)
            .compose(bindLifecycle())
            .subscribe { mPresenter?.updateStrategy() }
    }

    override fun getContentView(): Int = R.layout.activity_setting

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code is not checked, so any started activity that returns RESULT_OK finishes
        // this one.
        if (resultCode == RESULT_OK) {
            finish()
        }
    }
}
