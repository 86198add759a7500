/*
 * Declares the two refresh-state callbacks that a warning list view adds to the base MVP view
 * contract.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list

import com.brivitor.library.mvp.BaseMvpView

interface WarningListView : BaseMvpView {

    fun setRefreshing()

    fun refreshComplete()

}
