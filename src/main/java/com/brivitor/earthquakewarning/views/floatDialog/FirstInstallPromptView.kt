/*
 * Inflates dialog_first_install_prompt into this vertical layout; pressing its confirm button
 * passes the view itself to onCompleteListener, so whoever registered can remove it from the
 * window.
 */
package com.brivitor.earthquakewarning.views.floatDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.brivitor.earthquakewarning.R

class FirstInstallPromptView(context: Context) : LinearLayout(context) {

    var onCompleteListener: OnCompleteListener? = null

    init {
        orientation = VERTICAL
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_first_install_prompt, this, true)

        view.findViewById<Button>(R.id.floatPrompt_btnConfirm)?.setOnClickListener {
            onCompleteListener?.onComplete(this@FirstInstallPromptView)
        }
    }
}
