/*
 * Checks registration input in order, stopping with a toast at the first failure, then calls the
 * register API and reports success to the view. Unlike login, the password must pass
 * Check.isPassword rather than only being non-blank. The code comparison uses a value this
 * presenter generated in getVerifyCode, so that call must come first.
 */
package com.brivitor.earthquakewarning.activities.account.register

import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.Check
import com.brivitor.library.mvp.BasePresenter
import kotlin.random.Random

class RegisterPresenter : BasePresenter<RegisterView>() {
    /**
     * Code last shown to the user; while it is null, every register attempt fails.
     */
    private var random: Int? = null
    fun register(checked: Boolean, username: String, password: String, verifyCode: String) {
        if (!checked) {
            mView.showToast("请先阅读并同意相关政策")
            return
        }
        if (username.isBlank()) {
            mView.showToast("请输入手机号")
            return
        }
        if (!Check.isPassword(password)) {
            mView.showToast("请输入正确格式的密码")
            return
        }
        if (verifyCode.isBlank()) {
            mView.showToast("请输入验证码")
            return
        }
        // toIntOrNull turns non-digit or too-large input into null, so that input falls into the
        // mismatch branch below.
        val intVerifyCode = verifyCode.toIntOrNull()
        if (random == null || intVerifyCode != random) {
            mView.showToast("验证码不正确")
            return
        }
        HttpClient.getInstance().api().register(username, password)
            ?.compose(mView.bindLifecycleAndThreadWithLoading())
            ?.subscribe(object : NetworkSubscriber<Response<String>>(mView.context()) {
                override fun onSuccess(t: Response<String>) {
                    mView.registerSuccess()
                }
            })

    }

    // Generates a local four-digit code and shows it in the verify code view
    fun getVerifyCode() {
        // Gives 1000 to 9998 because nextInt excludes its upper bound; a new code replaces the old
        // one.
        random = Random.nextInt(1000, 9999)
        mView.setVerifyCode(random.toString())
    }
}
