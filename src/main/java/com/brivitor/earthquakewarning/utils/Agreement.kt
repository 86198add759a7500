/*
 * Makes the two agreement titles inside a consent text tappable and opens the matching page.
 * agreementSpannable reports which title was tapped through the next callback, and
 * showAgreementDetail takes that same key and starts WebActivity with a title and a bundled asset
 * URL.
 */
package com.brivitor.earthquakewarning.utils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.brivitor.earthquakewarning.activities.web.WebActivity

fun agreementSpannable(text: String, next: (String) -> Unit): Spannable = with(text) {
    // Each span covers the first occurrence of its bracketed title; start + 8 and end + 6 below
    // are the lengths of those titles including the brackets.
    val start = indexOf("《用户服务协议》")
    val end = indexOf("《隐私政策》")
    return SpannableString.valueOf(this).apply {
        setSpan(object : ClickableSpan() {
            // Keeps the base link styling from super and overrides only the text colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#1B88EE")
            }

            override fun onClick(widget: View) {
                // The key passed here must equal a branch in showAgreementDetail, or the tap opens
                // nothing.
                next("用户服务协议")
            }
        }, start, start + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#1B88EE")
            }

            override fun onClick(widget: View) {
                next("隐私政策")
            }
        }, end, end + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun Context.showAgreementDetail(s: String) {
    Logger.d("AgreementDialog click $s")
    // Keys other than the two titles fall through, leaving only the log line.
    when (s) {
        "用户服务协议" -> {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("title", "《用户服务协议》")
            intent.putExtra("url", "file:///android_asset/issue/h0.html")
            startActivity(intent)
        }
        "隐私政策" -> {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("title", "《隐私政策》")
            intent.putExtra("url", "file:///android_asset/issue/h0_1.html")
            startActivity(intent)
        }
    }
}
