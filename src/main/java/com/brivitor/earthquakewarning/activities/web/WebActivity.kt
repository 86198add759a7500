/*
 * Shows a web page named by the launching intent: init reads the "url" and "title" extras, shows
 * the title, configures the WebView settings, wraps the WebView in a loading helper and then loads
 * the url. The inner client holds the same settings object and helper. After each page finishes,
 * it turns automatic image loading on. onDestroy detaches and destroys the WebView first, and only
 * then calls destory() on the client to drop those references.
 */
package com.brivitor.earthquakewarning.activities.web

import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivitor.earthquakewarning.R
import com.brivitor.library.loading.LoadingHelper
import com.brivitor.library.loading.callback.OnRetryClickListener
import com.brivitor.library.mvp.base.BaseMvpActivity
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseMvpActivity() {
    var webViewClient : MyWebViewClient? = null
    private var titles: String? = ""
    override fun init() {
        val url = intent.getStringExtra("url")
        titles = intent.getStringExtra("title")
        title.text = titles

        val webSettings = webView.settings
        // Before KitKat, images start off blocked so text renders first; onPageFinished in
        // MyWebViewClient switches them back on.
        webSettings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        webSettings.javaScriptEnabled = true//支持js
        webSettings.allowFileAccess = true//设置可以访问文件
        webSettings.builtInZoomControls = true//设置支持缩放
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT//缓存模式
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "utf-8"//设置编码格式
        webSettings.useWideViewPort = false
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.allowFileAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false

        mLoadingHelper = LoadingHelper.with(webView)
        // Retry closes the screen rather than reloading the page.
        loadingHelper.setOnRetryClickListener(object : OnRetryClickListener {
            override fun onRetry(view: View) {
                finish()
            }
        })
        webViewClient = MyWebViewClient(webSettings, loadingHelper)
        webView.webViewClient = (webViewClient)
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        // DENSITY_MEDIUM is 160, so the threshold is 240 dpi: a 320 dpi screen gets font size 18,
        // while a 240 dpi one keeps the default.
        if (outMetrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM * 1.5) {
            webView.settings.setDefaultFontSize(18)
        }

        webView.loadUrl(url)
    }

    override fun getContentView(): Int {
        return R.layout.activity_web
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is removed from its container and stopped before destroy(), so it is no
        // longer attached or loading when destroyed.
        webContainer.removeView(webView)
        webView.visibility = View.GONE
        webView.removeAllViews()
        webView.stopLoading()
        webView.destroy()
        webViewClient?.destory()
    }

    // Prefers the title the loaded page reports and falls back to the title passed in the intent
    // when the page title is null or empty.
    private fun setWebTitile(webView: WebView) {
        val title = webView.title
        if (!TextUtils.isEmpty(title)) {
            this.title.text = title
        } else {
            this.title.text = titles
        }
    }

    inner class MyWebViewClient(
        private var webSettings: WebSettings?,
        private var loadingHelper: LoadingHelper?
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!webSettings!!.loadsImagesAutomatically) {
                webSettings!!.loadsImagesAutomatically = true
            }
            super.onPageFinished(view, url)
        }

        fun destory(){
            webSettings = null
            loadingHelper = null
        }
    }
}
