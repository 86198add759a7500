/*
 * Presenter for the home screen that adds nothing to BasePresenter beyond binding it to HomeView.
 */
package com.brivitor.earthquakewarning.activities.home

import com.brivitor.library.mvp.BasePresenter

class HomePresenter : BasePresenter<HomeView>(){

}
