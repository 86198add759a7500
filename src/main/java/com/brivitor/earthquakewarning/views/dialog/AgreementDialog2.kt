/*
 * Shows a shorter bottom-anchored agreement prompt with its own layout, telling the user that the
 * service needs consent to the user agreement and the privacy policy. Back presses and outside
 * taps are ignored, so only the two buttons close it.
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

class AgreementDialog2(
    context: Context,
    val agree: () -> Unit,
    val reject: () -> Unit,
    val detail: (String) -> Unit,

) : Dialog(context, R.style.ActionSheetDialogStyleTranslate), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.dialog_agreement2)
        this.setCancelable(false)//点返回无法取消
        this.setCanceledOnTouchOutside(false)//页面外无法取消
        findViewById<View>(R.id.floatPrompt_btnReject)?.setOnClickListener(this)
        findViewById<View>(R.id.floatPrompt_btnAgree)?.setOnClickListener(this)
        // The spans from agreementSpannable respond to taps only once LinkMovementMethod is set,
        // and the detail callback is passed into that call.
        findViewById<TextView>(R.id.text1).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }.text =
            agreementSpannable("你需要同意《用户服务协议》和《隐私政策》，我们才能为你提供此软件的服务。", detail)
    }

    override fun show() {
        // window!! throws if the dialog has no window. The gravity and size set here take effect
        // on the super.show call that follows.
        val window = this.window!!
        window.setGravity(Gravity.BOTTOM)

        val params = window.getAttributes()

        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setAttributes(params)
        super.show()
    }


    override fun onClick(v: View) {
        // Each button dismisses the dialog before its callback runs, so agree or reject starts
        // with the dialog already closing.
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
