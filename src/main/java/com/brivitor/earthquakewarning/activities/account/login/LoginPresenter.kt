/*
 * Checks login input in a fixed order and calls the login API only when every check passes,
 * showing a toast and stopping at the first failure. The code check compares the input against a
 * number this presenter generated itself, so getVerifyCode must run before login can succeed. On a
 * successful response the username is saved to preferences before the view is told.
 */
package com.brivitor.earthquakewarning.activities.account.login

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.library.mvp.BasePresenter
import kotlin.random.Random

class LoginPresenter : BasePresenter<LoginView>() {

    /**
     * Last code handed to the view; null until getVerifyCode runs.
     */
    private var random: Int? = null

    fun login(checked: Boolean, username: String, password: String, verifyCode: String) {
        if (!checked) {
            mView.showToast("请先阅读并同意相关政策")
            return
        }
        if (username.isBlank()) {
            mView.showToast("请输入手机号码")
            return
        }
        if (password.isBlank()) {
            mView.showToast("请输入密码")
            return
        }
        if (verifyCode.isBlank()) {
            mView.showToast("请输入验证码")
            return
        }
        // Non-numeric or too-large input becomes null, which never equals the stored code: "12a4"
        // fails, and "1234" passes only if 1234 was generated.
        val intVerifyCode = verifyCode.toIntOrNull()
        if (random == null || intVerifyCode != random) {
            mView.showToast("验证码不正确")
            return
        }
        HttpClient.getInstance().api().login(username, password)
            ?.compose(mView.bindLifecycleAndThreadWithLoading())
            ?.subscribe(object : NetworkSubscriber<Response<String>>(mView.context()) {
                override fun onSuccess(t: Response<String>) {
                    PreferencesHelper.putString("username", username)
                    mView.loginSuccess()
                }
            })
    }

    // Generates a local four-digit code and shows it in the verify code view
    fun getVerifyCode() {
        // The upper bound is exclusive, so codes run from 1000 to 9998; each call replaces the
        // earlier code.
        random = Random.nextInt(1000, 9999)
        mView.setVerifyCode(random.toString())
    }

}
