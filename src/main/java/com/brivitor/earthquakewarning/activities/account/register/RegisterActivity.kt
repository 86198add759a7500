/*
 * Registration screen wired like the login screen. It passes the checkbox and field values to
 * RegisterPresenter and shows each code the presenter generates, starting with one during init. On
 * success it shows a toast and finishes without setting a result.
 */
package com.brivitor.earthquakewarning.activities.account.register

import android.content.Intent
import android.text.method.LinkMovementMethod
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.home.HomeActivity
import com.brivitor.earthquakewarning.utils.agreementSpannable
import com.brivitor.earthquakewarning.utils.shake
import com.brivitor.earthquakewarning.utils.showAgreementDetail
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity
import kotlinx.android.synthetic.main.activity_register.*

@CreatePresenter(presenter = RegisterPresenter::class)
class RegisterActivity : BaseMvpActivity(), RegisterView {
    // Injected by the MVP base; while it is null, the ?. calls in init do nothing.
    @PresenterVariable
    private var mRegisterPresenter: RegisterPresenter? = null


    override fun getContentView(): Int = R.layout.activity_register
    override fun init() {
        title?.text = "注册"
        // Seeds the presenter's code; otherwise every registration attempt fails the code check.
        mRegisterPresenter?.getVerifyCode()
        register_bt.setOnClickListener {
            mRegisterPresenter?.register(
                register_cb.isChecked,
                register_et_username.text.toString(),
                register_et_password.text.toString(),
                register_et_verifyCode.text.toString()
            )
        }
        register_verifyCode.setOnClickListener {
            mRegisterPresenter?.getVerifyCode()
        }
        register_cb.setOnCheckedChangeListener { _, _ -> }
        register_cb.run {
            text = agreementSpannable("我已阅读并同意《用户服务协议》和《隐私政策》") {
                this@RegisterActivity.showAgreementDetail(it)
            }
            // Lets the clickable agreement spans receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun shake() {
        register_cb?.shake()
    }

    // Closing the screen returns to the activity beneath it, with no result set.
    override fun registerSuccess() {
        showToast("注册成功")
        finish()
    }

    override fun loginSuccess() {
        startActivity(Intent(this,HomeActivity::class.java))
    }

    override fun setVerifyCode(data: String) {
        register_verifyCode.setText(data)
    }
}
