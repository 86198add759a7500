/*
 * Collects a free-text report. The presenter's adapter fills a three-column grid, and config()
 * sets the presenter up. The submit button hands the text field's contents to otherSubmit, and
 * each activity result is passed on to the presenter.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.content.Intent

import androidx.recyclerview.widget.GridLayoutManager

import com.brivitor.earthquakewarning.R
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity

import kotlinx.android.synthetic.main.activity_other.*

@CreatePresenter(presenter = [ UploadPresenter::class ])
class OtherActivity: BaseMvpActivity(), UploadView {

    @PresenterVariable
    private var mPresenter: UploadPresenter? = null

    override fun getContentView(): Int = R.layout.activity_other

    override fun init() {
        title?.text = "其他灾害"

        other_recyclerView.layoutManager = GridLayoutManager(context(), 3)
        // Every call goes through the nullable mPresenter, so while it is null the grid gets no
        // adapter and the button does nothing.
        other_recyclerView.adapter = mPresenter?.adapter

        mPresenter?.config()

        other_btnSubmit.setOnClickListener {
            mPresenter?.otherSubmit(other_et.text.toString())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter?.onActivityResult(requestCode, resultCode, data)
    }

}
