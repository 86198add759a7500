/*
 * A feedback form where three type buttons act as a single choice, a text field shows its live
 * length, and a four-column grid shows images through the presenter's adapter. Submitting asks for
 * confirmation in a dialog. On confirm, the chosen type code, contact and text go to the
 * presenter's feedbackSubmit. Activity results are passed on to the presenter, and showNormal
 * reveals the success view.
 */
package com.brivitor.earthquakewarning.activities.upload

import android.app.AlertDialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.upload.vb.Pic
import com.brivitor.earthquakewarning.activities.upload.vb.PicViewBinder2
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity

import kotlinx.android.synthetic.main.activity_feedback.*

@CreatePresenter(presenter = UploadPresenter::class)
class FeedbackActivity : BaseMvpActivity(), UploadView {
    @PresenterVariable
    private var mPresenter: UploadPresenter? = null
    // All four buttons share one listener, and the when branch finds the tapped button by
    // comparing views.
    private val onClickListener = View.OnClickListener { v ->
        when (v) {
            // Each type branch selects its own button and clears the other two, so at most one is
            // selected when submit reads them.
            feedback_btnType1 -> {
                feedback_btnType1.isSelected = true
                feedback_btnType2.isSelected = false
                feedback_btnType3.isSelected = false
            }
            feedback_btnType2 -> {
                feedback_btnType1.isSelected = false
                feedback_btnType2.isSelected = true
                feedback_btnType3.isSelected = false
            }
            feedback_btnType3 -> {
                feedback_btnType1.isSelected = false
                feedback_btnType2.isSelected = false
                feedback_btnType3.isSelected = true
            }
            feedback_btnSubmit -> {
                AlertDialog.Builder(this@FeedbackActivity)
                        .setMessage("确定提交吗？")
                        .setNegativeButton("取消") { dialog, which ->
                            dialog.dismiss()
                        }
                        .setPositiveButton("确定") { dialog, which ->
                            mPresenter?.feedbackSubmit(
                                    if (feedback_btnType1.isSelected) {
                                        1
                                    } else if (feedback_btnType2.isSelected) {
                                        2
                                    } else if (feedback_btnType3.isSelected) {
                                        3
                                    } else {
                                        0
                                    },
                                    feedback_etContact.text.toString(),
                                    feedback_et.text.toString()
                            )
                            dialog.dismiss()
                        }
                        .setCancelable(true)
                        .show()

            }
        }
    }

    override fun getContentView(): Int {
        return R.layout.activity_feedback
    }

    override fun init() {
        title?.text = "在线反馈"
        // The Pic binder is registered on the presenter's adapter before the adapter is attached,
        // so picture items can be bound from the first layout.
        feedback_recyclerView.layoutManager = GridLayoutManager(context(), 4)
        feedback_recyclerView.adapter = mPresenter?.adapter?.apply {
            register(Pic::class.java, PicViewBinder2())
        }
        mPresenter?.config()
        (mPresenter as UploadPresenter).itemLimit = 4
        feedback_btnSubmit.setOnClickListener(onClickListener)
        feedback_btnType1.setOnClickListener(onClickListener)
        feedback_btnType2.setOnClickListener(onClickListener)
        feedback_btnType3.setOnClickListener(onClickListener)

        feedback_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The counter shows the current length against 200; for example, 37 characters read
            // "37/200" and null text counts as 0. This label does not stop input past 200.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                inputNum.text = "${s?.length ?: 0}/200"
            }
        })
    }

    override fun showNormal() {
        result_success.visibility = View.VISIBLE
    }

    // The presenter receives every result after super has handled it, so any pick it started can
    // update its adapter.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter?.onActivityResult(requestCode, resultCode, data)
    }
}
