/*
 * Callbacks LoginPresenter uses to report success and show its generated code.
 */
package com.brivitor.earthquakewarning.activities.account.login

import com.brivitor.library.mvp.BaseMvpView

interface LoginView : BaseMvpView {
    fun loginSuccess()
    fun shake()
    fun setVerifyCode(data: String)
}
