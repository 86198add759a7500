/*
 * View contract for the detail screen; its only callback, setData, receives no data from the
 * presenter.
 */
package com.brivitor.earthquakewarning.activities.detail

import com.brivitor.library.mvp.BaseMvpView

interface WarningDetailView : BaseMvpView {

    fun setData()
}
