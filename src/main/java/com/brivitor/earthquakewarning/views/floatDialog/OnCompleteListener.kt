/*
 * Callback a view uses to tell its owner it is finished, passing itself.
 */
package com.brivitor.earthquakewarning.views.floatDialog

import android.view.View

interface OnCompleteListener {
    fun onComplete(view: View)
}
