/*
 * Shows a bottom-anchored agreement prompt that can only be left through its two buttons. Each
 * button closes the dialog and then runs the matching callback. The message text carries links
 * built by agreementSpannable, which is given the detail callback.
 */
package com.brivitor.earthquakewarning.views.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.utils.agreementSpannable

class AgreementDialog(
    context: Context,
    val agree: () -> Unit,
    val reject: () -> Unit,
    val detail: (String) -> Unit,

) : Dialog(
    context, R.style.ActionSheetDialogStyleTranslate

), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.dialog_agreement)
        this.setCancelable(false)//点返回无法取消
        this.setCanceledOnTouchOutside(false)//页面外无法取消
        findViewById<View>(R.id.floatPrompt_btnReject)?.setOnClickListener(this)
        findViewById<View>(R.id.floatPrompt_btnAgree)?.setOnClickListener(this)
        // LinkMovementMethod is what lets the clickable spans in the text react to taps; without
        // it the links would show but do nothing.
        findViewById<TextView>(R.id.text1).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }.text =
            agreementSpannable("为了更好的保护你的权益以及履行监管要求，请你在使用前务必阅读《用户服务协议》和《隐私政策》， 点击同意按钮代表你已知悉并同意前述政策及以下约定:", detail)

    }

    override fun show() {
        // The window attributes are applied before super.show, so the sheet first appears anchored
        // to the bottom at full screen width and content height.
        val window = this.window!!
        window.setGravity(Gravity.BOTTOM)

        val params = window.getAttributes()

        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setAttributes(params)
        super.show()
    }


    override fun onClick(v: View) {
        if (v.getId() == R.id.floatPrompt_btnAgree) {
            this.dismiss()
            agree()
        }
        if (v.getId() == R.id.floatPrompt_btnReject) {
            this.dismiss()
            reject()
        }
    }

}
