/*
 * Callbacks RegisterPresenter drives: registration success and the generated code, plus shake and
 * loginSuccess hooks.
 */
package com.brivitor.earthquakewarning.activities.account.register

import com.brivitor.library.mvp.BaseMvpView

interface RegisterView : BaseMvpView {
    fun registerSuccess()
    fun shake()
    fun setVerifyCode(data: String)
    fun loginSuccess()
}
