/*
 * View contract for the home screen, with no callbacks beyond those of BaseMvpView.
 */
package com.brivitor.earthquakewarning.activities.home

import com.brivitor.library.mvp.BaseMvpView

interface HomeView : BaseMvpView{


}
