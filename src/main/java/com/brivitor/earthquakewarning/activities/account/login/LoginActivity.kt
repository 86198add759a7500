/*
 * Login screen that passes the agreement checkbox and the username, password and code fields to
 * LoginPresenter, which checks them and reports back through LoginView. A code is requested when
 * the screen starts and again on each tap of the code view, so the field shows the value the
 * presenter compares against. A successful login sets RESULT_OK and closes the screen, so a caller
 * that started it for a result can react.
 */
package com.brivitor.earthquakewarning.activities.account.login

import android.content.Intent
import android.text.method.LinkMovementMethod
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.activities.account.forget.ForgetPasswordActivity
import com.brivitor.earthquakewarning.activities.account.register.RegisterActivity
import com.brivitor.earthquakewarning.utils.agreementSpannable
import com.brivitor.earthquakewarning.utils.shake
import com.brivitor.earthquakewarning.utils.showAgreementDetail
import com.brivitor.library.mvp.CreatePresenter
import com.brivitor.library.mvp.PresenterVariable
import com.brivitor.library.mvp.base.BaseMvpActivity
import kotlinx.android.synthetic.main.activity_login.*

@CreatePresenter(presenter = LoginPresenter::class)
class LoginActivity : BaseMvpActivity(), LoginView {
    // Set by the MVP base from the CreatePresenter annotation; while it is null, every ?. call on
    // it below does nothing.
    @PresenterVariable
    private var mLoginPresenter: LoginPresenter? = null

    override fun getContentView(): Int = R.layout.activity_login
    override fun init() {
        title?.text = "登录"
        // Shows a first code straight away; without this the presenter's stored code stays null
        // and every login attempt fails the code check.
        mLoginPresenter?.getVerifyCode()
        login_bt.setOnClickListener {
            mLoginPresenter?.login(
                login_cb.isChecked,
                login_et_username.text.toString(),
                login_et_password.text.toString(),
                login_et_verifyCode.text.toString()
            )
        }
        login_verifyCode.setOnClickListener {
            mLoginPresenter?.getVerifyCode()
        }
        login_forgetPassword.setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }
        login_register.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        // The listener does nothing; the checked state is read only when the login button is
        // tapped.
        login_cb.setOnCheckedChangeListener { _, _ -> }
        login_cb.run {
            text = agreementSpannable("我已阅读并同意《用户服务协议》和《隐私政策》") {
                this@LoginActivity.showAgreementDetail(it)
            }
            // Needed for the clickable spans in the agreement text to receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun loginSuccess() {
        showToast("登录成功")
        // RESULT_OK tells an activity that started this one for a result that the login went
        // through.
        setResult(RESULT_OK)
        finish()
    }

    override fun shake() {
        login_cb?.shake()
    }

    override fun setVerifyCode(data: String) {
        login_verifyCode.setText(data)
    }
}
