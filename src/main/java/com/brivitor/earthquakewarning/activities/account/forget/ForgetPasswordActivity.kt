/*
 * First step of a password reset: shows a locally generated four-digit code in a VerifyCodeView
 * and checks the typed phone number and code. It then opens ForgetPassword2Activity with the phone
 * number. The code is held in random and replaced each time the view is tapped. When the second
 * screen returns RESULT_OK, this screen closes as well.
 */
package com.brivitor.earthquakewarning.activities.account.forget

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.views.VerifyCodeView
import com.brivitor.library.mvp.base.BaseMvpActivity
import kotlin.random.Random

class ForgetPasswordActivity : BaseMvpActivity() {
    override fun getContentView(): Int = R.layout.activity_forget_password

    /**
     * Holds the code currently on screen. It is null only until init's first getVerifyCode call.
     */
    private var random: Int? = null

    override fun init() {
        title?.text = "忘记密码"
        getVerifyCode()

        this.findViewById<VerifyCodeView>(R.id.forget_verifyCode).setOnClickListener {
            getVerifyCode()
        }

        this.findViewById<Button>(R.id.forget_bt_next).setOnClickListener {
            val verifyCode = this.findViewById<EditText>(R.id.forget_et_verifyCode).text.toString()
            val phone = this.findViewById<EditText>(R.id.forget_et_username).text.toString()

            // Only the length is checked, so any 11-character input passes.
            if (phone.length != 11) {
                showToast("请输入正确的手机号")
                return@setOnClickListener
            }
            if (verifyCode.isBlank()) {
                showToast("请输入验证码")
                return@setOnClickListener
            }
            // Compared against random, the value last shown by getVerifyCode.
            if (verifyCode.toInt() != random) {
                showToast("验证码不正确")
                return@setOnClickListener
            }

            val intent = Intent(this, ForgetPassword2Activity::class.java)
                .putExtra("phone", phone)

            // onActivityResult does not check request code 20; only the result code decides.
            startActivityForResult(intent, 20)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                finish()
            }
        }
    }

    private fun getVerifyCode() {
        // The upper bound of nextInt is exclusive, so the code lies in 1000..9998.
        random = Random.nextInt(1000, 9999)
        this.findViewById<VerifyCodeView>(R.id.forget_verifyCode).setText(random.toString())
    }
}
