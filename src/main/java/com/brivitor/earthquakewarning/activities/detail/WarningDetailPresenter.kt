/*
 * Presenter whose getData only tells the attached detail view to fill itself.
 */
package com.brivitor.earthquakewarning.activities.detail

import com.brivitor.library.mvp.BasePresenter

class WarningDetailPresenter : BasePresenter<WarningDetailView>(){

    fun getData(){
        mView.setData()
    }
}
