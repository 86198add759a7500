/*
 * Second step of a password reset: takes the phone number from the previous screen, sends an SMS
 * code to it on request, then submits the new password together with that code. Both requests go
 * through HttpClient's api with bindLifecycleAndThreadWithLoading and report back through
 * NetworkSubscriber. Only a successful onSuccess starts the resend countdown or closes the screen.
 * A successful reset returns RESULT_OK to the caller.
 */
package com.brivitor.earthquakewarning.activities.account.forget

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.http.HttpClient
import com.brivitor.earthquakewarning.http.subscriber.NetworkSubscriber
import com.brivitor.earthquakewarning.http.subscriber.Response
import com.brivitor.earthquakewarning.utils.Check
import com.brivitor.library.mvp.base.BaseMvpActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import java.util.concurrent.TimeUnit

class ForgetPassword2Activity : BaseMvpActivity() {
    override fun getContentView(): Int = R.layout.activity_forget_password2

    override fun init() {
        title?.text = "设置密码"
        // The phone is read once here and captured by both click handlers below.
        val phone = intent.getStringExtra("phone")
        if (phone.isNullOrBlank()) {
            showToast("未获取到手机号码")
            finish()
        }

        this.findViewById<Button>(R.id.forget_bt_msg).setOnClickListener {
            HttpClient.getInstance()
                .api()
                .verifyCode(phone!!)
                ?.compose(bindLifecycleAndThreadWithLoading())
                ?.subscribe(object : NetworkSubscriber<Response<String>>(context()) {
                    override fun onSuccess(t: Response<String>) {
                        showToast("发送短信成功，请注意查收")
                        // The 60-second lockout starts only after the server confirms the SMS was
                        // sent, so a failed request leaves the button usable.
                        countDown(60)
                    }
                })
        }

        this.findViewById<Button>(R.id.forget_bt_submit).setOnClickListener {
            val password = this.findViewById<EditText>(R.id.forget_et_password).text.toString()
            val verifyCode = this.findViewById<EditText>(R.id.forget_et_msg).text.toString()
            // Checks run in order: the SMS code must not be empty, then the password must pass
            // Check.isPassword. The first failure shows a toast and sends nothing.
            if (verifyCode.isBlank()) {
                showToast("请输入短信验证码")
                return@setOnClickListener
            }
            if (!Check.isPassword(password)) {
                showToast("请输入正确格式的密码")
                return@setOnClickListener
            }
            HttpClient.getInstance()
                .api()
                .changePassword(phone!!, password, verifyCode)
                ?.compose(bindLifecycleAndThreadWithLoading())
                ?.subscribe(object : NetworkSubscriber<Response<String>>(context()) {
                    override fun onSuccess(t: Response<String>) {
                        showToast("重置密码成功")
                        // ForgetPasswordActivity checks for RESULT_OK in onActivityResult and
                        // closes itself too.
                        setResult(Activity.RESULT_OK)
                        finish()

                    }
                })
        }
    }

    // Disables the SMS button and shows the remaining seconds until it can be used again
    fun countDown(time: Long) {
        // Ticks start immediately and then come every second. With time = 60 the mapped values are
        // 60, 59, ... 0, and take(61) stops right after 0, which triggers onComplete.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .map {
                time - it
            }
            .take(time + 1)
            .compose(bindLifecycle())
            .doOnSubscribe {
                // Disabling the button in doOnSubscribe blocks repeat taps before the first tick
                // arrives.
                this.findViewById<Button>(R.id.forget_bt_msg).isEnabled = false
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<Long>() {
                override fun onNext(t: Long) {
                    this@ForgetPassword2Activity.findViewById<Button>(R.id.forget_bt_msg).text = "${t}s"
                }

                override fun onError(e: Throwable) {

                }

                // Runs after the final 0s tick and restores the button's label and enabled state.
                override fun onComplete() {
                    this@ForgetPassword2Activity.findViewById<Button>(R.id.forget_bt_msg).isEnabled = true
                    this@ForgetPassword2Activity.findViewById<Button>(R.id.forget_bt_msg).text = "获取验证码"
                }
            })
    }

}
